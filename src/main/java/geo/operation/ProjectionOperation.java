package geo.operation;

import java.util.ArrayList;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.proj.Projection;

/**
 * Proyección entre coordenadas geodésicas (lon, lat en grados) y planas (x, y en metros).
 * Las cuentas las hace proj4j.
 */
public abstract class ProjectionOperation {
	protected ProjectionDefinition definition;
	protected Projection projection;

	protected ProjectionOperation(ProjectionDefinition definition, String projParameters) {
		this.definition = definition;
		this.projection = new CRSFactory().createFromParameters(definition.getName(),
				projParameters
				+ " +lat_0=" + definition.getLatitudeOfOrigin()
				+ " +lon_0=" + definition.getCentralMeridian()
				+ " +k_0=" + definition.getScaleFactor()
				+ " +x_0=" + definition.getFalseEasting()
				+ " +y_0=" + definition.getFalseNorthing()
				+ " +a=" + definition.getSemiMajorAxis()
				+ " +b=" + definition.getSemiMinorAxis()
				+ " +units=m +no_defs").getProjection();
	}

	public ProjectionDefinition getDefinition() {
		return definition;
	}

	// Proyecta count pares (lon, lat) en grados a (x, y) en metros
	public void project(ArrayList<Double> src, int srcOffset, ArrayList<Double> dst, int dstOffset,
			int count, String label) {
		ProjCoordinate out = new ProjCoordinate();
		for (int i = 0; i < count; i++) {
			projection.project(new ProjCoordinate(src.get(srcOffset + 2 * i), src.get(srcOffset + 2 * i + 1)), out);
			put(dst, dstOffset + 2 * i, out.x);
			put(dst, dstOffset + 2 * i + 1, out.y);
		}
	}

	// Convierte count pares (x, y) en metros a (lon, lat) en grados
	public void unproject(ArrayList<Double> src, int srcOffset, ArrayList<Double> dst, int dstOffset,
			int count, String label) {
		ProjCoordinate out = new ProjCoordinate();
		for (int i = 0; i < count; i++) {
			projection.inverseProject(new ProjCoordinate(src.get(srcOffset + 2 * i), src.get(srcOffset + 2 * i + 1)), out);
			put(dst, dstOffset + 2 * i, out.x);
			put(dst, dstOffset + 2 * i + 1, out.y);
		}
	}

	private static void put(ArrayList<Double> list, int index, double value) {
		if (index < list.size()) {
			list.set(index, value);
		}
		else {
			list.add(index, value);
		}
	}

}
