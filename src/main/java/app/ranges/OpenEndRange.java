package app.ranges;

/**
 * A range of values of type `T`, that includes the [start] value and excludes the [end]
 * value.
 */
public interface OpenEndRange<T extends Comparable<? super T>> {

    /**
     * The end value (exclusive) of the range.
     */
    T getEndExclusive();

    /**
     * The start value (inclusive) of the range.
     */
    T getStart();

}
