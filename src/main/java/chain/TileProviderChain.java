package chain;

import wms.WmsTileSource;
import wmts.BaseTileSource;
import wmts.TileCoordinate;
import wmts.TileException;
import wmts.TileMatrixSetInfo;

/**
 * Cadena de proveedores: pide el tile al proveedor local y, si no lo tiene, al servicio WMS de respaldo.
 */
public class TileProviderChain extends BaseTileSource
{
  private final BaseTileSource provider;
  private WmsTileSource wms;

  public TileProviderChain(final String id, final TileMatrixSetInfo tileMatrixSetInfo, final BaseTileSource provider)
  {
    super(id, tileMatrixSetInfo);
    this.provider = provider;
  }

  /**
   * Fija el servicio WMS al que se piden los tiles que el proveedor local no tiene.
   */
  public void setWms(final WmsTileSource wmsTileSource)
  {
    this.wms = wmsTileSource;
  }

  @Override
  protected byte[] fetchTile(final TileCoordinate tileCoord) throws TileException
  {
    try
    {
      return provider.getTile(tileCoord);
    }
    catch(TileException e)
    {
      if(wms == null)
      {
        throw e;
      }
      return wms.getTile(tileCoord);
    }
  }
}
