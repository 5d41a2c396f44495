/*
 * Ellipsoid with infinite inverse flattening whose two axes both take the radius.
 */
package geo.ellipsoid;

import geo.units.EllipsoidParameters;

public class SphereEllipsoid extends Ellipsoid {

	public SphereEllipsoid(String name, double radius, boolean isDeclared, EllipsoidParameters parameters) {
		super(name, -1.0, radius, Double.POSITIVE_INFINITY, isDeclared, parameters);
		// The super call stores -1 for the semi-major axis, so it is set here from the checked
		// radius.
		this.semiMajorAxis = checkPositive("radius", radius);
	}

}
