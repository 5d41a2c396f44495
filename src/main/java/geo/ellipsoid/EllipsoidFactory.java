/*
 * Picks the ellipsoid type from the inverse flattening. An infinite value yields a SphereEllipsoid
 * with the given radius; any other value yields an Ellipsoid whose semi-minor axis is derived.
 */
package geo.ellipsoid;

import geo.units.EllipsoidParameters;

/**
 * Factory to {specialized} ellipsoid
 */
public class EllipsoidFactory {

	public static Ellipsoid create(String name, double semiMajorAxis,
																double inverseFlattening, EllipsoidParameters parameters) {
		Ellipsoid ellipsoid = null;
		if (!Double.isInfinite(inverseFlattening)) {
			double a = semiMajorAxis;
			double f = inverseFlattening;
			// b = a(1 - 1/f); for WGS84, 6378137 × (1 - 1/298.257223563) ≈ 6356752.314. f = 0
			// makes b negative infinity, which checkPositive turns into -1.
			double b = a*(1 - 1/f);
			ellipsoid = new Ellipsoid(name, a, b, f, true, parameters);
		}
		else {
			ellipsoid = new SphereEllipsoid(name, semiMajorAxis, true, parameters);
		}
		return ellipsoid;
	}

}
