package tiles;

/**
 * Petición de una imagen de mapa (los parámetros de un GetMap) que se resuelve con los proveedores de tiles registrados.
 */
public class TileRequest
{
  /**
   * Versiones de WMS admitidas.
   */
  public static final String[] VERSIONS = {"1.1.1", "1.3.0"};

  final String version;
  final String[] layers;
  final String[] styles;
  final String crs;
  final double[] bbox;
  final String format;
  final boolean transparent;
  final int width;
  final int height;
  final String exceptions;

  public TileRequest(final String version, final String[] layers, final String[] styles, final String crs,
                     final double[] bbox, final String format, final boolean transparent, final int width,
                     final int height, final String exceptions)
  {
    this.version = version;
    this.layers = layers;
    this.styles = styles;
    this.crs = crs;
    this.bbox = bbox;
    this.format = format;
    this.transparent = transparent;
    this.width = width;
    this.height = height;
    this.exceptions = exceptions;
  }
}
