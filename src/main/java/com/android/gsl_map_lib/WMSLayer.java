package com.android.gsl_map_lib;

import com.android.gsl_map_lib.layer.WMS;

import java.util.ArrayList;

public class WMSLayer {

	private String _name;
	private String _title;
	private WMS _service;
	private WMSLayer _parentLayer = null;
	private boolean _visibility = true;
	private ArrayList<Style> _styleList = new ArrayList<Style>();
	private int _styleSelected = -1;
	private ArrayList<WMSLayer> _children = new ArrayList<WMSLayer>();
	
	/**
	 * Agrega una capa WMS hija. Puede usarse en cualquier capa para crear estructuras de árboles (lógicas).
	 * @param wmsLayer
	 * @return El índice en el que se agregó la subcapa.
	 */
	public int addLayer(WMSLayer wmsLayer)
	{
		this._children.add(wmsLayer);
		if(this._service != null)
		{
			wmsLayer.setService(this._service);
			wmsLayer.setParentLayer(this);
		}
		return this._children.size() - 1;
	}
	
	/**
	 * Agrega una lista de capas WMS hijas. Puede usarse en cualquier capa para crear estructuras de árboles (lógicas).
	 * La lista se vacía.
	 * @param layerList
	 * @return El índice de la última subcapa agregada.
	 */
	public int addLayers(ArrayList<WMSLayer> layerList)
	{
		while(layerList.size() > 0)
			this.addLayer(layerList.remove(0));
		
		return this._children.size() - 1;
	}
	
	/**
	 * Añade un estilo a la lista
	 * @param style
	 */
	public void addStyle(Style style)
	{
		this._styleList.add(style);
		if(this._styleList.size() == 1)
			this.setStyleSelectedIndex(0);
	}
	
	/**
	 * Cambia la posición de la capa en el árbol (lógico).
	 * @param wmsLayer
	 * @param newPosition
	 * @return El índice en el que fue movido.
	 */
	public int changeLayerPosition( WMSLayer wmsLayer, int newPosition )
	{
		int position = this._children.indexOf(wmsLayer);
		
		if( position > -1 )
		{
			WMSLayer layer = this._children.remove(position);
			this._children.add(newPosition, layer);
			if( wmsLayer.getVisibility() && this._service != null )
				this._service.refresh();
			
			return this._children.indexOf(layer);
		}
		return -1;
	}
	
	/**
	 * Obtiene la capa WMS hija del índice especificado.
	 * @param index
	 * @return El objeto del hijo WMS.
	 */
	public WMSLayer getLayer(int index)
	{
		return this._children.get(index);
	}
	
	/**
	 * Obtiene el índice de la capa identificada con el layer especificado.
	 * @param wmsLayer
	 * @return El índice en el árbol (lógico). -1 si no se encuentra.
	 */
	public int getLayerPosition( WMSLayer wmsLayer )
	{
		return this._children.indexOf(wmsLayer);
	}
	
	/**
	 * Obtiene el nombre de la capa.
	 * @return El nombre en forma de cadena.
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * Obtiene los nombres de las capas visibles del árbol separados por comas.
	 * @return Los nombres, o null si no hay ninguno.
	 */
	public String getNamesString()
	{
		String result = "";
		
		if(this.getName() != null && this.getName().compareTo("") != 0 && this.getVisibility())
			result += this.getName();
		
		int i;
		for( i = 0; i < this._children.size(); i++ )
		{
			String childResult = this._children.get(i).getNamesString();
			if(childResult != null)
			{
				if(result.compareTo("") != 0)
					result += ",";
				
				result += childResult;
			}
		}
		
		if(result.compareTo("") != 0)
			return result;
		
		return null;
	}
	
	/**
	 * Obtiene el número de hijos en el árbol.
	 * @return Número de hijos.
	 */
	public int getNumLayers()
	{
		return this._children.size();
	}
	
	/**
	 * Obtiene número de estilos aplicables a la capa.
	 * @return Número de estilos.
	 */
	public int getNumStyles()
	{
		return this._styleList.size();
	}
	
