package com.android.gsl_map_lib.tool;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

/**
 * Graphic tool
 * 
 */
public class GraphicTool extends Tool {

	protected ImageView _image;
	private RelativeLayout.LayoutParams _layoutParams;
	private int _imageResource = -1;
	private int _imageId;

	
	/**
	 * Constructor
	 * 
	 */
	public GraphicTool() {
		_isGraphic = true;
		_generateRandomId();
	}

	/**
	 * Constructor with resource
	 * 
	 * @param r tool resource
	 */
	public GraphicTool(int r) {
		_isGraphic = true;
		_generateRandomId();
		setResource(r);
	}
	
	/**
	 * Constructor with resource and layout 
	 * 
	 * @param r
	 * @param params
	 */
	public GraphicTool(int r, RelativeLayout.LayoutParams params){
		_isGraphic = true;
		_generateRandomId();
		_layoutParams = params;
		setResource(r);
	}
	
	/**
	 * Constructor with resource and control
	 * 
	 * @param r
	 * @param c
	 */
	public GraphicTool(int r, Control c) {
		_isGraphic = true;
		_generateRandomId();
		setResource(r);
		addControl(c);
	}
	
	/**
	 * Constructor with resource, control and layout
	 * 
	 * @param r
	 * @param c
	 * @param params
	 */
	public GraphicTool(int r, Control c, RelativeLayout.LayoutParams params){
		_isGraphic = true;
		_generateRandomId();
		_layoutParams = params;
		setResource(r);
		addControl(c);
	}
	
	/**
	 * Constructor with control
	 * 
	 * @param c
	 */
	public GraphicTool(Control c) {
		_isGraphic = true;
		_generateRandomId();
		addControl(c);
	}

	/**
	 * Generates random id 
	 * 
	 */
	private void _generateRandomId() {
		// Math.random() is in [0, 1), so the id falls in 0 to 9,999,999. Uniqueness against other
		// view ids is not checked.
		_imageId = (int)(Math.random()*10000000);
	}
	
	/**
	 * Reloads the image
	 * 
	 */
	private void _reloadImage() {
		_image.setImageResource(_imageResource);
	}

	public void asignToMap(Map m) {
		super.asignToMap(m);
		// Without a main view no image is created here; setParentView must be called later.
		if (m.getMainView() != null) {
			setParentView(m.getMainView());
		}
	}

	public void destroy() {
		super.destroy();
		if (_image != null && _image.getParent() != null) {
			ViewGroup vg = (ViewGroup) _image.getParent();
			vg.removeView(_image);
		}
	}

	public int getId(){
		return _imageId;
	}
	
	public ImageView getImageView() {
		return _image;
	}

	public RelativeLayout.LayoutParams getParams(){
		return _layoutParams;
	}
	
	public int getResource() {
		return _imageResource;
	}

	/**
	 * Gets the view visibility
	 * 
	 * @return visibility
	 */
	public boolean getVisibility() {
		// Needs a view created by setParentView first, as _image is null before that.
		return (_image.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Sets the id of the image
	 * 
	 * @param id
	 */
	public void setId(int id){
		_imageId = id;
	}
	
	/**
	 * Sets the layout parameters
	 * 
	 * @param params
	 */
	public void setParams(RelativeLayout.LayoutParams params){
		_layoutParams = params;
	}
	
	/**
	 * Creates and sets the parent view
	 * 
	 * @param vg
	 */
	public boolean setParentView(ViewGroup vg) {
		// Only a positive resource builds a view. With the default of -1 nothing is added, _image
		// stays as it was, and the method returns false.
		if (_imageResource > 0) {
			// Each successful call builds a new ImageView and replaces _image, so destroy removes
			// only the view held at that time.
			_image = new ImageView(vg.getContext());
			// The random id is never negative, so this is skipped only after setId with a negative
			// value.
			if (_imageId > -1)
				_image.setId(_imageId);
			if (_layoutParams != null) {
				_image.setLayoutParams(_layoutParams);
			} else {
				RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				_image.setLayoutParams(defaultParams);
			}
			if (_image != null) {
				vg.addView(_image);
			}
			_image.setImageResource(_imageResource);
			_image.setAdjustViewBounds(true);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Creates and sets the parent view
	 * 
	 * @param vg
	 * @param params
	 */
	public boolean setParentView(ViewGroup vg, ViewGroup.LayoutParams params) {
		if (_imageResource > 0) {
			_image = new ImageView(vg.getContext());
			if (_imageId > -1)
				_image.setId(_imageId);
			if (_layoutParams != null) {
				_image.setLayoutParams(_layoutParams);
			} else {
				RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				_image.setLayoutParams(defaultParams);
			}
			if (_image != null) {
				// The params given to addView are the ones the view ends up with, in place of
				// those set just above.
				vg.addView(_image, params);
			}
			_image.setImageResource(_imageResource);
			_image.setAdjustViewBounds(true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the resource
	 * 
	 * @param r
	 */
	public void setResource(int r) {
		_imageResource = r;
		if (_image != null) {
			_reloadImage();
		}
	}

	/**
	 * Sets the resource and layout
	 * 
	 * @param r
	 * @param params
	 */
	public void setResource(int r, RelativeLayout.LayoutParams params){
		_imageResource = r;
		// New params reach the view only on the next setParentView; an existing view keeps its old
		// ones.
		_layoutParams = params;
		if (_image != null) {
			_reloadImage();
		}
	}
		
	/**
	 * Sets the view visibility
	 * 
	 * @param b
	 */
	public void setVisibility(boolean b) {
		if (_image != null) {
			// INVISIBLE keeps the view's space in the layout, unlike GONE.
			_image.setVisibility(((b) ? View.VISIBLE : View.INVISIBLE));
		}
	}

}
