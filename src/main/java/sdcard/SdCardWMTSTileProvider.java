package sdcard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import asset.AssetWMTSTileProvider;
import wmts.BaseTileSource;
import wmts.TileCoordinate;
import wmts.TileException;
import wmts.TileMatrixSetInfo;

/**
 * Proveedor de tiles guardados en ficheros (tarjeta SD) con la estructura de WMTS:
 * &lt;ruta&gt;/[&lt;capa&gt;/]&lt;zoom&gt;/&lt;fila&gt;/&lt;columna&gt;.&lt;extensión&gt; (origen en la esquina superior izquierda).
 */
public class SdCardWMTSTileProvider extends BaseTileSource
{
  protected final boolean layerFolder;
  protected final int maxZoomLevel;
  protected final String path;
  protected final String format;

  /**
   * @param layerFolder Si los tiles están en una carpeta con el nombre de la capa.
   * @param maxZoomLevel Nivel de zoom máximo almacenado; -1 si no hay límite.
   * @param path Ruta absoluta de la carpeta de tiles.
   */
  public SdCardWMTSTileProvider(final String id, final TileMatrixSetInfo tileMatrixSetInfo, final boolean layerFolder,
                                final int maxZoomLevel, final String path, final String format)
  {
    super(id, tileMatrixSetInfo);
    this.layerFolder = layerFolder;
    this.maxZoomLevel = maxZoomLevel;
    this.path = path;
    this.format = format;
  }

  @Override
  protected byte[] fetchTile(final TileCoordinate tileCoord) throws TileException
  {
    return readFile(tilePath(tileCoord));
  }

  protected String tilePath(final TileCoordinate tileCoord) throws TileException
  {
    TileCoordinate tc = AssetWMTSTileProvider.checkedTopLeft(tileMatrixSetInfo, tileCoord, maxZoomLevel);
    return AssetWMTSTileProvider.folder(tileMatrixSetInfo, path, layerFolder) + tc.getZoomLevel() + "/" + tc.getY()
           + "/" + tc.getX() + "." + AssetWMTSTileProvider.extension(format);
  }

  protected byte[] readFile(final String filePath) throws TileException
  {
    try
    {
      return AssetWMTSTileProvider.readAll(new FileInputStream(new File(filePath)));
    }
    catch(IOException e)
    {
      throw new TileException("TileOutOfRange", "No existe el tile " + filePath);
    }
  }
}
