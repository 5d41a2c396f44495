/*
 * A Collection subclass whose component-type list holds only Point's simple name. Each constructor
 * builds that list itself, adds any given components, and then calls init, which sets resizable to
 * false. addPoint and removePoint pass straight to the inherited component methods.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

public class MultiPoint
	extends Collection
{
	/**
	 * Constructor for a MultiPoint instance
	 */
	public MultiPoint() {
		super();
		_componentTypes = new ArrayList<String>();
		_componentTypes.add(Point.class.getSimpleName());
		init();
	}
	
	public MultiPoint(String projection) {
		super(projection);
		_componentTypes = new ArrayList<String>();
		_componentTypes.add(Point.class.getSimpleName());
		init();
	}
	
	public MultiPoint(ArrayList<Geometry> components) {
		super();
		_componentTypes = new ArrayList<String>();
		_componentTypes.add(Point.class.getSimpleName());
		// The type list is built before addComponents runs. A null list leaves the collection
		// empty.
		if (components != null)
			addComponents(components);
		init();
	}
	
	public MultiPoint(ArrayList<Geometry> components, String projection) {
		super(projection);
		_componentTypes = new ArrayList<String>();
		_componentTypes.add(Point.class.getSimpleName());
		if (components != null)
			addComponents(components);
		init();
	}
	
	public void addPoint(Point p, int index) {
		addComponent(p, index);
	}
	
	/**
	 * No types are passed, since the constructor rebuilds the Point-only list. A null projection
	 * becomes "EPSG:4326".
	 */
	public MultiPoint clone() {
		return new MultiPoint(cloneComponents(_components), _projection != null ? new String(_projection) : "EPSG:4326");
	}
	
	protected void init() {
		resizable = false;
	}

	public void removePoint(Point p) {
		removeComponent(p);
	}
}
