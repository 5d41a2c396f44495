/*
 * Builds an XYZ map layer of Mapquest street tiles; the short constructor fills in projection,
 * extent and tile source, and both constructors end in the XYZ constructor.
 */
package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.xyz.I_XYZTileSource;
import com.android.gsl_map_lib.xyz.osm.OSMTileSource;
import com.android.gsl_map_lib.xyz.osm.OSM_Utils;

public class MapquestStreets extends XYZ {

	public MapquestStreets(String newLayerName) {
		// Only the layer name varies; tiles use EPSG:900913 with the OSM maximum extent.
		this(newLayerName, 
			"EPSG:900913",
			OSM_Utils.getOSMMaxExtentEPSG900913(),
		    new OSMTileSource(
		    	OSM_Utils.getMapquestTileServersURLs(),
		    	OSM_Utils.getMapquestTileFileExtension()
		    ));
	}

	public MapquestStreets(String newLayerName, String newProjection, Extent newMaxExtent, I_XYZTileSource newTileSource) {
		super(newLayerName, newProjection, newMaxExtent, newTileSource);
	}	
}
