package geo.operation;

/**
 * Proyección Cónica Conforme de Lambert con un paralelo estándar (el de origen).
 */
public class ConicOperation extends ProjectionOperation {

	public ConicOperation(ProjectionDefinition definition) {
		super(definition, "+proj=lcc +lat_1=" + definition.getLatitudeOfOrigin()
				+ " +lat_2=" + definition.getLatitudeOfOrigin());
	}

}
