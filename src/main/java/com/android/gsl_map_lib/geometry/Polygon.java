/*
 * Models a polygon as a list of LinearRing components, where the first ring is the outer boundary
 * and every later ring is treated as a hole. Drawing walks each ring's Point components, caching
 * pixel positions on the points between passes, and fills the result with even-odd rules so that
 * holes render empty. Point containment combines integer codes from each ring's containsPointEdge.
 * Area, bounds and diagonals come from the outer ring, with hole areas subtracted for the area.
 * Every constructor calls init after the superclass constructor, so each polygon starts out
 * resizable.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
 * Polygon Class
 * 
 */
public class Polygon extends Collection
{
  public Polygon()
  {
    init();
  }

  public Polygon(String p_crs)
  {
    super(p_crs);
    init();
  }
  
  public Polygon(ArrayList<Geometry> components)
  {
    super(components);
    init();
  }
  
  public Polygon(ArrayList<Geometry> components, String p_crs)
  {
    super(components, p_crs);
    init();
  }

  public Polygon(ArrayList<Geometry> components, ArrayList<String> componentTypes) 
  {
    super(components,componentTypes);
    init();
  }
  

  public Polygon(ArrayList<Geometry> components, ArrayList<String> componentTypes, String p_crs) 
  {
    super(components,componentTypes,p_crs);
    init();
  }


