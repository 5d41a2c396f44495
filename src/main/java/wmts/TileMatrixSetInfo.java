package wmts;

/**
 * Clase que contiene los metadatos de una fuente de información capaz de servir mapas teselados.<br>
 * En concreto, contiene todas las características aplicables al conjunto de tiles del servicio: identificadores
 * globales del servicio, dimensiones, sistema de referencia, bounding-box geográfico y agrupa un conjunto
 * de objetos TileMatrix que recogen aquellas características específicas de las diferentes escalas
 * que sirve el servicio.
 */
public class TileMatrixSetInfo
{
  /**
   * Tipo de origen del sistema de coordenadas de las matrices de tiles para el origen en la esquina superior izquierda.
   */
  public static String DEFAULT_ORIGIN_TOP_LEFT = TileCoordinate.ORIGIN_TOP_LEFT;

  /**
   * Tipo de origen del sistema de coordenadas de las matrices de tiles para el origen en la esquina inferior izquierda.
   */
  public static String DEFAULT_ORIGIN_BOTTOM_LEFT = TileCoordinate.ORIGIN_BOTTOM_LEFT;

  /**
   * Identificador de la tabla de matrices.
   */
  private String identifier;

  /**
   * Título de la tabla de matrices.
   */
  private String title;

  /**
   * Identificador de la capa del mapa sobre la que se definen las tablas de matrices.
   */
  private String layer;

  /**
   * Estilo de la capa para el mapa teselado.
   */
  private String style;

  /**
   * Tipo MIME de la imagen renderizada.
   */
  private String format;

  /**
   * Lista de dimensiones que determinan el valor de las teselas (nombre en mayúsculas y valor).
   */
  private String[][] dimensions;

  /**
   * Identificador del CRS de la tabla de matrices.
   */
  private String crs;

  /**
   * Bounding-box de las matrices de tiles.<br>
   * Se expresa en las coordenadas del CRS.
   */
  private double[] boundingBox;

  /**
   * Escala estandar de la tabla de matrices.
   */
  private String wellKnownScaleSet;

  /**
   * Bounding-box geográfico (WGS84) de las matrices de tiles.
   */
  private double[] wgs84BoundingBox;

  /**
   * Matrices correspondientes a todos los niveles de escala que soporta el servicio.
   */
  private TileMatrix[] tileMatrixInfos;

  /**
   * Constructor parametrizado.
   *
   * @param identifier Identificador de la tabla de matrices.
   * @param title Título de la tabla de matrices.
   * @param layer Capa del mapa sobre la que se definen las tablas de matrices.
   * @param style Estilo de la capa para el mapa teselado.
   * @param format Tipo MIME de la imagen renderizada.
   * @param dimensions Dimensiones que determinan el valor de las teselas.
   * @param crs Identificador del CRS de la tabla de matrices.
   * @param boundingBox Bounding-box de las matrices de tiles.
   * @param wgs84BoundingBox Bounding-box geográfico (WGS84) de las matrices de tiles.
   * @param tileMatrixInfos Matrices correspondientes a todos los niveles de escala que soporta el servicio.
   */
  public TileMatrixSetInfo(final String identifier,
                           final String title,
                           final String layer,
                           final String style,
                           final String format,
                           final String[][] dimensions,
                           final String crs,
                           final double[] boundingBox,
                           final double[] wgs84BoundingBox,
                           final TileMatrix[] tileMatrixInfos)
  {
    this.identifier = identifier;

    this.title = title;

    this.layer = layer;

    this.style = style;

    this.format = format;

    // Dimensiones
    this.dimensions = dimensions;
    if(dimensions != null)
    {
      for(int i = 0; i < this.dimensions.length; i++)
      {
        this.dimensions[i][0] = this.dimensions[i][0].toUpperCase();
      }
    }
    else
    {
      this.dimensions = new String[0][2];
    }

    this.crs = crs;

    this.boundingBox = boundingBox;

    this.wgs84BoundingBox = wgs84BoundingBox;

    this.tileMatrixInfos = tileMatrixInfos;

    // Si no se define el bounding-box para la tabla de matrices, lo recuperamos en función de las matrices
    if(boundingBox == null)
    {
      double minx;
      double miny;
      double maxx;
      double maxy;

      minx = tileMatrixInfos[0].getBoundingBox()[0];
      miny = tileMatrixInfos[0].getBoundingBox()[1];
      maxx = tileMatrixInfos[0].getBoundingBox()[2];
      maxy = tileMatrixInfos[0].getBoundingBox()[3];

      for(int i = 1; i < tileMatrixInfos.length; i++)
      {
        if(tileMatrixInfos[i].getBoundingBox()[0] < minx)
        {
          minx = tileMatrixInfos[i].getBoundingBox()[0];
        }
        if(tileMatrixInfos[i].getBoundingBox()[1] < miny)
        {
          miny = tileMatrixInfos[i].getBoundingBox()[1];
        }
        if(tileMatrixInfos[i].getBoundingBox()[2] > maxx)
        {
          maxx = tileMatrixInfos[i].getBoundingBox()[2];
        }
        if(tileMatrixInfos[i].getBoundingBox()[3] > maxy)
        {
          maxy = tileMatrixInfos[i].getBoundingBox()[3];
        }
      }

      this.boundingBox = new double[4];
      this.boundingBox[0] = minx;
      this.boundingBox[1] = miny;
      this.boundingBox[2] = maxx;
      this.boundingBox[3] = maxy;
    }
  }

