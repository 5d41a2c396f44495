package com.android.gsl_map_lib.tool;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;

/**
 * Desplegable button
 * 
 *  changes image at click and shows a view.
 * 
 */
public class DesplegableButton extends Button {

	private boolean _selected = false;
	private Context _context = null;
	private Map _map = null;
	private RelativeLayout _view;
	private int _marginTop = 5;
	private int _marginLeft = 5;
	private int _height = 0;

	/**
	 * Constructor with a layout, stable and selected resources
	 * 
	 * @param view View
	 * @param stable stable resource
	 * @param selected selected resource
	 */
	public DesplegableButton(RelativeLayout view, int stable, int selected) {
		super(stable, selected);
		_view = view;
		_height = view.getHeight();
		hideView();
		_deactivateOnTabChange = true;
	}

	/**
	 * Constructor with a map, parameters, stable and selected resources
	 * 
	 * @param map Map
	 * @param stable stable resource
	 * @param selected selected resource
	 * @param top Top margin
	 * @param left Left margin
	 * @param height Height
	 * @param width Width
	 * @param color Color
	 */
	public DesplegableButton(Map map, int stable, int selected, int top,
			int left, int height, int width, int color) {
		super(stable, selected);
		_map = map;
		_context = map.getContext();
		_view = new RelativeLayout(_context);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		params.height = height;
		params.width = width;
		params.leftMargin = left;
		params.topMargin = top;
		_view.setBackgroundColor(color);
		map.getMainView().addView(_view, params);

		init();

		hideView();
		_deactivateOnTabChange = true;

	}

	/**
	 * Triggered Actions
	 * @see com.android.gsl_map_lib.tool.Button#actionPerformed(com.android.gsl_map_lib.Event)
	 */
	public boolean actionPerformed(Event e) {
		if (e.getType().compareTo("tabselected") == 0) {
			undeploy();
		} else if (e.getType().compareTo("tabunselected") == 0) {
		} else if (e.getType().compareTo("addoverlayedelement") == 0
				|| e.getType().compareTo("viewchanged") == 0) {
			int l = _view.getChildCount();
			for (int i = 0; i < l; i++) {
				_view.getChildAt(i).bringToFront();
			}

			_view.bringToFront();
		}

		return false;
	}

	/**
	 * Adds a button
	 * 
	 * @param stable stable resource of the button
	 * @param selected selected resource of the button
	 * @param c control of the button
	 * @param height height of the button
	 * @param width width of the button
	 */
	public void addButton(int stable, int selected, Control c, int height,
			int width) {

		if ((c != null) && (_view != null)) {

			Button button = new Button(stable, selected, c);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			params.leftMargin = _marginLeft;
			if (_height == 0) {
				params.topMargin = _marginTop;
			} else {
				params.topMargin = _height + _marginTop;
			}

			params.height = height;
			params.width = width;
			_height = params.topMargin + height;
			button.setParams(params);
			button.setParentView(_view);
		}
	}

	/**
	 * Adds a text button
	 * 
	 * @param text message
	 * @param c control of the button
	 * @param height height of the button
	 * @param width width of the button
	 * @param color color of the button
	 * @param selectedColor color of the selected button
	 */
	public void addTextButton(String text, Control c, int height, int width,
			int color, int selectedColor) {

		if ((c != null) && (_view != null)) {

			TextButton button;
			if (text != null) {
				button = new TextButton(text, c);
			} else {
				button = new TextButton("TextButton", c);
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			params.leftMargin = _marginLeft;
			if (_height == 0) {
				params.topMargin = _marginTop;
			} else {
				params.topMargin = _height + _marginTop;
			}
			params.height = height;
			params.width = width;
			_height = params.topMargin + height;

			button.setParams(params);
			button.setBgColor(color);
			button.setSelectedBgColor(selectedColor);
			button.setParentView(_view);
		}
	}

	/**
	 * Adds a view
	 * 
	 * @param v View
	 */
	public void addView(View v) {
		if (_view != null) {
			_view.addView(v);
		}
	}

	/**
	 * Deploys the button
	 *  
	 */
	public void deploy() {
		_selected = true;
		setResource(_selectedImageResource);

		showView();
	}

	/**
	 * Hides the layout
	 * 
	 */
	public void hideView() {
		if (_view != null) {
			_view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Initializes the button
	 * 
	 */
	public void init() {
		if (_map != null) {
			_map.getEvents().register(this, "addoverlayedelement");
			_map.getEvents().register(this, "viewchanged");
		}
	}

	/**
	 * Actions on click
	 * 
	 */
	public void onClick() {
		if (_selected) {
			undeploy();
		} else {
			deploy();
		}
	}

	/**
	 * Creates and sets the parent view
	 * 
	 * @see com.android.gsl_map_lib.tool.Button#setParentView(android.view.ViewGroup)
	 */
	public boolean setParentView(ViewGroup parentView) {
		if (super.setParentView(parentView)) {
			_image.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_UP) {
						onClick();
					}

					return true;
				}
			});
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows the view
	 * 
	 */
	public void showView() {
		if (_view != null) {
			_view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Undeploys the button
	 * 
	 */
	public void undeploy() {
		_selected = false;
		setResource(_stableImageResource);

		hideView();
	}

}
