/*
 * Named measure unit that also carries a ClassicDatum, stored as given and returned unchanged by
 * getDatumType.
 */
package geo.crs;

import app.projection.MeasureUnit;

public class DatumCrs extends MeasureUnit {
	protected ClassicDatum datumType;

	public DatumCrs(String name, ClassicDatum datumType) {
		super(name);
		this.datumType = datumType;
	}

	public ClassicDatum getDatumType() {
		return datumType;
	}

}
