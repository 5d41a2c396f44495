/*
 * Lets a logged-in user top up account credit. onCreate fills a radio group with fixed euro
 * amounts from a resource array. It also sets up a custom picker whose range starts one step above
 * the last fixed amount, and it starts an asynchronous query that shows the current credit.
 * Confirm sends a payment request for the chosen amount in cents and, on success, opens the
 * payment activity with request code 1. onActivityResult then shows either a success alert or an
 * error. Listeners keep the fixed group and the custom radio mutually exclusive, and
 * updateConfirmEnabled keeps confirm usable only while one of them is selected.
 */
package es.valnerix.apparca.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.android.tpvv.TPVVSermepaActivity;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.PaymentOperation;
import com.sylerio.ops.operation.RestOperation;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.widget.DialogTag;
import es.valnerix.apparca.widget.HorizontalNumberPicker;

import model.user.UserProfile;

public class CreditActivity extends AppCompatActivity {

	Button confirmButton;
	HorizontalNumberPicker customPicker;
	RadioButton customRadio;
	ApplicationBase app;
	UserProfile opsUser;
	DialogManager dialogHelper;
	TextView currentCreditView;
	RadioGroup amountGroup;
	int[] amounts;
	int initialPickerValue;
	int multipleValue;
	int maxAmount;

	/**
	 * RadioGroup reports -1 when none of its buttons is checked, so confirm is enabled only when a
	 * fixed amount is checked or the custom radio is on.
	 */
	private void updateConfirmEnabled() {
		boolean enabled = amountGroup.getCheckedRadioButtonId() > -1
				|| customRadio.isChecked();
		confirmButton.setEnabled(enabled);
	}

	/**
	 * Returns whole euros, either the picker's value or the array entry at the checked button's
	 * child index. That index matches the array because onCreate adds the buttons in array order
	 * at positions 0 to n-1. Confirm is enabled only with a selection, so a -1 index is not
	 * reached from the click path.
	 */
	private double getSelectedAmount() {
		int selectedEuros;
		if (customRadio.isChecked()) {
			selectedEuros = customPicker.getCurrent();
		} else {
			int selectedId = amountGroup.getCheckedRadioButtonId();
			RadioButton selectedButton = (RadioButton) amountGroup
					.findViewById(selectedId);
			int selectedPosition = amountGroup.indexOfChild(selectedButton);
			selectedEuros = amounts[selectedPosition];
		}
		return selectedEuros;
	}

	/**
	 * Used for the credit value that the server returns in resultCode: formatEuros formats it and
	 * the euro string resource is appended.
	 */
	private String formatAmount(int cents) {
		String euros = DialogUtils.formatEuros(cents);
		return euros + getString(R.string.euro);
	}

	/**
	 * Runs the credit query through dialogHelper with a loading message. Cancelling closes the
	 * activity, an error logs any message and shows the unavailable text, and success shows the
	 * formatted integer result.
	 */
	private void loadCurrentCredit() {
		OpsClient.Callback callback = new OpsClient.Callback() {
			@Override
			public void onCancel() {
				finish();
			}

			@Override
			public void onError(Object op, int errorCode, String message,
					Throwable error) {
				if (message != null) {
					Log.e(CreditActivity.this.getClass().getSimpleName(),
							message, error);
				}
				currentCreditView
						.setText(getString(R.string.credit_unavailable));
			}

			@Override
			public void onSuccess(Object op) {
				RestOperation.IntegerResult result = (RestOperation.IntegerResult) op;
				currentCreditView.setText(formatAmount(result.resultCode));
			}

		};

		app.opsClient.startQuickPayCheck(dialogHelper, callback,
				R.string.alert_dialog_msg_loading);
	}

