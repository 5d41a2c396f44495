/*
 * Entity row pairing a required item column with a required crs string.
 */
package app.model;

import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

public class CrsItem extends Entity {

    @TableField(datatype = 7, required = true, name = "item")
    public String item;

    @TableField(datatype = 7, required = true)
    public String crs;

}
