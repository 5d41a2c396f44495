package com.sylerio.ops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.operation.FileContentOperation;
import com.sylerio.ops.operation.LoginOperation;
import com.sylerio.ops.operation.RestOperation;
import com.sylerio.ops.util.Decoder;
import com.sylerio.ops.util.TextUnpacker;

import app.model.TariffResponse;
import es.valnerix.apparca.R;
import es.valnerix.apparca.server.ReplacementServer;
import model.user.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Login round trip of the operator REST client against the replacement server (job 2 without the screens)
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpsClientTest {

	private ReplacementServer server;
	private Activity activity;
	private DialogManager dialogs;

	@Before
	public void setUp() throws Exception {
		server = new ReplacementServer().start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		dialogs = new DialogManager(activity);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** the OpsClient of ApplicationBase.initOps; salt and key are given for the broken-hash case */
	private OpsClient client(String salt, long key) {
		return new OpsClient(activity.getString(R.string.config_ops_url_mobile_payment),
				activity.getString(R.string.config_ops_url_user_management), null, null, salt, key);
	}

	private OpsClient client() {
		return client(TextUnpacker.unpack(Decoder.decode("eJwzMTQxNjQyBpIACuoB+w==", 0)),
				Long.parseLong(TextUnpacker.unpack(Decoder.decode("eJwzMjQxN7EwNjMxBwALNQIP", 0))));
	}

	private LoginOperation.LoginRequest login(String password) {
		return new LoginOperation.LoginRequest("bob", password, activity.getString(R.string.config_version_code), "TOKEN");
	}

	/** Records what the operation reported; await() runs the main looper until it has. */
	static class Recorder implements OpsClient.Callback {
		Object result;
		Integer errorCode;
		boolean done;

		public void onCancel() {
			done = true;
		}

		public void onError(Object operation, int code, String message, Throwable throwable) {
			errorCode = code;
			done = true;
		}

		public void onSuccess(Object result) {
			this.result = result;
			done = true;
		}

		Recorder await() throws InterruptedException {
			long deadline = System.currentTimeMillis() + 20000;
			while (!done && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			return this;
		}
	}

	@Test
	public void loginThenTariffsFileThenProfile() throws Exception {
		OpsClient ops = client();

		Recorder login = new Recorder();
		ops.setCredentials("bob", "secret");
		ops.startLogin(dialogs, login, R.string.app_name, login("secret"));
		assertEquals(null, login.await().errorCode);
		assertEquals(Integer.valueOf(1), ((RestOperation.IntegerResult) login.result).resultCode);
		assertEquals("77", ops.getMobileUserId());

		Recorder file = new Recorder();
		ops.startOrder(dialogs, file, R.string.app_name,
				new FileContentOperation.FileContentRequest(activity.getString(R.string.config_ops_file_id_tariffs)));
		String content = ((FileContentOperation.FileContentResponse.FileContentResult) file.await().result).getFileContent();
		TariffResponse tariffs = ops.objectMapper.readValue(content, TariffResponse.class);
		assertEquals(Integer.valueOf(106), tariffs.opsGslTariffs.tariffs.esreRes[2].fineId);
		assertEquals(Integer.valueOf(700), tariffs.opsGslTariffs.tariffs.esreRes[2].quantity);

		Recorder profile = new Recorder();
		ops.startQuickPay(dialogs, profile, R.string.app_name);
		profile.await();
		UserProfile user = ops.getOPSUser();
		assertEquals(user, profile.result);
		assertArrayEquals(new String[] { "1234ABC", "5678DEF" }, user.plateNames);
		assertEquals("5", user.platesByNumber.get("5678DEF").plateType);
		assertEquals("secret", user.password);
	}

	@Test
	public void wrongPasswordOrBrokenHashReportErrors() throws Exception {
		Recorder wrongPassword = new Recorder();
		client().startLogin(dialogs, wrongPassword, R.string.app_name, login("wrong"));
		assertEquals(Integer.valueOf(-23), wrongPassword.await().errorCode);

		Recorder brokenHash = new Recorder();
		OpsClient otherKey = client("0000000000", 1L);
		otherKey.startLogin(dialogs, brokenHash, R.string.app_name, login("secret"));
		assertEquals(Integer.valueOf(-1), brokenHash.await().errorCode);
		assertEquals(null, otherKey.getMobileUserId());
	}
}