	/**
	 * Request code 1 is the payment activity started from confirm. A positive return code shows a
	 * non-cancellable-looking success alert whose cancel listener goes to the menu. Zero or below
	 * shows a system error. Other request codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int returnCode,
			Intent result) {
		super.onActivityResult(requestCode, returnCode, result);
		switch (requestCode) {
		case 1:
			if (returnCode > 0) {
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						DialogUtils.goToMenu(CreditActivity.this);
					}
				};
				String message = getString(R.string.alert_dialog_msg_recharge_ok);
				DialogUtils
						.showMessageAlert(
								this,
								R.string.alert_dialog_title_recharge_ok,
								message,
								-1,
								R.string.alert_dialog_button_ok,
								listener,
								false);
			} else {
				DialogUtils.showSystemError(this,
						R.string.alert_dialog_title_recharge_error, true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set, so the rest of onCreate assumes a logged-in user.
		DialogUtils.requireLogin(this);

		setContentView(R.layout.credit);

		app = (ApplicationBase) getApplication();
		opsUser = app.opsClient.getOPSUser();

		dialogHelper = new DialogManager(this);
		dialogHelper.setHandlerClass(DialogTag.class);

		currentCreditView = (TextView) findViewById(R.id.recharge_current_credit);
		// Started as soon as currentCreditView is found, because the callbacks touch only that
		// view.
		loadCurrentCredit();

		confirmButton = (Button) findViewById(R.id.recharge_button_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The amount is read at click time and captured as final, so the amount put in the
				// intent extras is the same one sent in the request.
				final double amount = getSelectedAmount();
				final String currency = getString(R.string.config_tpvv_sermepa_currency);
				final String charset = getString(R.string.config_tpvv_sermepa_charset);

				OpsClient.Callback callback = new OpsClient.Callback() {

					@Override
					public void onCancel() {
						// The enabled state is re-evaluated rather than forced on, so it comes
						// back only if a selection still exists.
						updateConfirmEnabled();
					}

					@Override
					public void onError(Object op, int errorCode,
							String message, Throwable error) {
						Log.e(CreditActivity.this.getClass().getSimpleName(),
								message, error);
						DialogUtils.showSystemError(CreditActivity.this,
								R.string.alert_dialog_title_recharge_error,
								false);
						updateConfirmEnabled();
					}

					@Override
					public void onSuccess(Object op) {
						// Each extra for the payment activity is copied from a field of the
						// payment info the server returned. The key names are the ones that
						// activity reads.
						PaymentOperation.PaymentOutput.PaymentInfo paymentInfo = (PaymentOperation.PaymentOutput.PaymentInfo) op;

						Intent intent = new Intent();
						intent.putExtra("amount", amount);
						intent.putExtra("order", paymentInfo.origin);
						intent.putExtra("currency", currency);
						intent.putExtra("merchant_code", paymentInfo.merchantCode);
						intent.putExtra("merchant_terminal", paymentInfo.timeEnd);
						intent.putExtra("merchant_transaction_type", paymentInfo.ticketType);
						intent.putExtra("signature", paymentInfo.sessionId);
						intent.putExtra("signature_version", paymentInfo.serviceVersion);
						intent.putExtra("url_callback", paymentInfo.mobileUser);
						intent.putExtra("charset", charset);
						intent.setClass(CreditActivity.this,
								TPVVSermepaActivity.class);
						startActivityForResult(intent, 1);
					}
				};

				// Disabled before the request starts, so repeated taps cannot start a second
				// payment while one is pending.
				confirmButton.setEnabled(false);

				String userId = app.opsClient.getMobileUserId();

				// Converts euros to a cents string, for example 12.0 becomes 1200 and then "1200".
				PaymentOperation.PaymentRequest request = new PaymentOperation.PaymentRequest(userId,
						Integer.toString((int) (amount * 100)),
						app.getFCMRegistrationId());

				app.opsClient.startAccount(dialogHelper, callback,
						R.string.alert_dialog_msg_loading, request);
			}
		});

		customPicker = (HorizontalNumberPicker) findViewById(R.id.recharge_custom_picker);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		amounts = getResources().getIntArray(R.array.recharge_defined_amount);
		amountGroup = (RadioGroup) findViewById(R.id.recharge_radiogroup);

		String euroSymbol = getResources().getString(R.string.euro);
		// Inserting each button at index i keeps child index equal to array index, which
		// getSelectedAmount depends on.
		for (int i = 0; i < amounts.length; i++) {
			RadioButton amountButton = (RadioButton) inflater.inflate(
					R.layout.credit_radiobutton, amountGroup, false);
			amountButton.setText(amounts[i] + " " + euroSymbol);
			amountGroup.addView(amountButton, i);
		}

		multipleValue = getResources().getInteger(
				R.integer.recharge_multiple_value);
		// With a last fixed amount of 50 and a step of 5, the picker runs 55, 60 and so on up to
		// maxAmount. The array must not be empty, or amounts.length - 1 is out of range.
		initialPickerValue = amounts[amounts.length - 1] + multipleValue;
		maxAmount = getResources().getInteger(R.integer.recharge_max_amount);

		customPicker.setRange(initialPickerValue, maxAmount, multipleValue);
		customPicker.setSpeed(100L);
		TextView suffix = (TextView) customPicker
				.findViewById(R.id.horizontal_number_picker_text);
		suffix.setVisibility(View.VISIBLE);
		suffix.setText(R.string.euro);

		customRadio = (RadioButton) findViewById(R.id.recharge_custom_radio);
		customRadio
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Acts only on checking. clearCheck makes the group listener fire with -1,
						// which that listener ignores, so the two listeners do not loop.
						if (isChecked) {
							amountGroup.clearCheck();
							updateConfirmEnabled();
						}
					}
				});
		amountGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId > -1) {
					RadioButton checkedButton = (RadioButton) group
							.findViewById(checkedId);
					// The group can report a change for a button that is not checked, so
					// customRadio is unchecked only when the reported button really is checked.
					if (checkedButton.isChecked()) {
						customRadio.setChecked(false);
						updateConfirmEnabled();
					}
				}
			}
		});

	}

	@Override
	protected void onPause() {
		// Hides the progress dialog while the activity is paused, and onResume asks dialogHelper
		// to restore it. The null checks cover a helper that was never created.
		if (dialogHelper != null) {
			dialogHelper.hideProgress();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dialogHelper != null) {
			dialogHelper.resumeProgress();
		}
	}
}
