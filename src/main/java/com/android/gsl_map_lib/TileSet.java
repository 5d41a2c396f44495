/*
 * Describes one tile matrix: its projection, maximum extent, available resolutions, image format
 * and tile size, together with a growing list of WMSLayer entries and an optional WMSC layer. Both
 * constructors start with an empty layer list. Only the second links a WMSC at construction;
 * otherwise setWMSC supplies it later.
 */
package com.android.gsl_map_lib;

import com.android.gsl_map_lib.layer.WMSC;

import java.util.ArrayList;

public class TileSet {

	private String _projection;
	private Extent _maxExtent;
	private ArrayList<Double> _resolutionList;
	private ArrayList<WMSLayer> _wmsLayers;
	private String _format;
	private int _tileWidth;
	private int _tileHeight;
	private WMSC _wmsc;
	
	public TileSet(String projection, Extent maxExtent, ArrayList<Double> resolutionList, String format, int tileWidth, int tileHeight)
	{
		this._projection = projection;
		this._maxExtent = maxExtent;
		// Stored by reference, so getResolutionList returns this same list object.
		this._resolutionList = resolutionList;
		this._format = format;
		this._tileWidth = tileWidth;
		this._tileHeight = tileHeight;
		
		this._wmsLayers = new ArrayList<WMSLayer>();
		
	}
	
	public TileSet(String projection, Extent maxExtent, ArrayList<Double> resolutionList, String format, int tileWidth, int tileHeight, WMSC wmsc)
	{
		this._projection = projection;
		this._maxExtent = maxExtent;
		this._resolutionList = resolutionList;
		this._format = format;
		this._tileWidth = tileWidth;
		this._tileHeight = tileHeight;
		this._wmsc = wmsc;
		
		this._wmsLayers = new ArrayList<WMSLayer>();
		
	}
	
	public void addWMSCLayer(WMSLayer wmsLayer)
	{
		this._wmsLayers.add(wmsLayer);
	}
	
	public String getFormat()
	{
		return this._format;
	}
	
	public Extent getMaxExtent()
	{
		return this._maxExtent;
	}
	
	public int getNumWMSLayers()
	{
		return this._wmsLayers.size();
	}
	
	public String getProjection()
	{
		return this._projection;
	}
	
	public ArrayList<Double> getResolutionList()
	{
		return this._resolutionList;
	}
	
	/**
	 * Obtiene el alto de las teselas del layer
	 */
	public int getTileHeight() {
		return _tileHeight;
	}
	
	/**
	 * Obtiene el ancho de las teselas del layer
	 */
	public int getTileWidth() {
		return _tileWidth;
	}
	
	public WMSC getWMSC()
	{
		return this._wmsc;
	}
	
	/**
	 * Returns null for an index outside 0 to size-1; for example, index 2 with two layers gives
	 * null.
	 */
	public WMSLayer getWMSLayer(int index)
	{
		if(index >= 0 && index < this._wmsLayers.size())
			return this._wmsLayers.get(index);
			
		return null;
	}
	
	public void setWMSC(WMSC wmsc)
	{
		this._wmsc = wmsc;
	}
	
	/**
	 * The current list is emptied before the new one is stored by reference. A list passed in an
	 * earlier call therefore ends up empty, and later changes the caller makes to the new list
	 * show through here.
	 */
	public void setWMSCLayerList(ArrayList<WMSLayer> wmsLayerList)
	{
		this._wmsLayers.clear();
		this._wmsLayers = wmsLayerList;
	}
	
}
