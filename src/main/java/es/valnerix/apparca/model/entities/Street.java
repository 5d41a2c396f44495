package es.valnerix.apparca.model.entities;

import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

import org.json.JSONObject;

/**
 * A street of the regulated zone, kept offline: name, type (ESRO/ESRE) and GeoJSON geometry.
 */
public class Street extends Entity {

    @TableField(datatype = 7)
    public String name;

    @TableField(datatype = 7)
    public String type;

    @TableField(datatype = 7)
    public String geometry;

    // parsed geometry, not stored
    public JSONObject geometryObject;

}
