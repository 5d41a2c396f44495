/*
 * Groups geometries into one: most operations loop over the ordered _components list, pass the
 * call to each member and combine the answers as a sum (area, length), a minimum (distance),
 * all-true (contains) or any-true (intersects). Cached bounds are cleared on the collection and
 * its members by the indexed addComponent and by removeComponent, and calculateBounds rebuilds
 * them as the union of member bounds. Each constructor hands the optional projection to Geometry,
 * stores the optional type list, adds the given members and then calls init.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;
import java.util.List;

public class Collection extends Geometry 
{
	/**
	 * Member order matters: equals compares members pairwise by position, getCentroid uses the
	 * first member, and the diagonal getters look members up by index.
	 */
	protected ArrayList<Geometry> _components = new ArrayList<Geometry>();	
	/**
	* Property: _componentTypes
	* {Array(String)} An array of class names representing the types of
	* components that the collection can include.  A null
	* value means the component types are not restricted.
	*/
	ArrayList<String> _componentTypes = null;

	/**
	 * With no projection argument the projection is left to Geometry's no-argument constructor.
	 */
	public Collection() 
	{
		super();
		init();
	}
	public Collection(String projection) 
	{
		super(projection);
		init();
	}

	/**
	 * A null list gives an empty collection; members go through the one-argument addComponent, so
	 * the type list is not checked here.
	 */
	public Collection(ArrayList<Geometry> components) 
	{
		super();
		if (components!=null) 
			addComponents(components);
		init();
	}
	@SuppressWarnings("unchecked")
	public Collection(ArrayList<Geometry> components, String projection) 
	{
		super(projection);
		if (components!=null) 
			addComponents(components);
		init();
	}

	/**
	 * The type list is kept by reference, not copied, so later edits to the caller's list change
	 * which types the indexed addComponent accepts.
	 */
	public Collection(ArrayList<Geometry> components, ArrayList<String> componentTypes) 
	{
		super();
		_componentTypes = componentTypes;

		if(components!=null) 
			addComponents(components);
		init();
	}
	public Collection(ArrayList<Geometry> components, ArrayList<String> componentTypes, String projection) 
	{
		super(projection);
		_componentTypes = componentTypes;

		if(components!=null) 
			addComponents(components);
		init();
	}

	/**
	 * Appends any non-null geometry at the end without checking _componentTypes, setting the
	 * parent or clearing bounds, and returns false whether or not it appended.
	 */
	public boolean addComponent(Geometry geom)
	{
		if(geom!=null) _components.add(geom);
		return false;
	}

	/**
	 * Returns true only when geom is non-null and its simple class name is in _componentTypes, or
	 * that list is null; then geom's parent is set to this collection and bounds are cleared.
	 */
	public boolean addComponent(Geometry geom, int index)
	{
		boolean added = false,
		initialized = (geom!=null);
		if(initialized)
		{
			if((_componentTypes==null) || (_componentTypes.indexOf(geom.getClass().getSimpleName()) > -1))
			{
				// An index at or past the end appends; a negative index makes subList throw
				// IndexOutOfBoundsException.
				if(index < _components.size()) 
				{
					// Builds a new list instead of inserting in place, e.g. [A,B,C] with index 1
					// gives pre [A] plus geom plus post [B,C], which is [A,geom,B,C]. A list
					// obtained earlier from getComponents keeps the old contents afterwards.
					ArrayList<Geometry> components_pre = new ArrayList<Geometry>();
					List<Geometry> components_pre_sublist = _components.subList(0,index);
					components_pre.addAll(components_pre_sublist);

					ArrayList<Geometry> components_post = new ArrayList<Geometry>();
					List<Geometry> components_post_sublist = _components.subList(index,_components.size());
					components_post.addAll(components_post_sublist);

					components_pre.add(geom);
					components_pre.addAll(components_post);

					_components = components_pre;
				} 
				else
				{
					_components.add(geom);
				}

				geom.setParent(this);
				this.clearBounds();
				added = true;
			}
		}  
		return added;
	}

	public void addComponents(ArrayList<Geometry> components)
	{
		int len = components.size();
		for(int i=0;i<len;++i)
		{
			addComponent(components.get(i));
		}
	}

	/**
	 * Starts from the first member's bounds and widens them with each later member's bounds; an
	 * empty collection keeps _bounds null.
	 */
	public void calculateBounds()
	{
		_bounds = null;
		if(_components.size()>0)
		{
			setBounds(_components.get(0).getBounds());
			int len = _components.size();
			for(int i=1; i<len; ++i)
			{
				_extendBounds(_components.get(i).getBounds());
			}
		}
	}

	/**
	 * Changes this geometry's projection first, then each member's, so members end up in the same
	 * projection as the collection.
	 */
	public void changeProjection( String projection )
	{
		super.changeProjection(projection);
		int len = _components.size();
		for( int i=0; i<len; ++i )
		{
			_components.get(i).changeProjection(projection);
		}
	}

	/**
	 * Any exception while clearing member bounds is printed and swallowed, so the collection's own
	 * bounds are still cleared.
	 */
	public void clearBounds()
	{
		try
		{
			int len = _components.size();
			for( int i=0; i<len; ++i )
			{
				_components.get(i).clearBounds();
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		super.clearBounds();
	}

	/*
	APIMethod: clone
	Clone this geometry.
                       
	Returns:
	{<Component.Geometry.Collection>} An exact clone of this collection
	*/
	public Collection clone()
	{
		// Members are deep-copied through their own clone; a null projection becomes EPSG:4326,
		// and the two-argument constructor leaves the copy's _componentTypes null.
		return new Collection(cloneComponents(_components),((_projection==null) ? "EPSG:4326" : new String(_projection)));
	}
	
	public ArrayList<String> cloneComponentTypes(ArrayList<String> compTypes)
	{
		ArrayList<String> temp=null;
		if(compTypes!=null)
		{
			temp  = new ArrayList<String>();
			for(int i=0, len=compTypes.size(); i<len; ++i )
			{
				// Concatenating with an empty string gives a new String per entry; a null entry
				// becomes the text null.
				temp.add(""+compTypes.get(i));
			}
		}
		return temp;
	}
	
	public ArrayList<Geometry> cloneComponents(ArrayList<Geometry> comps)
	{
		ArrayList<Geometry> temp = new ArrayList<Geometry>();
		for(int i=0, len=comps.size(); i<len; ++i )
		{
			Geometry cloned = comps.get(i);
			temp.add(cloned.clone());
		}
		return temp;
	}
	
	/**
	 * True only if every member contains the point; an empty collection gives false, and the loop
	 * stops at the first member that says no.
	 */
	public boolean contains( double x, double y, String projection, double tolerance )
	{
		int len = _components.size();
		boolean contained = (len>0);
		for(int i=0; contained && (i<len); ++i)
		{
			contained = _components.get(i).contains(x, y, projection, tolerance);
		}
		return contained;
	}

	public boolean contains(Geometry geom)
	{
		int len = _components.size();
		boolean contained = (len>0);
		for(int i=0; contained && (i<len); ++i)
		{
			contained = _components.get(i).contains(geom);
		}
		return contained;
	}

	public boolean contains(Geometry geom, double edgeTolerance)
	{
		int len = _components.size();
		boolean contained = (len>0);
		for(int i=0; contained && (i<len); ++i)
		{
			contained = _components.get(i).contains(geom, edgeTolerance);
		}
		return contained;
	}
	
	public void destroy()
	{
		_components.clear();
	}
	
	/**
	 * Returns the smallest member distance, or null when empty; it stops early at zero, e.g.
	 * distances 5, 2, 0, 7 stop at the third member and return 0.
	 */
	public Double distanceTo( double x, double y, String projection )
	{
		Double minDist=null, temp;
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			temp = _components.get(i).distanceTo(x, y, projection);
			if((minDist==null) || (temp<minDist))
			{
				minDist = temp;
				if(minDist==0)
					break;
			}
		}
		return minDist;
	}
	
	public Double distanceTo( Geometry geom )
	{
		Double minDist = null, temp;
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			temp = _components.get(i).distanceTo(geom);
			if((minDist==null) || (temp<minDist))
			{
				minDist = temp;
				if(minDist==0)
					break;
			}
		}
		return minDist;
	}
	
	/**
	 * Overloads without an Extent pass the map's current extent to the matching overload that
	 * takes one.
	 */
	public void draw( Canvas canvas, Map map, Paint p )
	{
		draw(canvas, map, map.getExtent(), p);
	}
	
	public void draw( Canvas canvas, Map map, Paint p, int a, int b )
	{
		draw(canvas, map, map.getExtent(), p, a, b);
	}
	
	public void draw( Canvas canvas, Map map, Paint p, Matrix m )
	{
		draw(canvas, map, map.getExtent(), p, m);
	}

	public void draw( Canvas canvas, Map map, Paint p, Marker marker )
	{
		draw(canvas, map, map.getExtent(), p, marker);
	}
	
	public void draw( Canvas canvas, Map map, Paint p, Marker marker, int a, int b )
	{
		draw(canvas, map, map.getExtent(), p, marker, a, b);
	}
	
	public void draw( Canvas canvas, Map map, Paint p, Marker marker, Matrix m )
	{
		draw(canvas, map, map.getExtent(), p, marker, m);
	}
	
	/**
	 * Overloads that take an Extent draw every member in list order, so later members are painted
	 * over earlier ones.
	 */
	public void draw( Canvas canvas, Map map, Extent ev, Paint p )
	{
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			_components.get(i).draw(canvas, map, ev, p);
		}
	}
	
	public void draw( Canvas canvas, Map map, Extent ev, Paint p, int x, int y, boolean clear )
	{
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			_components.get(i).draw(canvas, map, ev, p, x, y, clear);
		}
	}
	
	public void draw( Canvas canvas, Map map, Extent ev, Paint p, Matrix m, boolean clear )
	{
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			_components.get(i).draw(canvas, map, ev, p, m, clear);
		}
	}

	public void draw( Canvas canvas, Map map, Extent ev, Paint p, Marker marker )
	{
		int len = _components.size();
		for(int i=0; i<len; ++i)
			_components.get(i).draw(canvas, map, ev, p, marker);
	}
	
	public void draw( Canvas canvas, Map map, Extent ev, Paint p, Marker marker, int x, int y, boolean clear )
	{
		int len = _components.size();
		for(int i=0; i<len; ++i)
			_components.get(i).draw(canvas, map, ev, p, marker, x, y, clear);
	}
	
	public void draw( Canvas canvas, Map map, Extent ev, Paint p, Marker marker, Matrix m, boolean clear )
	{
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			_components.get(i).draw(canvas, map, ev, p, marker, m, clear);
		}
	}

	/**
	 * Equal only when both objects have the same canonical class, the same number of members and
	 * pairwise-equal members in the same order; this overload takes a Geometry, not an Object.
	 */
	public boolean equals( Geometry geom )
	{
		boolean equivalent = false;
		if(geom!=null)
		{
			String cls1 = getClass().getCanonicalName();
			String cls2 = geom.getClass().getCanonicalName();
			if(cls1.equals(cls2))
			{
				Collection collection = (Collection)geom;
				boolean len_eq = (collection._components.size()==_components.size());
				if(len_eq)
				{
					equivalent = true;
					int len = _components.size();
					for(int i=0; i<len; ++i)
					{
						if(!(_components.get(i).equals(collection._components.get(i))))
						{
							equivalent=false;
							break;
						}
					}
				}
			}
		}
		return equivalent;
	}

	public double getArea()
	{
		double area = 0.0;
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			area += _components.get(i).getArea();
		}
		return area;
	}

	/**
	 * Uses the first member's centroid, not a weighted centroid of all members; null when there
	 * are no members.
	 */
	public Point getCentroid()
	{
		return (_components.size()==0) ? null : _components.get(0).getCentroid();
	}
	
	public double[] getCentroidArray()
	{
		return (_components.size()==0) ? null : _components.get(0).getCentroidArray();
	}
	
	public Geometry getComponent(int index)
	{
		return _components.get(index);
	}
	
	public ArrayList<Geometry> getComponents()
	{
		// Returns the live list, not a copy, so changes made through it bypass the parent and
		// bounds handling.
		return _components;
	}

	public double getLength()
	{
		double length = 0.0;
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			length += _components.get(i).getLength();
		}
		return length;
	}
	
	/**
	 * _maxDiagonal holds two member indices; the members at those indices must be Points or the
	 * cast throws ClassCastException. Returns null while the indices are unset.
	 */
	public ArrayList<Point> getMaxDiagonal()
	{
		ArrayList<Point> markers=null;
		if(_maxDiagonal!=null)
		{
			markers = new ArrayList<Point>();
			markers.add((Point) (_components.get(_maxDiagonal[0])));
			markers.add((Point) (_components.get(_maxDiagonal[1])));
		}
		return markers;
	}
	
	public ArrayList<Point> getMinDiagonal()
	{
		ArrayList<Point> markers=null;
		if(_minDiagonal!=null)
		{
			markers = new ArrayList<Point>();
			markers.add((Point) (_components.get(_minDiagonal[0])));
			markers.add((Point) (_components.get(_minDiagonal[1])));
		}
		return markers;
	}
	
	public int getNumComponents()
	{
		return _components.size();
	}
	
	/**
	 * Concatenates each member's vertices in member order; the nodes flag is passed unchanged to
	 * every member.
	 */
	public ArrayList<Point> getVertices( Boolean nodes )
	{
		ArrayList<Point> vertices = new ArrayList<Point>();
		ArrayList<Point> component_vertices=null;
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			component_vertices = (_components.get(i)).getVertices(nodes);
			vertices.addAll(component_vertices);
		}
		return vertices;
	}
	
	/**
	 * Runs last in every constructor so each collection is marked resizable.
	 */
	protected void init()
	{
		resizable=true;
	}
	
	/**
	 * True as soon as any member intersects the point; an empty collection gives false.
	 */
	public boolean intersects( double x, double y, String projection, double tolerance )
	{
		boolean intersects=false;
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			intersects = _components.get(i).intersects(x, y, projection, tolerance);
			if(intersects)
				break;
		}
		return intersects;
	}
	
	public boolean intersects( Geometry geom, double edgeTolerance )
	{
		boolean intersects=false;
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			intersects = _components.get(i).intersects(geom,edgeTolerance);
			if(intersects)
				break;
		}
		return intersects;
	}
	
	public void move( double deltaX, double deltaY )
	{
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			_components.get(i).move(deltaX, deltaY);
		}
	}
	
	/**
	 * Removes the first occurrence found by ArrayList.remove, and clears bounds even when nothing
	 * was removed.
	 */
	public void removeComponent( Geometry geom )
	{
		_components.remove(geom);
		clearBounds();
	}
	
	public void removeComponents(ArrayList<Geometry> components)
	{
		// Walking from the end keeps each index below the shrinking size, even when the argument
		// is the live list from getComponents.
		for(int i=components.size()-1; i>=0; --i )
		{
			removeComponent(components.get(i));
		}
	}
	
	/**
	 * Resizes each member about the same point p with the same factor and ratio, and returns this
	 * so calls can be chained.
	 */
	public Collection resize( double f, Point p, Double ratio )
	{
		for(int i=0; i<_components.size(); ++i)
		{
			_components.get(i).resize(f, p, ratio);
		}
		return this;
	}

	public void rotate( double deg, Point p )
	{
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			_components.get(i).rotate(deg,p);
		}
	}
	
	/**
	 * Produces Geometry's string followed by the members' strings in braces, separated by comma
	 * and space, e.g. base{m1, m2}.
	 */
	public String toString()
	{
		String output = super.toString() +  "{";
		int len = _components.size();
		for(int i=0; i<len; ++i)
		{
			if(i>0) output = output + ", ";
			output = output + _components.get(i).toString();
		}
		output = output + "}";
		return output;
	}
}
