package es.valnerix.apparca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.R;
import es.valnerix.apparca.server.ReplacementServer;

// Job 1 and 2: the launcher starts (Play services, FCM token, no stored account -> login form) and logs in to the menu
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		server = new ReplacementServer().start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** runs the main looper until the activity has started another one (the server answers on other threads) */
	private static Intent awaitNextActivity(LoginActivity activity) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		Intent next = null;
		while (next == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(activity).getNextStartedActivity();
			Thread.sleep(10);
		}
		return next;
	}

	@Test
	public void launcherShowsLoginFormAndLogsInToMenu() throws Exception {
		ApplicationBase app = (ApplicationBase) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(activity.isFinishing());
		assertNotEquals("", app.getFCMRegistrationId());
		View form = activity.findViewById(R.id.login_user);
		assertEquals(View.VISIBLE, form.getVisibility());

		((EditText) form).setText("bob");
		((EditText) activity.findViewById(R.id.login_password)).setText("secret");
		activity.findViewById(R.id.login_enter).performClick();

		Intent next = awaitNextActivity(activity);
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("77", app.opsClient.getMobileUserId());
	}
}
