/*
 * Named measure unit holding the semi-major and semi-minor axes, the inverse flattening and a
 * declared flag. The constructor passes each number through checkPositive, which prints the
 * parameter name and substitutes -1 instead of throwing. It then hands the parameters object to
 * ensureLinearUnit, after the parameters field has been assigned.
 */
package geo.ellipsoid;

import app.projection.MeasureUnit;
import geo.units.EllipsoidParameters;

public class Ellipsoid extends MeasureUnit {
	protected double semiMajorAxis;
	protected double semiMinorAxis;
	protected double inverseFlattening;
	protected boolean isDeclared;
	protected EllipsoidParameters ellipsoidParameters = null;
	
	public Ellipsoid(String name, double semiMajorAxis, double semiMinorAxis,
			double inverseFlattening, boolean isDeclared, EllipsoidParameters parameters) {
		super(name);
		ellipsoidParameters = parameters;
		this.semiMajorAxis = checkPositive("semiMajorAxis", semiMajorAxis);
		this.semiMinorAxis = checkPositive("semiMinorAxis", semiMinorAxis);
		this.inverseFlattening = checkPositive("inverseFlattening", inverseFlattening);
		this.isDeclared = isDeclared;
		this.ensureLinearUnit(ellipsoidParameters);
	}

	/**
	 * Zero, negatives and NaN fail value > 0 and come back as -1. Positive infinity passes, which
	 * is what lets SphereEllipsoid store an infinite inverse flattening.
	 */
	public double checkPositive(String paramName, double value) {
		if (value > 0) {
			return value;
		}
		else {
			System.out.println("Error Ellipsoid::check: " + paramName);
			return -1;
		}
	}

	public double getSemiMajorAxis() {
		return semiMajorAxis;
	}

	public double getSemiMinorAxis() {
		return semiMinorAxis;
	}

}
