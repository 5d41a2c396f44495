package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.xyz.I_XYZTileSource;
import com.android.gsl_map_lib.xyz.osm.OSM_Utils;
import com.android.gsl_map_lib.xyz.osm.mapsforge.OSMMapsforgeTileSource;

/**
 * Capa XYZ cuyas teselas se generan a partir de un fichero de mapa Mapsforge.
 */
public class Mapsforge extends XYZ {
	public Mapsforge(String newLayerName, String mapFileName) {
		this(newLayerName, 
			"EPSG:900913",
			OSM_Utils.getOSMMaxExtentEPSG900913(),
		    new OSMMapsforgeTileSource(
		    	mapFileName
		    ));
	}

	public Mapsforge(String newLayerName, String newProjection, Extent newMaxExtent, I_XYZTileSource newTileSource) {
		super(newLayerName, newProjection, newMaxExtent, newTileSource);
	}
}
