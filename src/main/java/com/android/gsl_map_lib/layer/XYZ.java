package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.tile.XYZTile;
import com.android.gsl_map_lib.xyz.I_XYZTileSource;

/**
 * XYZ Tiled map layer.<br /><br />
 * 
 * Layer to handle Tiled Maps from XYZ sources. <br/>
 * <br/>
 * In order to load tiles from said sources, an Object inherited from I_XYZTileSource interface must be provided on construction, as well as other parameters such as map extent, projection and layer name.
 * 
 */
public class XYZ extends Grid
{
	/** Tile Source for initialize a XYZ Layer */
	protected I_XYZTileSource xyzTileSource;
	
	/**
	 * Base constructor.
	 * 
	 * @param layerName Layer's name.
	 * @param projection	Projection of layer.
	 * @param mapExtent		Maxim extent of map.
	 * @param xyzTileSource	Tile source for retrieving tiles.
	 */
	public XYZ(String layerName, String projection, Extent mapExtent, I_XYZTileSource xyzTileSource)
	{
		super(layerName, false);
		this.changeProjection(projection);
		this.setMaxExtent(mapExtent);
		
		this.xyzTileSource = xyzTileSource;
		/** Initialize XYZ source */
		this.xyzTileSource.init();
	}

	@Override
	public Tile createTile(int id, int attempts, Pixel pixel)
	{
		XYZTile tile = new XYZTile(id, attempts, pixel, this);
		return tile;
	}
	
	/** 
	 * Returns Tile source used for retrieving tiles.
	 * 
	 * @return Tile source.
	 */
	public I_XYZTileSource getXYZTileSource()
	{
		return xyzTileSource;
	}
	
	/** Override. Resets Tiles and redraw map. */
	@Override
	public void initTileMatrix()
	{
		/** Resets tiles */
		if(this.xyzTileSource!=null)
			this.xyzTileSource.resetTiles();
		this.xyzTileSource.resetTiles();
		
		super.initTileMatrix();
	}
	
	/** Override. Asks for moving the currently displayed tile matrix towards the new extent. */
	@Override
	public void moveGriddedTiles(Extent newExtent)
	{
		if(this.xyzTileSource!=null)
			this.xyzTileSource.resetTiles();
		
		super.moveGriddedTiles(newExtent);
	}
	
	@Override
	public void onDestroy()
	{
		/** Layer is destroyed */
		this.xyzTileSource.onDestroy();
		this.xyzTileSource = null;
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		/** Layer is paused */
		this.xyzTileSource.onPause();
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		this.xyzTileSource.onRestart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		this.xyzTileSource.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		this.xyzTileSource.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		/** Layer has stopped its work. */
		this.xyzTileSource.onStop();
	}
	
	@Override
	public void setVisibility(boolean visible)
	{
		boolean stateChanged = (this._visibility != visible);
		if(!visible)
		{
			if (stateChanged && this.xyzTileSource != null)
				this.xyzTileSource.onStop();
		}
		super.setVisibility(visible);
		if (visible && stateChanged && this.xyzTileSource != null)
			this.xyzTileSource.onRestart();
	}
}
