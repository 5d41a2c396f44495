/*
 * Drives the credit and push-notification screens under Robolectric, building each activity from
 * the intent the previous one started, then checking what it starts next or shows. A recharge is
 * played end to end: the payment activity's WebView form is read, posted over HTTP to the payment
 * page, and the redirect is handed back to the WebView client, which finishes the payment activity
 * so its result can reach the credit screen. Whether the payment page accepts is set through the
 * static TpvvPage.setPay, which is switched off again after each test. Credit is always read from
 * a freshly built CreditActivity, so it reflects the stored balance rather than the screen that
 * recharged.
 */
package es.valnerix.apparca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sylerio.android.tpvv.TPVVSermepaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.server.TpvvPage;

// Recharge credit by card, the credit shown, and the dispatch of notifications
@RunWith(RobolectricTestRunner.class)
public class RechargeAndNotificationTest extends AppScreenTest {

	/**
	 * Runs after each test, so a test that switched payment on does not make a later test's
	 * recharge succeed.
	 */
	@After
	public void unpay() {
		TpvvPage.setPay(false);
	}

	private String shownCredit(CreditActivity credit) throws InterruptedException {
		TextView view = credit.findViewById(R.id.recharge_current_credit);
		// The field has no text right after setup; until waits for some before it is read.
		until(() -> view.getText().length() > 0);
		return view.getText().toString();
	}

	/** recharges from the credit screen, playing the browser of the payment page; the text of the result dialog */
	private String recharge(CreditActivity credit) throws Exception {
		credit.findViewById(R.id.recharge_button_confirm).performClick();
		// The confirm click starts the payment activity; this intent is used both to build that
		// activity and to deliver its result back.
		Intent payment = nextStarted(credit);
		TPVVSermepaActivity tpvv = Robolectric.buildActivity(TPVVSermepaActivity.class, payment).setup().get();
		// The WebView is the first child of the first view under the content root, the layout the
		// payment activity builds.
		ViewGroup container = (ViewGroup) ((ViewGroup) tpvv.findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) container.getChildAt(0);
		// The payment form is HTML given to the WebView as data, not as a URL, so it is read back
		// from the shadow.
		String form = shadowOf(web).getLastLoadData().data;

		// Only single-quoted attributes match, and the form must have an action or the assert
		// fails.
		Matcher action = Pattern.compile("action='([^']*)'").matcher(form);
		assertTrue(action.find());
		StringBuilder body = new StringBuilder();
		// Each name/value pair becomes a URL-encoded form field joined by &; inputs a='1' and b='x
		// y' give the body a=1&b=x+y.
		Matcher input = Pattern.compile("name='(\\w+)' value='([^']*)'").matcher(form);
		while (input.find()) {
			body.append(body.length() > 0 ? "&" : "").append(input.group(1)).append('=')
					.append(URLEncoder.encode(input.group(2), "UTF-8"));
		}
		HttpURLConnection post = (HttpURLConnection) new URL(action.group(1)).openConnection();
		// Redirects are not followed, so the 302 and its Location header come back here as a
		// browser would see them.
		post.setInstanceFollowRedirects(false);
		// Writing output makes the request a POST.
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, post.getResponseCode());
		// Handing the redirect target to the WebView client plays the browser navigating there,
		// which is what finishes the payment activity.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, post.getHeaderField("Location"));

