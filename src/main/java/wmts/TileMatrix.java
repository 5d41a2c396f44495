package wmts;

/**
 * Metadatos de una matriz de tiles: las características de un nivel de escala del servicio (resolución,
 * esquina superior izquierda, tamaño de tile y dimensiones de la matriz).
 */
public class TileMatrix
{
  private String identifier;
  private int zoomLevel;
  private double scaleDenominator;

  /**
   * Tamaño del pixel, en unidades del CRS.
   */
  private double resolution;

  /**
   * Esquina superior izquierda de la matriz {minx, maxy}.
   */
  private double[] topLeftCorner;
  private int tileWidth;
  private int tileHeight;
  private long matrixWidth;
  private long matrixHeight;

  /**
   * Bounding-box de la matriz {minx, miny, maxx, maxy}.
   */
  private double[] boundingBox;

  /**
   * Constructor parametrizado.
   *
   * @param boundingBox Bounding-box de la matriz; si es null se calcula a partir de la esquina y las dimensiones.
   */
  public TileMatrix(final String identifier, final int zoomLevel, final double scaleDenominator,
                    final double resolution, final double[] topLeftCorner, final int tileWidth,
                    final int tileHeight, final long matrixWidth, final long matrixHeight,
                    final double[] boundingBox)
  {
    this.identifier = identifier;
    this.zoomLevel = zoomLevel;
    this.scaleDenominator = scaleDenominator;
    this.resolution = resolution;
    this.topLeftCorner = topLeftCorner;
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    this.matrixWidth = matrixWidth;
    this.matrixHeight = matrixHeight;

    this.boundingBox = boundingBox;
    if(boundingBox == null)
    {
      this.boundingBox = new double[] {topLeftCorner[0],
                                       topLeftCorner[1] - matrixHeight * tileHeight * resolution,
                                       topLeftCorner[0] + matrixWidth * tileWidth * resolution,
                                       topLeftCorner[1]};
    }
  }

  public double[] getBoundingBox()
  {
    return this.boundingBox;
  }

  /**
   * Devuelve los límites {minx, miny, maxx, maxy} del tile indicado (un array nuevo en cada llamada).
   */
  public double[] getTileBounds(final TileCoordinate tileCoord)
  {
    TileCoordinate tc = getTileCoordinate(tileCoord, tileCoord.getOrigin());

    double minx = topLeftCorner[0] + tc.getX() * tileWidth * resolution;
    double maxy = topLeftCorner[1] - tc.getY() * tileHeight * resolution;

    return new double[] {minx, maxy - tileHeight * resolution, minx + tileWidth * resolution, maxy};
  }

  /**
   * Convierte una coordenada de tile expresada con el origen indicado al origen de la matriz (esquina superior izquierda).
   */
  public TileCoordinate getTileCoordinate(final TileCoordinate refTileCoord, final String sourceOrigin)
  {
    if(sourceOrigin != null && sourceOrigin.compareTo(TileCoordinate.ORIGIN_BOTTOM_LEFT) == 0)
    {
      return new TileCoordinate(TileCoordinate.ORIGIN_TOP_LEFT, refTileCoord.getX(),
                                this.matrixHeight - 1 - refTileCoord.getY(), refTileCoord.getZoomLevel());
    }

    return new TileCoordinate(TileCoordinate.ORIGIN_TOP_LEFT, refTileCoord.getX(), refTileCoord.getY(),
                              refTileCoord.getZoomLevel());
  }

  public double getResolution()
  {
    return this.resolution;
  }

  public double[] getTopLeftCorner()
  {
    return this.topLeftCorner;
  }

  public int getTileWidthInPixels()
  {
    return this.tileWidth;
  }

  public int getTileHeightInPixels()
  {
    return this.tileHeight;
  }

  @Override
  public String toString()
  {
    return "   - matriz " + this.identifier + " (zoom " + this.zoomLevel + "): escala 1:" + this.scaleDenominator
           + ", resolucion " + this.resolution + ", esquina (" + this.topLeftCorner[0] + ", " + this.topLeftCorner[1]
           + "), tile " + this.tileWidth + "x" + this.tileHeight + ", matriz " + this.matrixWidth + "x" + this.matrixHeight;
  }
}
