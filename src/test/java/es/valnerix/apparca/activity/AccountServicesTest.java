/*
 * Checks two account screens against the replacement server, with "bob" logged in before each
 * test: saving notification settings from ConfigurationActivity and buying a coupon service with
 * points in CouponsActivity. The results are read back from the cached profile after serverProfile
 * reloads it, or from the points shown by a freshly built coupons screen.
 */
package es.valnerix.apparca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import es.valnerix.apparca.R;

// Coupon services (CouponsActivity) and notification settings (ConfigurationActivity)
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest extends AppScreenTest {

	@Before
	public void logInBob() throws Exception {
		// The activities below are built directly, so they depend on the session this login leaves
		// in the app's client.
		logIn("bob");
	}

	@Test
	public void configurationSavesNotificationSettingsInTheProfile() throws Exception {
		ConfigurationActivity configuration = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
		((CheckBox) configuration.findViewById(R.id.configuration_fine)).setChecked(false);
		type(configuration, R.id.configuration_unpark_minutes, "15");
		configuration.findViewById(R.id.configuration_save).performClick();
		assertEquals(MenuActivity.class.getName(), nextStarted(configuration).getComponent().getClassName());

		// the profile as the server now has it
		serverProfile(configuration);
		// The unticked fine box is expected to be stored as "0" in the notifications field
		// fullName.
		assertEquals("0", app.opsClient.getOPSUser().notifications.fullName);
		assertEquals("15", app.opsClient.getOPSUser().notifications.tUnpNumber);
	}

	@Test
	public void couponServiceIsBoughtWithPoints() throws Exception {
		CouponsActivity coupons = Robolectric.buildActivity(CouponsActivity.class).setup().get();
		// The wait is only there to let the service list and points load; its result is ignored.
		nextStarted(coupons, 1500);
		String points = text(coupons, R.id.coupons_points);
		ListView services = (ListView) coupons.findViewById(R.id.coupons_list);
		// Clicking the first service opens a confirmation, and its positive button buys the
		// service.
		services.performItemClick(null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MyCouponsActivity.class.getName(), nextStarted(coupons).getComponent().getClassName());

		CouponsActivity again = Robolectric.buildActivity(CouponsActivity.class).setup().get();
		nextStarted(again, 1500);
		// A new screen loads the points again, and the value must differ from the first reading,
		// which shows that points were spent.
		assertNotEquals(points, text(again, R.id.coupons_points));
	}
}
