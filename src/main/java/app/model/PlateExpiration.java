/*
 * Entity row for one user's plate in one period; AppDatabase queries it by its userName, year and
 * month columns.
 */
package app.model;

import com.mobandme.ada.Entity;
import com.mobandme.ada.annotations.TableField;

public class PlateExpiration extends Entity {

    @TableField(datatype = 7, required = true, name = "userName")
    public String userName;

    @TableField(datatype = 7, required = true, name = "plate")
    public String plate;

    @TableField(datatype = 2, name = "year")
    public int year = 0;

    @TableField(datatype = 2, name = "month")
    public int month = 0;

    /**
     * Starts at -2 until set, and unlike year and month it is marked required.
     */
    @TableField(datatype = 2, required = true, name = "expirationRangeWarned")
    public int expirationRangeWarned = -2;

}
