/*
 * Hosts a Map's views in a RelativeLayout whose size is pinned to the map's container and which
 * reports size changes back to the map. onMeasure swaps the parent's specs for exact ones from the
 * map. onSizeChanged resizes the map, then fires a "mapcontainerresized" event once the visible
 * map view has laid out again. Both do nothing until a map is attached.
 */
package com.android.gsl_map_lib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;

public class MapLayout extends RelativeLayout {

	/**
	 * When null, the layout measures and resizes like a plain RelativeLayout.
	 */
	private Map _map = null;
	
	/**
	 * Standard constructor declaration 
	 */
	public MapLayout(Context context) {
		super(context, null);
	}

	/**
	 * Standard constructor declaration
	 */
	public MapLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Standard constructor declaration
	 */
	public MapLayout(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	/**
	 * Standard constructor declaration
	 */
	public MapLayout(Context context, AttributeSet attrs, int defStyle,int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	/**
	 * Map-taking constructors run the standard chain first, then attach the map.
	 */
	public MapLayout(Context context, AttributeSet attrs, int defStyle, Map map) {
		this(context, attrs, defStyle);
		
		setMap(map);
	}

	public MapLayout(Context context, AttributeSet attrs, Map map) {
		this(context, attrs);
		
		setMap(map);
	}

	public MapLayout(Context context, Map map) {
		this(context);
		
		setMap(map);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (_map != null) {
			// Only a mismatch is replaced: a 1080x1920 spec against a 1080x1700 container becomes
			// EXACTLY 1080x1700, while matching specs keep their original mode.
			if (measuredWidth != _map.getContainerWidth() || measuredHeight != _map.getContainerHeight()) {
				// Force the layout to the map's container size
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(_map.getContainerWidth(), MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(_map.getContainerHeight(), MeasureSpec.EXACTLY);
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Resizes the map container
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// An old size of zero means the first layout, so the map is neither resized nor notified
		// then.
		if ((oldw == 0) || (oldh == 0) || (_map == null)) {
			return;
		}
		
		_map.resize(w, h);

		// The listener goes on whichever view is showing, since that is the view that lays out
		// after the resize.
		View view = (_map.googleMapsViewVisible() ? _map.getGoogleView() : _map.getMainView());
		
		final View viewCopy = view;
		viewCopy.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				// The event is posted on this layout's handler 150 ms after the layout pass.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						_map.getEvents().trigger(new Event("mapcontainerresized"));
					}
					}, 150);

				// Removing the listener makes the event fire once per size change; the shorter
				// method name exists only from API 16.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					viewCopy.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				else
				{
					viewCopy.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}
	
	public void removeMap() {
		_map = null;
	}
	
	public void setMap(Map map)
	{
		this._map = map;
	}
	
}
