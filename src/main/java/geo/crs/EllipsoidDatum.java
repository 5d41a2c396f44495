/*
 * Extends DatumCrs with an Ellipsoid and an arbitrary payload object, both assigned as passed; in
 * this class only the ellipsoid has a getter.
 */
package geo.crs;

import geo.ellipsoid.Ellipsoid;

public class EllipsoidDatum extends DatumCrs {
	protected Ellipsoid ellipsoid = null;
	protected Object payload = null;

	public EllipsoidDatum(String name, ClassicDatum datumType, Ellipsoid e, Object payload) {
		super(name, datumType);
		ellipsoid = e;
		this.payload = payload;
	}

	public Ellipsoid getEllipsoid() {
		return ellipsoid;
	}
	
}
