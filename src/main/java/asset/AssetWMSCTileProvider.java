package asset;

import android.content.res.AssetManager;

import wmts.TileCoordinate;
import wmts.TileException;
import wmts.TileMatrixSetInfo;

/**
 * Proveedor de tiles almacenados en los assets de la aplicación con la estructura de disco de TileCache (WMS-C):
 * &lt;ruta&gt;/[&lt;capa&gt;/]zz/xxx/xxx/xxx/yyy/yyy/yyy.&lt;extensión&gt; (origen en la esquina inferior izquierda).
 */
public class AssetWMSCTileProvider extends AssetWMTSTileProvider
{
  public AssetWMSCTileProvider(final String id, final TileMatrixSetInfo tileMatrixSetInfo, final boolean layerFolder,
                               final int maxZoomLevel, final String path, final String format,
                               final AssetManager assets)
  {
    super(id, tileMatrixSetInfo, layerFolder, maxZoomLevel, path, format, assets);
  }

  @Override
  protected String tilePath(final TileCoordinate tileCoord) throws TileException
  {
    return folder(tileMatrixSetInfo, path, layerFolder) + tileCachePath(tileMatrixSetInfo, tileCoord, maxZoomLevel)
           + "." + extension(format);
  }

  /**
   * Ruta relativa TileCache del tile: zoom con dos cifras, columna y fila (desde abajo) con nueve cifras en grupos de tres.
   */
  public static String tileCachePath(final TileMatrixSetInfo info, final TileCoordinate tileCoord,
                                     final int maxZoomLevel) throws TileException
  {
    TileCoordinate tc = checkedTopLeft(info, tileCoord, maxZoomLevel);
    // el cambio de origen es simétrico: de arriba-izquierda a abajo-izquierda es la misma inversión de la fila
    long row = info.getTileCoordinate(tc, TileCoordinate.ORIGIN_BOTTOM_LEFT).getY();
    String x = String.format("%09d", tc.getX());
    String y = String.format("%09d", row);

    return String.format("%02d", tc.getZoomLevel()) + "/" + x.substring(0, 3) + "/" + x.substring(3, 6) + "/"
           + x.substring(6) + "/" + y.substring(0, 3) + "/" + y.substring(3, 6) + "/" + y.substring(6);
  }
}
