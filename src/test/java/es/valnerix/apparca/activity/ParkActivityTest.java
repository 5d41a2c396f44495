/*
 * Tests the park screen against the test server's back end. Each test logs in through the launcher
 * form, opens ParkActivity, selects a plate and drives its buttons and dialogs. It then checks the
 * started result intent, the result dialog's text and the parkings and users the back end holds.
 * parking() and credit() read that state as JSON, so amounts are compared in cents and times in
 * milliseconds. openPark and select wait on the screen's own fields before returning, so each step
 * starts only once the credit or plate status has loaded.
 */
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
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import androidx.appcompat.app.AlertDialog;

import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sylerio.ops.util.ApiCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.activity.ParkActivity.ParkState;
import es.valnerix.apparca.activity.dialog.ParkingInfoDialogActivity;

// Park, extend, unpark early, add a plate, tariff info, credit, park position (ParkActivity)
@RunWith(RobolectricTestRunner.class)
public class ParkActivityTest extends AppScreenTest {

	/** logs in from the launcher's form, as far as the menu */
	private static void logInToMenu(String user) throws InterruptedException {
		LoginActivity login = loginForm(null);
		enter(login, user, "secret");
		// Only this user is prompted with new conditions; the checkbox must be ticked before the
		// positive button is pressed.
		if (user.equals("luis")) { // new terms to accept first
			AlertDialog terms = dialogWith(R.id.validate_new_conditions_checkbox);
			((CheckBox) terms.findViewById(R.id.validate_new_conditions_checkbox)).setChecked(true);
			terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// The login must end by starting the menu.
		assertEquals(MenuActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	/** the park screen as the free-places screen opens it with no place chosen, once the credit is shown */
	private static ParkActivity openPark() throws InterruptedException {
		// Built with no intent, so no free place is chosen.
		ParkActivity park = Robolectric.buildActivity(ParkActivity.class).setup().get();
		// Returns only once the credit text is non-empty, so callers can compare it right away.
		until(() -> park.creditText.getText().length() > 0);
		return park;
	}

	/** a plate chosen in the spinner, once its status is shown */
	private static void select(ParkActivity park, String plate) throws InterruptedException {
		// The index comes from the screen's own plate list, whose first entry is the hint (see the
		// added-plate test).
		park.plateSpinner.setSelection(park.plates.indexOf(plate));
		// Waits until the plate's status is loaded, that is, until requestedState leaves EMPTY.
		until(() -> park.requestedState != ParkState.EMPTY);
	}

	/** the last dialog showing that holds the view, once there is one */
	private static AlertDialog dialogWith(int viewId) throws InterruptedException {
		// Matches on a view id that only the wanted dialog's layout contains.
		return (AlertDialog) dialogShowing(dialog -> dialog.findViewById(viewId) != null);
	}

	/** confirms parking with no position on the map */
	private static void confirmWithoutPosition() throws InterruptedException {
		dialogWith(R.id.park_confirm_no_location_checkbox).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** the text of a view of the dialog the result screen shows for the intent */
	private static String resultText(Intent result, int viewId) throws InterruptedException {
		// Builds the result screen from the intent, then reads the text from the dialog it shows.
		Robolectric.buildActivity(ParkingInfoDialogActivity.class, result).setup();
		return text(dialogWith(viewId), viewId);
	}

	/** the server's latest parking of the plate and user's credit */
	private ObjectNode parking(String plate) {
		ObjectNode found = null;
		// Keeps overwriting found, so the last matching parking wins; null when the plate has
		// none.
		for (JsonNode parking : server.backEnd.state("parkings")) {
			// The cast to ObjectNode lets tests change the stored parking with put.
			found = parking.get("p").asText().equals(plate) ? (ObjectNode) parking : found;
		}
		return found;
	}

	private int credit(String mobileUserId) {
		for (JsonNode user : server.backEnd.state("users")) {
			if (user.get("profile").get("mui").asText().equals(mobileUserId)) {
				return user.get("credit").asInt();
			}
		}
		// -1 when no user has the mobile user id.
		return -1;
	}

	private static void assertEndsIn(int minutes, String date) {
		// Converts the gap between the date and now into minutes and allows one minute either way.
		assertEquals(minutes, (ApiCodec.parseDate(date).getTime() - System.currentTimeMillis()) / 60000.0, 1);
	}

	@Test
	public void parkingChargesTheQuoteToTheCredit() throws Exception {
		logInToMenu("bob");
		ParkActivity park = openPark();
		// The user starts with 1500 cents of credit.
		assertEquals(park.formatCost(1500), park.creditText.getText().toString());
		select(park, "1234ABC");
		assertEquals(View.VISIBLE, park.esreOption.getVisibility());
		park.esreOption.performClick();
		park.confirmButton.performClick();
		confirmWithoutPosition();
		Intent result = nextStarted(park);
		assertEquals(ParkingInfoDialogActivity.ParkingStatus.PARKING_OK.ordinal(), result.getIntExtra("status", -1));
		assertEndsIn(90, result.getStringExtra("date"));
		assertTrue(resultText(result, R.id.parking_info_dialog_date).contains(
				DialogUtils.timeFormat.format(ApiCodec.parseDate(result.getStringExtra("date")))));
		// ESRE up to its maximum (1 h 30 min) costs 1,90
		assertEquals(190, parking("1234ABC").get("aq").asInt());
		// end minus start is 90 minutes, the ESRE maximum.
		assertEquals(90 * 60000, parking("1234ABC").get("end").asLong() - parking("1234ABC").get("start").asLong());
		ParkActivity again = openPark();
		// A new screen shows the credit minus the 190 charged.
		assertEquals(again.formatCost(1500 - 190), again.creditText.getText().toString());
	}

	@Test
	public void residentPlateChoosesFromTheListWithTheTariffPrices() throws Exception {
		logInToMenu("bob");
		// Deleting code 106 leaves one option without a price, shown as an empty string below.
		app.codeToIdMap.delete(106); // a price the tariffs file lacks
		ParkActivity park = openPark();
		select(park, "5678DEF");
		assertEquals(View.VISIBLE, park.parkTypeSpinnerText.getVisibility());
		assertEquals(View.GONE, park.esroOption.getVisibility());
		park.parkTypeSpinnerText.performClick();
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		// The options list is the second child of the dialog's content view.
		ListView list = (ListView) ((ViewGroup) options.findViewById(R.id.dialog_content)).getChildAt(1);
		String[] prices = new String[list.getCount()];
		for (int i = 0; i < prices.length; i++) {
			prices[i] = ((ParkActivity.ParkTypeItemView) list.getAdapter().getView(i, null, list)).price.getText().toString();
		}
		// ESRO, ESRE (priced by time), ESRO resident, resident 1 and 5 days, 20 days without a price
		assertEquals(Arrays.asList("", "", park.getString(R.string.park_option_price_unit_cost_day_fraction, DialogUtils.formatEuros(25)),
				park.getString(R.string.park_option_price_unit_cost, DialogUtils.formatEuros(50)),
				park.getString(R.string.park_option_price_unit_cost, DialogUtils.formatEuros(200)), ""), Arrays.asList(prices));
		// Row 3 is the one-day resident option priced at 50 cents, in the order given above.
		list.setItemChecked(3, true);
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		park.confirmButton.performClick();
		confirmWithoutPosition();
		// One day is 24 × 60 = 1440 minutes from now.
		assertEndsIn(24 * 60, nextStarted(park).getStringExtra("date"));
		// The stored parking carries tariff id 104 for the chosen option.
		assertEquals(104, parking("5678DEF").get("tid").asInt());
		// The 50 cents of the one-day option are taken from 1500.
		assertEquals(1500 - 50, credit("77"));
	}

	@Test
	public void notEnoughCreditShowsTheAmountAndParksNothing() throws Exception {
		logInToMenu("luis");
		// The end is read before the attempt, to show it is unchanged afterwards.
		long end = parking("1111BBB").get("end").asLong();
		ParkActivity park = openPark(); // his only plate is selected at once: parked, may be extended
		until(() -> park.requestedState == ParkState.PARKED);
		park.renewButton.performClick();
		confirmWithoutPosition();
		// The expected message carries 190 - 120 = 70 cents.
		String needs = park.getString(R.string.alert_dialog_msg_error_parking_error_credit, park.formatCost(190 - 120));
		assertEquals(needs, text(dialogWith(R.id.alert_dialog_text_top), R.id.alert_dialog_text_top));
		assertNull(shadowOf(park).getNextStartedActivity());
		// Neither the parking's end nor the user's credit change when the charge fails.
		assertEquals(end, parking("1111BBB").get("end").asLong());
		assertEquals(0, credit("80"));
	}

	@Test
	public void runningParkingIsExtended() throws Exception {
		logInToMenu("eva");
		ParkActivity park = openPark();
		// a plate parked by another user cannot be used
		park.plateSpinner.setSelection(park.plates.indexOf("1111BBB"));
		String otherUser = park.getString(R.string.alert_dialog_msg_error_plate_other_user_current_op);
		assertEquals(otherUser, text(dialogWith(R.id.alert_dialog_text_top), R.id.alert_dialog_text_top));
		until(1000, () -> false); // the pick is asked once: one dialog
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
				&& dialog.findViewById(R.id.alert_dialog_text_top) != null && otherUser.equals(text(dialog, R.id.alert_dialog_text_top))).count());
		assertEquals(ParkState.EMPTY, park.requestedState);

		select(park, "2468GHJ");
		long end = parking("2468GHJ").get("end").asLong();
		assertEquals(View.VISIBLE, park.renewButton.getVisibility());
		park.renewButton.performClick();
		Intent result = nextStarted(park);
		// 30 min left, up to the 2 h maximum of ESRO: one more hour, 1,95 - 0,90
		assertEndsIn(90, result.getStringExtra("date"));
		// The stored end moves by exactly 60 minutes.
		assertEquals(end + 60 * 60000, parking("2468GHJ").get("end").asLong());
		ParkActivity again = openPark();
		// 195 - 90 = 105 cents are taken from 1000, leaving 895.
		assertEquals(again.formatCost(1000 - 105), again.creditText.getText().toString());
		// at its maximum now: no more extension
		select(again, "2468GHJ");
		assertEquals(View.GONE, again.renewButton.getVisibility());
		// Once at the maximum, the renew button is hidden and the info line shown instead.
		assertEquals(View.VISIBLE, again.renewInfo.getVisibility());
	}

	@Test
	public void earlyUnparkRefundsTheUnusedTime() throws Exception {
		logInToMenu("eva");
		ParkActivity park = openPark();
		select(park, "2468GHJ");
		assertEquals(View.VISIBLE, park.finishButton.getVisibility());
		park.finishButton.performClick();
		Intent result = nextStarted(park);
		assertEquals(ParkingInfoDialogActivity.ParkingStatus.UNPARKING_OK.ordinal(), result.getIntExtra("status", -1));
		// 30 of 60 paid minutes used: the cost of the time used shown, the rest refunded
		int cost = result.getIntExtra("cost", -1), refund = 90 - cost;
		assertTrue(refund > 0 && cost > 0);
		// About 30 minutes used, within one minute.
		assertEquals(30, result.getIntExtra("time", -1), 1);
		assertTrue(resultText(result, R.id.parking_info_dialog_cost).contains(DialogUtils.formatEuros(cost)));
		assertEquals(1000 + refund, credit("79"));
		// The parking's end is moved to now or earlier.
		assertTrue(parking("2468GHJ").get("end").asLong() <= System.currentTimeMillis());
	}

	@Test
	public void parkingWithoutKnownPositionNorPaidAmountIsShownAndEnded() throws Exception {
		logInToMenu("eva");
		// Sets a paid amount of 0 and empty coordinates on the stored parking.
		parking("2468GHJ").put("aq", 0).put("lt", "").put("ln", "");
		ParkActivity park = openPark();
		select(park, "2468GHJ");
		assertEquals(ParkState.PARKED, park.requestedState);
		// With empty coordinates the screen keeps no latitude.
		assertNull(park.userLatitude);
		park.finishButton.performClick();
		// the cost is not known: shown as such, not as -0,01
		assertTrue(resultText(nextStarted(park), R.id.parking_info_dialog_cost).startsWith(
				Html.fromHtml(park.getString(R.string.parking_info_dialog_cost, "-")).toString()));
	}

	@Test
	public void addedPlateIsSavedInTheProfileAndListed() throws Exception {
		logInToMenu("bob");
		ParkActivity park = openPark();
		park.findViewById(R.id.park_add_plate).performClick();
		Dialog dialog = dialogWith(R.id.ParkAddPlateEdit);
		((EditText) dialog.findViewById(R.id.ParkAddPlateEdit)).setText("9876XYZ");
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> park.plates.contains("9876XYZ"));
		// The hint stays first and the new plate comes before the ones already held.
		assertEquals(Arrays.asList(park.selectPlateHint, "9876XYZ", "1234ABC", "5678DEF"), park.plates);
		// in the profile on the server, as a plain (non-resident) plate
		JsonNode plate = server.backEnd.state("users").get(0).get("profile").get("plates").get("plate").get(0);
		assertEquals("9876XYZ", plate.get("p").asText());
		assertEquals("4", plate.get("stp").asText());
	}

	@Test
	public void infoButtonShowsTimetableAndTariffs() throws Exception {
		logInToMenu("bob");
		ParkActivity park = openPark();
		park.infoButton.performClick();
		Dialog dialog = dialogWith(R.id.parking_timetable_tariffs_timetable_days);
		assertEquals("Lunes a viernes / sábados", text(dialog, R.id.parking_timetable_tariffs_timetable_days));
		// title and the three ESRO steps
		assertEquals(4, ((TableLayout) dialog.findViewById(R.id.parking_timetable_tariffs_table_esro_rot)).getChildCount());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.parking_timetable_tariffs_commission).getVisibility());
	}

	@Test
	public void mapTapPlacesTheParkMarkerSentWithTheParking() throws Exception {
		// Only this test needs location, so only it grants the permissions.
		shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
		logInToMenu("bob");
		ParkActivity park = openPark();
		until(() -> park.streetMapReady);
		select(park, "1234ABC");
		park.esroOption.performClick();
		fix(41.6505, -0.8805); // the proposed position at the user's, and the "collaborate" prompt
		assertTrue(park.getFacade().isParkUnconfirmedInExtent());
		assertEquals(View.VISIBLE, park.collabAskView.getVisibility());
		assertNull(park.getFacade().getParkLocation());

		Map map = park.getMap();
		// A point one third of the way across and down the panel, away from the centre where the
		// proposed position was placed.
		int x = map.getPanel().getWidth() / 3, y = map.getPanel().getHeight() / 3;
		long t = SystemClock.uptimeMillis();
		map.getPanel().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.getPanel().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Point marker = park.getFacade().getParkLocation();
		assertNotNull(marker);
		int[] px = map.getPixelFromCoordArray(marker.getX(), marker.getY(), "EPSG:4326");
		// The marker must be within 1 px of the tapped pixel on each axis.
		assertTrue(Math.abs(px[0] - x) <= 1 && Math.abs(px[1] - y) <= 1);

		park.confirmButton.performClick(); // with a position: no confirmation asked
		assertEquals(ParkingInfoDialogActivity.class.getName(), nextStarted(park).getComponent().getClassName());
		// The stored latitude and longitude are the marker's Y and X, compared exactly.
		assertEquals(marker.getY(), parking("1234ABC").get("lt").asDouble(), 0);
		assertEquals(marker.getX(), parking("1234ABC").get("ln").asDouble(), 0);

		// the parking keeps the position: the car is shown there
		ParkActivity again = openPark();
		until(() -> again.streetMapReady);
		select(again, "1234ABC");
		Point car = again.getFacade().getParkLocation();
		// A new screen must show the car at the stored position, within 1e-6.
		assertEquals(marker.getX(), car.getX(), 1e-6);
		assertEquals(marker.getY(), car.getY(), 1e-6);
	}
}
