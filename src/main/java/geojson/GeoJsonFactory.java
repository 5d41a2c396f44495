/*
 * Chooses a wrapper from the JSON "type": FeatureCollection needs a features array, Feature is
 * wrapped directly, and any other non-empty type becomes a generic object. A missing type is
 * rejected.
 */
package geojson;

import org.json.JSONObject;

public class GeoJsonFactory {

	public static GeoJsonObject fromJson(JSONObject json) throws GeoJsonException {
		String type = json.optString("type");
		if ("FeatureCollection".equals(type)) {
			if (json.optJSONArray("features") == null) {
				throw new GeoJsonException("FeatureCollection without features");
			}
			return new FeatureCollection(json);
		}
		if ("Feature".equals(type)) {
			return new GeoJsonFeature(json);
		}
		if (type.length() == 0) {
			throw new GeoJsonException("Not a GeoJSON object");
		}
		return new GeoJsonObject(json);
	}

}
