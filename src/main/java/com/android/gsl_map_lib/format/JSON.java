package com.android.gsl_map_lib.format;

import com.android.gsl_map_lib.Format;
import com.android.gsl_map_lib.NameValueList;

import org.json.JSONObject;

/**
 * Class: com.android.gsl_map_lib.format.JSON
 * Parses / Writes JSON
 *
 * _Extends:_
 * <code>
 * {@link com.android.gsl_map_lib.Format}
 * </code>
 */
public class JSON extends Format {

    /**
     * Constructor: com.android.gsl_map_lib.format.JSON
     * 
     * Parameters:
     * nameValueList - {<NameValueList>} Hashtable of additional properties for this format.
     */
    public JSON() {
        super();
    }

    public JSON(NameValueList nameValueList) {
        super(nameValueList);
    }

    /**
     * Method: read
     * Deserialize a json string.
     * 
     * Parameters:
     * data - {String} A JSON string.
     * 
     * Returns:
     * {Object} A JSONObject, or null if the string cannot be parsed.
     */
    @Override
    public Object read(String data) {
        try {
            return new JSONObject(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * APIMethod: write
     * Serialize a JSONObject into a JSON string.
     * 
     * Parameters:
     * obj - {Object} An object to be serialized.
     * 
     * Returns:
     * {String} A JSON string representing the object, or null if it is not a JSONObject.
     */
    @Override
    public String write(Object obj) {
        try {
            if (obj instanceof JSONObject) {
                return ((JSONObject) obj).toString();
            }
        } catch (Exception e) {
        }
        return null;
    }

}
