/*
 * Static min and max helpers for int and long, where ties return the first argument, plus a
 * descending progression builder.
 */
package app.ranges;

import kotlin.ranges.IntProgression;

class RangeMathBase extends RangeRoot {

    public RangeMathBase() {
    }

    public static int maxInt(int maxValueIn, int secondVal) {
        return maxValueIn < secondVal ? secondVal : maxValueIn;
    }

    public static long maxLong(long maxValueIn, long secondVal) {
        return maxValueIn < secondVal ? secondVal : maxValueIn;
    }

    public static int minInt(int minValueIn, int secondVal) {
        return minValueIn > secondVal ? secondVal : minValueIn;
    }

    public static long minLong(long minValueIn, long secondVal) {
        return minValueIn > secondVal ? secondVal : minValueIn;
    }

    public static IntProgression intDownTo(int start, int endInclusive) {
        // Step -1 counts down, so start 5 and end 2 yields 5, 4, 3, 2; a start below the end gives
        // an empty progression.
        return IntProgression.Companion.fromClosedRange(start, endInclusive, -1);
    }
}
