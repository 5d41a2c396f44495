/*
 * Drives the account screens under Robolectric against the replacement server: registering from
 * the login form, recovering a password, the help and about dialogs, and editing profile data and
 * plates. Tests move through the app as a user would: they click a button, read the intent the
 * activity started, and build the next activity from that intent with next, so extras reach each
 * screen as they do in the app. awaitAlert and addPlate run the main looper so that server
 * replies, which arrive on other threads, become visible dialogs before any assertion. Results are
 * checked in the app's cached user and, through serverProfile or the back end's state, on the
 * server.
 */
package es.valnerix.apparca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import es.valnerix.apparca.R;
import geo.util.GeoUtils;
import model.user.UserProfile;

// Register, recover the password, help and about, edit my data and plates
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppScreenTest {

	/** runs the main looper until a dialog other than the progress dialog shows */
	private static AlertDialog awaitAlert() throws InterruptedException {
		// A progress dialog that is not an AlertDialog can be the latest dialog while a request
		// runs, so the wait checks both the type and isShowing; until fails the test after 20 s.
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks the button, waits up to one second for the started intent, checks its target class,
	 * then builds that activity from the same intent; if no intent arrives in time, getComponent
	 * throws instead of an assertion failing.
	 */
	private <T extends Activity> T next(Activity from, int buttonId, Class<T> expected) throws InterruptedException {
		from.findViewById(buttonId).performClick();
		Intent intent = nextStarted(from, 1000);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		// Idling lets work posted during setup run before the caller inspects the new screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** the add-plate button of the plates tab and its dialog */
	private static void addPlate(Activity activity, String plate) throws InterruptedException {
		activity.findViewById(R.id.user_add_plate).performClick();
		// The dialog is fetched only after the looper has run, because the click alone does not
		// show it yet.
		AlertDialog dialog = awaitAlert();
		((EditText) dialog.findViewById(R.id.ParkAddPlateEdit)).setText(plate);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the positive button posted before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the register form from the login screen, filled in but for one field */
	private UserRegisterActivity registerForm(String user, int leftEmpty) throws InterruptedException {
		UserRegisterActivity register = next(loginForm(null), R.id.login_register, UserRegisterActivity.class);
		// ids and values are paired by index, so a new form field needs an entry at the same
		// position in both arrays.
		int[] ids = { R.id.edit_user_username, R.id.edit_user_password, R.id.edit_user_confirm_password,
				R.id.edit_user_email, R.id.edit_user_name, R.id.edit_user_first_surname, R.id.edit_user_nif,
				R.id.edit_user_main_mobile_phone, R.id.edit_user_address_street_name,
				R.id.edit_user_address_building_number, R.id.edit_user_address_postal_code,
				R.id.edit_user_address_city, R.id.edit_user_address_province };
		String[] values = { user, "secret1", "secret1", user + "@example.com", "Nora", "Gil", "12345678Z", "600111222",
				"Calle Mayor", "3", "50001", "Zaragoza", "Zaragoza" };
		for (int i = 0; i < ids.length; i++) {
			// Passing 0, which matches no resource id, fills every field; passing
			// R.id.edit_user_address_city types an empty string in that field only.
			type(register, ids[i], ids[i] == leftEmpty ? "" : values[i]);
		}
		// Every form built here has plate 9876XYZ and ticked terms, so tests differ only in the
		// user name and the emptied field.
		addPlate(register, "9876XYZ");
		((CheckBox) register.findViewById(R.id.register_terms_checkbox)).setChecked(true);
		return register;
	}

	@Test
	public void registersNewUserWhoThenLogsIn() throws Exception {
		UserRegisterActivity register = registerForm("nora", 0);
		register.findViewById(R.id.user_register_button).performClick();
		AlertDialog registered = awaitAlert();
		assertEquals(app.getString(R.string.alert_dialog_msg_register_ok), text(registered, R.id.alert_dialog_text_top));
		// The positive button of the success alert leads back to LoginActivity.
		registered.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent back = nextStarted(register, 1000);
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
		// The default of true makes this fail when the extra is missing, so it proves that the
		// extra is present and false.
		assertFalse(back.getBooleanExtra("autoLogin", true));
		// The new credentials log in to the menu, and the plate typed during registration is the
		// first plate of the cached profile.
		assertEquals(MenuActivity.class.getName(), logIn(loginForm(back), "nora", "secret1").getComponent().getClassName());
		assertEquals("9876XYZ", app.opsClient.getOPSUser().plateNames[0]);
	}

	@Test
	public void missingRequiredFieldShowsItsMessageAndSendsNothing() throws Exception {
		UserRegisterActivity register = registerForm("nora", R.id.edit_user_address_city);
		int users = server.backEnd.state("users").size();
		register.findViewById(R.id.user_register_button).performClick();
		// The result is ignored: the one-second wait only runs the looper long enough for the
		// toast to show.
		nextStarted(register, 1000);
		assertEquals(app.getString(R.string.error_required_user_address_city), ShadowToast.getTextOfLatestToast());
		// An unchanged user count in the back-end state shows that the incomplete form sent no
		// registration.
		assertEquals(users, server.backEnd.state("users").size());
	}

	@Test
	public void registerWithTakenUserNameShowsIt() throws Exception {
		// "luis" is expected to exist already, so registering that name brings the user-name error
		// alert.
		registerForm("luis", 0).findViewById(R.id.user_register_button).performClick();
		assertEquals(app.getString(R.string.error_user_register_failed_username),
				text(awaitAlert(), R.id.alert_dialog_text_top));
	}

	@Test
	public void recoversPasswordOnlyWithAPlateOfTheUser() throws Exception {
		RecoverPasswordActivity recover = next(loginForm(null), R.id.login_restore, RecoverPasswordActivity.class);
		type(recover, R.id.recover_user, "bob");
		// The plate is typed in lowercase, and the test expects the server to accept it for this
		// user.
		type(recover, R.id.recover_plate, "1234abc");
		recover.findViewById(R.id.recover_send).performClick();
		AlertDialog sent = awaitAlert();
		assertEquals(app.getString(R.string.alert_dialog_msg_recover_password_ok), text(sent, R.id.dialog_message));
		assertEquals("bob@example.com", server.backEnd.state("mails").get(0).get("to").asText());
		// awaitAlert takes the latest dialog, so leaving this one showing would end the next wait
		// at once.
		sent.dismiss();

		// The test expects this plate not to belong to the user, which brings the invalid-plate
		// alert.
		type(recover, R.id.recover_plate, "2468GHJ");
		recover.findViewById(R.id.recover_send).performClick();
		assertEquals(app.getString(R.string.alert_dialog_msg_recover_password_invalid_plate_error),
				text(awaitAlert(), R.id.alert_dialog_text_top));
	}

	@Test
	public void editedDataAndPlatesAreStoredOnTheServer() throws Exception {
		// the seed's user names shorter than 4 letters fail the form's own rule
		Intent menu = logIn(loginForm(null), "marta", "secret");
		AccountActivity account = next(Robolectric.buildActivity(MenuActivity.class, menu).setup().get(),
				R.id.menu_account, AccountActivity.class);
		account.findViewById(R.id.account_configuration).performClick();
		// getNextStartedActivity consumes this intent, so the next call that follows sees the
		// intent for the my-data screen.
		assertEquals(ConfigurationActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		UserUpdateActivity update = next(account, R.id.account_my_data, UserUpdateActivity.class);
		// The update form opens prefilled with the logged-in user's data.
		assertEquals("marta", text(update, R.id.edit_user_username));
		type(update, R.id.edit_user_address_city, "Huesca");
		addPlate(update, "4321XYZ");
		ViewGroup plates = (ViewGroup) update.findViewById(R.id.user_plates);
		// The first plate row's button asks for confirmation, and its positive button removes that
		// plate.
		plates.getChildAt(0).findViewById(R.id.button).performClick();
		awaitAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		update.findViewById(R.id.user_update_button).performClick();
		// Saving returns to the menu, and the cached user already holds the new city before the
		// server is queried.
		assertEquals(MenuActivity.class.getName(), nextStarted(update).getComponent().getClassName());
		assertEquals("Huesca", app.opsClient.getOPSUser().addressCity);

		// QueryUser: the profile as the server now has it
		UserProfile stored = serverProfile(update);
		assertEquals("Huesca", stored.addressCity);
		// Order matters: the server is expected to keep the remaining plate first and the added
		// one after it.
		assertEquals(Arrays.asList("4444DDD", "4321XYZ"), Arrays.asList(stored.plateNames));
	}

	@Test
	public void helpAndAboutWithItsLicences() throws Exception {
		LoginActivity login = loginForm(null);
		login.findViewById(R.id.button_help).performClick();
		// Only the phone view's presence is checked, as the mark of the help dialog.
		assertTrue(awaitAlert().findViewById(R.id.help_dialog_phone) != null);

		AboutActivity about = next(login, R.id.button_about, AboutActivity.class);
		about.findViewById(R.id.about_licenses).performClick();
		ViewGroup licences = (ViewGroup) awaitAlert().findViewById(R.id.licenses_layout);
		assertEquals(5, licences.getChildCount()); // the MapQuest note, then one row per licenses_item_*_0..3
		// Child i + 1 must show the string resource named licenses_item_title_i, looked up by name
		// through GeoUtils.
		for (int i = 0; i < 4; i++) {
			assertEquals(GeoUtils.getStringResource(app, "licenses_item_title_" + i),
					text(licences.getChildAt(i + 1), R.id.license_item_title));
		}
	}
}
