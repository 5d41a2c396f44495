package es.valnerix.apparca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.R;
import es.valnerix.apparca.server.ReplacementServer;

// Jobs 24 and 25: coupon services (CouponsActivity) and notification settings (ConfigurationActivity)
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {

	private ReplacementServer server;
	private ApplicationBase app;

	/** runs the main looper until the activity has started another one, or the time is over */
	private static Intent runUntilStarted(Activity activity, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		Intent next = null;
		while (next == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(activity).getNextStartedActivity();
			Thread.sleep(10);
		}
		return next;
	}

	@Before
	public void logIn() throws Exception {
		server = new ReplacementServer().start();
		app = (ApplicationBase) RuntimeEnvironment.getApplication();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) login.findViewById(R.id.login_user)).setText("bob");
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		login.findViewById(R.id.login_enter).performClick();
		runUntilStarted(login, 20000);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void configurationSavesNotificationSettingsInTheProfile() throws Exception {
		ConfigurationActivity configuration = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
		((CheckBox) configuration.findViewById(R.id.configuration_fine)).setChecked(false);
		((EditText) configuration.findViewById(R.id.configuration_unpark_minutes)).setText("15");
		configuration.findViewById(R.id.configuration_save).performClick();
		assertEquals(MenuActivity.class.getName(), runUntilStarted(configuration, 20000).getComponent().getClassName());

		// the profile as the server now has it
		final boolean[] done = { false };
		app.opsClient.opsUser = null;
		app.opsClient.startQuickPay(new DialogManager(configuration), new OpsClient.Callback() {
			public void onCancel() {
			}

			public void onError(Object operation, int code, String message, Throwable throwable) {
				done[0] = true;
			}

			public void onSuccess(Object result) {
				done[0] = true;
			}
		}, R.string.alert_dialog_msg_loading);
		while (!done[0]) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("0", app.opsClient.getOPSUser().notifications.fullName);
		assertEquals("15", app.opsClient.getOPSUser().notifications.tUnpNumber);
	}

	@Test
	public void couponServiceIsBoughtWithPoints() throws Exception {
		CouponsActivity coupons = Robolectric.buildActivity(CouponsActivity.class).setup().get();
		runUntilStarted(coupons, 1500);
		String points = ((TextView) coupons.findViewById(R.id.coupons_points)).getText().toString();
		ListView services = (ListView) coupons.findViewById(R.id.coupons_list);
		services.performItemClick(null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MyCouponsActivity.class.getName(), runUntilStarted(coupons, 20000).getComponent().getClassName());

		CouponsActivity again = Robolectric.buildActivity(CouponsActivity.class).setup().get();
		runUntilStarted(again, 1500);
		assertNotEquals(points, ((TextView) again.findViewById(R.id.coupons_points)).getText().toString());
	}
}
