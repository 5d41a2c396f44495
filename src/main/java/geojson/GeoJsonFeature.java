/*
 * Wraps a GeoJSON Feature, which starts empty with a properties object. Its setters write straight
 * into the shared JSONObject.
 */
package geojson;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoJsonFeature extends GeoJsonObject {

	public GeoJsonFeature() {
		super(new JSONObject());
		try {
			json.put("type", "Feature");
			json.put("properties", new JSONObject());
		}
		catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public GeoJsonFeature(JSONObject json) {
		super(json);
	}

	public void setGeometry(JSONObject geometry) throws JSONException {
		json.put("geometry", geometry);
	}

	public void setId(String id) throws JSONException {
		json.put("id", id);
	}

	public void setProperty(String name, Object value) throws JSONException {
		// Throws JSONException when properties is absent, which can happen to a feature wrapped
		// from JSON that has no properties member.
		json.getJSONObject("properties").put(name, value);
	}

}
