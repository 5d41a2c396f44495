/*
 * Drives the history screens of the app against the replacement server's back end inherited from
 * AppScreenTest: the menu's start checks, the transaction tabs, cancelling a fine, the e-mail
 * report and the coupons. Each test logs a user in, builds activities with Robolectric, waits with
 * until or dialogShowing, then reads both the views and the back end's JSON state to check what
 * each side saw. Some tests change that state directly, such as a user's credit or an operation's
 * end date, to set up a case before the screen asks for it. The helpers run the main looper after
 * clicks, so the screens' handlers finish before the assertions.
 */
package es.valnerix.apparca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;

// Menu start checks, my transactions, cancel a fine, report by e-mail, my coupons
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppScreenTest {

	/** all the texts shown in a dialog or a view */
	private static String texts(View view) {
		// Walks the view tree depth first, adding each TextView's text followed by a newline;
		// Buttons are TextViews, so their labels are included.
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView) {
			all.append(((TextView) view).getText()).append('\n');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	private static Dialog dialogShowing(String text) throws InterruptedException {
		// The first shown dialog whose whole view tree contains the text.
		return dialogShowing(dialog -> texts(dialog.getWindow().getDecorView()).contains(text));
	}

	/** the transactions screen as the menu opens it, showing its tabs */
	private MyTransactionsActivity transactions(Intent intent) throws Exception {
		MyTransactionsActivity activity = Robolectric.buildActivity(MyTransactionsActivity.class, intent).setup().get();
		// The pager is set after setup returns, so the helper waits until it exists.
		until(() -> activity.pager != null);
		return activity;
	}

	/** the rows of a tab as its list shows them */
	private static View[] rows(MyTransactionsActivity activity, int tab) {
		activity.pager.setCurrentItem(tab);
		// Selecting the tab and idling lets its fragment set up its list before the adapter is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = ((ListFragment) activity.pagerAdapter.getItem(tab)).getListAdapter();
		View[] rows = new View[adapter.getCount()];
		for (int i = 0; i < rows.length; i++) {
			// Each row is built by the adapter with no view to reuse and no parent, as the list
			// would first show it.
			rows[i] = adapter.getView(i, null, null);
		}
		return rows;
	}

	/** a dialog button pressed (the dialog handles it on the main looper) */
	private static void click(Dialog dialog, int button) {
		(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
				: ((android.app.AlertDialog) dialog).getButton(button)).performClick();
		// The dialog is either an AppCompat or a platform AlertDialog, and both give their buttons
		// by the same constant; idling runs the click handling posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ObjectNode bob() {
		// The first user of the back end, cast so tests can put fields such as credit.
		return (ObjectNode) server.backEnd.state("users").get(0);
	}

	@Test
	public void menuShowsCancellableFineAndManageOpensFinesTab() throws Exception {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, logIn("bob")).setup().get();
		AlertDialog dialog = (AlertDialog) dialogShowing(menu.getString(R.string.alert_dialog_title_cancelable_fines));
		ListView fines = dialog.findViewById(android.R.id.list);
		assertEquals(3, fines.getAdapter().getCount()); // header, the one cancellable fine, footer
		// Row 1 is the only cancellable fine, shown with its amount.
		assertTrue(texts(fines.getAdapter().getView(1, null, fines)).contains(DialogUtils.formatEuros(600) + " €"));
		// The footer shows the configured fine notice; trim drops the newline that texts appends.
		assertEquals(((ApplicationBase) menu.getApplication()).config.opsGslTariffs.fineNotice, texts(fines.getAdapter().getView(2, null, fines)).trim());

		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The positive button starts the transactions screen, which must open on tab 2, the fines.
		Intent manage = shadowOf(menu).getNextStartedActivity();
		assertEquals(MyTransactionsActivity.class.getName(), manage.getComponent().getClassName());
		assertEquals(2, transactions(manage).pager.getCurrentItem());
	}

	@Test
	public void tabsListParkingsRechargesAndFines() throws Exception {
		logIn("bob");
		// a blank end date from the server still gives a full row
		((ObjectNode) server.backEnd.state("operations").get(3)).put("ed", "");
		MyTransactionsActivity activity = transactions(new Intent());

		View[] parkings = rows(activity, 0);
		assertEquals(4, parkings.length); // newest first: refund, extension, parking, resident payment
		assertEquals("Devolución 1234ABC", text(parkings[0], R.id.plate));
		assertEquals("Estacionamiento 1234ABC", text(parkings[2], R.id.plate));
		// The parking row shows its cost with the euro sign straight after the amount.
		assertEquals(DialogUtils.formatEuros(45) + "€", text(parkings[2], R.id.parking_cost));
		assertEquals("Pago de residente 5678DEF", text(parkings[3], R.id.plate));

		View[] recharges = rows(activity, 1);
		assertEquals(2, recharges.length);
		assertEquals("Bonificación", text(recharges[0], R.id.recharge_list_item_amount));
		assertEquals("20", text(recharges[1], R.id.payment_amount));

		View[] fines = rows(activity, 2);
		assertEquals(4, fines.length);
		// Only one fine's row shows its cancel button, and the list holds just its number.
		assertEquals("[2024000123]", Arrays.toString(Arrays.stream(fines)
				.filter(row -> row.findViewById(R.id.fine_list_item_button_cancel).getVisibility() == View.VISIBLE)
				.map(row -> text(row, R.id.fine_number)).toArray()));
	}

	@Test
	public void cancellingFineChargesCreditOrAsksForCredit() throws Exception {
		logIn("bob");
		// The extra opens the fines tab directly.
		MyTransactionsActivity activity = transactions(new Intent().putExtra("extra_open_fragment", 2));
		View cancel = Arrays.stream(rows(activity, 2)).filter(row -> text(row, R.id.fine_number).equals("2024000123"))
				.findFirst().get().findViewById(R.id.fine_list_item_button_cancel);
		JsonNode fine = server.backEnd.state("fines").get(0);

		// With no credit the cancel gives an error dialog, and the back end's fine gets no "fd"
		// field.
		bob().put("credit", 0);
		cancel.performClick();
		dialogShowing(activity.getString(R.string.alert_dialog_msg_error_fine_cancel_credit)).dismiss();
		assertFalse(fine.has("fd"));

		// With 1500 the fine is charged: 1500 − 600 leaves 900, and the fine gets its "fd" field.
		bob().put("credit", 1500);
		assertTrue(cancel.isEnabled());
		cancel.performClick();
		AlertDialog done = (AlertDialog) dialogShowing("Denuncia: 2024000123");
		assertTrue(texts(done.getWindow().getDecorView()).contains("Importe: " + DialogUtils.formatEuros(600) + "€"));
		assertEquals(900, bob().get("credit").asInt());
		assertTrue(fine.has("fd"));
		click(done, DialogInterface.BUTTON_POSITIVE);
		// Confirming the result dialog goes back to the menu.
		assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** a date so many days from today set with the date field's picker */
	private static Calendar pickDate(Activity activity, int field, int days) {
		activity.findViewById(field).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return chooseDate(days);
	}

	/** a date so many days from today chosen in the picker that shows */
	private static Calendar chooseDate(int days) {
		// The date so many days from now; it is set on the picker last shown and confirmed with
		// its positive button.
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, days);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		click(picker, DialogInterface.BUTTON_POSITIVE);
		return date;
	}

	@Test
	public void reportRequestReachesServerWithTypesAndDates() throws Exception {
		logIn("bob");
		ActivityController<GenerateReportActivity> screen = Robolectric.buildActivity(GenerateReportActivity.class).setup();
		screen.get().findViewById(R.id.generate_report_date_to).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GenerateReportActivity activity = screen.recreate().get(); // the device turns with the picker showing
		Calendar to = chooseDate(-3);
		// The field shows the chosen date as day/month/four-digit year.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(to.getTime()), text(activity, R.id.generate_report_date_to));
		assertFalse(activity.findViewById(R.id.generate_report_button_send).isEnabled()); // no type ticked
		activity.findViewById(R.id.generate_report_include_parkings).performClick();
		assertTrue(activity.findViewById(R.id.generate_report_button_send).isEnabled());
		activity.findViewById(R.id.generate_report_include_fines).performClick();
		// Ticking parkings, then fines, then picking the start date ten days back.
		Calendar from = pickDate(activity, R.id.generate_report_date_from, -10);
		activity.findViewById(R.id.generate_report_button_send).performClick();
		assertNotNull(dialogShowing(activity.getString(R.string.alert_dialog_msg_generate_report_ok)));

		JsonNode report = server.backEnd.state("reports").get(0);
		SimpleDateFormat day = new SimpleDateFormat("ddMMyy");
		// The back end gets the start date at 000000 and the end date at 235959, each followed by
		// a two-digit day, month and year.
		assertEquals("000000" + day.format(from.getTime()), report.get("d1").asText());
		assertEquals("235959" + day.format(to.getTime()), report.get("d2").asText());
		HashSet<String> types = new HashSet<>();
		report.get("ots").get("ot").forEach(type -> types.add(type.asText()));
		// The parkings and fines boxes give these six type codes and no others.
		assertEquals(new HashSet<>(Arrays.asList("1", "2", "3", "101", "4", "104")), types);
		// The report goes to the logged-in user's e-mail.
		assertEquals("bob@example.com", report.get("mail").asText());
	}

	@Test
	public void myCouponsShowPointsAndBarcode() throws Exception {
		logIn("bob");
		MyCouponsActivity activity = Robolectric.buildActivity(MyCouponsActivity.class).setup().get();
		ViewGroup cards = activity.findViewById(R.id.my_coupons_cards_layout);
		// The cards are filled in after setup, so the test waits for both.
		until(() -> cards.getChildCount() == 2);
		assertEquals("250", text(activity.getWindow().getDecorView(), R.id.my_coupons_available_points_container));

		View active = cards.getChildAt(0); // newest first
		assertEquals("Café gratis", text(active, R.id.coupon_card_service_name));
		ImageView barcode = active.findViewById(R.id.my_coupons_barcode);
		assertNotNull(((BitmapDrawable) barcode.getDrawable()).getBitmap());
		// The second card has its barcode area hidden.
		assertEquals(View.GONE, cards.getChildAt(1).findViewById(R.id.my_coupons_barcode_layout).getVisibility());

		barcode.performClick();
		// Tapping the barcode opens a dialog with the code as text and the barcode image.
		Dialog full = dialogShowing("Código: 000000001011");
		assertNotNull(((BitmapDrawable) ((ImageView) full.findViewById(android.R.id.icon)).getDrawable()).getBitmap());
	}

	@Test
	public void residentExpiryWarningShowsOnce() throws Exception {
		Intent menu = logIn("eva");
		// This user's resident permit is near expiry, so the first menu warns with its plate.
		Robolectric.buildActivity(MenuActivity.class, menu).setup();
		assertNotNull(dialogShowing("1357KLM"));
		// Clears the record of shown dialogs, so the checks below see only what the second menu
		// shows.
		ShadowDialog.reset();

		Robolectric.buildActivity(MenuActivity.class, menu).setup();
		// the expiry check's loading dialog (not cancelable) shown and gone
		until(() -> ShadowDialog.getShownDialogs().stream()
				.anyMatch(dialog -> !shadowOf(dialog).isCancelable() && !dialog.isShowing()));
		assertFalse(ShadowDialog.getShownDialogs().stream()
				.anyMatch(dialog -> texts(dialog.getWindow().getDecorView()).contains("1357KLM")));
	}
}
