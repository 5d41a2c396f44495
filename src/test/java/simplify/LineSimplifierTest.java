package simplify;

import static org.junit.Assert.*;

import app.geometry.DistanceCalculator;
import geometry.Vertex;

import java.util.Arrays;

import org.junit.Test;

public class LineSimplifierTest {

	/** A route shape cut down as MapOverlayManager.drawRoute does: tolerance grown until few enough points remain. */
	@Test
	public void routeIsSimplifiedBelowTheMaximumKeepingItsEndsAndShape() {
		Vertex[] points = new Vertex[60];
		for (int i = 0; i < points.length; i++) {
			// a street going east then north, with a zig-zag of 5e-5 degrees (about 5 m)
			double t = i / 59.0;
			// points 0 to 29 go east and 30 to 59 north (29/59 < 0.5 < 30/59), so the corner lies
			// between 29 and 30
			points[i] = t < 0.5 ? new Vertex(-0.89 + t * 0.02, 41.65 + (i % 2) * 5e-5)
					: new Vertex(-0.88, 41.65 + (t - 0.5) * 0.02 + (i % 2) * 5e-5);
		}
		int maxPoints = 5;
		Vertex[] vdp = points;
		double minDistance = 0.00001;
		// the tolerance grows by 1e-5 a pass, 2e-5 being the first tried, until at most 5 points
		// remain
		while (vdp.length > maxPoints) {
			minDistance = minDistance + 0.00001;
			vdp = LineSimplifier.simplify(points, minDistance);
		}
		assertTrue(vdp.length >= 3 && vdp.length <= maxPoints);
		assertSame(points[0], vdp[0]);
		assertSame(points[59], vdp[vdp.length - 1]);
		// the corner is kept and no point of the route is farther than the tolerance from the simplified line
		assertTrue(Arrays.asList(vdp).contains(points[29]) || Arrays.asList(vdp).contains(points[30]));
		for (Vertex p : points) {
			double d = Double.MAX_VALUE;
			for (int i = 0; i + 1 < vdp.length; i++) {
				d = Math.min(d, DistanceCalculator.distanceToSegment(p, vdp[i], vdp[i + 1]));
			}
			// within the tolerance that got the route down to 5 points
			assertTrue(d <= minDistance);
		}
	}
}
