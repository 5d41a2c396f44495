/*
 * Tests LoginActivity from the launcher intent: automatic sign-in with remembered accounts, form
 * login that stores the account in AccountManager, the picker for several remembered users, server
 * errors, new terms, forced update and logout. start builds the activity and waits until its
 * runningTasks list is empty; await then runs the main looper until another activity starts or an
 * AlertDialog shows, and returns the intent or null. The private logIn sets the remember box
 * before entering, and that box decides whether an account is stored.
 */
package es.valnerix.apparca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import es.valnerix.apparca.AuthenticatorService;
import es.valnerix.apparca.R;

// Start and automatic sign-in, log in from the form (remembered in AccountManager), pick a
// remembered user, accept new terms, forced update, log out
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppScreenTest {

	/** runs the main looper until the activity has started another one or shows an alert (the server answers on other threads) */
	private static Intent await(Activity activity, long millis) throws InterruptedException {
		Intent[] next = { null };
		// next[0] is assigned inside the condition, so each poll consumes at most one started
		// intent and keeps it; when an alert ends the wait, null comes back.
		until(millis, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
				|| ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return next[0];
	}

	/** builds the activity and waits for its start-up task (stored accounts) to end */
	private LoginActivity start(Intent intent) throws InterruptedException {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// Waiting here means the stored-accounts task has ended, so the picker or automatic
		// sign-in is settled before assertions.
		until(() -> activity.runningTasks.isEmpty());
		return activity;
	}

	private Intent launcher() {
		// The package manager resolves this intent, so the tests also depend on the manifest's
		// launcher entry.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** types the user into the login form and presses "enter"; the activity it starts, or null if an alert shows */
	private static Intent logIn(LoginActivity activity, String user, String password, boolean remember) throws InterruptedException {
		((CheckBox) activity.findViewById(R.id.login_remember)).setChecked(remember);
		enter(activity, user, password);
		return await(activity, 20000);
	}

	private Account[] storedAccounts() {
		// Accounts are stored with the package name as their account type.
		return AccountManager.get(app).getAccountsByType(app.getPackageName());
	}

	private static String alertText(Dialog dialog) {
		return text(dialog, R.id.alert_dialog_text_top);
	}

	private static ListView accountList(Dialog picker) {
		// The account list is taken as the second child of the dialog's content layout.
		return (ListView) ((ViewGroup) picker.findViewById(R.id.dialog_content)).getChildAt(1);
	}

	private static void assertStarted(Class<?> expected, Intent next) {
		assertNotNull(next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
	}

	@Test
	public void launcherShowsLoginFormAndLogsInToMenuRememberingTheUser() throws Exception {
		Intent launch = launcher();
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity activity = start(launch);

		assertFalse(activity.isFinishing());
		assertNotEquals("", app.getFCMRegistrationId());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_user).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_remember).getVisibility());

		// Remember is ticked, so a successful login stores the account.
		assertStarted(MenuActivity.class, logIn(activity, "bob", "secret", true));
		assertEquals("77", app.opsClient.getMobileUserId());
		assertEquals("Roberto", app.opsClient.getOPSUser().names);
		assertNotNull(app.config);

		Account[] accounts = storedAccounts();
		assertEquals(1, accounts.length);
		assertEquals("bob", accounts[0].name);
		String stored = AccountManager.get(app).getPassword(accounts[0]);
		assertNotNull(stored);
		// The stored password must differ from the typed one, so it is not kept as typed.
		assertNotEquals("secret", stored);

		// the authenticator the system binds for this account type
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
		// Resolving the authenticator action within this package checks that AuthenticatorService
		// is declared, and onBind must return a binder.
		ResolveInfo authenticator = app.getPackageManager().resolveService(bind, 0);
		assertEquals(AuthenticatorService.class.getName(), authenticator.serviceInfo.name);
		assertNotNull(Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind));
	}

	@Test
	public void rememberedUserSignsInByItself() throws Exception {
		logIn(start(launcher()), "eva", "secret", true);
		// Clearing the cached user leaves the stored account as the only source for the next
		// start.
		app.opsClient.opsUser = null;

		LoginActivity again = start(launcher());
		assertStarted(MenuActivity.class, await(again, 20000));
		// login_user is null, so the form was not shown during automatic sign-in.
		assertNull(again.findViewById(R.id.login_user));
		assertEquals("79", app.opsClient.getMobileUserId());
		assertEquals("eva", app.opsClient.getOPSUser().userName);
	}

	@Test
	public void twoRememberedUsersShowThePicker() throws Exception {
		logIn(start(launcher()), "bob", "secret", true);
		// autoLogin false stops the first stored account from signing in, so the form can log in
		// the second user.
		logIn(start(new Intent(launcher()).putExtra("autoLogin", false)), "eva", "secret", true);
		assertEquals(2, storedAccounts().length);

		// "other user": the empty login form
		LoginActivity form = start(launcher());
		// With two stored accounts, the start shows the picker as the latest dialog.
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, accountList(picker).getCount());
		picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(form, R.id.login_user));

		// "enter" with the second user chosen: logged in as that user
		LoginActivity activity = start(launcher());
		picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = accountList(picker);
		// Checking row 1 selects the second account, and its item is the user name compared after
		// login.
		list.setItemChecked(1, true);
		String chosen = (String) list.getItemAtPosition(1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertStarted(MenuActivity.class, await(activity, 20000));
		assertEquals(chosen, app.opsClient.getOPSUser().userName);
	}

	@Test
	public void loginErrorsShowTheirMessageAndStayOnTheForm() throws Exception {
		LoginActivity activity = start(launcher());
		// A wrong password gives null, because an alert, not a started screen, ended the wait.
		assertNull(logIn(activity, "bob", "wrong", false));
		assertEquals(app.getString(R.string.error_login_failed), alertText(ShadowDialog.getLatestDialog()));
		assertFalse(activity.isFinishing());

		ShadowDialog.getLatestDialog().dismiss();
		// "ana" is expected to get the account-validation message.
		assertNull(logIn(activity, "ana", "secret", false));
		assertEquals(app.getString(R.string.alert_dialog_msg_validate_account), alertText(ShadowDialog.getLatestDialog()));

		// no server and no network
		ShadowDialog.getLatestDialog().dismiss();
		server.stop();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(logIn(activity, "bob", "secret", true));
		// Without a server or network the offline message shows, and no account is stored although
		// remember was ticked.
		assertEquals(app.getString(R.string.alert_dialog_msg_offline_error), alertText(ShadowDialog.getLatestDialog()));
		assertFalse(activity.isFinishing());
		assertEquals(0, storedAccounts().length);
	}

	@Test
	public void newTermsAcceptedAtLoginAreStoredAndOpenTheMenu() throws Exception {
		LoginActivity activity = start(launcher());
		assertNull(logIn(activity, "luis", "secret", false));
		AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
		Button accept = terms.getButton(DialogInterface.BUTTON_POSITIVE);
		// Accept stays disabled until the new-conditions box is ticked.
		assertFalse(accept.isEnabled());
		((CheckBox) terms.findViewById(R.id.validate_new_conditions_checkbox)).setChecked(true);
		accept.performClick();
		assertStarted(MenuActivity.class, await(activity, 20000));

		// the server has the new terms accepted: the next login goes straight to the menu
		LoginActivity again = start(new Intent(launcher()).putExtra("autoLogin", false));
		assertStarted(MenuActivity.class, logIn(again, "luis", "secret", false));
		// A validation value of 0 in the profile is what the test expects once the terms are
		// accepted.
		assertEquals(0, app.opsClient.getOPSUser().validation.intValue());
	}

	@Test
	public void forcedUpdateOffersTheStore() throws Exception {
		LoginActivity activity = start(launcher());
		// "old" is expected to get the update alert; its positive button opens the store page for
		// this package and finishes the login screen.
		assertNull(logIn(activity, "old", "secret", false));
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.alert_dialog_msg_app_update), alertText(update));
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void logoutReturnsToTheFormWithoutAutomaticLogin() throws Exception {
		Intent menuIntent = logIn(start(launcher()), "bob", "secret", true);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
		menu.findViewById(R.id.button_logout).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertStarted(LoginActivity.class, next);
		// Logout starts the login screen and finishes the menu.
		assertTrue(menu.isFinishing());

		LoginActivity login = start(next);
		// The short wait returns null: the form shown after logout does not sign in by itself.
		assertNull(await(login, 2000));
		// The form is prefilled with the remembered user and password, with remember ticked.
		assertEquals("bob", text(login, R.id.login_user));
		assertEquals("secret", text(login, R.id.login_password));
		assertTrue(((CheckBox) login.findViewById(R.id.login_remember)).isChecked());
	}
}
