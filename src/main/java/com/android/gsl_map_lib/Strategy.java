/*
 * Base for layer strategies that ties an active flag to the attached layers: setLayer activates
 * when auto-activate is on, and removeLayer deactivates once the list is empty.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

public abstract class Strategy implements ActionListener {
	protected boolean _active = false;
	protected boolean _autoActivate = true;
	protected ArrayList<Layer> _layers = new ArrayList<Layer>();

	public void activate(){
		_active = true;
	}
	
	public void deactivate(){
		_active = false;
	}

	public void removeLayer(Layer layer){
		_layers.remove(layer);

		if(_layers.size() == 0)
			deactivate();
	}
	
	public void setLayer(Layer layer){
		_layers.add(layer);
		
		if(_active == false && _autoActivate == true)
			activate();
	}
}
