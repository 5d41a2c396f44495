/*
 * Wraps a JSONObject by reference, so changes made through subclasses or getJSONObject affect the
 * same object. Reads use opt lookups, which return null instead of throwing.
 */
package geojson;

import org.json.JSONObject;

/**
 * Objeto GeoJSON sobre su JSONObject.
 */
public class GeoJsonObject {
	protected JSONObject json;

	public GeoJsonObject(JSONObject json) {
		this.json = json;
	}

	public boolean isFeatureCollection() {
		return "FeatureCollection".equals(json.optString("type"));
	}

	public String getStringProperty(String name) {
		JSONObject properties = json.optJSONObject("properties");
		// A missing or JSON-null property gives null; other values become text, so the number 5
		// comes back as "5".
		if ((properties == null) || properties.isNull(name)) {
			return null;
		}
		return properties.optString(name);
	}

	public JSONObject getGeometry() {
		return json.optJSONObject("geometry");
	}

	public JSONObject getCRS() {
		return json.optJSONObject("crs");
	}

	public JSONObject getJSONObject() {
		return json;
	}

}
