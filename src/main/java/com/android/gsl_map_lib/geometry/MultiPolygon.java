/*
 * Collection geometry whose six constructors each delegate to the matching Collection constructor
 * and then call init, so every instance is marked resizable.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

public class MultiPolygon extends Collection {
	public MultiPolygon() {
		super();
		init();
	}

	public MultiPolygon(String projection) {
		super(projection);
		init();
	}

	public MultiPolygon(ArrayList<Geometry> components) {
		super(components);
		init();
	}

	public MultiPolygon(ArrayList<Geometry> components, ArrayList<String> componentTypes) {
		super(components, componentTypes);
		init();
	}

	public MultiPolygon(ArrayList<Geometry> components, ArrayList<String> componentTypes, String projection) {
		super(components, componentTypes, projection);
		init();
	}

	public MultiPolygon(ArrayList<Geometry> components, String projection) {
		super(components, projection);
		init();
	}

	@Override
	public MultiPolygon clone() {
		// Builds the copy from cloned components and component types; a null projection becomes
		// "EPSG:4326" in the copy.
		return new MultiPolygon(cloneComponents(_components),
				cloneComponentTypes(_componentTypes), 
				_projection!=null?new String(_projection):"EPSG:4326"
				);
	}

	@Override
	protected void init() {
		resizable = true;
	}
}
