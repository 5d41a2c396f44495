/*
 * Abstract per-element callback taking a Kotlin Continuation and returning an untyped Object.
 */
package util.sequence;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public abstract class SuspendHandler<T> {
    public abstract Object handle(T element, Continuation<? super Unit> continuation);
}