  /**
   * With a null canvas no Path is built, and each point gets a freshly computed pixel stored on
   * it. A later call with a canvas reuses that stored pixel and then clears it, so every prefilled
   * position is used by exactly one drawing pass.
   */
  protected void  _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, int offsetX, int offsetY, boolean recompute)
  {
    Point                point;
    Collection           collection;
    Path                 path = null;
    int[]                pixel;
    int                  i,j,ncoll,npoint;
  
    if (canvas != null) path = new Path();

    // _computing stays true for the whole walk over the rings and is reset before the fill is
    // drawn.
    _computing = true;
    ncoll      = _components.size();

    for (i = 0; i < ncoll; i++)
    {
      // The cast requires every component to be a LinearRing whose own components are Points.
      collection = (LinearRing)_components.get(i);
      npoint     = collection._components.size();

      for (j = 0; j < npoint; j++)
      {
        point  = (Point)collection._components.get(j);
        // Clearing both caches forces getPixel to return null below, so the position is recomputed
        // from map and extent.
        if (recompute) {point.clearComputedPixel();point.clearPixel();}
        pixel  = point.getPixel();

        // Recomputation also happens whenever the canvas is null, so a pass without a canvas never
        // keeps a stale pixel.
        if (pixel == null || canvas == null)
        {
          pixel = point.getPixelArray(map, extent);
          point.setPixel(pixel[0], pixel[1]);
        }

        if (path != null)
        {
          // The first point of each ring starts a new contour, so each ring becomes its own
          // subpath. The offsets shift only the drawn coordinates, not the cached pixel.
          if (j == 0) path.moveTo(pixel[0]+offsetX, pixel[1]+offsetY);
          else        path.lineTo(pixel[0]+offsetX, pixel[1]+offsetY);
        }
        if (canvas != null) point.clearPixel();
      }

      // Each ring's contour is closed before the next ring's moveTo.
      if (path != null) path.close();
    }
   
    _computing = false;

    // Under even-odd filling, a hole ring inside the outer ring toggles the fill back off. For
    // example, a point inside both the outer ring and one hole crosses two boundaries and is left
    // unfilled.
    if (canvas != null) { path.setFillType(Path.FillType.EVEN_ODD); canvas.drawPath(path, paint); }
  }

  /**
   * Does the same walk as the offset version, but it builds the path in raw pixel coordinates and
   * maps the whole path through pmatrix in one step before drawing.
   */
  protected void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, Matrix pmatrix, boolean recompute)
  {
    Point                point;
    Collection           collection;
    Path                 path = null;
    int[]                pixel;
    int                  i,j,ncoll,npoint;
  
    if (canvas != null) path = new Path();

    _computing = true;
    ncoll      = _components.size();

    for (i = 0; i < ncoll; i++)
    {
      collection = (LinearRing)_components.get(i);
      npoint     = collection._components.size();

      for (j = 0; j < npoint; j++)
      {
        point  = (Point)collection._components.get(j);
        if (recompute) {point.clearComputedPixel();point.clearPixel();}
        pixel  = point.getPixel();

        if (pixel == null || canvas == null)
        {
          pixel = point.getPixelArray(map, extent);
          point.setPixel(pixel[0], pixel[1]);
        }

        if (path != null)
        {
          if (j == 0) path.moveTo(pixel[0], pixel[1]);
          else        path.lineTo(pixel[0], pixel[1]);
        }
        if (canvas != null) point.clearPixel();
      }
    }

    // close is called once, after all rings have been added, so it acts on the last contour.
    if (path != null) path.close();

    _computing = false;

    if (canvas != null)
    {
      // The matrix is applied after the point caches have been cleared, so the stored pixel values
      // never include the transform.
      path.transform(pmatrix);
      path.setFillType(Path.FillType.EVEN_ODD);
      canvas.drawPath(path, paint);
    }
  }

  @Override
  public void calculateBounds()
  {
    // Bounds come from the outer ring alone, because holes lie inside it. With no rings, _bounds
    // stays null.
    _bounds = null;
    if (_components.size() > 0) setBounds(_components.get(0).getBounds());
  }

  @Override
  public Polygon clone()
  {
    // The components and their type list are copied through the clone helpers. A null projection
    // becomes "EPSG:4326" in the copy.
    Polygon polygon = new Polygon(cloneComponents(_components),cloneComponentTypes(_componentTypes),(_projection != null)?new String(_projection):"EPSG:4326");
    return polygon;
  }

  @Override
  public boolean contains(double x, double y, String crs)
  {
    return containsPoint(x, y, crs);
  }
  
  @Override
  public boolean contains(double x, double y, String crs, double tolerance)
  {
    return containsPoint(x, y, crs, tolerance);
  }
  
  @Override
  public boolean contains(Geometry geometry)
  {
    return contains(geometry,0);
  }

  /**
   * The outer ring must contain the geometry within the given tolerance, and no hole may contain
   * it at zero tolerance. The list must hold at least one ring, because get(0) is called without a
   * size check.
   */
  @Override
  public boolean contains(Geometry geometry, double tolerance)
  {
    int     i,n;
  
    n = _components.size();

    boolean contains = ((LinearRing)_components.get(0)).containsEdge(geometry, tolerance);
    // The loop stops at the first hole that contains the geometry.
    for (i = 1; contains && i < n; i++)
    {
      contains = !((LinearRing)_components.get(i)).containsEdge(geometry, 0.0, false);
    }

    return contains;
  }

  /**
   * A nonzero code from the outer ring counts as inside, and a code of 2 returns true at once
   * without checking holes. For each hole, a code of 2 returns true and a code of 1 returns false.
   * For example, outer 1, hole A 0, hole B 1 gives false, while outer 1 with every hole 0 gives
   * true.
   */
  public boolean containsPoint(double x, double y, String crs)
  {
    boolean contains;
    int     i,n,result;

    n        = _components.size();
    contains = false;

    if (n > 0)
    {
      result   = ((LinearRing)_components.get(0)).containsPointEdge(x, y, crs);
      contains = result != 0;

      if (contains && result != 2)
      {
        if (n > 1) 
        {
          for (i = 1; i < n; i++)
          {
            result = ((LinearRing)_components.get(i)).containsPointEdge(x, y, crs);
            if (result == 2) return true;
            else
            if (result == 1)
            {
              return false;
            }
          }
        }
      }
    }
    
    return contains;
  }

  /**
   * Follows the same code rules as the coordinate version, passing the tolerance to every ring
   * test.
   */
  public boolean containsPoint(double x, double y, String crs, double tolerance)
  {
    boolean contains;
    int     i,n,result;

    n        = _components.size();
    contains = false;

    if (n > 0)
    {
      result   = ((LinearRing)_components.get(0)).containsPointEdge(x, y, crs, tolerance);
      contains = result != 0;

      if (contains && result != 2)
      {
        if (n > 1) 
        {
          for (i = 1; i < n; i++)
          {
            result = ((LinearRing)_components.get(i)).containsPointEdge(x, y, crs, tolerance);
            if (result == 2) return true;
            else
            if (result == 1)
            {
              return false;
            }
          }
        }
      }
    }
    
    return contains;
  }

  /**
   * Follows the same code rules, taking the position from a Point.
   */
  public boolean containsPoint(Point point)
  {
    boolean contains;
    int     i,n,result;

    n        = _components.size();
    contains = false;

    if (n > 0)
    {
      result   = ((LinearRing)_components.get(0)).containsPointEdge(point);
      contains = result != 0;

      if (contains && result != 2)
      {
        if (n > 1) 
        {
          for (i = 1; i < n; i++)
          {
            result = ((LinearRing)_components.get(i)).containsPointEdge(point);
            if (result == 2) return true;
            else
            if (result == 1)
            {
              return false;
            }
          }
        }
      }
    }
    
    return contains;
  }

  /**
   * Follows the same code rules, taking a Point and a tolerance.
   */
  public boolean containsPoint(Point point, double tolerance)
  {
    boolean contains;
    int     i,n,result;

    n        = _components.size();
    contains = false;

    if (n > 0)
    {
      result   = ((LinearRing)_components.get(0)).containsPointEdge(point, tolerance);
      contains = result != 0;

      if (contains && result != 2)
      {
        if (n > 1) 
        {
          for (i = 1; i < n; i++)
          {
            result = ((LinearRing)_components.get(i)).containsPointEdge(point, tolerance);
            if (result == 2) return true;
            else
            if (result == 1)
            {
              return false;
            }
          }
        }
      }
    }
    
    return contains;
  }

  @Override
  public Double distanceTo(double x, double y, String crs)
  {
    // Returns zero distance whenever the location hits the polygon. Otherwise the superclass
    // measurement is used.
    return !intersects(x, y, crs)?super.distanceTo(x, y, crs):0.0;
  }

  @Override
  public Double distanceTo(Geometry geometry)
  {
    return !intersects(geometry)?super.distanceTo(geometry):0.0;
  }
  
  @Override
  public void draw(Canvas canvas, Map map, Extent extent, Paint paint)
  {
    draw(canvas, map, extent, paint, (Marker)null, 0, 0);
  }

  @Override
  public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int offsetX, int offsetY, boolean recompute)
  {
    draw(canvas, map, extent, paint,(Marker)null,  offsetX, offsetY, recompute);
  }

  @Override
  public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix pmatrix, boolean recompute)
  {
    draw(canvas, map, extent, paint,(Marker)null, pmatrix, recompute);
  }
  
  @Override
  public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker)
  {
    draw(canvas, map, extent, paint,marker,0,0);
  }
  
  /**
   * The marker is accepted for interface compatibility, but polygon drawing ignores it.
   */
  @Override
  public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, int offsetX, int offsetY, boolean recompute)
  {
    _drawPath(canvas, map, extent, paint,offsetX,offsetY, recompute);
  }

  @Override
  public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix pmatrix, boolean recompute)
  {
    _drawPath(canvas, map, extent, paint, pmatrix, recompute);
  }
  
  @Override
  public double getArea()
  {
    double      area = 0.0;
    int         i,n;

    if (_components != null && _components.size() > 0)
    {
      // Absolute values keep the result independent of ring orientation. For example, an outer
      // ring of 100 with holes of 30 and 20 gives 50. An empty or null list gives 0.
      area = Math.abs(_components.get(0).getArea());
      n    = _components.size();
      for (i = 1; i < n; i++)
      {
        area -= Math.abs(_components.get(i).getArea());
      }
    }

    return area;
  }
 
  @Override
  public ArrayList<Point> getMaxDiagonal()
  {
    // The diagonals come from the outer ring alone and need at least one ring.
    return ((LinearRing)_components.get(0)).getMaxDiagonal();
  }

  @Override
  public ArrayList<Point> getMinDiagonal()
  {
    return ((LinearRing)_components.get(0)).getMinDiagonal();
  }


  @Override
  protected void init()
  {
    resizable = true;
  }

  @Override
  public boolean intersects(double x, double y, String crs)
  {
    return containsPoint(x, y, crs);
  }

  @Override
  public boolean intersects(Geometry geometry)
  {
    // Check for point
    boolean intersects = false;
    // A point is tested with the full hole-aware containment rules.
    if (geometry instanceof Point)
    {
      intersects = containsPoint((Point)geometry);
    }
    // Check linestring, linearring
    else
    if (geometry instanceof LineString ||
        geometry instanceof LinearRing)
    {
      int ncomp = _components.size();
      
      for (int i = 0; i < ncomp; i++)
      {
        // Asks the line whether it crosses any of this polygon's rings, stopping at the first hit.
        intersects = geometry.intersects(_components.get(i));
        if (intersects) break;
      }

      if (!intersects)
      {
        // If no ring is crossed, the line may still lie wholly inside, so each of its vertices is
        // tested for containment.
        Collection ocollection = (Collection)geometry;
        ncomp = ocollection.getComponents().size();
        
        for (int i = 0; i < ncomp; i++)
        {
          intersects = containsPoint((Point)ocollection.getComponent(i));
          if (intersects) break;
        }
      }
    }
    // Check other geometries
    else
    {
      // Any other geometry is treated as a Collection and tested part by part through this method.
      // For a Polygon argument, its rings go through the line branch above, which catches the
      // other polygon lying inside this one.
      Collection collection = (Collection)geometry;
      int numComponents = collection.getComponents().size();
      
      for (int i = 0; i < numComponents; i++)
      {
        intersects = intersects(collection.getComponent(i));
        if (intersects) break;
      }
    }
      
    // Check if one inside the other
    if(!intersects && geometry instanceof Polygon)
    {
      // Handles the reverse nesting: if any outer-ring vertex of this polygon lies inside the
      // other polygon, the two intersect even though no edges cross.
      Collection collection = (LinearRing)getComponent(0);
      int numComponents = collection.getNumComponents();
      
      for (int i = 0; i < numComponents; i++)
      {
        intersects = ((Polygon)geometry).containsPoint((Point)collection.getComponent(i));
        if (intersects) break;
      }
    }
    
    return intersects;
  }
}
