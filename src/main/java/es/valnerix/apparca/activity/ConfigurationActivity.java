/*
 * Edits the notification settings of the logged-in user. onCreate clones the client's profile and
 * its notifications, fills the check boxes and fields from them, and wires the save button. save
 * writes the widgets back into the clone and sends it with startLogout and a ReceiptRequest. Only
 * when that succeeds does the clone replace opsClient.opsUser, so a failed update leaves the
 * client's profile untouched.
 */
package es.valnerix.apparca.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.ReceiptOperation;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.widget.DialogTag;

import model.user.UserProfile;

/**
 * Notification settings of the user's profile, saved with the profile update.
 */
public class ConfigurationActivity extends AppCompatActivity {

	ApplicationBase application;
	DialogManager progressDialog;
	UserProfile user;

	CheckBox fineCheck;
	CheckBox rechargeCheck;
	CheckBox unparkCheck;
	EditText unparkMinutesEdit;
	CheckBox balanceCheck;
	EditText balanceAmountEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogUtils.requireLogin(this);
		setContentView(R.layout.configuration);

		application = (ApplicationBase) getApplication();
		progressDialog = new DialogManager(this);
		progressDialog.setHandlerClass(DialogTag.class);

		fineCheck = (CheckBox) findViewById(R.id.configuration_fine);
		rechargeCheck = (CheckBox) findViewById(R.id.configuration_recharge);
		unparkCheck = (CheckBox) findViewById(R.id.configuration_unpark);
		unparkMinutesEdit = (EditText) findViewById(R.id.configuration_unpark_minutes);
		balanceCheck = (CheckBox) findViewById(R.id.configuration_balance);
		balanceAmountEdit = (EditText) findViewById(R.id.configuration_balance_amount);

		// Edits go to these clones, so the client's profile changes only in onSuccess.
		try {
			user = (UserProfile) application.opsClient.getOPSUser().clone();
			// A missing notifications object becomes an empty one so the reads below and save()
			// can dereference it.
			user.notifications = user.notifications != null
					? (UserProfile.Notifications) user.notifications.clone() : new UserProfile.Notifications();
		} catch (CloneNotSupportedException e) {
			// Without a profile copy there is nothing to edit; the return stops onCreate before it
			// reads the null user.
			finish();
			return;
		}

		UserProfile.Notifications notifications = user.notifications;
		// Only the string "1" checks a box; null or any other value leaves it unchecked.
		fineCheck.setChecked("1".equals(notifications.fullName));
		rechargeCheck.setChecked("1".equals(notifications.reference));
		unparkCheck.setChecked("1".equals(notifications.unpNumber));
		unparkMinutesEdit.setText(notifications.tUnpNumber);
		balanceCheck.setChecked("1".equals(notifications.bankAccount));
		if (notifications.bankAccountConfirmation != null) {
			// The stored amount is integer cents, parsed before formatting as euros.
			balanceAmountEdit.setText(DialogUtils.formatEuros(Integer.parseInt(notifications.bankAccountConfirmation)));
		}

		findViewById(R.id.configuration_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	void save() {
		UserProfile.Notifications notifications = user.notifications;
		// Each box is saved as "1" or "0", the same encoding onCreate reads.
		notifications.fullName = fineCheck.isChecked() ? "1" : "0";
		notifications.reference = rechargeCheck.isChecked() ? "1" : "0";
		notifications.unpNumber = unparkCheck.isChecked() ? "1" : "0";
		notifications.tUnpNumber = unparkMinutesEdit.getText().toString().trim();
		notifications.bankAccount = balanceCheck.isChecked() ? "1" : "0";
		try {
			// euros in the screen, cents in the profile
			String euros = balanceAmountEdit.getText().toString().trim().replace(',', '.');
			// Rounding removes floating error: "0,29" becomes 0.29, times 100 gives
			// 28.999999999999996, which rounds to 29 cents; "12,5" gives 1250.
			notifications.bankAccountConfirmation = Long.toString(Math.round(Double.parseDouble(euros) * 100));
		} catch (NumberFormatException e) {
			// the amount stays as it was
		}

		OpsClient.Callback callback = new OpsClient.Callback() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onError(Object operation, int code, String message, Throwable exception) {
				DialogUtils.showSystemError(ConfigurationActivity.this, R.string.alert_dialog_title_update_failed, false);
			}

			@Override
			public void onSuccess(Object result) {
				// The edited clone becomes the client's profile only now, after the server
				// accepted it.
				application.opsClient.opsUser = user;
				Toast.makeText(ConfigurationActivity.this, R.string.user_update_success, Toast.LENGTH_LONG).show();
				DialogUtils.goToMenu(ConfigurationActivity.this);
			}
		};
		application.opsClient.startLogout(progressDialog, callback, R.string.alert_dialog_msg_updating,
				new ReceiptOperation.ReceiptRequest(user));
	}

	@Override
	protected void onPause() {
		// Pairs with resumeProgress in onResume so the progress dialog follows the activity's
		// visible state.
		progressDialog.hideProgress();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		progressDialog.resumeProgress();
	}
}
