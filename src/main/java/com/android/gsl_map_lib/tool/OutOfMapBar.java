/*
 * Builds a fixed-height colored bar and attaches it to a map's main view, at the top or at the
 * bottom. When the bar is on top, the map panel's top margin is shifted to make room for it.
 * Attaching the tool registers a listener that raises the bar whenever an overlayed element is
 * added. It then creates or adopts the bar's layout, adds it to the main view, announces the
 * panel's new layout with a "mapviewresized" event and redraws unless the map is still loading.
 * Color, height and placement are read during attachment or initView, so their setters must run
 * first.
 */
package com.android.gsl_map_lib.tool;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

/**
 * Out of Map Bar
 * 
 *  Bar view placed above or below the map
 * 
 */
public class OutOfMapBar extends Tool {

	/**
	 * Applied only when the bar's layout is created or adopted in initView.
	 */
	protected int _bgColor = Color.WHITE;
	protected RelativeLayout _view;
	/**
	 * Used both as the bar's own height and as the map panel's offset when the bar is on top.
	 */
	private int _height = 70;
	/**
	 * True places the bar at the top of the main view; false places it at the bottom.
	 */
	private boolean _overMap = true;
	/**
	 * Random value from 0 to 9999999, set as the bar view's id.
	 */
	private int _id = -1;

	public OutOfMapBar() {
		// genera un id automático
		_id = (int) (Math.random() * 10000000);
	}

	public OutOfMapBar(boolean overMap) {
		_id = (int) (Math.random() * 10000000);
		_overMap = overMap;
	}

	/**
	 * 
	 * @see com.android.gsl_map_lib.Tool#asignToMap(com.android.gsl_map_lib.Map)
	 */
	public void asignToMap(Map m) {
		super.asignToMap(m);

		if ((m.getContext() != null) && (m.getMainView() != null) && (m.getPanel() != null)) {

			// Keeps the bar drawn above any element later overlayed on the map.
			ActionListener a = new ActionListener() {

				@Override
				public boolean actionPerformed(Event e) {
					if (e.getType().compareTo("addoverlayedelement") == 0) {
						_view.bringToFront();
					}
					return false;
				}
			};

			m.getEvents().register(a, "addoverlayedelement");

			initView(m.getContext());

			// Width fills the parent; the height is replaced by _height just below.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
			        RelativeLayout.LayoutParams.FILL_PARENT);

			if (_overMap) {
				params.topMargin = 0;
			} else {
				// For a map height of 800 and a bar height of 70, the bar starts at 730.
				params.topMargin = m.getHeight() - _height;
			}
			params.height = _height;
			setParentView(m.getMainView(), params);

			RelativeLayout.LayoutParams paramsMap = (RelativeLayout.LayoutParams) m.getPanel()
			        .getLayoutParams();

			// On top, the panel starts at the bar's height so it begins below the bar; at the
			// bottom, the panel keeps a zero top margin.
			if (_overMap) {
				paramsMap.topMargin = _height;
			} else {
				paramsMap.topMargin = 0;
			}

			// Passes the adjusted panel layout to listeners of the map's events.
			m.getEvents().trigger(new Event("mapviewresized", paramsMap));

			if (!m.isMapLoading()) {
				m.redraw();
			}

		}

	}

	/**
	 * Same attachment as the single-argument form, but adopts the given layout as the bar instead
	 * of creating a new one.
	 */
	public void asignToMap(Map m, RelativeLayout v) {
		super.asignToMap(m);

		if ((m.getContext() != null) && (m.getMainView() != null) && (m.getPanel() != null)) {

			ActionListener a = new ActionListener() {

				@Override
				public boolean actionPerformed(Event e) {
					if (e.getType().compareTo("addoverlayedelement") == 0) {
						_view.bringToFront();
					}
					return false;
				}
			};

			m.getEvents().register(a, "addoverlayedelement");

			initView(v);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
			        RelativeLayout.LayoutParams.FILL_PARENT);

			if (_overMap) {
				params.topMargin = 0;
			} else {
				params.topMargin = m.getHeight() - _height;
			}
			params.height = _height;
			setParentView(m.getMainView(), params);

			RelativeLayout.LayoutParams paramsMap = (RelativeLayout.LayoutParams) m.getPanel()
			        .getLayoutParams();

			if (_overMap) {
				paramsMap.topMargin = _height;
			} else {
				paramsMap.topMargin = 0;
			}

			m.getEvents().trigger(new Event("mapviewresized", paramsMap));

			if (!m.isMapLoading()) {
				m.redraw();
			}

		}

	}

	public int getId() {
		return _id;
	}

	/**
	 * Inits the view
	 * 
	 * @param c
	 */
	public void initView(Context c) {
		_view = new RelativeLayout(c);
		_view.setId(_id);
		_view.setBackgroundColor(_bgColor);
	}

	/**
	 * Inits the view
	 * 
	 * @param v View
	 */
	public void initView(RelativeLayout v) {
		_view = v;
		_view.setId(_id);
		_view.setBackgroundColor(_bgColor);

	}

	/**
	 * Sets the background color
	 * 
	 * @param color background color
	 */
	public void setBgColor(int color) {
		_bgColor = color;
	}

	/**
	 * Sets the height of the view
	 * 
	 * @param h Height
	 */
	public void setHeight(int h) {
		_height = h;
	}

	/**
	 * Sets if the view is over the map
	 * 
	 * @param o Over
	 */
	public void setOverMap(boolean o) {
		_overMap = o;
	}

	/**
	 * Creates and sets the parent view
	 * 
	 */
	public void setParentView(ViewGroup parentView, ViewGroup.LayoutParams params) {
		// Creates the bar only if needed, so a view already built by initView is reused.
		if (_view == null) initView(parentView.getContext());
		parentView.addView(_view, params);

	}

}
