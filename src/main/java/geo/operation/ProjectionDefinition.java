/*
 * Holds the parameters of a map projection, set once in the constructor, with one getter per
 * field. ProjectionOperation reads these getters to build its proj4j parameter string, mapping
 * latitude of origin, central meridian, scale factor, false easting, false northing and both
 * semi-axes to lat_0, lon_0, k_0, x_0, y_0, a and b.
 */
package geo.operation;

/**
 * Parámetros de una proyección cartográfica (ejes en metros, ángulos en grados).
 */
public class ProjectionDefinition {
	protected String name;
	protected String type;
	protected double semiMinorAxis;
	protected double semiMajorAxis;
	protected double falseNorthing;
	protected double falseEasting;
	protected double centralMeridian;
	protected double latitudeOfOrigin;
	protected double scaleFactor;

	/**
	 * The argument order is semi-minor before semi-major and northing before easting. All of them
	 * are doubles, so swapping them compiles without error but yields a wrong ellipsoid or wrong
	 * offsets.
	 */
	public ProjectionDefinition(String name, String type, double semiMinorAxis, double semiMajorAxis,
			double falseNorthing, double falseEasting, double centralMeridian, double latitudeOfOrigin,
			double scaleFactor) {
		this.name = name;
		this.type = type;
		this.semiMinorAxis = semiMinorAxis;
		this.semiMajorAxis = semiMajorAxis;
		this.falseNorthing = falseNorthing;
		this.falseEasting = falseEasting;
		this.centralMeridian = centralMeridian;
		this.latitudeOfOrigin = latitudeOfOrigin;
		this.scaleFactor = scaleFactor;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public double getSemiMinorAxis() {
		return semiMinorAxis;
	}

	public double getSemiMajorAxis() {
		return semiMajorAxis;
	}

	public double getFalseNorthing() {
		return falseNorthing;
	}

	public double getFalseEasting() {
		return falseEasting;
	}

	public double getCentralMeridian() {
		return centralMeridian;
	}

	public double getLatitudeOfOrigin() {
		return latitudeOfOrigin;
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

}
