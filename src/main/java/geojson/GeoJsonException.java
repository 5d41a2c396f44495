/*
 * Checked exception with only a message, thrown by GeoJsonFactory for unrecognised input.
 */
package geojson;

public class GeoJsonException extends Exception {

	public GeoJsonException(String message) {
		super(message);
	}

}
