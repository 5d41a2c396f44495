/*
 * Wraps a Kotlin sequence built from the producer; each iterator call runs the producer afresh.
 */
package util.sequence;

import function.ProducerFunction;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

class SequenceBuilder {

    public SequenceBuilder() {
    }

    public static <T> LazySequence<T> buildSequence(ProducerFunction<T> function) {
        Sequence<T> sequence = SequencesKt.sequence(function);
        return sequence::iterator;
    }
}
