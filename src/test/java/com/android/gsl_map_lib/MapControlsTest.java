/*
 * Exercises map controls and tools by building the shared test map, adding each control and
 * driving it with simulated touches on the map panel, then checking the extent, zoom level,
 * features or drawn texts. A replacement server runs for the whole class, since the map's WMS-C
 * layer points at its port, and setUp builds a fresh activity and map before each test. The touch
 * helpers send down, move and up MotionEvents to the panel and then advance the main looper clock,
 * so handlers posted with a delay run before the assertions. drawnTexts records what the map would
 * paint by drawing it onto a Canvas that only collects the strings passed to drawText.
 */
package com.android.gsl_map_lib;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.control.*;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.AnimatedGraphicObject;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.tool.*;

import es.valnerix.apparca.server.ReplacementServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The library's controls and tools the app does not use, added to a Map as a caller would (map of MapLibraryTest: EPSG:25830, 480x800). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapControlsTest {

	private static ReplacementServer server;
	private Activity activity;
	private Map map;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ReplacementServer().start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// A bare Activity, built through its whole setup; buildMap then sets its content view to
		// the map's container.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A new map per test, so zoom level, extent, controls and layers left by one test never
		// reach the next; it starts at level 4, 480x800 pixels, in EPSG:25830.
		map = MapLibraryTest.buildMap(activity);
	}

	private static void touch(View view, int action, int x, int y) {
		// The same time serves as down time and event time, which is enough for single events that
		// are never replayed.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private void tap(int x, int y) {
		touch(map.getPanel(), MotionEvent.ACTION_DOWN, x, y);
		touch(map.getPanel(), MotionEvent.ACTION_UP, x, y);
		// Advances the main looper by 500 ms so that any handler posted with a delay up to then
		// has run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void drag(int x0, int y0, int x1, int y1) {
		touch(map.getPanel(), MotionEvent.ACTION_DOWN, x0, y0);
		// Lets 200 ms pass after the press, running whatever falls due, before any move arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Four moves at quarter steps, the last one on the end pixel; drag(200, 100, 260, 490)
		// moves through (215, 197), (230, 295), (245, 392) and (260, 490), the y steps truncated
		// by integer division.
		for (int i = 1; i <= 4; i++)
			touch(map.getPanel(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		touch(map.getPanel(), MotionEvent.ACTION_UP, x1, y1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Texts the map draws (labels, messages). */
	private List<String> drawnTexts() {
		final List<String> texts = new ArrayList<String>();
		// The bitmap matches the map's 480x800 size; the overridden drawText stores the string
		// instead of painting it, so only the texts reach the list.
		map.getMainView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	/** Adds the control to the map and activates it, as a caller does. */
	private <T extends Control> T on(T control) {
		// Added before it is activated, so the control already belongs to the map when it acts.
		map.addControl(control);
		control.activate();
		return control;
	}

	private Coordinates coord(int x, int y) {
		// Taken before an action so the test compares against the map point that pixel showed
		// before the map moved.
		return map.getCoordFromPixel(new Pixel(x, y), false);
	}

	@Test
	public void measuresDistanceAndArea() {
		// Map units per pixel at buildMap's level 4, that is 625 / 16 = 39.0625 m.
		double res = map.getResolution();
		MeasureDistance distance = on(new MeasureDistance());
		tap(100, 300);
		tap(380, 300);
		List<String> labels = drawnTexts();
		// Every label drawn is the same string, the one distance label, however many times it is
		// drawn.
		assertEquals(1, new HashSet<String>(labels).size());
		// Two taps 280 pixels apart measure 280 × 39.0625 = 10937.5 m, shown in km with a comma
		// decimal and a " Km" suffix, so the label is turned back into a double; the tolerance is
		// 0.2 %.
		assertEquals(280 * res / 1000, Double.parseDouble(labels.get(0).replace(" Km", "").replace(',', '.')), 280 * res / 1000 * 0.002);
		// Deactivated so the following taps feed only the area measure.
		distance.deactivate();

		MeasureArea area = on(new MeasureArea());
		// Four taps mark a 200x200 pixel square, whose area is (200 × res)² square metres.
		tap(100, 200);
		tap(300, 200);
		tap(300, 400);
		tap(100, 400);
		// The absolute value keeps the check independent of the sign getArea gives for this corner
		// order; the geodesic area below must agree within 1 %.
		assertEquals(Math.pow(200 * res, 2), Math.abs(area.getArea()), 1);
		assertEquals(Math.pow(200 * res, 2), area.getGeodesicArea(), Math.pow(200 * res, 2) * 0.01);
	}

	private void assertCenter(Coordinates expected) {
		assertEquals(expected.getX(), map.getExtent().getCenter().getX(), 1e-3);
		assertEquals(expected.getY(), map.getExtent().getCenter().getY(), 1e-3);
	}

	@Test
	public void zoomBoxAndClickZoom() {
		ZoomBox zoomBox = on(new ZoomBox());
		// The box corners are read before the drag, because the zoom box changes the extent.
		Coordinates topLeft = coord(200, 100), bottomRight = coord(260, 490);
		drag(200, 100, 260, 490);
		Extent ext = map.getExtent();
		// Extent takes minimum x, minimum y, maximum x, maximum y; screen y grows downwards, so
		// the bottom-right pixel gives the lower map y.
		assertTrue(ext + " holds the box", ext.contains(new Extent(topLeft.getX(), bottomRight.getY(), bottomRight.getX(), topLeft.getY(), "EPSG:25830")));
		// The box is 390 × 39.0625 ≈ 15234 m tall; level 5 shows 800 × 19.53 ≈ 15625 m and still
		// holds it, while level 6 would show only about 7812 m.
		assertEquals(5, map.getZoomLvl());
		zoomBox.deactivate();

		ZoomOutClick zoomOut = on(new ZoomOutClick());
		// A tap zooms out one level and centres the map on the tapped point, which is read before
		// it moves.
		Coordinates c = coord(100, 600);
		tap(100, 600);
		assertEquals(4, map.getZoomLvl());
		assertCenter(c);
		zoomOut.deactivate();
		// Left active, as the test ends after the zoom-in tap.
		on(new ZoomInClick());
		c = coord(300, 300);
		tap(300, 300);
		assertEquals(5, map.getZoomLvl());
		assertCenter(c);
	}

	@Test
	public void navigationHistoryGoesBackAndForth() {
		// The cache is a control of its own and is added first, so every extent change after this
		// is recorded.
		NavigationCache cache = new NavigationCache(true);
		map.addControl(cache);
		PreviousExtent previous = new PreviousExtent(cache);
		NextExtent next = new NextExtent(cache);
		Coordinates first = map.getExtent().getCenter();
		// Activation moves the map east by 240 pixels, half the 480-pixel width, so the centre
		// shifts by half the extent width.
		on(new MoveDirection("EAST", 240));
		Coordinates second = map.getExtent().getCenter();
		assertEquals(first.getX() + map.getExtent().getWidth() / 2, second.getX(), 1e-3);
		on(new PredefinedExtent(new Extent(690000, 4640000, 700000, 4650000, "EPSG:25830")));
		assertCenter(new Coordinates(695000, 4645000));

		// Adding and activating the previous-extent control steps back once, to the east move; the
		// second activation steps back to the first extent, after which the cache holds nothing
		// earlier.
		on(previous);
		assertCenter(second);
		previous.activate();
		assertCenter(first);
		assertFalse(cache.arePreviousExtents());
		// One step forward returns to the extent after the east move.
		on(next);
		assertCenter(second);

		final List<Object> removed = new ArrayList<Object>();
		// The listener records the object of each removecontrol event, so the test can check that
		// removing the cache fires exactly one such event carrying the cache.
		map.getEvents().register(event -> {
			removed.add(event.getObject());
			return false;
		}, "removecontrol");
		assertTrue(map.removeControl(cache));
		assertEquals(Arrays.asList(cache), removed);
	}

	@Test
	public void drawsFeaturesAndMovesOneByDragging() {
		Vector layer = new Vector("drawn");
		// Set on the layer before any feature is moved, so a press on the drawn point can reach
		// it.
		layer.setTouchingTolerance(20);
		map.addLayer(layer);
		DrawFeatures draw = on(new DrawFeatures(layer));
		// The pixels' map coordinates are read before the taps turn them into point features.
		Coordinates a = coord(100, 200), b = coord(300, 500);
		tap(100, 200);
		tap(300, 500);
		assertEquals(2, layer.getNumFeatures());
		assertEquals(a.getX(), ((Point) layer.getFeature(0).getGeometry()).getX(), 1e-3);
		assertEquals(b.getY(), ((Point) layer.getFeature(1).getGeometry()).getY(), 1e-3);
		// Drawing is turned off so the later taps and drags add no features, and only the second
		// feature is made touchable.
		draw.setEnabled(false);
		layer.getFeature(1).setTouchable(true);

		on(new MoveFeature());
		// Draws the map once so the features have been drawn before the touches.
		MapLibraryTest.draw(map);
		tap(300, 500);
		Coordinates c = coord(350, 420);
		drag(300, 500, 350, 420);
		// Without selection the drag leaves the point where it was drawn.
		assertEquals("by default only a selected feature moves", b.getX(), ((Point) layer.getFeature(1).getGeometry()).getX(), 1e-3);
		layer.getFeature(1).select();
		drag(300, 500, 350, 420);
		Point moved = (Point) layer.getFeature(1).getGeometry();
		// The tolerance is one resolution, the map size of a single pixel.
		assertEquals(c.getX(), moved.getX(), map.getResolution());
		assertEquals(c.getY(), moved.getY(), map.getResolution());
		// The other feature stays where it was drawn.
		assertEquals(a.getY(), ((Point) layer.getFeature(0).getGeometry()).getY(), 1e-3);
	}

	@Test
	public void selectsFeatureByFeature() {
		Vector layer = new Vector("places");
		map.addLayer(layer);
		// The third point lies outside the start view: at level 4 the view is 31250 m tall around
		// y 4612500, so it reaches only about 4628125, below 4690000.
		Coordinates[] at = { coord(100, 200), coord(300, 600), new Coordinates(720000, 4690000, "EPSG:25830") };
		for (Coordinates c : at)
			layer.addFeature(new Feature(new Point(c.getX(), c.getY(), "EPSG:25830")));
		FeatureSelector selector = on(new FeatureSelector());
		SelectNextFeature next = on(new SelectNextFeature(selector));
		// The activation inside on selects the first feature; this second one moves the selection
		// to the second feature.
		next.activate();
		assertTrue(layer.getFeature(1).isSelected());
		assertFalse(layer.getFeature(0).isSelected());
		// Stepping back returns the selection to the first feature.
		on(new SelectPreviousFeature(selector));
		assertSame(layer.getFeature(0), selector.getSelectedFeature());
		assertTrue(layer.getFeature(0).isSelected());
		tap(100, 200);
		assertTrue(layer.getFeature(0).isSelected());
		// No feature lies under (400, 700), so the tap clears the selection.
		tap(400, 700);
		assertFalse("a tap off the selected feature unselects it", layer.getFeature(0).isSelected());

		// Two more steps forward reach the third feature, and the map moves so that its extent
		// contains it.
		next.activate();
		next.activate();
		assertTrue(layer.getFeature(2).isSelected());
		assertTrue("the map is centred on a feature out of view", map.getExtent().contains(layer.getFeature(2).getGeometry()));
	}

	@Test
	public void showsCoordinatesAndChangesProjection() {
		on(new ShowCoordinates());
		// Tapping a pixel draws its coordinates as "(x, y)", made from the doubles' default
		// strings, together with the map's projection code.
		Coordinates c = coord(120, 640);
		tap(120, 640);
		assertTrue(drawnTexts().containsAll(Arrays.asList("(" + c.getX() + ", " + c.getY() + ")", "EPSG:25830")));

		// The centre is converted before the change so it can be compared with the centre the map
		// gives in EPSG:4326; the projection is added to the map's list before the control
		// switches to it.
		Coordinates center = map.getExtent().getCenter();
		center.changeProjection("EPSG:4326");
		map.addProjection("EPSG:4326");
		on(new ChangeProjection("EPSG:4326"));
		assertEquals("EPSG:4326", map.getProjection());
		// Tolerance of 1e-4 degrees, as the extent is now geographic.
		assertEquals(center.getX(), map.getExtent().getCenter().getX(), 1e-4);
		assertEquals(center.getY(), map.getExtent().getCenter().getY(), 1e-4);
		// Recomputed because the pixel now maps to geographic coordinates.
		c = coord(120, 640);
		tap(120, 640);
		assertTrue(drawnTexts().containsAll(Arrays.asList("(" + c.getX() + ", " + c.getY() + ")", "EPSG:4326")));
	}

	@Test
	public void gpsLocationMovesTheMapAndItsMarker() {
		// Permission is granted before the control is activated.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Vector layer = new Vector("gps");
		map.addLayer(layer);
		GPSLocation gps = new GPSLocation();
		gps.setVectorLayer(layer);
		gps.setMarker(new Marker(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
		map.addControl(gps);
		gps.activate();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(-0.8891);
		fix.setLatitude(41.6488);
		fix.setTime(System.currentTimeMillis());
		// The simulated fix is delivered to the location manager's listeners; idling the main
		// looper runs their callbacks before the checks.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		// The map centre must be the fix projected to EPSG:25830, within 1 cm.
		double[] utm = Coordinates.changeProjection(-0.8891, 41.6488, "EPSG:4326", "EPSG:25830");
		assertEquals(utm[0], map.getExtent().getCenter().getX(), 0.01);
		assertEquals(utm[1], map.getExtent().getCenter().getY(), 0.01);
		assertEquals(1, layer.getNumFeatures());
		// Cloned so that changing its projection for the comparison leaves the layer's feature as
		// it is.
		Point marker = (Point) layer.getFeature(0).getGeometry().clone();
		marker.changeProjection("EPSG:25830");
		assertEquals(utm[0], marker.getX(), 0.01);
	}

	/**
	 * Counts live threads whose class name starts with AnimatedGraphicObject's name, which also
	 * matches its nested classes, whose names add a "$" suffix.
	 */
	private static long animations() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith(AnimatedGraphicObject.class.getName())).count();
	}

	@Test
	public void loadingIconAnimationEndsWithTheMap() throws Exception {
		// A baseline, since threads started elsewhere may still be alive.
		long before = animations();
		Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		map.addControl(new LoadingMap(new ArrayList<Bitmap>(Arrays.asList(frame, frame))));
		// Adding the loading control starts exactly one such thread; destroying the map must end
		// it within waitFor's limit.
		assertEquals(before + 1, animations());
		map.destroy();
		MapLibraryTest.waitFor(() -> animations() == before);
		assertEquals(before, animations());
	}

	private static void click(View view) {
		// Pixel (1, 1) lies inside any view at least two pixels wide and high.
		touch(view, MotionEvent.ACTION_DOWN, 1, 1);
		touch(view, MotionEvent.ACTION_UP, 1, 1);
	}

	@Test
	public void toolBarButtonsAndTabsDriveTheirControls() {
		// System drawables serve as the stable and selected images.
		int stable = android.R.drawable.btn_star_big_off, selected = android.R.drawable.btn_star_big_on;
		ZoomIn zoomIn = new ZoomIn();
		ZoomOut zoomOut = new ZoomOut();
		ZoomBox zoomBox = new ZoomBox();
		Button in = new Button(stable, selected, zoomIn);
		Button out = new Button(stable, selected, zoomOut);
		// The box button gets its images through setters rather than the constructor, so both
		// paths are used.
		Button box = new Button(zoomBox);
		map.addControl(zoomIn);
		map.addControl(zoomOut);
		map.addControl(zoomBox);
		box.setStableImageResource(stable);
		box.setSelectedImageResource(selected);
		box.setDeactivateOnTabChange(true);
		ToolBar bar = new ToolBar();
		bar.addTool(in);
		bar.addTool(out);
		bar.addTool(box);
		TabGroup tabs = new TabGroup();
		tabs.addTab(android.R.drawable.ic_menu_mapmode, android.R.drawable.ic_menu_compass);
		tabs.addTab(android.R.drawable.ic_menu_edit, android.R.drawable.ic_menu_delete);
		bar.setTabGroup(tabs);
		RelativeLayout barView = new RelativeLayout(activity);
		// The bar's tool images are put into barView, which the two assertions below check.
		map.addRelativeToolBar(bar, barView);
		map.addTool(tabs);
		assertSame(barView, in.getImageView().getParent());
		assertSame(barView, box.getImageView().getParent());

		click(in.getImageView());
		// Zoom in from level 4 gives 5; the two zoom-out clicks then give 3.
		assertEquals(5, map.getZoomLvl());
		click(out.getImageView());
		click(out.getImageView());
		assertEquals(3, map.getZoomLvl());
		click(box.getImageView());
		assertTrue(zoomBox.isActivated());
		assertEquals(selected, box.getResource());
		drag(200, 100, 260, 490);
		// At level 3 the dragged box is 390 × 78.125 ≈ 30469 m tall; level 4 shows 800 × 39.0625 =
		// 31250 m and holds it, level 5 does not.
		assertEquals(4, map.getZoomLvl());

		// The tab group's view is found by the group's id; its child at index 1 is the second tab.
		View secondTab = ((ViewGroup) map.getMainView()).findViewById(tabs.getId());
		click(((ViewGroup) secondTab).getChildAt(1));
		assertFalse("a tab change deactivates the zoom box", zoomBox.isActivated());
		assertEquals(stable, box.getResource());
	}
}
