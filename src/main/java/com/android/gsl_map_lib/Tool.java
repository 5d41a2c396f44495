package com.android.gsl_map_lib;

import java.util.ArrayList;

public class Tool {
	
	protected ArrayList<Control> _controls = new ArrayList<Control>();
	protected boolean _active = true;
	protected boolean _isGraphic = false;
	protected Map _map = null;

	/**
	 * Activa la herramienta.
	 */
	public void activate()
	{
		this._active = true;
	}
	
	/**
	 * Activa el control en la posición indicada
	 * @param index
	 */
	public void activateControl(int index)
	{
		if(this._active)
		{
			Control control = this._controls.get(index);
			control.activate();
		}
	}
	
	/**
	 * Activa todos los controles
	 */
	public void activateControls()
	{
		if(this._active)
		{
			int i;
			int num = this._controls.size();
			
			for(i = 0; i < num; i++)
				this._controls.get(i).activate();
		}
	}
	
	/**
	 * Agrega un control a la herramienta.
	 * activateControl(index) activa un control individual.
	 * activateControls() activa todos los controles.
	 * @param control
	 */
	public void addControl(Control control)
	{
		this._controls.add(control);
		control.addTool(this);
	}
	
	/**
	 * Asocia la herramienta a un mapa, si la herramienta ya está asociada a un mapa, no se modifica su asociación.
	 * Si algún control está activado, se llama a onControlActivate().
	 * @param map
	 */
	public void asignToMap(Map map)
	{
		if(this._map == null)
			this._map = map;
		
		if(this.isControlActivated())
			this.onControlActivate();
	}
	
	/**
	 * Desactiva la herramienta.
	 */
	public void deactivate()
	{
		this._active = false;
	}
	
	/**
	 * Desactiva el control del índice especificado.
	 * @param index
	 */
	public void deactivateControl(int index)
	{
		if(this._active)
		{
			Control control = this._controls.get(index);
			control.deactivate();
		}
	}
	
	/**
	 * Desactiva todos los controles de la herramienta.
	 */
	public void deactivateControls()
	{
		if(this._active)
		{
			int i;
			int num = this._controls.size();
			
			for(i = 0; i < num; i++)
				this._controls.get(i).deactivate();
		}
	}
	
	/**
	 * Libera los recursos de la herramienta. Extensiones de herramientas deben tener esto en cuenta.
	 */
	public void destroy()
	{
		
	}
	
	/**
	 * Obtiene el control con el índice especificado.
	 * @param index
	 * @return La instancia del control.
	 */
	public Control getControl(int index)
	{
		return this._controls.get(index);
	}
	
	/**
	 * Obtiene el mapa asociado a la herramienta. 
	 * @return El mapa asociado.
	 */
	public Map getMap()
	{
		return this._map;
	}
	
	/**
	 * Obtiene el número de controles asociados a la herramienta.
	 * @return El número de controles.
	 */
	public int getNumControls()
	{
		return this._controls.size();
	}
	
	/**
	 * Obtiene el estado de la herramienta. (activada / desactivada).
	 * @return Verdadero si está activada, falso en otro caso.
	 */
	public boolean isActivated()
	{
		return this._active;
	}
	
	/**
	 * Obtiene si alguno de los controles de la herramienta está activado.
	 * @return Verdadero si algún control está activado, falso en otro caso.
	 */
	public boolean isControlActivated()
	{
		int i;
		int num = this._controls.size();
		boolean controlActivated = false;
		
		for(i = 0; i < num && !controlActivated; i++)
			controlActivated = this._controls.get(i).isActivated();
		
		return controlActivated;
	}
	
	public boolean isGraphic()
	{
		return this._isGraphic;
	}
	
	/**
	 * Este método debe ser sobreescrito por extensiones de herramientas.
	 */
	public void onControlActivate() {
		
	}
	
	/**
	 * Este método debe ser sobreescrito por extensiones de herramientas.
	 */
	public void onControlDeactivate()
	{
		
	}
	
	/**
	 * Elimina el control con el índice indicado de la herramienta.
	 * @param index
	 * @return Verdadero si se eliminó , falso en otro caso.
	 */
	public boolean removeControl(int index)
	{
		if (index >= 0 && index < this._controls.size()) {
			this._controls.remove(index);
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Crea una instancia de la herramienta.
	 */
	public Tool()
	{
		super();
	}
	
	/**
	 * Crea una instancia de la herramienta con el control especificado.
	 * @param control
	 */
	public Tool( Control control )
	{
		super();
		this._controls.add(control);
		control.addTool(this);
	}
	
}
