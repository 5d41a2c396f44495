/*
 * Holds fixed defaults for spherical-mercator z/x/y tile layers: the full square extent in
 * EPSG:900913, the lists of base tile server URLs and the image extension each set serves. The
 * methods are static and independent, and the private constructor keeps the class from being
 * instantiated.
 */
package com.android.gsl_map_lib.xyz.osm;

import com.android.gsl_map_lib.Extent;

/**
 * Defaults of the OpenStreetMap and MapQuest-OSM tile layers (spherical mercator, z/x/y tiles).
 */
public final class OSM_Utils {
	private OSM_Utils() {
	}

	public static Extent getOSMMaxExtentEPSG900913() {
		// 20037508.34 is half the equator length of the spherical mercator sphere, so the box
		// spans the whole projected world, centred on 0, 0.
		return new Extent(-20037508.34, -20037508.34, 20037508.34, 20037508.34, "EPSG:900913");
	}

	public static String[] getOSMTileServersURLs() {
		// Each base URL ends with a slash, so a tile path can be appended directly.
		return new String[] { "https://a.tile.openstreetmap.org/", "https://b.tile.openstreetmap.org/",
				"https://c.tile.openstreetmap.org/" };
	}

	public static String getOSMTileFileExtension() {
		return ".png";
	}

	public static String[] getMapquestTileServersURLs() {
		// These four hosts serve the jpg tiles of getMapquestTileFileExtension.
		return new String[] { "http://otile1.mqcdn.com/tiles/1.0.0/osm/", "http://otile2.mqcdn.com/tiles/1.0.0/osm/",
				"http://otile3.mqcdn.com/tiles/1.0.0/osm/", "http://otile4.mqcdn.com/tiles/1.0.0/osm/" };
	}

	public static String getMapquestTileFileExtension() {
		return ".jpg";
	}

	public static String[] getMapquestAerialTileServersURLs() {
		return new String[] { "http://otile1.mqcdn.com/tiles/1.0.0/sat/", "http://otile2.mqcdn.com/tiles/1.0.0/sat/",
				"http://otile3.mqcdn.com/tiles/1.0.0/sat/", "http://otile4.mqcdn.com/tiles/1.0.0/sat/" };
	}

	public static String getMapquestAerialTileFileExtension() {
		return ".jpg";
	}
}
