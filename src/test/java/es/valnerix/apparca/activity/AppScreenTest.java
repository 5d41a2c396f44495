package es.valnerix.apparca.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.R;
import es.valnerix.apparca.server.ReplacementServer;
import model.user.UserProfile;

/** what the screen tests share: the replacement server, waiting on the main looper, the launcher's login form */
public abstract class AppScreenTest {

	/**
	 * A new server for every test, unlike the class-wide one in the map tests.
	 */
	protected ReplacementServer server;
	protected ApplicationBase app;

	@Before
	public void startServer() throws Exception {
		server = new ReplacementServer().start();
		app = (ApplicationBase) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** idles the main looper (the server answers on other threads) until the condition holds or the time is over; whether it holds */
	protected static boolean until(long millis, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		// do-while, so the looper is idled and the condition checked at least once, even when
		// millis is 0 or less.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			// Gives the server's threads time to answer before the next idle.
			Thread.sleep(10);
		} while (System.currentTimeMillis() < deadline);
		return false;
	}

	/** the same, failing after 20 s */
	protected static void until(BooleanSupplier condition) throws InterruptedException {
		assertTrue("timed out", until(20000, condition));
	}

	/** the activity the activity starts next, or null when the time is over */
	protected static Intent nextStarted(Activity activity, long millis) throws InterruptedException {
		// An array, because the lambda cannot assign a local variable. Each poll takes the intent
		// off Robolectric's queue, so it is kept here.
		Intent[] next = { null };
		until(millis, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** the same, failing after 20 s */
	protected static Intent nextStarted(Activity activity) throws InterruptedException {
		Intent[] next = { null };
		until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** the last dialog showing that passes the test, once there is one */
	protected static Dialog dialogShowing(Predicate<Dialog> which) throws InterruptedException {
		Dialog[] found = { null };
		until(() -> {
			// Later matches overwrite earlier ones, so the last matching dialog in shown order is
			// returned.
			ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing() && which.test(dialog))
					.forEach(dialog -> found[0] = dialog);
			return found[0] != null;
		});
		return found[0];
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** the launcher's login form, built with the intent */
	protected static LoginActivity loginForm(Intent intent) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// Waits until the form's layout is in place.
		until(() -> login.findViewById(R.id.login_user) != null);
		return login;
	}

	/** types the user (unless null: as the form has it) and password into the login form and presses "enter" */
	protected static void enter(LoginActivity login, String user, String password) {
		if (user != null) {
			type(login, R.id.login_user, user);
		}
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_enter).performClick();
	}

	/** logs in from the form; the screen it starts next */
	protected static Intent logIn(LoginActivity login, String user, String password) throws InterruptedException {
		enter(login, user, password);
		return nextStarted(login);
	}

	/** logs in from the launcher's form with the seed's password; the screen it starts next */
	protected static Intent logIn(String user) throws InterruptedException {
		// Every seeded user used here has the password "secret".
		return logIn(loginForm(null), user, "secret");
	}

	protected static Location location(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		// The fix is stamped now on both the wall clock and the elapsed-time clock.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** the device's location provider reports a fix */
	protected void fix(double lat, double lon) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(lat, lon));
		// Delivers the fix to the listeners on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** QueryUser: the user's profile as the server now has it */
	protected UserProfile serverProfile(Activity activity) throws InterruptedException {
		boolean[] done = { false };
		// Cleared so that an earlier cached profile cannot be returned in place of the one this
		// query loads.
		app.opsClient.opsUser = null;
		app.opsClient.startQuickPay(new DialogManager(activity), new OpsClient.Callback() {
			public void onCancel() {
			}

			public void onError(Object operation, int code, String message, Throwable throwable) {
				// An error also ends the wait. onCancel does not, so a cancel makes until fail
				// after 20 s.
				done[0] = true;
			}

			public void onSuccess(Object result) {
				done[0] = true;
			}
		}, R.string.alert_dialog_msg_loading);
		until(() -> done[0]);
		return app.opsClient.getOPSUser();
	}
}
