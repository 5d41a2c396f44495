package com.android.gsl_map_lib.xyz.osm;

import com.android.gsl_map_lib.tile.XYZTile;

public class R_OSMController extends A_OSMController {

	/**
	 * Golden-ratio conjugate, about 0.618, used as a multiplicative hash factor.
	 */
	final protected double URL_HASH_FACTOR = (Math.sqrt(5) - 1) / 2;

	protected String[] urls = null;
	protected String tileFileExtension = null;

	public R_OSMController(String[] urls, String tileFileExtension) {
		this(urls, tileFileExtension, 36);
	}

	public R_OSMController(String[] urls, String tileFileExtension, int threadPoolSize) {
		this.urls = urls;
		this.tileFileExtension = tileFileExtension;

		setThreadPoolSize(threadPoolSize);
	}

	@Override
	protected boolean createNewRequest(XYZTile requestingXYZTile) {
		if (requestingXYZTile == null || requestingXYZTile.getLayer() == null || !requestingXYZTile.getLayer().getVisibility()) {
			return false;
		}

		final int[] xyz = requestingXYZTile.getXYZForTile();

		if (xyz == null)
		{
			return false;
		}

		// Tiles per axis at this zoom: zoom 3 gives 8, so valid x and y are 0 to 7.
		int tileCount = (int) Math.pow(2.0, requestingXYZTile.getLayer().getMap().getZoomLvl());

		// Skip tiles outside the tile grid of the current zoom level,
		// so no useless request threads are spawned.
		if (xyz[0] < 0 || xyz[1] < 0 || xyz[0] >= tileCount || xyz[1] >= tileCount)
		{
			return false;
		}

		// Model to generate the request
		String tileURL = getURL(xyz);

		// Instantiates a new requester for this tile
		// and stores it.
		final R_OSMTileDownloader requester = new R_OSMTileDownloader(requestingXYZTile, tileURL, xyz);
		requestingXYZTile.setTileSourceDataObject(requester);
		
		// Run the request
		return createRequesterThread(requester);
	}

	/**
	 * Returns a URL generated for the given XYZ coordinates
	 * @param xyz
	 */
	protected String getURL(final int[] xyz) {
		// The key has no separators, so x=1,y=23 and x=12,y=3 at one zoom share a server, but each
		// tile always maps to the same one.
		String baseUrl = selectURL("" + xyz[0] + xyz[1] + xyz[2]);

		return baseUrl + xyz[2] + "/" + xyz[0] + "/" + xyz[1] + tileFileExtension;
	}

	/**
	 * Provides semi-random but consistent access to URL list.
	 * @param key
	 */
	protected String selectURL(String key) {
		double keyHash = 1.0;
		int keyLength = key.length();
		for (int i = 0; i < keyLength; ++i) {
			double product = keyHash * (key.charAt(i) * URL_HASH_FACTOR);
			keyHash = (product - Math.floor(product));
		}
		// The loop leaves keyHash in [0, 1), so the index stays below urls.length.
		return urls[(int) Math.floor(keyHash * urls.length)];
	}
}
