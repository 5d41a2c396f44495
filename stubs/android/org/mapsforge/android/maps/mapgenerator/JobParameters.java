/*
 * Stand-in for mapsforge 0.3 (org.mapsforge:mapsforge-map 0.3, not served with this API): the renderer
 * leaves the tile bitmap blank. Only the members the map library calls.
 */
package org.mapsforge.android.maps.mapgenerator;

public class JobParameters {
	public final JobTheme jobTheme;
	public final float textScale;

	public JobParameters(JobTheme jobTheme, float textScale) {
		this.jobTheme = jobTheme;
		this.textScale = textScale;
	}
}
