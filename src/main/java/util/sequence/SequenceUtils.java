/*
 * Static entry points that forward to SequenceBuilder.buildSequence, SequenceFilter.asSequence and
 * SequenceBase.collectToList, adding no logic of their own; the private constructor prevents
 * instances.
 */
package util.sequence;

import function.ProducerFunction;

import java.util.Iterator;
import java.util.List;

public final class SequenceUtils extends SequenceBase {

    private SequenceUtils() {
    }

    public static LazySequence fromFunction(ProducerFunction function) {
        return SequenceBuilder.buildSequence(function);
    }

    public static LazySequence fromIterator(Iterator iterator) {
        return SequenceFilter.asSequence(iterator);
    }

    public static List toList(LazySequence sequence) {
        return SequenceBase.collectToList(sequence);
    }
}
