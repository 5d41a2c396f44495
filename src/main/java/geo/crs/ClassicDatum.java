/*
 * Datum type with name CLASSIC and two fixed numeric arguments passed to DatumType.
 */
package geo.crs;

public class ClassicDatum extends DatumType {

	public ClassicDatum() {
		super("CLASSIC", 1001, 5);
	}

}
