/*
 * Drives the free-places screen under Robolectric. Each test opens it through the menu button and
 * waits until five streets are drawn. It then acts on the map through drawing, synthetic taps,
 * dialogs and location fixes, and checks layers, map tips, stored preferences, started intents and
 * the shared database. Every opened screen's controller goes into one list so the teardown can end
 * them all. Helpers convert points to EPSG:4326 for comparison, copy the map centre, draw onto a
 * widened canvas and search view trees by type.
 */
package es.valnerix.apparca.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;

import androidx.appcompat.app.AlertDialog;

import com.android.gsl_map_lib.*;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.control.DragPan;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.WMSC;
import com.android.gsl_map_lib.tile.WMSTile;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.database.AppDatabase;
import es.valnerix.apparca.R;
import es.valnerix.apparca.mapviewer.MapOverlayManager.BaseLayerType;
import es.valnerix.apparca.model.entities.Street;

// The free-places map (base layers, streets, location, free places, directions)
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest extends AppScreenTest {

	/**
	 * Every controller built by openFreePlaces, so destroyScreens also ends the second screen that
	 * some tests open in the same run.
	 */
	private final List<ActivityController<FreePlacesActivity>> screens = new ArrayList<>();

	@Before
	public void logInWithLocationAllowed() throws Exception {
		// Both location permissions are granted before logging in, so every test here starts with
		// location access allowed.
		shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
		logIn("bob");
	}

	@After
	public void destroyScreens() {
		// Unwinds each screen through pause, stop and destroy, the reverse of the states setup()
		// moved it through.
		for (ActivityController<FreePlacesActivity> screen : screens) screen.pause().stop().destroy();
	}

	/** menu button -> FreePlacesActivity, new-features notice accepted, streets drawn */
	private FreePlacesActivity openFreePlaces() throws Exception {
		// A fresh menu is built on each call, so calling this twice in one test yields a second,
		// independent screen.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.menu_park).performClick();
		// The free-places screen is built from the intent the menu button started, so it gets
		// whatever extras the real navigation passes.
		ActivityController<FreePlacesActivity> controller = Robolectric.buildActivity(FreePlacesActivity.class, nextStarted(menu)).setup();
		screens.add(controller);
		// Any alert still showing is accepted with its positive button, which dismisses the
		// new-features notice; when no such dialog is showing the loop does nothing.
		for (Dialog notice : ShadowDialog.getShownDialogs())
			if (notice instanceof AlertDialog && notice.isShowing()) ((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FreePlacesActivity screen = controller.get();
		// Waits until the street layer exists, holds exactly five features and is visible; five is
		// also the row count checked later in the data store.
		until(() -> screen.streetLayer != null && screen.streetLayer.getNumFeatures() == 5 && screen.streetLayer.getVisibility());
		return screen;
	}

	private static void assertAt(double lon, double lat, Point p, double delta) {
		// Converts from the point's own projection to EPSG:4326, so expected places can be written
		// in degrees whatever CRS the map or layer uses; longitude and latitude are checked
		// separately within delta.
		double[] geo = Coordinates.changeProjection(p.getX(), p.getY(), p.getProjection(), "EPSG:4326");
		assertEquals(lon, geo[0], delta);
		assertEquals(lat, geo[1], delta);
	}

	private static Point center(Map map) {
		// Copies the centre into a new Point with the same projection, giving assertAt and the
		// route checks something to convert.
		return new Point(map.getCenter().getX(), map.getCenter().getY(), map.getCenter().getProjection());
	}

	/** the map panel draws its layers (wide canvas: Robolectric's bitmaps cannot take a tile right of the edge) */
	private static void draw(Map map) {
		// Runs pending main-looper work first, so layer changes posted as tasks are in place
		// before drawing.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the width is widened: a 480 px wide, 800 px tall map, for example, is drawn onto a
		// 1920 × 800 bitmap.
		map.getPanel().draw(new Canvas(Bitmap.createBitmap(map.getWidth() * 4, map.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** drawn map tapped at the point; the drag control is off meanwhile: its screen capture has the same tile trouble */
	private static void tap(Map map, Point at) {
		// Takes the first DragPan registered on the map; get(0) needs at least one to be present.
		DragPan pan = (DragPan) map.getControl(map.getControlsByClass(DragPan.class.getName()).get(0));
		pan.setEnabled(false);
		draw(map);
		// Converts the target from its own projection to panel pixels; down and up use the same
		// pixel, so the gesture has no movement.
		int[] px = map.getPixelFromCoordArray(at.getX(), at.getY(), at.getProjection());
		long t = SystemClock.uptimeMillis();
		map.getPanel().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px[0], px[1], 0));
		// The up event is stamped 50 ms after the down, giving a short press at one spot.
		map.getPanel().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px[0], px[1], 0));
		// Advancing 500 ms of looper time lets delayed tap handling run before the drag control is
		// switched back on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		pan.setEnabled(true);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search: the loop only descends while the current view is not itself a match
		// and is a ViewGroup, returning the first hit in a child subtree.
		for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		// Returns the view itself when it matches; otherwise null, since none of its children held
		// a match.
		return type.isInstance(view) ? type.cast(view) : null;
	}

	@Test
	public void mapShowsServerTilesAndTheStreetsWithTheirTips() throws Exception {
		FreePlacesActivity screen = openFreePlaces();
		Map map = screen.getMap();
		// every tile of the base layer holds the server's GetMap image (its background colour)
		WMSC base = (WMSC) map.getLayerByName("IDEZar");
		// Polls every tile in the base layer's matrix; a tile with no graphic yet, or a pixel
		// (5,5) other than the expected colour, means loading is not finished, so until keeps
		// waiting.
		BooleanSupplier tilesLoaded = () -> {
			for (int i = 0; i < base.getNumTileMatrixColumns(); i++)
				for (int j = 0; j < base.getNumTileMatrixRows(); j++) {
					GraphicObject tile = ((WMSTile) base.getTile(i, j)).getGraphicObject();
					if (tile == null || tile.getGraphic().getPixel(5, 5) != 0xFFF2EFE9) return false;
				}
			return true;
		};
		until(tilesLoaded);
		// Five streets in the local store, the same count the street layer had to show before the
		// screen was returned.
		assertEquals(5, app.dataStore.countEntries(app.dataStore.streets));
		assertEquals("EPSG:25830", screen.getCrs("Street"));

		// The tap is given in EPSG:25830, the CRS the screen reports for the street layer.
		tap(map, new Point(676209.3, 4612858.2, "EPSG:25830"));
		assertEquals(1, map.getVisibleMapTipCount());
		assertEquals("Calle Cádiz", text(map.getVisibleMapTip(0).getContent(), R.id.maptip_text));
		// a second street, nearer (the tap's tolerance box is 20 px); then one that enters the view only through its left edge
		map.zoomTo(map.getZoomLvl() + 2);
		map.moveTo(new Coordinates(676789.8, 4612972.4, "EPSG:25830"));
		tap(map, new Point(676789.8, 4612972.4, "EPSG:25830"));
		assertEquals("Calle San Miguel", text(map.getVisibleMapTip(0).getContent(), R.id.maptip_text));
		// Centring half an extent width east of easting 675720 puts the view's left edge at
		// 675720, so the tapped street at 675746.6 lies just inside it.
		map.moveTo(new Coordinates(675720 + map.getExtent().getWidth() / 2, 4613400, "EPSG:25830"));
		tap(map, new Point(675746.6, 4613380.1, "EPSG:25830"));
		assertEquals(1, map.getVisibleMapTipCount());
		assertEquals("Calle Conde Aranda", text(map.getVisibleMapTip(0).getContent(), R.id.maptip_text));
	}

	/** the layers button: picks the base map in its dialog */
	private static void chooseBaseLayer(FreePlacesActivity screen, BaseLayerType type) {
		for (int i = 0; i < screen.drawerContainer.getChildCount(); i++) {
			View button = screen.drawerContainer.getChildAt(i);
			// The layers button is found by the drawable resource it was created from, not by view
			// id; every matching ImageView in the drawer is clicked.
			if (button instanceof ImageView && shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId() == R.drawable.btn_layer) button.performClick();
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks the row at the enum's ordinal, so the dialog's items must follow BaseLayerType's
		// declaration order.
		find(dialog.getWindow().getDecorView(), ListView.class).setItemChecked(type.ordinal(), true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the looper so the chosen layer is applied before the caller's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void baseLayerSwitchesToGoogleAndBackAndIsKept() throws Exception {
		FreePlacesActivity screen = openFreePlaces();
		chooseBaseLayer(screen, BaseLayerType.GOOGLE);
		assertTrue(screen.getMap().googleMapsViewVisible());
		// The choice is stored as the enum ordinal under base_layer; the -1 default makes the
		// assertion fail if nothing was written.
		assertEquals(BaseLayerType.GOOGLE.ordinal(), PreferenceManager.getDefaultSharedPreferences(app).getInt("base_layer", -1));

		// A second screen opened in the same test must pick the stored choice back up.
		FreePlacesActivity again = openFreePlaces();
		assertTrue(again.getMap().googleMapsViewVisible());
		chooseBaseLayer(again, BaseLayerType.IDEZAR);
		assertTrue(!again.getMap().googleMapsViewVisible() && again.getMap().getLayerByName("IDEZar").getVisibility());
		assertEquals(BaseLayerType.IDEZAR, app.getBaseLayer());
	}

	@Test
	public void fixShowsTheUserMarkerAndLocateCentresOnIt() throws Exception {
		FreePlacesActivity screen = openFreePlaces();
		// fix takes latitude first, while assertAt takes longitude first; both refer to the same
		// place.
		fix(41.6505, -0.8805);
		assertEquals(1, ((Vector) screen.getMap().getLayerByName("userLocation")).getNumFeatures());
		assertAt(-0.8805, 41.6505, screen.mapFacade.getUserLocation(), 1e-6);
		// The centre is checked with a looser tolerance (1e-4) than the user marker (1e-6).
		assertAt(-0.8805, 41.6505, center(screen.getMap()), 1e-4); // the map follows the user

		// Moving the map away first means the locate button has to recentre it to pass the next
		// check.
		screen.getMap().moveTo(new Coordinates(670000, 4605000, "EPSG:25830"));
		screen.locationButton.performClick();
		assertAt(-0.8805, 41.6505, center(screen.getMap()), 1e-4);
	}

	@Test
	public void locateWithoutAFixOffersTheSettingsAndOutsideTheMapSaysSo() throws Exception {
		FreePlacesActivity screen = openFreePlaces();
		// With no fix yet, pressing locate must show the unable-to-locate dialog.
		screen.locationButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.AlertDialog unable = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_dialog_title_unable_locate), shadowOf(unable).getTitle());
		unable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button must have started the location source settings screen.
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		// back from the settings with a fix: the locator takes it
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(41.6505, -0.8805));
		// Hands the settings intent back as a RESULT_OK activity result, as returning from the
		// settings screen would.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.mapFacade.hasUserLocation());

		// A fix at 42.1362, -0.4087, far from the earlier one, for which locate must report the
		// outside-extent title.
		fix(42.1362, -0.4087);
		screen.locationButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.alert_dialog_title_outofextent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** the free places the server sent for the fix near the seeded spaces */
	private static Feature place(FreePlacesActivity screen, String id) throws Exception {
		// Waits for all three places the server sent; the loop returns null when no feature has
		// the id.
		until(() -> screen.freePlacesLayer.getNumFeatures() == 3);
		for (int i = 0; i < screen.freePlacesLayer.getNumFeatures(); i++)
			if (id.equals(screen.freePlacesLayer.getFeature(i).getId())) return screen.freePlacesLayer.getFeature(i);
		return null;
	}

	@Test
	public void freePlacesAreMarkedByZoneAndAgeAndParkHereOpensParkActivity() throws Exception {
		FreePlacesActivity screen = openFreePlaces();
		fix(41.6505, -0.8805);
		Feature space = place(screen, "502");
		// icon type by zone (60001 residents' ESRO, 60002 ESRE) and whole minutes since freed (1 and 3 in the seed, maybe a second over)
		assertTrue(place(screen, "501").getAttributeValue("type").toString().matches("freePlacesESRO[12]"));
		assertTrue(space.getAttributeValue("type").toString().matches("freePlacesESRE[34]"));
		// the marker icons follow the zoom (sizes of map_point_resize_size_list)
		screen.getMap().zoomTo(1);
		// The marker graphic is only resized when the map is drawn, so each zoom change is
		// followed by a draw before measuring.
		draw(screen.getMap());
		assertEquals(16, space.getUnselectedMarker().getGraphic().getWidth());
		screen.getMap().zoomTo(3);
		draw(screen.getMap());
		assertEquals(24, space.getUnselectedMarker().getGraphic().getWidth());
		until(() -> screen.notifBar.getVisibility() == View.VISIBLE);
		assertTrue(screen.timestampView.getText().toString().startsWith(app.getString(R.string.notif_bar_updated)));
		screen.findViewById(R.id.freeplaces_info).performClick();
		// The info dialog's table must hold five rows.
		assertEquals(5, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TableLayout.class).getChildCount());
		ShadowDialog.getLatestDialog().dismiss();

		// the selection survives a reload
		tap(screen.getMap(), (Point) space.getGeometry());
		assertTrue(space.isSelected());
		assertEquals(1, screen.getMap().getVisibleMapTipCount());
		screen.findViewById(R.id.freeplaces_reload).performClick();
		// Waits until the first feature is a different object, showing that the reload replaced
		// the features, and until the selection has been set again.
		until(() -> screen.freePlacesLayer.getNumFeatures() == 3 && screen.freePlacesLayer.getFeature(0) != space && screen.selectedFreePlace != null);
		assertEquals("502", screen.selectedFreePlace.getId());
		assertEquals(View.VISIBLE, screen.routeButton.getVisibility());

		screen.findViewById(R.id.freeplaces_gotopark).performClick();
		// The park intent carries the place id, its latitude and longitude, and EPSG:4326 as their
		// CRS.
		Intent park = nextStarted(screen);
		assertEquals(ParkActivity.class.getName(), park.getComponent().getClassName());
		assertEquals("502", park.getStringExtra("freeSpaceId"));
		assertEquals(41.6488, park.getDoubleExtra("freeSpaceLat", 0), 1e-6);
		assertEquals(-0.8790, park.getDoubleExtra("freeSpaceLon", 0), 1e-6);
		assertEquals("EPSG:4326", park.getStringExtra("freeSpaceCRS"));
	}

	private static Point startOf(Vector route) {
		// Returns the geometry of the feature typed routeStart, converted to EPSG:4326, or null
		// when the route has none.
		for (int i = 0; i < route.getNumFeatures(); i++)
			if ("routeStart".equals(route.getFeature(i).getAttributeValue("type"))) return (Point) route.getFeature(i).getGeometry("EPSG:4326");
		return null;
	}

	@Test
	public void routeToAFreePlaceIsDrawnWithItsDirectionsRefreshedAndClosed() throws Exception {
		FreePlacesActivity screen = openFreePlaces();
		fix(41.6505, -0.8805);
		tap(screen.getMap(), (Point) place(screen, "503").getGeometry());
		assertEquals(View.VISIBLE, screen.routeButton.getVisibility());
		screen.routeButton.performClick();
		// The route layer may not exist yet, so it is checked for null before the cast.
		until(() -> screen.getMap().getLayerByName("route") != null && ((Vector) screen.getMap().getLayerByName("route")).getNumFeatures() == 3);
		Vector route = (Vector) screen.getMap().getLayerByName("route");
		assertEquals(3, route.getNumFeatures());
		assertEquals(View.VISIBLE, screen.drawer.getVisibility());
		assertEquals(1, screen.adapter.getCount());
		assertEquals("Sigue recto hasta el destino", screen.adapter.getItem(0).text);

		// a while later and moved: the refresh asks again from the new fix and the map shows the new route
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		fix(41.6515, -0.8790);
		screen.findViewById(R.id.directions_refresh).performClick();
		// The route has three features both before and after the refresh, so the wait also needs
		// the start's latitude to match the new fix.
		until(() -> route.getNumFeatures() == 3 && Math.abs(startOf(route).getY() - 41.6515) < 1e-6);
		assertAt(-0.8790, 41.6515, startOf(route), 1e-6);
		// The expected centre is the midpoint of (-0.8790, 41.6515) and (-0.8770, 41.6545), that
		// is (-0.8780, 41.6530).
		assertAt((-0.8790 + -0.8770) / 2, (41.6515 + 41.6545) / 2, center(screen.getMap()), 1e-5);

		screen.findViewById(R.id.directions_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The same layer object read before the refresh is now empty.
		assertEquals(0, route.getNumFeatures());
		assertEquals(View.GONE, screen.drawer.getVisibility());
	}

	@Test
	public void secondStartWithTheServerAnswering304DrawsTheStreetsOfTheLocalDb() throws Exception {
		openFreePlaces();
		Street kept = app.dataStore.streets.get(0);
		kept.name = "Calle guardada";
		kept.setStatus(2);
		// The first street is renamed, given status 2 and saved, so it can be recognised after the
		// restart.
		app.dataStore.streets.save();

		// a new process: the Application starts again on the same database file
		app.dataStore = new AppDatabase(app);
		app.ready = false;
		FreePlacesActivity again = openFreePlaces();
		assertEquals(5, again.streetLayer.getNumFeatures());
		// The renamed street is still in the store after the second start.
		assertTrue(app.dataStore.streets.stream().anyMatch(street -> "Calle guardada".equals(street.name)));
	}
}
