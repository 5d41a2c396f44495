package es.valnerix.apparca;

/**
 * Arrays de atributos del tema que leen los mapas con obtainStyledAttributes
 * (ordenados por id, como los styleable que genera aapt; valores en AppTheme).
 */
public final class StyleableAttrIds {

	/** Capa de calles: 0 color, 1 alfa, 2 ancho, 3 tolerancia de toque (dp). */
	public static final int[] featureLayerAttrs = R.styleable.FeatureLayer;

	/** Geometría de la ruta: 0 color, 1 alfa. */
	public static final int[] mapGeometryAttrs = R.styleable.MapGeometry;

	private StyleableAttrIds() {
	}
}
