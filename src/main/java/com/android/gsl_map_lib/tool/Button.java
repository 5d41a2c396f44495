package com.android.gsl_map_lib.tool;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;

/**
 * Button
 * 
 * Change image at click
 * 
 */
public class Button extends GraphicTool implements ActionListener {

	protected Integer _stableImageResource = null;
	protected Integer _selectedImageResource = null;
	protected Integer _disabledImageResource = null;

	protected boolean _selected = false;

	protected boolean _deactivateOnTabChange = false;

	public Button() {
	}
	/**
	 * Constructor with stable and selected resources
	 * 
	 * @param stable
	 * @param selected
	 */
	public Button(int stable, int selected) {
		super(stable);
		setStableImageResource(stable);
		setSelectedImageResource(selected);
	}
	/**
	 * Constructor with stable, selected and disabled resources
	 * 
	 * @param stable
	 * @param selected
	 * @param disabled
	 */
	public Button(int stable, int selected, int disabled) {
		super(stable);
		setStableImageResource(stable);
		setSelectedImageResource(selected);
		setDisabledImageResource(disabled);
	}
	/**
	 * Constructor with stable, selected, disabled resources and layout
	 * 
	 * @param stable
	 * @param selected
	 * @param disabled
	 * @param params
	 */
	public Button(int stable, int selected, int disabled,
			RelativeLayout.LayoutParams params) {
		super(stable, params);
		setStableImageResource(stable);
		setSelectedImageResource(selected);
		setDisabledImageResource(disabled);
	}
	/**
	 * Constructor with stable, selected, disabled resources and control
	 * 
	 * @param stable
	 * @param selected
	 * @param disabled
	 * @param c
	 */
	public Button(int stable, int selected, int disabled, Control c) {
		super(stable, c);
		setStableImageResource(stable);
		setSelectedImageResource(selected);
		setDisabledImageResource(disabled);
	}
	/**
	 * Constructor with stable, selected, disabled resources, control and layout
	 * 
	 * @param stable
	 * @param selected
	 * @param disabled
	 * @param c
	 * @param params
	 */
	public Button(int stable, int selected, int disabled, Control c,
			RelativeLayout.LayoutParams params) {
		super(stable, c, params);
		setStableImageResource(stable);
		setSelectedImageResource(selected);
		setDisabledImageResource(disabled);
	}
	/**
	 * Constructor with stable, selected resources and layout
	 * 
	 * @param stable
	 * @param selected
	 * @param params
	 */
	public Button(int stable, int selected, RelativeLayout.LayoutParams params) {
		super(stable, params);
		setStableImageResource(stable);
		setSelectedImageResource(selected);
	}
	/**
	 * Constructor with stable, selected resources and control
	 * 
	 * @param stable
	 * @param selected
	 * @param c
	 */
	public Button(int stable, int selected, Control c) {
		super(stable, c);
		setStableImageResource(stable);
		setSelectedImageResource(selected);
	}
	/**
	 * Constructor with stable, selected resources, control and layout
	 * 
	 * @param stable
	 * @param selected
	 * @param c
	 * @param params
	 */
	public Button(int stable, int selected, Control c,
			RelativeLayout.LayoutParams params) {
		super(stable, c, params);
		setStableImageResource(stable);
		setSelectedImageResource(selected);
	}
	/**
	 * Constructor with control
	 * 
	 * @param c
	 */
	public Button(Control c) {
		super(c);
	}

	@Override
	public boolean actionPerformed(Event e) {
		if (e.getType().compareTo("tabselected") == 0) {
		} else if (e.getType().compareTo("tabunselected") == 0) {
			if (isControlActivated()) {
				deactivateControls();
			}
		}

		return false;
	}

	/**
	 * Button activation
	 * @see com.android.gsl_map_lib.Tool#activate()
	 */
	public void activate() {

		super.activate();

		if (_controls.get(0).isActivated() && _controls.get(0).isExcluder()) {
			setResource(_selectedImageResource);
			_selected = true;
		} else {
			setResource(_stableImageResource);
			_selected = false;
		}
	}

	@Override
	public void deactivate() {
		super.deactivate();
		if (_disabledImageResource != null) {
			setResource(_disabledImageResource);
			_selected = false;
		}
	}

	/**
	 * Gets if the button is deactivate on tab change
	 * @return deactivate on tab change
	 */
	public boolean isDeactivateOnTabChange() {
		return _deactivateOnTabChange;
	}

	/**
	 * Actions before button click
	 * 
	 */
	public void onBeforeClick() {
		for (int i = 0, l = _controls.size(); i < l; i++) {
			Control control = _controls.get(i);
			if ((control != null) && (!control.isActivated())) {
				control.onBeforeActivate();
			}
		}
	}

	/**
	 * Actions on button click
	 * 
	 */
	public void onClick() {
		for (int i = 0, l = _controls.size(); i < l; i++) {
			Control control = _controls.get(i);
			if (control != null) {
				if (control.isToggle() && !control.isExcluder()
						&& control.isActivated()) {
					deactivateControl(i);
				} else {
					activateControl(i);
				}
			}
		}
	}

	/**
	 * Resource update on control activation
	 * @see com.android.gsl_map_lib.Tool#onControlActivate()
	 */
	public void onControlActivate() {
		setResource(_selectedImageResource);
		_selected = true;
	}

	/**
	 * Resource update on control deactivation
	 * @see com.android.gsl_map_lib.Tool#onControlDeactivate()
	 */
	public void onControlDeactivate() {
		setResource(_stableImageResource);
		_selected = false;
	}

	/**
	 * Sets if the button is deactivate on tab change
	 * @param deactivate deactivate on tab change
	 */
	public void setDeactivateOnTabChange(boolean deactivate) {
		_deactivateOnTabChange = deactivate;
	}

	/**
	 * Sets the disabled image resource
	 * @param r disabled image resource
	 */
	public void setDisabledImageResource(int r) {
		_disabledImageResource = r;
		if (!_active) {
			setResource(_disabledImageResource);
		}
	}

	/**
	 * Creates and sets the parent view
	 * 
	 * @see com.android.gsl_map_lib.tool.GraphicTool#setParentView(android.view.ViewGroup)
	 */
	public boolean setParentView(ViewGroup parentView) {
		if (super.setParentView(parentView)) {
			_image.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (_active) {
							onBeforeClick();
							setResource(_selectedImageResource);
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (_active) {
							setResource(_stableImageResource);
							onClick();
						}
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
	 * Sets the selected image resource
	 * @param r Selected image resource
	 */
	public void setSelectedImageResource(int r) {
		_selectedImageResource = r;
		if (isControlActivated()) {
			setResource(_selectedImageResource);
		}
	}

	/**
	 * Sets the stable image resource
	 * @param r stable image resource
	 */
	public void setStableImageResource(int r) {
		_stableImageResource = r;
		if (!isControlActivated()) {
			setResource(_stableImageResource);
		}
	}

}