		assertTrue(tpvv.isFinishing());
		// The finished activity's result code and intent are delivered to the credit screen under
		// the intent it was started with.
		shadowOf(credit).receiveResult(payment, shadowOf(tpvv).getResultCode(), shadowOf(tpvv).getResultIntent());
		// Idling the main looper lets the credit screen act on the result and show its dialog
		// before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return text(ShadowDialog.getLatestDialog(), R.id.alert_dialog_text_top);
	}

	@Test
	public void unpaidRechargeEndsInErrorAndLeavesCredit() throws Exception {
		logIn("bob");
		CreditActivity credit = Robolectric.buildActivity(CreditActivity.class).setup().get();
		assertEquals(DialogUtils.formatEuros(1500) + "€", shownCredit(credit));
		RadioGroup amounts = credit.findViewById(R.id.recharge_radiogroup);
		((RadioButton) amounts.getChildAt(1)).setChecked(true);

		// Payment is off here, so picking the second preset amount ends in the error dialog.
		assertEquals(credit.getString(R.string.alert_dialog_title_recharge_error), recharge(credit));
		// A new CreditActivity reads the balance again; the unchanged credit shows the failed
		// payment added nothing.
		assertEquals(DialogUtils.formatEuros(1500) + "€",
				shownCredit(Robolectric.buildActivity(CreditActivity.class).setup().get()));
	}

	@Test
	public void paidRechargeRaisesCreditByThePickedAmount() throws Exception {
		logIn("bob");
		TpvvPage.setPay(true);
		CreditActivity credit = Robolectric.buildActivity(CreditActivity.class).setup().get();
		shownCredit(credit);
		((RadioButton) credit.findViewById(R.id.recharge_custom_radio)).setChecked(true);

		assertEquals(credit.getString(R.string.alert_dialog_msg_recharge_ok), recharge(credit));
		// Closing the result dialog sends the user on to the menu.
		ShadowDialog.getLatestDialog().cancel();
		assertEquals(MenuActivity.class.getName(), nextStarted(credit).getComponent().getClassName());
		// 25 € = the last preset amount (20) plus recharge_multiple_value (5), the picker's first value
		assertEquals(DialogUtils.formatEuros(1500 + 2500) + "€",
				shownCredit(Robolectric.buildActivity(CreditActivity.class).setup().get()));
	}

	/** the dispatcher of a push of the given type for the given user, started from the menu as MenuActivity passes it on */
	private NotificationDispatcherActivity dispatcher(String user, String type) throws InterruptedException {
		// The push is the menu's launch intent, and the menu passes it on to the dispatcher, as
		// the assert below checks.
		Intent push = new Intent(app, MenuActivity.class).putExtra("user", user).putExtra("type", type)
				.putExtra("plate", "1234ABC");
		Intent dispatcher = nextStarted(Robolectric.buildActivity(MenuActivity.class, push).setup().get());
		assertEquals(NotificationDispatcherActivity.class.getName(), dispatcher.getComponent().getClassName());
		return Robolectric.buildActivity(NotificationDispatcherActivity.class, dispatcher).setup().get();
	}

	private Intent dispatched(String type) throws InterruptedException {
		return nextStarted(dispatcher("bob", type));
	}

	@Test
	public void pushOfTheLoggedUserOpensItsScreen() throws Exception {
		logIn("bob");
		Intent fine = dispatched("fine");
		assertEquals(MyTransactionsActivity.class.getName(), fine.getComponent().getClassName());
		// A fine opens MyTransactionsActivity with extra_open_fragment 2, a recharge with 1; the
		// default -1 makes a missing extra fail.
		assertEquals(2, fine.getIntExtra("extra_open_fragment", -1));
		Intent recharge = dispatched("recharge");
		assertEquals(MyTransactionsActivity.class.getName(), recharge.getComponent().getClassName());
		assertEquals(1, recharge.getIntExtra("extra_open_fragment", -1));
		assertEquals(CreditActivity.class.getName(), dispatched("balance").getComponent().getClassName());
		Intent unparking = dispatched("unparking");
		assertEquals(ParkActivity.class.getName(), unparking.getComponent().getClassName());
		// The unparking push carries its plate on to ParkActivity.
		assertEquals("1234ABC", unparking.getStringExtra("plate"));
		Intent menu = dispatched("app");
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		// The menu is started without the type, since a menu given a type passes the push to the
		// dispatcher, as dispatcher() relies on.
		assertFalse(menu.hasExtra("type"));
		// a push of a type this version does not know ends in the error toast
		assertTrue(dispatcher("bob", "survey").isFinishing());
		assertEquals(app.getString(R.string.error_notification), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushOfAnotherUserAsksAndLogsInAsThatUser() throws Exception {
		logIn("bob");
		// The push names eva while bob is logged in, so the dispatcher asks before switching user.
		NotificationDispatcherActivity activity = dispatcher("eva", "balance");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.alert_dialog_msg_notification_other_user),
				text(dialog, R.id.dialog_message));
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Confirming starts the menu with extra_finish_and_login, which the menu turns into the
		// login screen.
		Intent menu = nextStarted(activity);
		assertTrue(menu.getBooleanExtra("extra_finish_and_login", false));
		Intent login = nextStarted(Robolectric.buildActivity(MenuActivity.class, menu).setup().get());
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// the login form comes filled with the push's user; once logged in, the menu gets the push again
		Intent again = logIn(loginForm(login), null, "secret");
		// The push's user is now logged in, and the returned intent still carries the push's type.
		assertEquals("eva", app.opsClient.getUser());
		assertEquals("balance", again.getStringExtra("type"));
	}

	@Test
	public void pushWithNobodyLoggedInOpensTheLauncher() throws Exception {
		// No logIn here, and the dispatcher is started directly with the push instead of through
		// the menu.
		Intent push = new Intent(app, NotificationDispatcherActivity.class).putExtra("user", "bob").putExtra("type", "fine");
		Intent launch = nextStarted(Robolectric.buildActivity(NotificationDispatcherActivity.class, push).setup().get());
		// With nobody logged in, the login screen opens and the push's type is passed on to it.
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("fine", launch.getStringExtra("type"));
	}
}
