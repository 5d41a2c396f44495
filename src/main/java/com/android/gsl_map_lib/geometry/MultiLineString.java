/*
 * A Collection subclass. Each constructor passes its arguments to the matching superclass
 * constructor and then calls init, which sets resizable and the line-type flag to true. clone
 * builds a new instance from copied components and component types.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

public class MultiLineString
	extends Collection
{
	public MultiLineString() {
		super();
		init();
	}
	
	public MultiLineString(String projection) {
		super(projection);
		init();
	}
	
	public MultiLineString(ArrayList<Geometry> components) {
		super(components);
		init();
	}
	
	public MultiLineString(ArrayList<Geometry> components, String projection) {
		super(components, projection);
		init();
	}


	public MultiLineString(ArrayList<Geometry> components, ArrayList<String> types) {
		super(components, types);
		init();
	}
	
	public MultiLineString(ArrayList<Geometry> components, ArrayList<String> types, String projection) {
		super(components, types, projection);
		init();
	}


	/**
	 * If the projection is null, the copy gets "EPSG:4326" instead of null.
	 */
	public MultiLineString clone() {
		return new MultiLineString(cloneComponents(_components), cloneComponentTypes(_componentTypes), _projection != null ? new String(_projection) : "EPSG:4326");
	}
	
	protected void init() {
		resizable = true;
		_lineType = true;
	}
}
