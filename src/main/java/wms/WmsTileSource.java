package wms;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import ogc.WmsRequestBuilder;

import wmts.BaseTileSource;
import wmts.TileCoordinate;
import wmts.TileMatrixSetInfo;
import wmts.TileException;

/**
 * Fuente de tiles que los solicita a un servicio WMS.
 */
public class WmsTileSource extends BaseTileSource
{
  /**
   * URL del servicio WMS.
   */
  private String baseUrl;

  /**
   * Nombres de las capas que conforman la imagen.
   */
  private String[] layers;

  /**
   * Nombres de los estilos a aplicar a cada capa.
   */
  private String[] styles;

  /**
   * Proyección de las teselas del WMS.<br>
   * Se recibe en parámetros de consulta.
   */
  private String srs;

  /**
   * Indica si se piden las teselas con fondo transparente.<br>
   * Se recibe en parámetros de consulta.
   */
  private boolean transparent = false;

  /**
   * Constructor parametrizado.
   *
   * @param name Nombre del servicio.
   * @param tileMatrixSetInfo Metadatos de la tabla de matrices del servicio.
   * @param baseUrl URL del servicio.
   * @param queryParams Parámetros de consulta (LAYERS, STYLES, SRS, TRANSPARENT); puede ser null.
   */
  public WmsTileSource(final String name, final TileMatrixSetInfo tileMatrixSetInfo, final String baseUrl,
                       final HashMap<String, String> queryParams)
  {
    super(name, tileMatrixSetInfo);

    this.baseUrl = baseUrl;

    if(queryParams == null || queryParams.get("LAYERS") == null)
    {
      this.layers = new String[] {tileMatrixSetInfo.getLayer()};
    }
    else
    {
      this.layers = new String[] {queryParams.get("LAYERS")};
    }

    if(queryParams == null || queryParams.get("STYLES") == null)
    {
      this.styles = new String[] {tileMatrixSetInfo.getStyle()};
    }
    else
    {
      this.styles = new String[] {queryParams.get("STYLES")};
    }

    if(queryParams == null || queryParams.get("SRS") == null)
    {
      this.srs = tileMatrixSetInfo.getCRS();
    }
    else
    {
      this.srs = queryParams.get("SRS");
    }

    if(queryParams == null || queryParams.get("TRANSPARENT") == null)
    {
      this.transparent = false;
    }
    else
    {
      this.transparent = Boolean.parseBoolean(queryParams.get("TRANSPARENT"));
    }
  }

  /**
   * Construye la URL de la petición al WMS para el tile indicado.
   * 
   * @param tileCoord Coordenada del tile.
   * 
   * @return URL de la petición.
   */
  private String buildRequestUrl(final TileCoordinate tileCoord)
  {
    String requestServiceUrl = "";

    // BoundingBox
    double[] bbox = null;

    // SRS de proyeccion
    String currentSrs = this.srs;

    // Bounds reales de teselas
    bbox = tileMatrixSetInfo.getTileBounds(tileCoord);

    if(this.srs.compareTo("EPSG:900913") == 0)
    {
      double[] llCorner = toLatLon(bbox[0], bbox[1]);
      double[] urCorner = toLatLon(bbox[2], bbox[3]);

      bbox[0] = llCorner[0];
      bbox[1] = llCorner[1];
      bbox[2] = urCorner[0];
      bbox[3] = urCorner[1];

      currentSrs = "EPSG:4326";
    }

    // Ancho, en pixeles
    int width = this.tileMatrixSetInfo.getTileMatrixInfos()[tileCoord.getZoomLevel()].getTileWidthInPixels();

    // Alto, en pixeles
    int height = this.tileMatrixSetInfo.getTileMatrixInfos()[tileCoord.getZoomLevel()].getTileHeightInPixels();

    // Formato
    String format = this.tileMatrixSetInfo.getFormat();

    // Formato de las excepciones del servicio
    String exceptionsFormat = "XML";

    // Compilamos la request al servicio
    requestServiceUrl = WmsRequestBuilder.buildGetMapUrl(this.baseUrl, this.layers, this.styles, currentSrs, bbox,
                                    format, this.transparent, width, height, exceptionsFormat);

    return requestServiceUrl;
  }

  /**
   * Convierte coordenadas Spherical Mercator a longitud y latitud en grados.
   */
  private double[] toLatLon(double x, double y)
  {
    double[] temp = new double[2];

    temp[0] = (x / 20037508.34) * 180.0;
    temp[1] = (y / 20037508.34) * 180.0;
    temp[1] = (Math.atan(Math.exp(temp[1] * Math.PI/180.0)) * 2 - Math.PI/2) * (180 / Math.PI);

    return temp;
  }

  /**
   * Recupera los bytes de un tile de un WMS.
   * Se comunica con el servicio a partir de su URL base: construye la request al servicio y devuelve la imagen que le da como respuesta.
   *
   * Devuelve la imagen del tile solicitado.
   */
  @Override
  protected byte[] fetchTile(final TileCoordinate tileCoord) throws TileException
  {
    InputStream is = null;
    URLConnection con = null;
    byte[] b = null;
    String contentType;
    String requestServiceUrl = buildRequestUrl(tileCoord);

    Log.i(getClass().getName(), Thread.currentThread().getName() +  " / " + this.name + " / " + "Petici\ufffdn al WMS: " + requestServiceUrl + " / ");

    try
    {
      URL url = new URL(requestServiceUrl);
      con = url.openConnection();

      con.setDoInput(true);
      con.setDoOutput(false);

      is = con.getInputStream();

      final int BUFFER_SIZE = 100*1024;
      contentType = con.getContentType();
      int totalSize = 0;

      byte[] buffer = new byte[BUFFER_SIZE];

      // Reuse existing buffer, doubling it when full
      int read = 0;
      while(read != -1)
      {
        Thread.yield();

        read = is.read(buffer, totalSize, buffer.length - totalSize);

        if(read != -1)
        {
          totalSize += read;

          if(totalSize == buffer.length)
          {
            byte[] bufferCopy = new byte[buffer.length];

            System.arraycopy(buffer, 0, bufferCopy, 0, buffer.length);
            buffer = new byte[buffer.length * 2];

            System.arraycopy(bufferCopy, 0, buffer, 0, bufferCopy.length);
          }
        }
      }

      is.close();

      b = new byte[totalSize];
      System.arraycopy(buffer, 0, b, 0, totalSize);
    }
    catch(Exception e)
    {
      throw new TileException("", "Error al solicitar el tile al WMS.");
    }

    // Comprobamos que el content-type sea el correcto
    if (contentType.indexOf(tileMatrixSetInfo.getFormat()) == -1)
    {
      throw new TileException("", "Error al solicitar el tile al WMS.");
    }

    return b;
  }

  @Override
  public String toString()
  {
    String result = "";

    result = getClass().getSimpleName() + ":\n";
    result += " - identificador: " + this.name + "\n";
    result += " - URL: " + this.baseUrl;

    return result;
  }
}
