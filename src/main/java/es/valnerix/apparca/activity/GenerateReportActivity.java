/*
 * Lets a logged-in user ask for a report of chosen operation types over a date range, sent to an
 * email address. Checkboxes add or remove groups of type codes in a shared set. That set and the
 * email text decide whether the send button is enabled. Two linked date picker fragments hold the
 * from and to dates and adjust each other so that from never ends up after to. Sending widens both
 * dates to whole days and hands the request to the application's ops client, whose callback
 * re-enables the button or shows the result dialog.
 */
package es.valnerix.apparca.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.ReportOperation;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.widget.DialogTag;

import model.user.UserProfile;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class GenerateReportActivity extends AppCompatActivity {

	/**
	 * Each checkbox maps to one of these groups of type codes, which are sent in the request as
	 * they are.
	 */
	static final String[] RECHARGE_TYPES = { "5" };
	static final String[] FINE_TYPES = { "4", "104" };
	static final String[] PARKING_TYPES = { "1", "2", "3", "101" };
	static final String DATE_FROM_TAG = "dateFrom";
	static final String DATE_TO_TAG = "dateTo";

	/**
	 * Union of the codes of all checked boxes. The three groups share no code, so unchecking one
	 * box removes only its own codes.
	 */
	HashSet<String> selectedTypes;

	Button sendButton;
	DialogManager dialogHelper;
	CheckBox includeParkings;
	CheckBox includeRecharges;
	CheckBox includeFines;
	EditText emailField;
	EditText fromDateField;
	EditText toDateField;

	DatePickerFragment dateFromFragment;
	DatePickerFragment dateToFragment;

	/**
	 * The picker shown under this tag, restored by the system when the activity is recreated (it is
	 * initialised again in onCreate), or a new one.
	 */
	private DatePickerFragment datePicker(String tag) {
		Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
		return restored != null ? (DatePickerFragment) restored : new DatePickerFragment();
	}

	/**
	 * Enabled only when at least one type is checked and the email passes validation. It is
	 * re-evaluated on checkbox changes, on email edits and after a cancelled or failed request.
	 */
	private void updateSendEnabled() {
		boolean enabled = !selectedTypes.isEmpty()
				&& DialogUtils.isValidEmail(emailField.getText());
		sendButton.setEnabled(enabled);
	}

	private void sendReport() {
		OpsClient.Callback callback = new OpsClient.Callback() {
			@Override
			public void onCancel() {
				updateSendEnabled();
			}

			@Override
			public void onError(Object op, int errorCode, String message,
					Throwable error) {
				Log.e(GenerateReportActivity.this.getClass().getSimpleName(),
						message, error);
				DialogUtils.showSystemError(GenerateReportActivity.this,
						R.string.alert_dialog_title_generate_report_error,
						false);
				updateSendEnabled();
			}

			@Override
			public void onSuccess(Object op) {
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						DialogUtils.goToMenu(GenerateReportActivity.this);
					}
				};
				String message = getString(R.string.alert_dialog_msg_generate_report_ok);
				DialogUtils.showMessageAlert(GenerateReportActivity.this,
						R.string.alert_dialog_title_generate_report_ok,
						message, -1, R.string.alert_dialog_button_ok,
						listener, false);
			}
		};

		// Disabled for the whole request so it cannot be sent twice. Cancel and error re-enable
		// it, while success leaves it off and the success dialog leads back to the menu.
		sendButton.setEnabled(false);

		// getTime returns each fragment's own Time object, so the edits below change the
		// fragments' stored dates too.
		Time from = dateFromFragment.getTime();
		Time to = dateToFragment.getTime();

		// Extend the dates so the whole day is included
		from.hour = 0;
		from.minute = 0;
		from.second = 0;
		to.hour = 23;
		to.minute = 59;
		to.second = 59;

		// onDateSet stores dates with Time.set(day, month, year), which marks them all-day.
		// Clearing the flag makes the hour, minute and second set above count.
		to.allDay = false;
		from.allDay = false;

		String userId = ((ApplicationBase) getApplication()).opsClient
				.getMobileUserId();
		// The type array follows HashSet iteration order, not checkbox order.
		ReportOperation.ReportRequest reportRequest = new ReportOperation.ReportRequest(userId, from, to,
				selectedTypes.toArray(new String[] {}), emailField.getText()
						.toString(), "1");
		((ApplicationBase) getApplication()).opsClient.startNotice(dialogHelper,
				callback, R.string.alert_dialog_msg_loading, reportRequest);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogUtils.requireLogin(this);
		setContentView(R.layout.generate_report);

		// Starts as now and is used first for the max dates. It is then shifted back for the min
		// date.
		Calendar calendar = Calendar.getInstance();

		dialogHelper = new DialogManager(this);
		dialogHelper.setHandlerClass(DialogTag.class);

		selectedTypes = new HashSet<>();
		includeParkings = (CheckBox) findViewById(R.id.generate_report_include_parkings);
		includeRecharges = (CheckBox) findViewById(R.id.generate_report_include_recharges);
		includeFines = (CheckBox) findViewById(R.id.generate_report_include_fines);
		sendButton = (Button) findViewById(R.id.generate_report_button_send);
		emailField = (EditText) findViewById(R.id.generate_report_mail);
		fromDateField = (EditText) findViewById(R.id.generate_report_date_from);
		toDateField = (EditText) findViewById(R.id.generate_report_date_to);

		dateFromFragment = datePicker(DATE_FROM_TAG);
		dateToFragment = datePicker(DATE_TO_TAG);

		// Today is the latest selectable date in both pickers.
		dateFromFragment.setMaxDate(calendar.getTimeInMillis());
		dateToFragment.setMaxDate(calendar.getTimeInMillis());

		// The to picker is linked as the from picker's earlierFragment and the from picker as the
		// to picker's laterFragment. onDateSet uses these links to push the other date.
		dateFromFragment.linkEarlier(dateToFragment);
		dateToFragment.linkLater(dateFromFragment);

		Calendar monthAgo = Calendar.getInstance();
		monthAgo.add(Calendar.MONTH, -1);
		// Defaults: from is one month ago and to is the current moment.
		dateFromFragment.init(fromDateField, monthAgo.getTimeInMillis());
		dateToFragment.init(toDateField, null);

		int maxSelectableMonths = getResources().getInteger(
				R.integer.config_reports_max_months);
		// For example, a configured 6 gives both pickers a min date six months before now. A value
		// of 0 or less leaves them without a lower bound.
		if (maxSelectableMonths > 0) {
			calendar.add(Calendar.MONTH, 0 - maxSelectableMonths);
			dateFromFragment.setMinDate(calendar.getTimeInMillis());
			dateToFragment.setMinDate(calendar.getTimeInMillis());
		}

		fromDateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateFromFragment.show(getSupportFragmentManager(), DATE_FROM_TAG);
			}
		});

		toDateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateToFragment.show(getSupportFragmentManager(), DATE_TO_TAG);
			}
		});

		includeParkings
				.setOnCheckedChangeListener(new ReportTypeListener(
						PARKING_TYPES));
		includeRecharges
				.setOnCheckedChangeListener(new ReportTypeListener(
						RECHARGE_TYPES));
		includeFines.setOnCheckedChangeListener(new ReportTypeListener(
				FINE_TYPES));

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendReport();
			}
		});

		// Prefills the email from the profile only when it is not blank.
		UserProfile user = ((ApplicationBase) getApplication()).opsClient
				.getOPSUser();
		String userEmail = user.email;
		if (userEmail != null && userEmail.trim().length() > 0) {
			emailField.setText(user.email);
		}
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSendEnabled();
			}
		});

	}

	@Override
	protected void onPause() {
		// The progress dialog is hidden while paused and brought back in onResume, so a request
		// still running shows its spinner again.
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

	/**
	 * Adds or removes one fixed group of codes when its checkbox toggles, then refreshes the send
	 * button.
	 */
	private class ReportTypeListener implements
			CompoundButton.OnCheckedChangeListener {

		List<String> typeValues;

		public ReportTypeListener(String[] types) {
			typeValues = Arrays.asList(types);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				selectedTypes.addAll(typeValues);
			} else {
				selectedTypes.removeAll(typeValues);
			}
			updateSendEnabled();
		}
	}

	/**
	 * Holds one selected date and writes it as dd/mm/yyyy into its target field. Min and max dates
	 * given before the dialog exists are kept and applied when onCreateDialog builds it.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {
		Time selectedTime;
		EditText targetField;
		DatePickerFragment earlierFragment;
		DatePickerFragment laterFragment;
		DatePickerDialog datePickerDialog;
		Long minDate, maxDate;

		private void showSelectedDate() {
			targetField.setText(selectedTime.format("%d/%m/%Y"));
		}

		public void linkLater(DatePickerFragment fragment) {
			laterFragment = fragment;
		}

		public void linkEarlier(DatePickerFragment fragment) {
			earlierFragment = fragment;
		}

		/**
		 * Must run before the dialog is created or a date is read, since selectedTime and
		 * targetField are set only here. A null timestamp means now.
		 */
		public void init(EditText field, Long timestamp) {
			targetField = field;
			selectedTime = new Time();
			if (timestamp != null) {
				selectedTime.set(timestamp);
			} else {
				selectedTime.setToNow();
			}
			showSelectedDate();
		}

		/**
		 * Goes straight to the live picker once the dialog exists. Before that it is stored for
		 * onCreateDialog.
		 */
		public void setMaxDate(long aMaxDate) {
			if (datePickerDialog != null) {
				datePickerDialog.getDatePicker().setMaxDate(aMaxDate);
			} else {
				maxDate = aMaxDate;
			}
		}

		public void setMinDate(long aMinDate) {
			if (datePickerDialog != null) {
				datePickerDialog.getDatePicker().setMinDate(aMinDate);
			} else {
				minDate = aMinDate;
			}
		}

		/**
		 * Updates an open dialog and then goes through onDateSet with a null view, so the field
		 * text and the linked fragment are updated as if the user had picked the date.
		 */
		public void setDate(Time newSelectedDate) {
			if (datePickerDialog != null) {
				datePickerDialog.updateDate(newSelectedDate.year,
						newSelectedDate.month, newSelectedDate.monthDay);
			}
			onDateSet(null, newSelectedDate.year, newSelectedDate.month,
					newSelectedDate.monthDay);
		}

		public Time getTime() {
			return selectedTime;
		}

		@Override
		public void onActivityCreated(Bundle arg0) {
			super.onActivityCreated(arg0);
			// Relies on onCreateDialog having already created datePickerDialog.
			datePickerDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog opens on the currently stored date, so reopening shows the last choice.
			datePickerDialog = new DatePickerDialog(getActivity(),
					R.style.CustomDatePickerTheme, this, selectedTime.year,
					selectedTime.month, selectedTime.monthDay);
			if (minDate != null) {
				datePickerDialog.getDatePicker().setMinDate(minDate);
			}
			if (maxDate != null) {
				datePickerDialog.getDatePicker().setMaxDate(maxDate);
			}
			return datePickerDialog;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {
			// DatePicker months are zero-based, as Time.month is, so no conversion is needed.
			selectedTime.set(dayOfMonth, month, year);
			showSelectedDate();

			// For the to picker, laterFragment is the from picker. Picking a to date of 01/03
			// while from is 10/03 moves from to 01/03. That fragment's own onDateSet then compares
			// equal dates, so the chain stops.
			if (laterFragment != null
					&& selectedTime.before(laterFragment.getTime())) {
				laterFragment.setDate(selectedTime);
			}

			// For the from picker, earlierFragment is the to picker. Picking from after to pulls
			// to forward to the same day.
			if (earlierFragment != null
					&& selectedTime.after(earlierFragment.getTime())) {
				earlierFragment.setDate(selectedTime);
			}
		}
	}

}