	/**
	 * Obtiene la capa WMS padre en forma de objeto. Una subcapa es una capa que no es contenida por el servicio WMS, es decir,
	 * no se usa para realizar el request GetMap, sirve para crear estructuras jerárquicas con capas.
	 * @return El objeto padre de la capa. Si la capa es una capa estándar (WMS), este valor será null.
	 */
	public WMSLayer getParentLayer()
	{
		return this._parentLayer;
	}
	
	/**
	 * Obtiene el servicio de la capa WMS en forma de objeto.
	 * @return Objeto del servicio WMS.
	 */
	public WMS getService()
	{
		return this._service;
	}
	
	/**
	 * Obtiene el estilo de la lista de estilos de la capa.
	 * @param index
	 * @return El estilo de la lista con el índice indicado.
	 */
	public Style getStyle(int index)
	{
		return this._styleList.get(index);
	}
	
	/**
	 * Obtiene el estilo seleccionado para la capa.
	 * @return El estilo seleccionado, o null si no hay uno seleccionado.
	 */
	public Style getStyleSelected()
	{
		if(this._styleSelected >= 0 && this._styleSelected < this._styleList.size())
			return this._styleList.get(this._styleSelected);
		
		return null;
	}
	
	/**
	 * Obtiene el índice del estilo seleccionado. Este será utilizado para crear las peticiones.
	 * @return El índice del estilo seleccionado. -1 si no hay uno seleccionado.
	 */
	public int getStyleSelectedIndex()
	{
		return this._styleSelected;
	}
	
	/**
	 * Obtiene los nombres de los estilos seleccionados de las capas visibles del árbol separados por comas.
	 * @return Los estilos, o null si no hay ninguno.
	 */
	public String getStylesString()
	{
		String result = "";
		boolean noStyle = false;
		if(this.getName() != null && this.getName().compareTo("") != 0 && this.getVisibility())
		{
			Style style = this.getStyleSelected();
			if(style == null)
				noStyle = true;
			else
				result += style.getName();
		}
		
		int i;
		for( i = 0; i < this._children.size(); i++ )
		{
			String childResult = this._children.get(i).getStylesString();
			if(childResult != null)
			{
				if(result.compareTo("") != 0 || noStyle)
					result += ",";
				
				result += childResult;
			}
		}
		
		if(result.compareTo("") != 0)
			return result;
		
		return null;
	}
	
	/**
	 * Obtiene el título de la capa.
	 * @return Título en forma de cadena.
	 */
	public String getTitle()
	{
		return this._title;
	}
	
	/**
	 * Obtiene la visibilidad de la capa (visible / oculta).
	 * @return Verdadero en el caso de ser visible, falso en otro caso.
	 */
	public boolean getVisibility()
	{
		return this._visibility;
	}
	
