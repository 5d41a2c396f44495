/*
 * Builds a new WGS84 Ellipsoid on every call from the standard semi-major axis and inverse
 * flattening, with fresh EllipsoidSettings.
 */
package geo.ellipsoid;

import geo.units.EllipsoidSettings;

public class Wgs84Provider {

	public static final double A = 6378137.0;
	public static final double F_RECIPROCAL = 298.257223563;

	public static Ellipsoid getInstance() {
		Ellipsoid e = EllipsoidFactory.create("WGS84", A, F_RECIPROCAL,
				new EllipsoidSettings());
		return e;
	}
}
