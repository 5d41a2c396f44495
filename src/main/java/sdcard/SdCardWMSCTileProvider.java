package sdcard;

import asset.AssetWMSCTileProvider;
import asset.AssetWMTSTileProvider;
import wmts.TileCoordinate;
import wmts.TileException;
import wmts.TileMatrixSetInfo;

/**
 * Proveedor de tiles guardados en ficheros (tarjeta SD) con la estructura de disco de TileCache (WMS-C):
 * &lt;ruta&gt;/[&lt;capa&gt;/]zz/xxx/xxx/xxx/yyy/yyy/yyy.&lt;extensión&gt; (origen en la esquina inferior izquierda).
 */
public class SdCardWMSCTileProvider extends SdCardWMTSTileProvider
{
  public SdCardWMSCTileProvider(final String id, final TileMatrixSetInfo tileMatrixSetInfo, final boolean layerFolder,
                                final int maxZoomLevel, final String path, final String format)
  {
    super(id, tileMatrixSetInfo, layerFolder, maxZoomLevel, path, format);
  }

  @Override
  protected String tilePath(final TileCoordinate tileCoord) throws TileException
  {
    return AssetWMTSTileProvider.folder(tileMatrixSetInfo, path, layerFolder)
           + AssetWMSCTileProvider.tileCachePath(tileMatrixSetInfo, tileCoord, maxZoomLevel) + "."
           + AssetWMTSTileProvider.extension(format);
  }
}