	/**
	 * Elimina una capa WMS hija, y todas sus capas descendentes.
	 * @param wmsLayer
	 * @return Verdadero si se eliminó con éxito, falso en otro caso.
	 */
	public boolean removeLayer( WMSLayer wmsLayer )
	{
		int index = this._children.indexOf(wmsLayer);
		
		if( index >= 0 )
		{
			this._children.remove(index);
			if(wmsLayer.getVisibility() && this._service != null)
				this._service.refresh();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Elimina un estilo de la lista de estilos de la capa.
	 * @param style
	 */
	public void removeStyle(Style style)
	{
		int index = this._styleList.indexOf(style);
		if(index >= 0)
		{
			this._styleList.remove(index);
			if(this._styleSelected > index)
				this._styleSelected--;
			else if(this._styleSelected == index)
			{
				if(this._styleSelected > 0)
					this.setStyleSelectedIndex(this._styleSelected - 1);
				else
					this.setStyleSelectedIndex(this._styleList.size() > 0 ? 0 : -1);
			}
		}
	}
	
	/**
	 * Establece el nombre de la capa. Se utiliza para las peticiones al servicio.
	 * @param name
	 */
	public void setName(String name)
	{
		this._name = name;
	}
	
	/**
	 * Establece un objeto padre de la capa. Una subcapa es una capa que no es contenida por el servicio WMS, es decir,
	 * no se usa para realizar el request GetMap, sirve para crear estructuras jerárquicas con capas.
	 * @param wmsLayer
	 */
	public void setParentLayer(WMSLayer wmsLayer)
	{
		this._parentLayer = wmsLayer;
		if(!wmsLayer.getVisibility() && this.getVisibility())
		{
			wmsLayer.setVisibility(true);
			if(this._service != null)
				this._service.refresh();
			
		}
	}
	
	/**
	 * Establece el servicio WMS que contiene la capa.
	 * @param service
	 */
	public void setService(WMS service)
	{
		this._service = service;
	}
	
	/**
	 * Establece una nueva lista para los estilos de la capa.
	 * @param styleList
	 */
	public void setStyleList(ArrayList<Style> styleList)
	{
		this._styleList = styleList;
		this.setStyleSelectedIndex(0);
	}
	
	/**
	 * Selecciona el estilo especificado para la capa. El estilo debe estar en la lista de estilos de la capa.
	 * @param style
	 * @return Verdadero en el caso de poder seleccionarlo, falso en otro caso.
	 */
	public boolean setStyleSelected( Style style )
	{
		if(this._styleList.indexOf(style) < 0)
			return false;
		
		this.setStyleSelectedIndex(this._styleList.indexOf(style));
		return true;
	}
	
	/**
	 * Selecciona el estilo con el índice especificado como el nuevo estilo de la capa.
	 * @param index
	 * @return Verdadero en el caso de poder seleccionarlo, falso en otro caso (estilo no existente).
	 */
	public boolean setStyleSelectedIndex( int index )
	{
		if(index >= this._styleList.size())
			return false;
		
		this._styleSelected = index;
		
		if(this._service != null && this._visibility)
			this._service.refresh();
		
		return true;
	}
	
	/**
	 * Establece el título de la capa.
	 * @param title
	 */
	public void setTitle(String title)
	{
		this._title = title;
	}
	
	/**
	 * Establece la visibilidad de la capa visible / oculta.
	 * @param visibility
	 */
	public void setVisibility( boolean visibility )
	{
		setVisibility(visibility, true);
	}
	
	/**
	 * Establece la visibilidad de la capa visible / oculta.
	 * @param visibility
	 * @param refresh
	 */
	public void setVisibility( boolean visibility, boolean refresh )
	{
		if(refresh && this._service != null && this._service.getMap() != null)
			if(visibility != this._visibility)
				this._service.getMap().refreshMap();		
		
		this._visibility = visibility;
	}
	
	/**
	 * Crea una instancia de una capa WMS lógica especificando el nombre.
	 * @param name
	 */
	public WMSLayer( String name )
	{
		this._name = name;
		this._title = name;
		this._initDefaultStyleList();
	}
	
	/**
	 * Crea una instancia de una capa WMS lógica especificando su nombre y título correspondiente.
	 * La visibilidad de la capa se activa por defecto.
	 * @param name
	 * @param title
	 */
	public WMSLayer( String name, String title )
	{
		
		this._name = name;
		this._title = title;
		this._initDefaultStyleList();
	}
	
	/**
	 * Crea una instancia de una capa WMS especificando el nombre, el título
	 * y una lista de estilos aplicables, el primer Style de la lista 'styleList' se seleccionará por defecto.
	 * @param name
	 * @param title
	 * @param styleList
	 */
	public WMSLayer( String name, String title, ArrayList<Style> styleList )
	{
		super();
		this._name = name;
		this._title = title;
		this.setStyleList(styleList);
		
	}
	
	/**
	 * Crea una instancia de una capa WMS especificando el nombre, el título,
	 * una lista de estilos aplicables, seleccionando un estilo de la lista al especificar su índice.
	 * La visibilidad de la capa se activa por defecto.
	 * @param name
	 * @param title
	 * @param styleList
	 * @param style
	 */
	public WMSLayer( String name, String title, ArrayList<Style> styleList, int style )
	{
		this._name = name;
		this._title = title;
		this.setStyleList(styleList);
		this.setStyleSelectedIndex(style);
	}
	
	private void _initDefaultStyleList()
	{
		this._styleList.clear();
		this._styleList.add(new Style());
		this._styleSelected = 0;
	}
	
}
