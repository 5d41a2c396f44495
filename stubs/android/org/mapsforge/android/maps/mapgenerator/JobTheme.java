/*
 * Stand-in for mapsforge 0.3 (org.mapsforge:mapsforge-map 0.3, not served with this API): the renderer
 * leaves the tile bitmap blank. Only the members the map library calls.
 */
package org.mapsforge.android.maps.mapgenerator;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

public interface JobTheme extends Serializable {
	InputStream getRenderThemeAsStream() throws FileNotFoundException;
}
