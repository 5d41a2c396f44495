package geo.operation;

/**
 * Proyección Transversa de Mercator (UTM) sobre el elipsoide de la definición.
 */
public class TransverseMercatorOperation extends ProjectionOperation {

	public TransverseMercatorOperation(ProjectionDefinition definition) {
		super(definition, "+proj=tmerc");
	}

}
