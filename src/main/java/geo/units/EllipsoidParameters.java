package geo.units;

/**
 * Unidad de los ejes de un elipsoide.
 */
public interface EllipsoidParameters {
}
