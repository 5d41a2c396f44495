/*
 * Holds a unit name and can check, through EllipsoidSettings, whether given ellipsoid parameters
 * use a linear unit.
 */
package app.projection;

import geo.units.EllipsoidParameters;
import geo.units.EllipsoidSettings;

public class MeasureUnit {

    protected String name = null;

    public MeasureUnit(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void ensureLinearUnit(EllipsoidParameters ellipsoidParameters) {
        EllipsoidSettings ellipsoidSettings = new EllipsoidSettings();
        // A failed check only prints a message; execution continues and nothing is returned or
        // thrown.
        if (!ellipsoidSettings.isLinearUnit(ellipsoidParameters)) {
            System.out.println("Error: Unit::ensureLinearUnit");
        }
    }
}
