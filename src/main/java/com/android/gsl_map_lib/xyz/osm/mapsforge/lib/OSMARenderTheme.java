/*
 * Supplies the bundled OSMARender XML theme to Mapsforge, loading it from the classpath through
 * the current thread's context class loader.
 */
package com.android.gsl_map_lib.xyz.osm.mapsforge.lib;

import java.io.InputStream;

import org.mapsforge.android.maps.mapgenerator.JobTheme;

public enum OSMARenderTheme implements JobTheme {
	OSMARENDER("org/mapsforge/android/maps/rendertheme/osmarender/osmarender.xml");
	
	private final String path;

	private OSMARenderTheme(String path) {
		this.path = path;
	}

	@Override
	public InputStream getRenderThemeAsStream() {
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(this.path);
	}
}
