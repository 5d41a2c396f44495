package wmts;

import android.util.Log;

/**
 * Clase base abstracta para las fuentes de tiles.
 */
public abstract class BaseTileSource
{
  /**
   * Identificador de la fuente.
   */
  protected String name;

  /**
   * Información de la tabla de matrices.
   */
  protected TileMatrixSetInfo tileMatrixSetInfo;

  /**
   * Constructor parametrizado.
   *
   * @param name Nombre de la fuente.
   * @param tileMatrixSetInfo Metadatos de la fuente.
   */
  public BaseTileSource(final String name, final TileMatrixSetInfo tileMatrixSetInfo)
  {
    this.name = name;

    this.tileMatrixSetInfo = tileMatrixSetInfo;
  }
  
  /**
   * Recupera una imagen para el tile especificado y registra el tiempo empleado.
   * 
   * @param tileCoord Coordenada de tile la imagen.
   * 
   * @return Imagen del tile solicitado.
   * 
   * @throws TileException si falla la recuperación del tile.
   */
  public byte[] getTile(final TileCoordinate tileCoord) throws TileException
  {
    byte[] pngTile;
    
    long t0 = System.nanoTime();
    pngTile = fetchTile(tileCoord);
    long t1 = System.nanoTime();
    
    String logMessage = Thread.currentThread().getName() +  " / " + 
                        this.name + " / " + 
                        "GET_TILE" + "(" + tileCoord.getZoomLevel() + ", " + tileCoord.getX() + ", " + tileCoord.getY() + ")" + " / " + 
                        ((float)(t1-t0)/(1000*1000)) + " ms" + " / ";

    Log.i(getClass().getName(), logMessage);

    return pngTile;
  }

  /**
   * Método de recuperación de datos, implementado por las subclases.
   * @param tileCoord Coordenada del tile a recuperar.
   * @return Bytes de la imagen del tile.
   */
  protected abstract byte[] fetchTile(final TileCoordinate tileCoord) throws TileException;

  /**
   * Devuelve la información de la tabla de matrices del servicio.
   */
  public TileMatrixSetInfo getTileMatrixSetInfo()
  {
    return this.tileMatrixSetInfo;
  }

}
