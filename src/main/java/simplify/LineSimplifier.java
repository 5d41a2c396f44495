/*
 * Reduces a polyline to the vertices that matter. Both ends are marked first. mark then
 * recursively keeps the vertex farthest from each chord while it lies beyond the tolerance.
 * Finally the kept flags are compacted into a new array in the original order.
 */
package simplify;

import app.geometry.DistanceCalculator;
import geometry.Vertex;

/**
 * Simplificación de líneas por Douglas-Peucker.
 */
public class LineSimplifier {

    /**
     * Devuelve los vértices de la línea que se conservan con la tolerancia dada (en las unidades de los vértices).
     * Los extremos se conservan siempre.
     */
    public static Vertex[] simplify(Vertex[] points, double tolerance) {
        // With two or fewer points there is nothing to drop; the clone is a new array that shares
        // the same Vertex objects.
        if (points.length < 3) {
            return points.clone();
        }
        boolean[] keep = new boolean[points.length];
        keep[0] = true;
        keep[points.length - 1] = true;
        mark(points, 0, points.length - 1, tolerance, keep);

        int n = 0;
        for (boolean k : keep) {
            if (k) n++;
        }
        Vertex[] result = new Vertex[n];
        for (int i = 0, j = 0; i < points.length; i++) {
            if (keep[i]) result[j++] = points[i];
        }
        return result;
    }

    private static void mark(Vertex[] points, int first, int last, double tolerance, boolean[] keep) {
        double maxDistance = 0;
        int farthest = -1;
        // On each call only the interior vertices strictly between first and last are measured
        // against the chord.
        for (int i = first + 1; i < last; i++) {
            double d = DistanceCalculator.distanceToSegment(points[i], points[first], points[last]);
            if (d > maxDistance) {
                maxDistance = d;
                farthest = i;
            }
        }
        // If no interior vertex has a positive distance, farthest stays -1. A vertex exactly at
        // the tolerance is dropped, while one 0.5 away with tolerance 0.3 is kept and splits the
        // range.
        if (farthest >= 0 && maxDistance > tolerance) {
            keep[farthest] = true;
            // Both halves share the farthest vertex as an endpoint. On a worst-case line the
            // recursion depth approaches points.length.
            mark(points, first, farthest, tolerance, keep);
            mark(points, farthest, last, tolerance, keep);
        }
    }
}
