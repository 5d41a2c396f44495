/*
 * Exposes Kotlin-style coerce and downTo helpers as static methods forwarding to RangeMathBase;
 * the private constructor blocks instantiation.
 */
package app.ranges;

import kotlin.ranges.IntProgression;

public final class RangesKt extends RangeMathBase {

    private RangesKt() {
    }

    /**
     * Returns the larger value, so the result is at least secondVal: coerceAtLeast(3, 5) gives 5.
     */
    public static int coerceAtLeast(int maxValueIn, int secondVal) {
        return RangeMathBase.maxInt(maxValueIn, secondVal);
    }

    public static long coerceAtLeast(long maxValueIn, long secondVal) {
        return RangeMathBase.maxLong(maxValueIn, secondVal);
    }

    public static int coerceAtMost(int minValueIn, int secondVal) {
        return RangeMathBase.minInt(minValueIn, secondVal);
    }

    public static long coerceAtMost(long minValueIn, long secondVal) {
        return RangeMathBase.minLong(minValueIn, secondVal);
    }

    public static IntProgression downTo(int start, int endInclusive) {
        return RangeMathBase.intDownTo(start, endInclusive);
    }
}
