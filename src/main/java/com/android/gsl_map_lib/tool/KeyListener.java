package com.android.gsl_map_lib.tool;

import android.view.KeyEvent;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

/**
 * Key Listener
 * 
 */
public class KeyListener extends Tool {
	private int _keycode;

	/**
	 * Constructor with keycode
	 * 
	 * @param keyCode
	 */
	public KeyListener(int keyCode) {
		_keycode = keyCode;
	}

	/**
	 * Constructor with keycode and control
	 * 
	 * @param keyCode
	 * @param c
	 */
	public KeyListener(int keyCode, Control c) {
		super(c);
		_keycode = keyCode;
	}

	/**
	 * Assign to map
	 * 
	 * @see com.android.gsl_map_lib.Tool#asignToMap(com.android.gsl_map_lib.Map)
	 */
	public void asignToMap(Map m) {
		if (m.getPanel() != null) {
			m.getPanel().addKeyListener(this);
			if (m.getGoogleView() != null) {
				if (m.getGoogleView().getOverlayPanel() != null) {
					m.getGoogleView().getOverlayPanel().addKeyListener(this);
				}
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	/**
	 * On key up activates the control
	 * 
	 */
	public boolean onKey(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (_keycode == keyCode) {
				activateControls();
			}
		}

		return false;
	}
}
