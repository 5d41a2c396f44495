/*
 * Collects every element of a LazySequence into a list with Kotlin's toList.
 */
package util.sequence;

import java.util.List;

import kotlin.sequences.SequencesKt;

class SequenceBase {

    public SequenceBase() {
    }

    public static <T> List<T> collectToList(LazySequence<? extends T> sequence) {
        return SequencesKt.toList(sequence);
    }
}
