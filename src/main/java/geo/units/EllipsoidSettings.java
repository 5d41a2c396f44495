package geo.units;

/**
 * Unidad lineal (metros) de los ejes de un elipsoide.
 */
public class EllipsoidSettings implements EllipsoidParameters {

	public boolean isLinearUnit(EllipsoidParameters parameters) {
		return parameters instanceof EllipsoidSettings;
	}

}
