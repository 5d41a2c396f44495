/*
 * Finds a point's distance to a segment by projecting the point onto the segment's line and
 * clamping to the nearer endpoint.
 */
package app.geometry;

import geometry.Vertex;

/**
 * Computation methods
 *
 */
public class DistanceCalculator {

    /**
     * Distance from p to the segment between p1 and p2.
     */
    public static double distanceToSegment(Vertex p, Vertex p1, Vertex p2) {
        // Equal endpoints would make the denominator below zero.
        if (p1.equals(p2)) {
            return p.distanceTo(p1);
        }
        // u is the projection parameter, 0 at p1 and 1 at p2; p=(1,1), p1=(0,0), p2=(2,0) gives
        // u=4/8... that is (1*2+1*0)/4=0.5, inside the segment.
        double u = (((p.x - p1.x) * (p2.x - p1.x)) + ((p.y - p1.y) * (p2.y - p1.y))) / (((p2.x - p1.x) * (p2.x - p1.x)) + ((p2.y - p1.y) * (p2.y - p1.y)));
        if (u <= 0.0d) {
            return p.distanceTo(p1);
        }
        if (u >= 1.0d) {
            return p.distanceTo(p2);
        }
        // The absolute cross product divided by the squared length, times the length, is the
        // perpendicular distance; the example gives 2/4*2=1.
        return (Math.abs(((p1.y - p.y) * (p2.x - p1.x)) - ((p1.x - p.x) * (p2.y - p1.y))) / (((p2.x - p1.x) * (p2.x - p1.x)) + ((p2.y - p1.y) * (p2.y - p1.y)))) * Math.sqrt(((p2.x - p1.x) * (p2.x - p1.x)) + ((p2.y - p1.y) * (p2.y - p1.y)));
    }
}
