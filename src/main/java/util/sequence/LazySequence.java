package util.sequence;

import kotlin.sequences.Sequence;

/**
 * Secuencia perezosa (kotlin.sequences.Sequence).
 */
public interface LazySequence<T> extends Sequence<T> {
}
