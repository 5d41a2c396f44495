/*
 * Entity row linking one plate string to a mobile user id, both marked required.
 */
package app.model;

import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

public class MobileUserPlate extends Entity {

    @TableField(datatype = 7, required = true)
    public String plate;

    @TableField(datatype = 7, required = true, name = "mobileUserId")
    public String mobileUserId;

}
