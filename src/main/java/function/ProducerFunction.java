package function;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.SequenceScope;

/**
 * Bloque suspendido que produce los elementos de una secuencia (el de kotlin.sequences.sequence { }).
 */
public interface ProducerFunction<T> extends Function2<SequenceScope<? super T>, Continuation<? super Unit>, Object> {
}
