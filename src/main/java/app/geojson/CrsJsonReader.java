/*
 * Turns a GeoJSON crs object into an identifier string: type EPSG with code 123 gives EPSG:123,
 * type name returns the name property, and any other type gives null.
 */
package app.geojson;

import org.json.JSONException;
import org.json.JSONObject;

public class CrsJsonReader {

    public static String readCrsId(JSONObject crsJsonObject) throws JSONException {
        String crsId = null;
        JSONObject properties = crsJsonObject.getJSONObject("properties");
        String type = crsJsonObject.getString("type");
        if (type.equalsIgnoreCase("EPSG")) {
            String value = properties.getString("code");
            crsId = "EPSG" + ":" + value;
        } else if (type.equalsIgnoreCase("name")) {
            crsId = properties.getString("name");
        }
        return crsId;
    }


}
