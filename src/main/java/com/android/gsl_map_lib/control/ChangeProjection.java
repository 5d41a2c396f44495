/*
 * A control that switches the map to its stored projection string when activated, and keeps its
 * tools active only while the map reports that same projection. Tool states are matched against
 * the map's projection when a tool is added, when the map is set, and on every "changeprojection"
 * event, through a listener registered in setMap.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Tool;

public class ChangeProjection extends Control{
	
	protected boolean _isToggle = true;
	protected boolean _isExcluder = false;
	private String _projection;
	
	public ChangeProjection(String proyection) {
		super();
		_projection = proyection;
	}

	/**
	 * Changes the projection of the associated map.
	 */
	protected void _changeProjection(){
		if(_map != null){
			_map.changeProjection(_projection);
		}
	}	

	// Control
	
	@Override
	public void activate(){
		super.activate();
		
		// Change Projection
		this._changeProjection();
		
		int i = 0, ii = _tools.size();
		for(i=0; i<ii; i++){
			_tools.get(i).onControlActivate();
		}
	}
	
	@Override
	public void addTool(Tool newTool){
		super.addTool(newTool);
		
		// Tools are updated when the map is set
		if(_map == null){
			// Before a map is set, the new tool keeps its default state; setMap syncs all tools
			// later.
			return;
		}
		
		// The comparison is exact and case-sensitive, so any other projection string deactivates
		// the tool.
		if(_projection.compareTo(_map.getProjection()) != 0){
			newTool.onControlDeactivate();
		}
		else{
			newTool.onControlActivate();
		}
	}

	public String getProjection(){
		return this._projection;
	}

	@Override
	public void setMap(Map map){		
		super.setMap(map);
		
		if(_projection.compareTo(_map.getProjection()) != 0){
			for(int i=0, ii=_tools.size(); i<ii; i++){
				_tools.get(i).onControlDeactivate();
			}
		}
		else{
			for(int i=0, ii=_tools.size(); i<ii; i++){
				_tools.get(i).onControlActivate();
			}		
		}	
			
		ActionListener actionListener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event eventObj) {
				if(eventObj.getType().compareTo("changeprojection")==0){
					if(_projection.compareTo(_map.getProjection()) != 0){
						int i=0, ii=_tools.size();
						for(i=0; i<ii; i++){
							_tools.get(i).onControlDeactivate();
						}
					}	
					else{
						int i=0, ii=_tools.size();
						for(i=0; i<ii; i++){
							_tools.get(i).onControlActivate();
						}		
					}
				}
				return false;
			}
		};
	
		map.getEvents().register(actionListener, "changeprojection");
	}
	
	/**
	 * Changing the string does not re-sync tools; it takes effect at the next activate, addTool,
	 * setMap or "changeprojection" event.
	 */
	public void setProjection(String projection){
		this._projection = projection;
	}
}
