/*
 * Entity stored as a table row holding a version code with an optional timestamp and etag; item
 * and appVersionCode are marked required.
 */
package app.model;

import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

public class AppVersion extends Entity {

    @TableField(datatype = 7)
    public String timestamp;

    @TableField(datatype = 2, required = true)
    public int appVersionCode;

    @TableField(datatype = 7)
    public String etag;

    @TableField(datatype = 7, required = true, name = "item")
    public String item;

}
