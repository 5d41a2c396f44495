package tiles;

import java.util.Arrays;

import registry.TileProviderRegistry;
import wmts.BaseTileSource;
import wmts.TileCoordinate;
import wmts.TileException;
import wmts.TileMatrix;
import wmts.TileMatrixSetInfo;

/**
 * Resuelve una petición de imagen con el proveedor registrado de su capa y formato: busca la matriz cuya
 * resolución coincide con la pedida y el tile cuyos límites coinciden con el bounding-box.
 */
public final class TileRequestHandler
{
  private static final TileRequestHandler INSTANCE = new TileRequestHandler();

  /**
   * Sistemas geográficos, los que el WMS de la biblioteca pide en orden lat/lon desde la versión 1.3.0.
   */
  private static final String[] GEOGRAPHIC_CRS = {"EPSG:4258", "EPSG:4326", "EPSG:4230"};

  private TileRequestHandler()
  {
  }

  public static TileRequestHandler getInstance()
  {
    return INSTANCE;
  }

  public byte[] fetch(final TileRequest request) throws TileException
  {
    String layer = request.layers == null ? null : String.join(",", request.layers);

    for(BaseTileSource provider : TileProviderRegistry.getProviders())
    {
      TileMatrixSetInfo info = provider.getTileMatrixSetInfo();

      if((layer != null && info.getLayer() != null && layer.compareTo(info.getLayer()) != 0)
         || (request.format != null && info.getFormat() != null && request.format.replace('_', '/').compareTo(info.getFormat().replace('_', '/')) != 0))
      {
        continue;
      }

      return provider.getTile(toTileCoordinate(info, request));
    }

    throw new TileException("LayerNotDefined", "No hay proveedor de tiles para la capa " + layer);
  }

  /**
   * Coordenada (origen en la esquina superior izquierda) del tile de la matriz que cubre el bounding-box pedido.
   */
  private TileCoordinate toTileCoordinate(final TileMatrixSetInfo info, final TileRequest request) throws TileException
  {
    // WMS 1.3.0 gives the bounding-box of a geographic CRS in lat/lon order
    double[] bbox = "1.3.0".equals(request.version) && Arrays.asList(GEOGRAPHIC_CRS).contains(request.crs)
                    ? new double[] {request.bbox[1], request.bbox[0], request.bbox[3], request.bbox[2]} : request.bbox;
    double resolution = (bbox[2] - bbox[0]) / request.width;
    TileMatrix[] matrices = info.getTileMatrixInfos();
    int zoom = -1;

    for(int i = 0; i < matrices.length; i++)
    {
      if(zoom < 0 || Math.abs(matrices[i].getResolution() - resolution) < Math.abs(matrices[zoom].getResolution() - resolution))
      {
        zoom = i;
      }
    }

    if(zoom < 0 || Math.abs(matrices[zoom].getResolution() - resolution) > matrices[zoom].getResolution() * 0.001)
    {
      throw new TileException("InvalidParameterValue", "Resolucion sin matriz de tiles: " + resolution);
    }

    TileMatrix matrix = matrices[zoom];
    double tileW = matrix.getTileWidthInPixels() * matrix.getResolution();
    double tileH = matrix.getTileHeightInPixels() * matrix.getResolution();
    long col = Math.round((bbox[0] - matrix.getTopLeftCorner()[0]) / tileW);
    long row = Math.round((matrix.getTopLeftCorner()[1] - bbox[3]) / tileH);

    return new TileCoordinate(TileCoordinate.ORIGIN_TOP_LEFT, col, row, zoom);
  }
}
