/*
 * Adapts an iterator through Kotlin's asSequence, which allows only one traversal; a second
 * iterator call throws IllegalStateException.
 */
package util.sequence;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

class SequenceFilter {

    public SequenceFilter() {
    }

    public static <T> LazySequence<T> asSequence(Iterator<? extends T> iterator) {
        Sequence<T> sequence = SequencesKt.asSequence(iterator);
        return sequence::iterator;
    }
}
