/*
 * Builds the map shared with the control tests and checks map behaviour: the extent under zoom,
 * move, resize and projection change, the zoom chosen for an extent, the scale of an extent in
 * another projection, and polygon containment. buildMap sets up a WMS-C base layer whose tiles
 * come from the replacement server on the loopback address, so the server must run while any map
 * built here is used. draw and waitFor are helpers for rendering the map offscreen and for polling
 * a condition while the main looper runs.
 */
package com.android.gsl_map_lib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.layer.WMSC;

import es.valnerix.apparca.server.ReplacementServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapLibraryTest {

	private static ReplacementServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ReplacementServer().start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The map as GenericMapActivity builds it: WMS-C base layer in EPSG:25830, max and initial extent, 480x800. */
	static Map buildMap(Activity activity) {
		// The default requester is the layer's HTTP one.
		return buildMap(activity, WMSC.HTTP_REQUESTER);
	}

	/** The same map, its WMS-C tiles fetched through the given requester type. */
	static Map buildMap(Activity activity, int requesterType) {
		RelativeLayout container = new RelativeLayout(activity);
		activity.setContentView(container);
		Map map = new Map(activity, 0, 0, 10);
		// The Google view is added but hidden, leaving the WMS-C layer as the only thing shown.
		map.addGoogleView();
		map.getGoogleView().setVisibility(View.INVISIBLE);
		map.setCandidateSize(800, 480);
		// The tile URL uses the replacement server's port on 127.0.0.1.
		WMSC wmsc = new WMSC("IDEZar", "http://127.0.0.1:" + ReplacementServer.PORT + "/wms", false, requesterType);
		ArrayList<Double> res = new ArrayList<Double>();
		// Level i has resolution 625 / 2^i: 625, 312.5, down to about 1.2207 m per pixel at level
		// 9.
		for (int i = 0; i < 10; i++) res.add(625.0 / (1 << i));
		// At level 0 one 256-pixel tile spans 256 × 625 = 160000 m, exactly the 600000–760000 and
		// 4550000–4710000 bounds of the tile set.
		wmsc.addTileSet(new TileSet("EPSG:25830", new Extent(600000, 4550000, 760000, 4710000, "EPSG:25830"), res, "image/png", 256, 256));
		map.addProjection("EPSG:25830");
		// The projection is added to the list before it is chosen from it.
		map.setProjectionFromList("EPSG:25830");
		wmsc.setVersion("1.1.1");
		wmsc.setBuffer(0);
		wmsc.setLayers("base", "default");
		map.addLayers(new ArrayList<Layer>(Arrays.asList((Layer) wmsc)));
		map.setMaxExtent(new Extent(600000, 4550000, 760000, 4710000, "EPSG:25830"));
		map.setExtent(new Extent(670000, 4605000, 685000, 4620000, "EPSG:25830"));
		// At level 4 the 480x800 view covers 480 × 39.0625 = 18750 by 31250 m.
		map.zoomTo(4);
		container.addView(map.getMainView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Resized once the main view is in the container, so the map works at 480x800 pixels.
		map.resize(480, 800);
		map.setMapLoading(false);
		return map;
	}

	static Bitmap draw(Map map) {
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Renders the map onto an offscreen bitmap of the map's size and returns it for
		// inspection.
		map.getMainView().draw(new Canvas(screen));
		return screen;
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 800 times with 25 ms sleeps, about 20 s, running the main looper each round;
		// it returns without failing, so callers assert afterwards.
		for (int i = 0; i < 800 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		// A last run of the main looper handles whatever the finished work posted.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void extentFollowsMoveZoomAndProjection() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map map = buildMap(activity);
		map.zoomTo(6);
		// Level 6 has 625 / 64 = 9.765625 m per pixel, so the view is 4687.5 by 7812.5 m.
		assertEquals(480 * 625.0 / 64, map.getExtent().getWidth(), 1e-6);
		assertEquals(800 * 625.0 / 64, map.getExtent().getHeight(), 1e-6);

		// a box given in EPSG:4326 gets the zoom of the same box in the map's EPSG:25830
		Extent utm = new Extent(670000, 4605000, 685000, 4620000, "EPSG:25830");
		Extent geo = utm.clone();
		geo.changeProjection("EPSG:4326");
		assertEquals(4, map.getZoomForExtent(utm.clone()));
		assertEquals(4, map.getZoomForExtent(geo));
		// a box wider than the coarsest level gets level 0
		assertEquals(0, map.getZoomForExtent(new Extent(0, 4000000, 1500000, 5500000, "EPSG:25830")));

		// A point given in EPSG:4326 is converted to the map's projection and becomes the centre;
		// the level and width are unchanged.
		map.moveTo(new Coordinates(-0.8773, 41.6561, "EPSG:4326"));
		double[] c = Coordinates.changeProjection(-0.8773, 41.6561, "EPSG:4326", "EPSG:25830");
		assertEquals(c[0], map.getExtent().getCenter().getX(), 0.01);
		assertEquals(c[1], map.getExtent().getCenter().getY(), 0.01);
		assertEquals(480 * 625.0 / 64, map.getExtent().getWidth(), 1e-6);
		ShadowLooper.idleMainLooper();
		map.resize(480, 600);
		// Resizing sets the main view's layout height.
		assertEquals(600, map.getMainView().getLayoutParams().height);

		// a view measured on a map in EPSG:4326 has the scale of its top edge measured in EPSG:25830
		Map geoMap = new Map(activity, 480, 800, 20);
		Extent view = new Extent(-0.9, 41.6, -0.85, 41.7, "EPSG:4326");
		double[] left = Coordinates.changeProjection(-0.9, 41.7, "EPSG:4326", "EPSG:25830");
		double[] right = Coordinates.changeProjection(-0.85, 41.7, "EPSG:4326", "EPSG:25830");
		// The EPSG:25830 box runs between the two top corners of the geographic view, one metre
		// tall, so its scale is that of the top edge; the tolerance is 0.5 %.
		double utmScale = map.getActualScaleFromExtent(new Extent(left[0], left[1], right[0], left[1] + 1, "EPSG:25830"));
		assertEquals(utmScale, geoMap.getActualScaleFromExtent(view), utmScale * 0.005);
		geoMap.zoomTo(2); // before any center is set
		assertEquals(2, geoMap.getZoomLvl());
	}

	@Test
	public void polygonContainsOnlyThePointsInsideItsRing() {
		ArrayList<Geometry> corners = new ArrayList<Geometry>();
		// A right triangle with legs of 10 along the axes, closed by repeating its first corner.
		for (double[] c : new double[][] { {0, 0}, {10, 0}, {0, 10}, {0, 0} })
			corners.add(new Point(c[0], c[1], "EPSG:25830"));
		Polygon triangle = new Polygon(new ArrayList<Geometry>(Arrays.asList((Geometry) new LinearRing(corners, "EPSG:25830"))), "EPSG:25830");
		// (2, 2) lies inside since 2 + 2 < 10; (8, 8) lies beyond the hypotenuse since 8 + 8 > 10.
		assertTrue(triangle.containsPoint(2, 2, "EPSG:25830"));
		assertFalse(triangle.containsPoint(8, 8, "EPSG:25830"));
	}
}
