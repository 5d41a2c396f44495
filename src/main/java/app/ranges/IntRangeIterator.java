/*
 * Walks integers from start toward last by step as a Kotlin IntIterator; for start 1, last 7, step
 * 3 it yields 1, 4 and 7.
 */
package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {

    private int nextValue;
    private boolean hasNextValue;
    private final int step;
    private final int last;

    public IntRangeIterator(int start, int last, int step) {
        this.step = step;
        this.last = last;
        // Empty when the step points away from last, e.g. start 5, last 1, step 1.
        boolean e = false;
        if (this.step > 0) {
            if (start > last) {
                e = true;
            }
        } else {
            if (start < last) {
                e = true;
            }
        }
        this.hasNextValue = !e;
        this.nextValue = !e ? start : last;
    }

    @Override
    public boolean hasNext() {
        return this.hasNextValue;
    }

    @Override
    public int nextInt() {
        int n = this.nextValue;
        // Ends only on an exact match with last, which must lie a whole number of steps from
        // start; calling again afterwards throws.
        if (this.nextValue == this.last) {
            if (!this.hasNextValue) {
                throw new NoSuchElementException();
            }
            this.hasNextValue = false;
        } else {
            this.nextValue = this.step + n;
        }
        return n;
    }

    public final int getStep() {
        return this.step;
    }
}
