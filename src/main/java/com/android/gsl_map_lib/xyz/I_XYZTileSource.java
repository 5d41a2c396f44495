package com.android.gsl_map_lib.xyz;

import com.android.gsl_map_lib.tile.XYZTile;

/**
 * Source of XYZ tiles held by an XYZ layer: it follows the activity lifecycle and renders or downloads
 * the tiles the layer asks for.
 */
public interface I_XYZTileSource {
	void init();

	void onDestroy();

	void onPause();

	void onRestart();

	void onResume();

	void onStart();

	void onStop();

	void resetTiles();

	void update(XYZTile tile);
}
