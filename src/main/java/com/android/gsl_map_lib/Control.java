package com.android.gsl_map_lib;

import java.util.ArrayList;

/**
 * It is an element that adds user interaction within the map. It contains one or more tools, that are notified when the control is activated or deactivated.
 * To create a custom interaction following this procedure is required:
 *  <ul>
 *      <li>Create a new Control subclass (also can be applied another Control already created)</li>
 *      <li>Create new tools extending Tool class</li>
 *      <li>Add tools to my custom control and add control to the map</li>
 *      <li>Activate control</li>
 *  </ul>
 */
public class Control {
	/**
	 * Boolean to indicate if this control is active
	 */
	protected boolean _active = false;
	/**
	 * Boolean to indicate if control is a toggle and must remain in edit state when is activated
	 */
	protected boolean _isToggle = false;
	/**
	 * Boolean to indicate if control is a toggle must exclude other toggles when is activated
	 */
	protected boolean _isExcluder = false;
	/**
	 * Reference to the main map for which the control is intended to.
	 */
    protected Map _map = null;
    /**
     * True if drawing must be locked on action, false otherwise
     */
    protected boolean _lockDrawOnAction = false;
    /**
     * Boolean to indicate that control must consume events.
     */
    protected boolean _consumeEvent = false;
    /**
     * Collection of {@link Tool} instances managed by this control
     */
    public ArrayList<Tool> _tools = new ArrayList<Tool>();
    /**
     * Manager for the control events
     */
    protected EventsManager _events = new EventsManager();

    /**
     * Constructor
     */
    public Control(){
    }
    /**
     * Constructor
     * @param active True to define an activation of the control
     */
    public Control(boolean active) {
        this._active = active;
    }
    /**
     * Constructor
     * @param active  True to define an activation of the control
     * @param locked Boolean to define that control mus lock drawings on action
     */
    public Control(boolean active, boolean locked){
    	this._active = active;
    	this._lockDrawOnAction = locked;
    }

    /**
     * Activates the control. If it is a toggle excludes all other toggles and sets it in active state. Notifies control tools.
     * Deactivates if is not a toggle.
     */
    public void activate(){
    	if(_isToggle){
    		exclude();
    		_active = true;
    	}

    	for(int i=0; i< _tools.size(); i++) _tools.get(i).onControlActivate();

    	if(!_isToggle) deactivate();
    }

    /**
     * Calls activate method on all its tools.
     */
    public void activateTools(){
        for (int i = 0; i< _tools.size(); i++) _tools.get(i).activate();
    }
    /**
     * Adds a tool to this control. Tools define interactions with the user and are always contained in a control.
     * @param tool {@link Tool} to be added
     */
    public void addTool(Tool tool){
        _tools.add(tool);
    }
    /**
     * Method that is executed before control activation
     */
	public void onBeforeActivate(){

	}
    /**
     * Deactivates the control
     */
    public void deactivate(){
        _active = false;
        //Notifies all tools
    	if( _tools != null){
    		for (int i=0; i<_tools.size(); i++) _tools.get(i).onControlDeactivate();
    	}
    }
    /**
     * Calls deactivate method on all its tools.
     */
    public void deactivateTools(){
        for (int i = 0; i < _tools.size(); i++)_tools.get(i).deactivate();
    }
    /**
     * Destroys the control and tools interface objects and clears references
     */
    public void destroy(){
    	while(_tools.size()>0){
    		_tools.get(0).destroy();
    		_tools.remove(0);
    	}
    	_tools = null;
    	_map = null;
    	if (_events != null) _events.destroy();
        _events = null;
    }
	/**
	 * Deactivates all other active excluder toggle controls (and does not set in edit state) 
	 */
	public void exclude(){
		if(_isToggle && _isExcluder && _map != null){
	    	int currentControl = _map.getControlIndex(this);
	
	    	for(int i=0; i<_map.getNumControls(); i++) {
	    		Control control = _map.getControl(i);
		    	if(currentControl != i && control._isToggle && control._isExcluder) {
		    		if(control.isActivated()) control.deactivate();
		    	}
	    	}
		}
	}

	/**
     * Returns the {@link EventsManager} of the control
	 * @return {@link EventsManager} of this control
	 */
	public EventsManager getEvents(){
		return _events;
	}

	public boolean getLockDrawOnAction(){
    	return _lockDrawOnAction;
    }

    /**
     * Returns the main {@link Map} instance for which the control belongs to
     * @return {@link Map} to which the control belongs
     */
    public Map getMap(){
        return this._map;
    }
    /**
     * Gets the number of {@link Tool} instances contained in this control
     * @return Number of tool instances
     */
    public int getNumTools(){
        return _tools.size();
    }
    /**
     * Gets the tool instance at the specified index
     * @param index Index of the tool to be get
     * @return Tool element specified, <b>null</b> if incorrect index
     */
    public Tool getTool(int index){
        if(index>=0 && index<_tools.size()) return _tools.get(index);
        else return null;
    }
    /**
     * Returns the current activation status of the control
     * @return {@link Boolean} indicating whether the control is active or not
     */
    public boolean isActivated(){
        return _active;
    }

    public boolean isExcluder(){
    	return _isExcluder;
    }

    public boolean isToggle(){
    	return _isToggle;
    }
    /**
     * Sets boolean that indicates if control must consume events 
     * @param bool Boolean to enable or disable consume events feature.
     */
    public void setConsumeEvent(boolean bool){
    	_consumeEvent = bool;
    }

    public void setLockDrawOnAction(boolean locked){
    	_lockDrawOnAction = locked;
    }
    /**
     * Sets and attaches the corresponding {@link Map}
     * @param map {@link Map} to attach
     */
    public void setMap(Map map) {
        this._map = map;

        if(_active) activate();
    }
}
