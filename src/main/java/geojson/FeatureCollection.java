/*
 * Wraps a GeoJSON FeatureCollection. A new collection starts with a type and an empty features
 * array, and features are appended in place to that array. The crs member is written in the
 * named-CRS form, and setProjection is an alias for setCrs.
 */
package geojson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureCollection extends GeoJsonObject {

	public FeatureCollection() {
		super(new JSONObject());
		try {
			json.put("type", "FeatureCollection");
			json.put("features", new JSONArray());
		}
		catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public FeatureCollection(JSONObject json) {
		super(json);
	}

	public int size() {
		// The JSON constructor does not check for a features array, so size, getFeature and
		// addFeature require one to be present, as GeoJsonFactory ensures.
		return json.optJSONArray("features").length();
	}

	public GeoJsonObject getFeature(int index) {
		// An index outside the array makes optJSONObject return null, and that null is then
		// wrapped as the feature.
		return new GeoJsonFeature(json.optJSONArray("features").optJSONObject(index));
	}

	public void addFeature(GeoJsonFeature feature) {
		json.optJSONArray("features").put(feature.getJSONObject());
	}

	// CRS con nombre: {"type":"name","properties":{"name":"EPSG:4326"}}
	public void setCrs(String name) throws JSONException {
		JSONObject properties = new JSONObject();
		properties.put("name", name);
		JSONObject crs = new JSONObject();
		crs.put("type", "name");
		crs.put("properties", properties);
		json.put("crs", crs);
	}

	public void setProjection(String name) throws JSONException {
		setCrs(name);
	}

}
