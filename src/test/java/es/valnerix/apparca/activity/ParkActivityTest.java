package es.valnerix.apparca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.R;
import es.valnerix.apparca.activity.ParkActivity.ParkState;
import es.valnerix.apparca.activity.dialog.ParkingInfoDialogActivity;
import es.valnerix.apparca.server.ReplacementServer;

// Jobs 12-16, 20 and 30: park, extend, unpark early, add a plate, tariff info, credit, park position (ParkActivity)
@RunWith(RobolectricTestRunner.class)
public class ParkActivityTest {

	private ReplacementServer server;
	private ApplicationBase app;

	@Before
	public void setUp() throws Exception {
		server = new ReplacementServer().start();
		app = (ApplicationBase) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** idles the main looper until the condition holds (the server answers on other threads) */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** the activity the given one starts next */
	private static Intent next(android.app.Activity activity) throws InterruptedException {
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** logs in from the launcher's form, as far as the menu */
	private void logIn(String user) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		until(() -> login.findViewById(R.id.login_user) != null);
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		login.findViewById(R.id.login_enter).performClick();
		Intent[] menu = new Intent[1];
		until(() -> (menu[0] = shadowOf(login).getNextStartedActivity()) != null
				|| ShadowDialog.getLatestDialog().findViewById(R.id.validate_new_conditions_checkbox) != null);
		if (menu[0] == null) { // new terms to accept first
			((CheckBox) latestAlert().findViewById(R.id.validate_new_conditions_checkbox)).setChecked(true);
			latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			menu[0] = next(login);
		}
		assertEquals(MenuActivity.class.getName(), menu[0].getComponent().getClassName());
	}

	/** the park screen as the free-places screen opens it with no place chosen, once the credit is shown */
	private static ParkActivity openPark() throws InterruptedException {
		ParkActivity park = Robolectric.buildActivity(ParkActivity.class).setup().get();
		until(() -> park.creditText.getText().length() > 0);
		return park;
	}

	private static void select(ParkActivity park, String plate) throws InterruptedException {
		park.plateSpinner.setSelection(park.plates.indexOf(plate));
		until(() -> park.requestedState != ParkState.EMPTY);
	}

	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** the text of a view of the dialog the result screen shows for the intent */
	private static String resultText(Intent result, int viewId) {
		Robolectric.buildActivity(ParkingInfoDialogActivity.class, result).setup();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
	}

	private static long minutesFromNow(String date) {
		return Math.round((ApiCodec.parseDate(date).getTime() - System.currentTimeMillis()) / 60000.0);
	}

	@Test
	public void parkingChargesTheQuoteToTheCredit() throws Exception {
		logIn("bob");
		ParkActivity park = openPark();
		assertEquals(park.formatCost(1500), park.creditText.getText().toString());
		select(park, "1234ABC");
		assertEquals(ParkState.PARK, park.requestedState);
		assertEquals(View.VISIBLE, park.esreOption.getVisibility());
		park.esreOption.performClick();
		park.confirmButton.performClick();
		// no position on the map: confirmed without it
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent result = next(park);
		assertEquals(ParkingInfoDialogActivity.ParkingStatus.PARKING_OK.ordinal(), result.getIntExtra("status", -1));
		assertEquals(90, minutesFromNow(result.getStringExtra("date")));
		assertTrue(resultText(result, R.id.parking_info_dialog_date).contains(
				es.valnerix.apparca.DialogUtils.timeFormat.format(ApiCodec.parseDate(result.getStringExtra("date")))));

		// ESRE up to its maximum (1 h 30 min) costs 1,90
		ParkActivity again = openPark();
		assertEquals(again.formatCost(1500 - 190), again.creditText.getText().toString());
		select(again, "1234ABC");
		assertEquals(ParkState.PARKED, again.requestedState);
	}

	@Test
	public void residentPlateChoosesFromTheListWithTheTariffPrices() throws Exception {
		logIn("bob");
		app.codeToIdMap.delete(106); // a price the tariffs file lacks
		ParkActivity park = openPark();
		select(park, "5678DEF");
		assertEquals(View.VISIBLE, park.parkTypeSpinnerText.getVisibility());
		assertEquals(View.GONE, park.esroOption.getVisibility());
		park.parkTypeSpinnerText.performClick();
		ListView list = (ListView) ((ViewGroup) latestAlert().findViewById(R.id.dialog_content)).getChildAt(1);
		String[] prices = new String[6];
		int resident1Day = -1;
		for (int i = 0; i < park.parkOptions.size(); i++) {
			ParkActivity.ParkTypeItemView item = (ParkActivity.ParkTypeItemView) list.getAdapter().getView(i, null, list);
			prices[i] = item.price.getText().toString();
			if (park.parkOptions.get(i).label.equals(park.getString(R.string.park_option_desc_resident_1_day))) {
				resident1Day = i;
			}
		}
		assertEquals(Arrays.asList("", "", park.getString(R.string.park_option_price_unit_cost_day_fraction, "0.25"),
				park.getString(R.string.park_option_price_unit_cost, "0.50"), park.getString(R.string.park_option_price_unit_cost, "2.00"),
				""), Arrays.asList(prices));
		list.setItemChecked(resident1Day, true);
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		park.confirmButton.performClick();
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent result = next(park);
		assertEquals("5678DEF", result.getStringExtra("plate"));
		assertEquals(24 * 60, minutesFromNow(result.getStringExtra("date")));
		ParkActivity again = openPark();
		assertEquals(again.formatCost(1500 - 50), again.creditText.getText().toString());
	}

	@Test
	public void notEnoughCreditShowsTheAmountAndParksNothing() throws Exception {
		logIn("luis");
		ParkActivity park = openPark(); // his only plate is selected at once: parked, may be extended
		until(() -> park.requestedState == ParkState.PARKED);
		park.renewButton.performClick();
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String needs = park.getString(R.string.alert_dialog_msg_error_parking_error_credit, park.formatCost(190 - 120));
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_text_top) != null);
		assertEquals(needs, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_text_top)).getText().toString());
		assertNull(shadowOf(park).getNextStartedActivity());

		ParkActivity again = openPark();
		assertEquals(again.formatCost(0), again.creditText.getText().toString());
		until(() -> again.requestedState == ParkState.PARKED);
		assertEquals(View.VISIBLE, again.renewButton.getVisibility());
	}

	@Test
	public void runningParkingIsExtended() throws Exception {
		logIn("eva");
		ParkActivity park = openPark();
		// a plate parked by another user cannot be used
		park.plateSpinner.setSelection(park.plates.indexOf("1111BBB"));
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_text_top) != null);
		assertEquals(park.getString(R.string.alert_dialog_msg_error_plate_other_user_current_op),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_text_top)).getText().toString());
		assertEquals(ParkState.EMPTY, park.requestedState);

		select(park, "2468GHJ");
		assertEquals(ParkState.PARKED, park.requestedState);
		assertEquals(View.VISIBLE, park.renewButton.getVisibility());
		park.renewButton.performClick();
		Intent result = next(park);
		// 30 min left, up to the 2 h maximum of ESRO: one more hour, 1,95 - 0,90
		assertEquals(90, minutesFromNow(result.getStringExtra("date")));
		ParkActivity again = openPark();
		assertEquals(again.formatCost(1000 - 105), again.creditText.getText().toString());
		// at its maximum now: no more extension
		select(again, "2468GHJ");
		assertEquals(View.GONE, again.renewButton.getVisibility());
		assertEquals(View.VISIBLE, again.renewInfo.getVisibility());
	}

	@Test
	public void earlyUnparkRefundsTheUnusedTime() throws Exception {
		logIn("eva");
		ParkActivity park = openPark();
		select(park, "2468GHJ");
		assertEquals(View.VISIBLE, park.finishButton.getVisibility());
		park.finishButton.performClick();
		Intent result = next(park);
		assertEquals(ParkingInfoDialogActivity.ParkingStatus.UNPARKING_OK.ordinal(), result.getIntExtra("status", -1));
		int cost = result.getIntExtra("cost", -1);
		int refund = 90 - cost;
		assertTrue(refund > 0 && cost > 0);
		assertTrue(Math.abs(result.getIntExtra("time", -1) - 30) <= 1);
		assertTrue(resultText(result, R.id.parking_info_dialog_cost).contains(es.valnerix.apparca.DialogUtils.formatEuros(cost)));

		ParkActivity again = openPark();
		assertEquals(again.formatCost(1000 + refund), again.creditText.getText().toString());
		select(again, "2468GHJ");
		assertEquals(ParkState.PARK, again.requestedState);
	}

	@Test
	public void addedPlateIsInTheSpinnerAndOnTheServer() throws Exception {
		logIn("bob");
		ParkActivity park = openPark();
		park.findViewById(R.id.park_add_plate).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ParkAddPlateEdit)).setText("9876XYZ");
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> park.plates.contains("9876XYZ"));
		assertEquals(Arrays.asList(park.selectPlateHint, "9876XYZ", "1234ABC", "5678DEF"), park.plates);

		// the profile as the server now has it
		boolean[] done = { false };
		app.opsClient.opsUser = null;
		app.opsClient.startQuickPay(new DialogManager(park), new OpsClient.Callback() {
			public void onCancel() {
			}

			public void onError(Object operation, int code, String message, Throwable throwable) {
			}

			public void onSuccess(Object result) {
				done[0] = true;
			}
		}, R.string.alert_dialog_msg_loading);
		until(() -> done[0]);
		assertTrue(Arrays.asList(app.opsClient.getOPSUser().plateNames).contains("9876XYZ"));
	}

	@Test
	public void infoButtonShowsTimetableAndTariffs() throws Exception {
		logIn("bob");
		ParkActivity park = openPark();
		park.infoButton.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Lunes a viernes / sábados",
				((TextView) dialog.findViewById(R.id.parking_timetable_tariffs_timetable_days)).getText().toString());
		// title and the three ESRO steps
		assertEquals(4, ((TableLayout) dialog.findViewById(R.id.parking_timetable_tariffs_table_esro_rot)).getChildCount());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.parking_timetable_tariffs_commission).getVisibility());
	}

	@Test
	public void mapTapPlacesTheParkMarkerSentWithTheParking() throws Exception {
		logIn("bob");
		ParkActivity park = openPark();
		until(() -> park.mapReady2);
		select(park, "1234ABC");
		park.esroOption.performClick();
		assertNull(park.getFacade().getParkLocation());

		Map map = park.getMap();
		int x = map.getPanel().getWidth() / 3, y = map.getPanel().getHeight() / 3;
		long t = SystemClock.uptimeMillis();
		map.getPanel().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.getPanel().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Point marker = park.getFacade().getParkLocation();
		assertNotNull(marker);
		int[] px = map.getPixelFromCoordArray(marker.getX(), marker.getY(), "EPSG:4326");
		assertTrue(Math.abs(px[0] - x) <= 1 && Math.abs(px[1] - y) <= 1);

		park.confirmButton.performClick(); // with a position: no confirmation asked
		assertEquals(ParkingInfoDialogActivity.class.getName(), next(park).getComponent().getClassName());

		// the parking keeps the position: the car is shown there
		ParkActivity again = openPark();
		until(() -> again.mapReady2);
		select(again, "1234ABC");
		assertEquals(ParkState.PARKED, again.requestedState);
		assertEquals(marker.getY(), again.userLatitude, 1e-9);
		assertEquals(marker.getX(), again.userLongitude, 1e-9);
		Point car = again.getFacade().getParkLocation();
		assertEquals(marker.getX(), car.getX(), 1e-6);
		assertEquals(marker.getY(), car.getY(), 1e-6);
	}
}
