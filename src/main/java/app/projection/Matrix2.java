/*
 * Applies a linear transform with a constant term and a final divisor to packed point coordinates
 * in ArrayLists. values holds columns groups of rows numbers; group k gives the coefficients for
 * output k followed by its constant. convolve reads rows − 1 inputs per point and computes columns
 * sums, then divides the first columns − 1 sums by the last and writes them. For example, rows 3,
 * columns 3, values {2,0,1, 0,2,5, 0,0,1} map (3, 4) to (7, 13, 1), which is written as (7, 13).
 */
package app.projection;

import java.util.ArrayList;

public class Matrix2 {

    // Transform matrix stored row by row; the last entry of each row is added as a constant term
    protected int rows;
    protected int columns;
    protected ArrayList<Double> values;

    public Matrix2(int rows, int columns, double[] values) {
        // Non-positive sizes become 0.
        this.rows = (rows > 0) ? rows : 0;
        this.columns = (columns > 0) ? columns : 0;
        this.values = new ArrayList<>();
        for (int loop = 0; loop < values.length; loop++) {
            this.values.add(values[loop]);
        }
    }

    /**
     * Keeps the caller's list itself, so later changes to it alter this matrix.
     */
    public Matrix2(int rows, int columns, ArrayList<Double> values) {
        this.rows = (rows > 0) ? rows : 0;
        this.columns = (columns > 0) ? columns : 0;
        if (values == null)
            this.values = new ArrayList<>();
        else
            this.values = values;
    }

    public void convolve(ArrayList<Double> srcData, int srcIndx,
                         ArrayList<Double> dstData, int dstIndx, int count) {
        int loop, loop2;
        int size = rows - 1;
        int vector_size = columns - 1;
        int ndx = 0;
        ArrayList<Double> tmpVector = new ArrayList<>();
        // Inputs are read from dstData2, which stays the source list unless the overlap copy below
        // replaces it.
        ArrayList<Double> dstData2 = srcData;

        // If writing would overwrite inputs not yet read, the count × (rows − 1) input values are
        // first copied into a new list that is read from index 0. For example, srcIndx 0, dstIndx
        // 1, count 2 and rows = columns = 3 trigger the copy of 4 values.
        if (srcData.equals(dstData)) {
            if ((count * (size) + srcIndx) > dstIndx) {
                if (size >= vector_size) {
                    if (dstIndx > srcIndx) {
                        dstData2 = new ArrayList<>();
                        ndx = 0;
                        for (int src_ndx = srcIndx; src_ndx < srcIndx + count * size; src_ndx++) {
                            if (ndx < dstData2.size()) {
                                dstData2.remove(ndx);
                            }
                            dstData2.add(ndx++, dstData.get(src_ndx));
                        }
                        srcIndx = 0;
                    }
                } else {
                    if ((count * (vector_size) + dstIndx) > (count * (size) + srcIndx)) {
                        dstData2 = new ArrayList<>();
                        ndx = 0;
                        for (int src_ndx = srcIndx; src_ndx < srcIndx + count * size; src_ndx++) {
                            if (ndx < dstData2.size()) {
                                dstData2.remove(ndx);
                            }
                            dstData2.add(ndx++, dstData.get(src_ndx));
                        }
                        srcIndx = 0;
                    }
                }
            }
        }

        while (--count >= 0) {
            ndx = 0;
            // ndx walks the flat values across all groups: size coefficients, then the constant at
            // ndx + size, so it advances rows positions per output.
            for (loop = 0; loop < columns; loop++) {
                double tmpVal = values.get(ndx + size).doubleValue();
                for (loop2 = 0; loop2 < size; loop2++, ndx++) {
                    tmpVal += dstData2.get(srcIndx + loop2).doubleValue() * values.get(ndx).doubleValue();
                }
                // tmpVector is reused for every point; replace-or-append keeps it exactly columns
                // long.
                if (loop < tmpVector.size()) tmpVector.remove(loop);
                tmpVector.add(loop, tmpVal);
                ndx++;
            }
            int target_ndx = vector_size;
            // The last sum is the divisor; a 0 gives Infinity or NaN under double arithmetic.
            double div = tmpVector.get(target_ndx).doubleValue();
            for (loop2 = 0; loop2 < vector_size; loop2++, dstIndx++) {
                // Replaces an existing element or appends; dstIndx must not exceed dstData.size(),
                // or add throws.
                if (dstIndx < dstData.size()) dstData.remove(dstIndx);
                dstData.add(dstIndx, tmpVector.get(loop2).doubleValue() / div);
            }
            // Advances the input by rows − 1 values; dstIndx has already moved forward in the
            // write loop.
            srcIndx += size;
        }
    }
}
