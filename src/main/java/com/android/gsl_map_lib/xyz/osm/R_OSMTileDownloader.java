/*
 * Downloads one tile image over HTTP on a pool thread, decodes it into a bitmap and installs it on
 * the tile, recycling the bitmap it replaces. Between steps it checks cancelledRequest, which the
 * base class's cancelRequest sets, so a cancelled download stops early. Errors report
 * onRenderFail, while a cancelled run always ends with onRenderSuccess.
 */
package com.android.gsl_map_lib.xyz.osm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.gsl_map_lib.tile.XYZTile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class R_OSMTileDownloader extends A_XYZRunnableRequest {
	
	protected XYZTile tile = null;
	protected String url = null;
	protected int[] xyz = null;
	
	public R_OSMTileDownloader(XYZTile tile, String url, int[] xyz) {
		this.tile = tile;
		this.url = url;
		this.xyz = xyz;
	}

	protected void doRequest() {
		InputStream is = null;
		HttpURLConnection httpConn = null;

		try {
			if (!cancelledRequest) {
				URL remoteImgURL = new URL(url);

				if (!cancelledRequest) {
					httpConn = (HttpURLConnection) remoteImgURL.openConnection();
					if (!cancelledRequest) {
						httpConn.setDoInput(true);
						httpConn.connect();
						if (!cancelledRequest) {
							is = httpConn.getInputStream();

							if (!cancelledRequest) {
								// Read Bitmap from Url
								Bitmap downloadedBitmap = null;

								try {
									downloadedBitmap = BitmapFactory
											.decodeStream(is);
									// Reached whenever decoding returns without an
									// OutOfMemoryError, even if decodeStream gave back null, in
									// which case the tile is later set to no graphic.
									tile.onRenderSuccess();
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
									System.gc();

									// The controller's loop requests again any tile whose
									// getRenderRetries() is above zero, so this count decides the
									// outcome reported after memory runs out.
									if (tile.getRenderRetries() == 0) {
										tile.onRenderFail();
									} else {
										tile.onRenderSuccess();
									}

									// Imediately ignore the failed tile
									// then we dont throw and interrupt all
									// the program. Can keep rendering other
									// tiles.
									downloadedBitmap = null;
								}

								if (!cancelledRequest) {
									Bitmap auxTileBitmap = null;

									// The old bitmap is kept aside and recycled only after the
									// tile points at its new graphic.
									if (tile.getGraphicObject() != null) {
										auxTileBitmap = tile.getGraphicObject().getGraphic();
									}

									if (downloadedBitmap != null) {
										tile.setGraphicObject(downloadedBitmap, xyz);
									}
									else
									{
										tile.setGraphicObject(null);
									}

									if (auxTileBitmap != null) {
										auxTileBitmap.recycle();
									}
								}
							}

							is.close();
						}
					}

					httpConn.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!cancelledRequest) {
				tile.onRenderFail();
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (httpConn != null) {

				httpConn.disconnect();
			}
			// Runs after any exception too, since the catch skips onRenderFail for cancelled
			// requests.
			if (cancelledRequest) {
				tile.onRenderSuccess();
			}
		}
	}

	@Override
	public void run() {
		doRequest();
	}
}
