/*
 * Holds a fixed tile position of column x, row y and zoom level, plus an origin corner that only
 * the four-argument constructor can set, and only when it names one of the two known corners.
 */
package wmts;

/**
 * Coordenada de un tile: columna, fila, nivel de zoom y, opcionalmente, origen.
 */
public class TileCoordinate
{
  public static String ORIGIN_TOP_LEFT = "TOP_LEFT_CORNER";
  public static String ORIGIN_BOTTOM_LEFT = "BOTTOM_LEFT_CORNER";

  private String origin;
  private long x;
  private long y;
  private int zoomLevel;
  
  /**
   * Leaves origin null, so getOrigin reports no corner for coordinates built this way.
   */
  public TileCoordinate(long x, long y, int zoomLevel)
  {
    this.x = x;
    this.y = y;
    this.zoomLevel = zoomLevel;
  }

  public TileCoordinate(String origin, long x, long y, int zoomLevel)
  {
    // Upper-casing makes the match case-insensitive, so "top_left_corner" selects ORIGIN_TOP_LEFT;
    // a null origin throws NullPointerException here.
    String originProjected = origin.toUpperCase(); 

    if (originProjected.compareTo(ORIGIN_TOP_LEFT)==0)
    {
      this.origin = ORIGIN_TOP_LEFT;
    }
    else if (originProjected.compareTo(ORIGIN_BOTTOM_LEFT)==0)
    {
      this.origin = ORIGIN_BOTTOM_LEFT;
    }
    
    // Any other origin string leaves origin null, while x, y and zoom are still stored.
    this.x = x;
    this.y = y;
    this.zoomLevel = zoomLevel;
  }

  /**
   * Returns one of the two corner constants, or null.
   */
  public String getOrigin()
  {
    return origin;
  }

  public long getX()
  {
    return x;
  }

  public long getY()
  {
    return y;
  }

  public int getZoomLevel()
  {
    return zoomLevel;
  }
}
