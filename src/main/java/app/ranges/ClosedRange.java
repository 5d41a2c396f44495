package app.ranges;

public interface ClosedRange<T extends Comparable<? super T>> {

    /**
     * The end endpoint value of this range.
     * This value is included in the range.
     */
    T getEndInclusive();

    /**
     * The start endpoint value of this range.
     * This value is included in the range.
     */
    T getStart();

}
