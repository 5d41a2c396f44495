/*
 * Main menu screen: on creation it binds the navigation buttons, then reads the launch intent to
 * forward to login or to a notification dispatcher, or else requests the fine history and lists
 * any returned fines in a dialog. Whatever that request's outcome, it then runs a background task
 * that compares plates expiring this month with records in the app data store and warns about
 * those not yet warned at the current stage. Background tasks hold the activity weakly, register
 * in runningTasks and are cancelled in onDestroy, while loadingDialogId tracks the one spinner
 * shown around the check.
 */
package es.valnerix.apparca.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.FineOperation2;

import es.valnerix.apparca.ApplicationBase;
import es.valnerix.apparca.DialogUtils;
import es.valnerix.apparca.R;
import es.valnerix.apparca.widget.DialogTag;
import es.valnerix.apparca.widget.LoadingDialogTag;

import app.model.PlateExpiration;
import model.user.UserProfile;
import geo.util.GeoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MenuActivity extends AppCompatActivity {

	ApplicationBase app;
	Bundle extraBundle;
	/**
	 * Two separate managers: loadingDialog shows the spinner around the expiration task, and
	 * operationDialog is handed to the ops client for the fine history request.
	 */
	DialogManager loadingDialog;
	DialogManager operationDialog;
	boolean notificationsInitialized = false;
	/**
	 * Set from handleLaunchIntent's result in onCreate and read by reloadIfPending on the first
	 * resume.
	 */
	boolean pendingLoad;
	/**
	 * Tasks add themselves in onPreExecute and remove themselves in onPostExecute or onCancelled;
	 * onDestroy cancels whatever is still listed.
	 */
	ArrayList<WeakActivityTask<?, ?, ?>> runningTasks = new ArrayList<>();
	/**
	 * -1 means no spinner is currently shown, so dismissLoading has nothing to cancel.
	 */
	int loadingDialogId = -1;
	
	/**
	 * Holds the activity only through a WeakReference, so a running task does not keep a destroyed
	 * activity alive; each callback must cope with getActivity returning null.
	 */
	static abstract class WeakActivityTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
		protected WeakReference<MenuActivity> activityRef;
		
		public WeakActivityTask(MenuActivity activity) {
			activityRef = new WeakReference<MenuActivity>(activity);
		}
	
		private void unregisterTask() {
			MenuActivity activity = getActivity();
			if (activity != null)
				activity.runningTasks.remove(this);
		}
		
		protected MenuActivity getActivity() {
			if (activityRef != null)
				return activityRef.get();
			return null;
		}
		
		@Override
		protected void onCancelled() {
			// Routes the no-argument cancel callback to the one-argument form, so both
			// cancellation paths unregister the task.
			onCancelled(null);
		}
		
		@Override
		protected void onCancelled(Result result) {
			unregisterTask();
		}
		
		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			unregisterTask();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MenuActivity activity = getActivity();
			if (activity != null) {
				activity.runningTasks.add(this);
			}
		}
	}
	
	/**
	 * Each row is a single TextView whose text is the formatted fine processing date and amount.
	 */
	static class FinesAdapter extends ArrayAdapter<FineOperation2.FineOutput.FineResult.FineEntity> {
		static int layoutRes = R.layout.fines_cancelable_list_item;
		Activity context;
		
		public FinesAdapter(Activity context, FineOperation2.FineOutput.FineResult.FineEntity[] list) {
			super(context, layoutRes, list);
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				// The cast below requires the root of the row layout to be a TextView; recycled
				// rows are reused as they are.
				convertView = View.inflate(context, layoutRes, null);
			}
			
			FineOperation2.FineOutput.FineResult.FineEntity item = getItem(position);
			
			// paymentAmount is a string parsed with Integer.parseInt, so a non-numeric amount
			// throws NumberFormatException here; the result is passed through Html.fromHtml so
			// markup in the string resource is rendered.
			String text = String.format(context.getString(R.string.fines_cancelable_dialog_list_item), 
					item.getFineProcessingDate(), 
					DialogUtils.formatEuros(Integer.parseInt(item.paymentAmount)));
	
			((TextView)convertView).setText(Html.fromHtml(text));
			
			return convertView;
		}
	}
	
	/**
	 * Shows the spinner, loads the expirations off the UI thread, then dismisses the spinner and
	 * shows the warning dialog.
	 */
	static class ResidentExpirationTask extends WeakActivityTask<Void, Void, List<PlateExpiration>> {
		
		public ResidentExpirationTask(MenuActivity activity) {
			super(activity);
		}
		
		@Override
		protected List<PlateExpiration> doInBackground(Void... params) {
			
			try {
				
				// Any exception while loading is printed and the task yields null, which
				// showResidentExpirationWarning treats as nothing to show.
				MenuActivity activity = activityRef.get();
				if (activity != null) 
					return activity.loadResidentExpirations();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(List<PlateExpiration> result) {
			super.onPostExecute(result);
			MenuActivity activity = activityRef.get();
			// The spinner is dismissed before the result is checked, so it also closes when
			// loading failed.
			if (activity != null) {
				activity.dismissLoading();
			}
			
			if (!isCancelled() && activity != null) {
				
				try {
					activity.showResidentExpirationWarning(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MenuActivity activity = activityRef.get();
			if (activity != null) {
				activity.showLoading(R.string.loading);
			}
		}
	}
	
	/**
	 * Starts the expiration check if it was deferred when the activity was created.
	 */
	protected void reloadIfPending()
	{
		// Cleared after starting so a later call does not launch a second check.
		if (pendingLoad) {
			startExpirationCheck();
			pendingLoad = false;
		}
	}
		
	/**
	 * Checks resident expirations for the current user and current month 
	 * and decides if the user should be notified about the expiration.
	 * 
	 * Returns the list of elements that the user should be notified.
	 */
	protected List<PlateExpiration> loadResidentExpirations() {
		
		
		Date today = new Date();
		Calendar todayCal = Calendar.getInstance();
		todayCal.setTime(today);
		int year = todayCal.get(Calendar.YEAR);
		int month = todayCal.get(Calendar.MONTH);
		// Number of days in the current month, used by the range below.
		int lastDay = todayCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		// -1 before day 20, 0 until the last week of the month,
		// then the number of days left in the month
		int day = todayCal.get(Calendar.DAY_OF_MONTH);
		// In a 31-day month: day 10 gives -1, day 22 gives 0 (22 is not above 24), day 26 gives
		// 31-26+1 = 6 and day 31 gives 1. In the last week the value changes daily, so a stored
		// plate is warned again each of those days.
		int expirationRange = day < 20 ? -1 : 
			(day > lastDay - 7 ? lastDay - day + 1 : 0);

		// check against resident plates
		List<PlateExpiration> list = null;
		// Only plates of type "5" with a parseable expiration date falling in the current month
		// and year are collected.
		for (UserProfile.Plate p : app.opsClient.opsUser.plates) {

			if ("5".equals(p.plateType)) { 

				String dateStr = p.expirationDate; 
				if (dateStr == null || dateStr.isEmpty())
					continue;

				Date expirationDate = DialogUtils.parseDate(DialogUtils.timestampFormat, p.expirationDate);
				if (expirationDate == null)
					continue;

				// check current month and year
				Calendar cal = Calendar.getInstance();
				cal.setTime(expirationDate);
				int expirationMonth = cal.get(Calendar.MONTH);
				int expirationYear = cal.get(Calendar.YEAR);

				// The same Calendar is reset to today so its month and year can be compared with
				// the expiration's.
				cal.setTime(today);

				if (expirationMonth != cal.get(Calendar.MONTH) || expirationYear != cal.get(Calendar.YEAR))
					continue;

				// The list stays null when no plate matches; the method then returns null after
				// the clean-up call.
				if (list == null)
					list = new ArrayList<PlateExpiration>();

				PlateExpiration pe = new PlateExpiration();
				pe.userName = app.opsClient.opsUser.userName;
				pe.plate = p.plateNumber;
				pe.year = year;
				// Equals the current month here, since other months were skipped above.
				pe.month = expirationMonth;
				pe.expirationRangeWarned = expirationRange;
				
				list.add(pe);
			}
		}

		// check against dataStore if something was found
		if (list != null && !list.isEmpty()) {

			// Records already stored for this user, year and month.
			List<PlateExpiration> storedList =	app.dataStore.getPlateExpirations(app.opsClient.opsUser.userName, 
					year, month);

			// this list will hold the list of elements that should be notified
			List<PlateExpiration> laterList = new ArrayList<PlateExpiration>();
			List<PlateExpiration> dirtyList = new ArrayList<PlateExpiration>();
			List<PlateExpiration> newList = new ArrayList<PlateExpiration>();
			// update dataStore and laterList according to new values
			for (PlateExpiration pe : list) {

				boolean found = false;
				if (storedList != null && !storedList.isEmpty()) {

					for (PlateExpiration stored : storedList) {
						// Plates are matched ignoring case, and only the first stored match is
						// considered.
						if (stored.plate.equalsIgnoreCase(pe.plate)) {
							found = true;
							
							// An equal range means the plate was already warned at this stage and
							// is dropped; a different one, for example stored 0 and today 6,
							// updates the record with status 2 and warns again.
							if (stored.expirationRangeWarned != pe.expirationRangeWarned) {
								stored.expirationRangeWarned = pe.expirationRangeWarned;
								stored.setStatus(2);
								dirtyList.add(stored);
								
								// range changed, notify again
								laterList.add(pe);
							}
							break;
						}
					}
				}

				if (!found) {

					// Plates with no stored record get status 1, are inserted and are warned.
					pe.setStatus(1);
					laterList.add(pe);
					newList.add(pe);
				}
			}

			if (!newList.isEmpty()) 
				app.dataStore.insertPlateExpirations(newList);
			
			if (!dirtyList.isEmpty()) 
				app.dataStore.updatePlateExpirations(dirtyList);
			
			// From here the list holds only plates to warn about and may be empty.
			list = laterList;
		}

		// Called on every run with the current user, year and month, even when no plate matched.
		app.dataStore.cleanPlateExpirations(app.opsClient.opsUser.userName, year, month);

		return list;
	}
	
	protected void dismissLoading() {
		// Resetting the id makes a second call a no-op until showLoading records a new one.
		if (loadingDialog != null && loadingDialogId != -1) {
			loadingDialog.cancelRequest(loadingDialogId);
			loadingDialogId = -1;
		}
	}
	
	/**
	 * Forwards to the login or to the notification dispatcher when the intent extras ask for it,
	 * otherwise checks the pending fines if requested. Returns true only if nothing was started.
	 */
	protected boolean handleLaunchIntent(boolean checkFines) {
		
		// checking login data
		Bundle b = getIntent().getExtras();
		// With no extras both flags are false.
		boolean loginExists = b != null ? b.getBoolean("extra_finish_and_login", false) : false;
		boolean type_notif = b != null && b.containsKey("type") && b.getString("type") != null;
		if (loginExists) {
			// clear
			b.remove("extra_finish_and_login");
			// go to login
			Intent intent = new Intent();
			intent.setClass(MenuActivity.this, LoginActivity.class);
			intent.putExtras(b); 
			startActivity(intent);
			finish();
			return false;
		}
		
		// check extras
		if (type_notif) {
			// go to notification dispatcher
			Intent intent = new Intent();
			intent.setClass(MenuActivity.this, NotificationDispatcherActivity.class);
			intent.putExtras(b); 
			// The bundle b was read before this removal, so the dispatcher still receives "type",
			// while the activity's own intent no longer holds it.
			getIntent().removeExtra("type");
			startActivity(intent);
			return false;
		}
		
		// check fines
		if (checkFines) {
			// obtain current fines
			OpsClient.Callback historyCallback = new OpsClient.Callback() {

				@Override
				public void onSuccess(Object result) {
					
					// A null result or a result without a list shows no dialog.
					FineOperation2.FineOutput.FineResult.FineEntity[] items = result != null && ((FineOperation2.FineOutput.FineResult)result).list != null ?
							((FineOperation2.FineOutput.FineResult)result).list.items : null;
					if (items != null && items.length > 0) {

						showFinesDialog(items);
					}
	
					MenuActivity.this.startExpirationCheck();
				}
	
				@Override
				public void onError(Object object, int type, String message, Throwable error) {

					MenuActivity.this.startExpirationCheck();
				}

				@Override
				public void onCancel() {
					MenuActivity.this.startExpirationCheck();
				}
			};

			FineOperation2.FineRequest fr = new FineOperation2.FineRequest(app.opsClient.getMobileUserId(), 1, new String[] {"104"});
			app.opsClient.startHistory(operationDialog, historyCallback, R.string.alert_dialog_msg_loading, fr);
			return false;
		}
		
		// True tells the caller that neither a forward nor the fine request was started.
		return true;
	}
	
	protected void startExpirationCheck() {
		// A new task is built each time, since an AsyncTask instance can be executed only once.
		ResidentExpirationTask expirationTask = new ResidentExpirationTask(this);
		expirationTask.execute();
	}
	
	protected void showFinesDialog(FineOperation2.FineOutput.FineResult.FineEntity[] items) {
		// show previous debts on dialog
		Context ctx = MenuActivity.this;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		
		builder.setTitle(R.string.alert_dialog_title_cancelable_fines);
		
		LayoutInflater inflater = LayoutInflater.from(MenuActivity.this);
		
		View dialogLayout = inflater.inflate(R.layout.fines_cancelable_dialog, null);
		
		TextView footer = (TextView) inflater.inflate(R.layout.fines_cancelable_dialog_footer, null);
		TextView header = (TextView) inflater.inflate(R.layout.fines_cancelable_dialog_header, null);
		// Without config the footer is hidden instead of showing the fine notice.
		if (app.config != null)
			footer.setText(app.config.opsGslTariffs.fineNotice);
		else
			footer.setVisibility(View.GONE);
		
		ListView list = (ListView) dialogLayout.findViewById(android.R.id.list); 
		// Header and footer are added before setAdapter, which older ListView versions require.
		list.addHeaderView(header);
		list.addFooterView(footer);
		list.setAdapter(new FinesAdapter(MenuActivity.this, items));
		
		DialogUtils.setDialogContentView(builder, dialogLayout);
		
		builder.setPositiveButton(R.string.alert_dialog_button_manage_fines,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						Intent intent = new Intent();
						intent.setClass(MenuActivity.this, MyTransactionsActivity.class);
						// Uses the shared extraBundle, so this opens MyTransactionsActivity the
						// same way the fines menu button does.
						intent.putExtras(extraBundle);
						MenuActivity.this.startActivity(intent);
					}
				});
		
		builder.setNegativeButton(R.string.alert_dialog_button_cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});

		Dialog dialog = builder.create();
		// Touching outside does not close the dialog, so the user must choose a button or go back.
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	}
	
	protected void showResidentExpirationWarning(List<PlateExpiration> list) {
		
		if (list == null || list.size() <= 0)
			return;
		
		// show resident expiration warning on dialog
		Context ctx = MenuActivity.this;
		String title = ctx.getString(R.string.resident_expiration_plate_warning_title);
		String cancelTitle = ctx.getString(R.string.alert_dialog_button_ok);

		String plateName = null;
		String monthName = null;
		String warningMsg = null;

		Calendar todayCal = Calendar.getInstance();
		todayCal.setTime(new Date());
		// Indexed by Calendar.MONTH, which is zero-based, so month_names needs twelve entries
		// starting with January.
		monthName = ctx.getResources().getStringArray(R.array.month_names)[todayCal.get(Calendar.MONTH)];

		// single plate 
		if (list.size() == 1) {

			plateName = list.get(0).plate;
			String rawWarningMsg = ctx.getString(R.string.single_resident_expiration_plate_warning_message);
			warningMsg = String.format(rawWarningMsg, plateName, monthName);
		}
		// multiple plates
		else {

			// For several plates, one formatted line per plate is concatenated into the
			// multi-plate message.
			StringBuilder plateList = new StringBuilder();

			String rawline = ctx.getString(R.string.resident_expiration_plate_expiration_message);
			for(PlateExpiration el : list)
				plateList.append(String.format(rawline, el.plate, monthName));

			String rawWarningMsg = ctx.getString(R.string.multiple_resident_expiration_plate_warning_message);
			warningMsg = String.format(rawWarningMsg, plateList.toString());
		}
		
		View dialogLayout = getLayoutInflater().inflate(R.layout.custom_dialog_text, null);
        TextView msg = (TextView) dialogLayout.findViewById(R.id.custom_message);
        if (msg != null) {
       		msg.setText(warningMsg);
       		// The text is read back as a plain string and converted to a spannable, and the link
       		// movement method makes any links in it clickable.
       		msg.setText(GeoUtils.htmlToSpannable(msg.getText().toString()));
     		msg.setMovementMethod(LinkMovementMethod.getInstance());
        }

		DialogUtils.showMessageDialog(MenuActivity.this, title, null, cancelTitle,
				null, null, null, null, null, dialogLayout, null);
	}
	
	protected void showLoading(int msg_id) {
		
		// Only one spinner id is tracked, so any previous spinner is closed first.
		dismissLoading();
		
		if (loadingDialog != null)
			loadingDialogId = loadingDialog.startTask(msg_id, null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Called before anything else is set up.
		DialogUtils.requireLogin(this);

		app = (ApplicationBase) getApplication();
		
		// The dialog managers are created before handleLaunchIntent runs, because the fine request
		// uses operationDialog.
		operationDialog = new DialogManager(this);
		operationDialog.setHandlerClass(DialogTag.class);
		
		loadingDialog = new DialogManager(this);
		loadingDialog.setHandlerClass(LoadingDialogTag.class);
		
		setContentView(R.layout.menu);

		// shared bundle
		extraBundle = new Bundle();
		extraBundle.putInt("extra_open_fragment", 2);
		
		DialogUtils.bindNavigationClickWithExtras(this, R.id.menu_fines, MyTransactionsActivity.class, extraBundle);
		DialogUtils.bindNavigationClick(this, R.id.menu_park, FreePlacesActivity.class);
		DialogUtils.bindNavigationClick(this, R.id.menu_account, AccountActivity.class);
		DialogUtils.bindNavigationClick(this, R.id.menu_credit, CreditActivity.class);

		DialogUtils.setupMenuButtons(this, true);
		
		// check for login data
		pendingLoad = handleLaunchIntent(true);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) also interrupts a task's worker thread; each task then unregisters through
		// onCancelled.
		for (WeakActivityTask<?, ?, ?> task : runningTasks)
			task.cancel(true);
		super.onDestroy();
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the intent lets handleLaunchIntent read the new extras; fines are not
        // rechecked and the return value is ignored.
        setIntent(intent);
    	handleLaunchIntent(false);
    }

	@Override
	protected void onResume() {
		super.onResume();

		// The flag limits the notification channel check and the pending reload to the first
		// resume of this instance.
		if (!notificationsInitialized) {
			
			DialogUtils.checkNotificationChannel(this, 
					app.getNotificationChannelName(), 
					app.getNotificationChannelId(), 
					true);
			reloadIfPending();
			notificationsInitialized = true;
		}		
	}
}