  /**
   * Devuelve los límites del tile indicado, según la matriz de su nivel de zoom.
   *
   * @param tileCoord Coordenada del tile.
   */
  public double[] getTileBounds(final TileCoordinate tileCoord)
  {
    return tileMatrixInfos[tileCoord.getZoomLevel()].getTileBounds(tileCoord);
  }
  
  /**
   * Convierte una coordenada de tile al origen indicado, según la matriz de su nivel de zoom.
   */
  public TileCoordinate getTileCoordinate(final TileCoordinate refTileCoord, final String sourceOrigin)
  {
    return tileMatrixInfos[refTileCoord.getZoomLevel()].getTileCoordinate(refTileCoord, sourceOrigin);
  }

  /**
   * Devuelve el bounding-box de la tabla de matrices.
   */
  public double[] getBoundingBox()
  {
    return this.boundingBox;
  }

  /**
   * Devuelve el identificador del CRS de la tabla de matrices.
   */
  public String getCRS()
  {
    return this.crs;
  }

  /**
   * Devuelve las dimensiones que determinan el contenido de las teselas del servicio.
   */
  public String[][] getDimensions()
  {
    return this.dimensions;
  }

  /**
   * Devuelve el tipo MIME de la imagen servida por la tabla de matrices.
   */
  public String getFormat()
  {
    return this.format;
  }

  /**
   * Devuelve el identificador de la tabla de matrices.
   */
  public String getIdentifier()
  {
    return this.identifier;
  }

  /**
   * Devuelve el identificador de la capa del mapa servida por la tabla de matrices.
   */
  public String getLayer()
  {
    return this.layer;
  }

  /**
   * Devuelve el estilo de la capa del mapa servida por la tabla de matrices.
   */
  public String getStyle()
  {
    return this.style;
  }

  /**
   * Devuelve todos los conjuntos de metadatos de cada nivel de matriz que sirve el mapa.
   */
  public TileMatrix[] getTileMatrixInfos()
  {
    return this.tileMatrixInfos;
  }

  /**
   * Devuelve el título del servicio.
   */
  public String getTitle()
  {
    return this.title;
  }

  /**
   * Devuelve la escala estandar de la tabla de matrices.
   */
  public String getWellKnownScaleSet()
  {
    return this.wellKnownScaleSet;
  }

  @Override
  public String toString()
  {
    String result = "";

    result = getClass().getSimpleName() + ":\n";
    result += " - identificador: " + this.identifier + "\n";
    result += " - titulo: " + this.title + "\n";
    result += " - capa: " + this.layer + "\n";
    result += " - estilo: " + this.style + "\n";
    result += " - formato: " + this.format + "\n";
    result += " - dimensiones: " + "\n";
    for (int i=0; i<this.dimensions.length; i++)
    {
      result += "    " + this.dimensions[i][0] + ": " + this.dimensions[i][1] + "\n";
    }
    result += " - CRS: " + this.crs + "\n";
    result += " - well known scale set: " + this.wellKnownScaleSet + "\n";
    result += " - bounding box: (" + this.boundingBox[0] + ", " + this.boundingBox[1] + ", " + this.boundingBox[2] + ", " + this.boundingBox[3] + ")" + "\n";
    result += " - tile matrices: " + "\n";
    for (int j=0; j<this.tileMatrixInfos.length; j++)
    {
      result += getTileMatrixInfos()[j].toString();

      if (j<this.tileMatrixInfos.length-1)
      {
        result += "\n";
      }
    }

    return result;
  }
}
