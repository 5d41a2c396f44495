/*
 * Static helpers for Android screens. They build and show alert, confirm and input dialogs, wire
 * navigation and menu buttons, check notification and runtime-permission state, and format or
 * classify parking values. Most alert entry points narrow down into showCustomAlert. That method
 * inflates a layout, fills an optional icon and two text views, and wraps the result with
 * setDialogContentView. The confirm-style helpers narrow into showMessageDialog instead.
 * showMessageDialog and dismissCurrentDialog share the static currentDialog, so only one such
 * dialog is tracked at a time, and showToast keeps a single current toast the same way. Callers
 * learn outcomes through ResultCallback.
 */
package es.valnerix.apparca;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import es.valnerix.apparca.activity.AboutActivity;
import es.valnerix.apparca.activity.LoginActivity;
import es.valnerix.apparca.activity.MenuActivity;

import geo.util.GeoUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({"SimpleDateFormat", "DefaultLocale", "InflateParams"})
public class DialogUtils {
	// Formatters shared by every caller and by parseDate. HH is the 0–23 hour, so timeFormat
	// renders a quarter past nine in the evening as 21:15:00 and shortTimeFormat as 21:15.
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yy");
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	// Packs hours, minutes, seconds, day, month and two-digit year into 12 digits with no
	// separators, so the string starts with the time of day rather than the date.
	public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("HHmmssddMMyy");
	// The toast most recently shown by showToast, kept so the next call can cancel it first.
	private static Toast currentToast;
	// Dialog created by showMessageDialog. Button clicks and dismissCurrentDialog reset it to
	// null, but a back-key cancel leaves the reference in place, which is why every check also
	// tests isShowing().
	private static AlertDialog currentDialog = null;
	
	static String lastValue = null;
	static boolean pendingFlag = false;



	// Sends the user to LoginActivity and finishes this activity when the shared ops client
	// reports no mobile user id. When an id is present it returns with no side effects.
	public static void requireLogin(Activity activity){
		ApplicationBase application = (ApplicationBase)activity.getApplication();
		String mobileUserId = application.opsClient.getMobileUserId();
		boolean needsLogin = mobileUserId == null;
		if (needsLogin) {
			Intent i = new Intent();
			i.setClass(activity, LoginActivity.class);
			// CLEAR_TOP finishes the activities stacked above an existing LoginActivity instance
			// instead of adding a second one on top.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(i);
			activity.finish();
		}
	}
	
	// Returns to MenuActivity. CLEAR_TOP finishes everything above an existing menu instance, and
	// finish() closes the caller as well, even when it does not sit above the menu.
	public static void goToMenu(Activity activity){
		Intent i = new Intent();
		i.setClass(activity, MenuActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(i);
		activity.finish();
	}
	
	public static void bindNavigationClick(final Activity activity, int elementId, final Class<? extends Activity> target){
		bindNavigationClickWithExtras(activity, elementId, target, null);
	}
	
	// Attaches a click listener that starts target from activity, adding the extras on every click
	// when they are given. elementId must exist in the activity's current layout; otherwise
	// findViewById returns null and setOnClickListener throws.
	public static void bindNavigationClickWithExtras(final Activity activity, int elementId, 
			final Class<? extends Activity> target, final Bundle extras){
		View element = activity.findViewById(elementId);
		element.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(activity, target);
				if (extras != null) {
					i.putExtras(extras);
				}
				activity.startActivity(i);
			}
		});
	}
	
	// Loads an HTML string resource into a TextView of the inflated dialog view.
	// LinkMovementMethod is what makes the anchors respond to taps; without it they render but do
	// nothing.
	private static void setLinkTextRes(Activity activity, View dlgView, int id, int value){
		TextView element = (TextView) dlgView.findViewById(id);
		String txt = activity.getString(value);
		element.setText(GeoUtils.htmlToSpannable(txt));
		element.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	// Same as setLinkTextRes, but takes the HTML as a string rather than a resource id.
	public static void setLinkText(Activity activity, View dlgView, int id, String value) {
		TextView element = (TextView) dlgView.findViewById(id);
		element.setText(GeoUtils.htmlToSpannable(value));
		element.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// Shows an OK-only dialog with neither a cancel callback nor an OK callback.
	public static void showSimpleDialog(Activity activity, int titleResId, int onlyTextId, int okTextId) {
		showDialog(activity, titleResId, onlyTextId, okTextId, null, null);
	}

	// Builds the body through setDialogMessageRes, so the text sits inside the holo_dialog_content
	// layout. The OK button calls cancel() before okClickHandler, so a supplied onCancelHandler is
	// notified on OK as well as on back. okClickHandler receives null.
	public static void showDialog(final Activity activity, int titleResId, int onlyTextId, int okTextId, OnCancelListener onCancelHandler, final ResultCallback okClickHandler) {
		Builder dialogBuilder = new Builder(activity);
		dialogBuilder.setTitle(titleResId);
		setDialogMessageRes(dialogBuilder, onlyTextId);
		dialogBuilder.setPositiveButton(okTextId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (okClickHandler != null){
					okClickHandler.onHandle(null);
				}
			}
		});
		if (onCancelHandler != null) {
			dialogBuilder.setCancelable(true);
			dialogBuilder.setOnCancelListener(onCancelHandler);
		}
		AlertDialog alert = dialogBuilder.create();
		// Touching outside does not close the dialog; the back key still cancels it, because
		// builders are cancelable by default.
		alert.setCanceledOnTouchOutside(false);		
		alert.show();		
	}
	
	// Calls showCustomAlert with a caller-chosen layout, using the error icon when isError is true
	// and the done icon otherwise.
	public static void showIconAlert(Activity activity, int dialogLayout, int titleResId, String topTextId, int bottomTextId, int okTextId, 
			OnCancelListener onCancelHandler, boolean isError, final DialogInterface.OnShowListener alertOnShowListener){
		showCustomAlert(activity, dialogLayout, titleResId, topTextId, bottomTextId, okTextId, onCancelHandler, isError ? 0 : 1, alertOnShowListener);
	}
	
	// Uses the default alert layout. isError chooses between the error icon and the done icon,
	// never the info one.
	public static void showMessageAlert(Activity activity, int titleResId, String topText, int bottomTextId, int okTextId, 
			OnCancelListener onCancelHandler, boolean isError){
		showTypedAlertWithListener(activity, titleResId, topText, bottomTextId, okTextId, onCancelHandler, isError ? 0 : 1, null);
	}
	
	/**
	 * @param dialogIconType
	 *            0: error, 1: ok, other: info
	 */
	public static void showCustomAlert(Context context, int dialogLayout, int titleResId, String topText, int bottomTextId, int okTextId, 
			OnCancelListener onCancelHandler, int dialogIconType, final DialogInterface.OnShowListener alertOnShowListen) {
		// Inside an AppCompatActivity the custom alert theme is applied; any other context, such
		// as an application, gets the builder's default theme.
		final Builder alertBuilder;
		if (context instanceof AppCompatActivity) {
			alertBuilder = new Builder(context, R.style.CustomAlertDialogTheme);
		} else {
			alertBuilder = new Builder(context);
		}
		
		alertBuilder.setTitle(titleResId);
		
		final LayoutInflater dialogInflater = LayoutInflater.from(context);
		// A dialogLayout of -1 selects the stock alert layout. A caller's layout may leave out the
		// icon or the text views, which is why each lookup below is null-checked.
		final View dialogView = dialogInflater.inflate(dialogLayout == -1 ? R.layout.alert : dialogLayout, null);

		final ImageView icon = (ImageView) dialogView.findViewById(R.id.alert_dialog_icon);

		if (icon != null) {
			int iconId;
			switch (dialogIconType) {
			case 0:
				iconId = R.drawable.ic_action_error;
				break;
			case 1:
				iconId = R.drawable.ic_action_done;
				break;
			default:
				iconId = R.drawable.ic_action_info;
				break;
			}
			icon.setImageResource(iconId);
		}
		// topText is a ready string while the bottom text is a resource id. A null topText leaves
		// whatever the layout already holds.
		if (topText != null) {
			final TextView topTextView = (TextView) dialogView.findViewById(R.id.alert_dialog_text_top);
			if (topTextView != null)
				topTextView.setText(topText);
		}

		// Callers pass -1 for no bottom text, so only ids of 0 or more are set.
		if (bottomTextId > -1) {
			final TextView textView = (TextView) dialogView.findViewById(R.id.alert_dialog_text_bottom);
			if (textView != null)
				textView.setText(bottomTextId);
		}
		// dialogView was inflated without a parent, so it can be added into the
		// holo_dialog_content wrapper here.
		setDialogContentView(alertBuilder, dialogView);

		// OK cancels rather than dismisses, so onCancelHandler also runs when the user presses OK.
		// In showErrorAndFinish, for example, pressing OK finishes the activity too.
		alertBuilder.setPositiveButton(okTextId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		if (onCancelHandler != null) {
			alertBuilder.setCancelable(true);
			alertBuilder.setOnCancelListener(onCancelHandler);
		}
		final AlertDialog alert = alertBuilder.create();
		alert.setCanceledOnTouchOutside(false);
		// The show listener runs once the dialog's views exist, which lets callers such as
		// showSystemErrorWithOptions reach those views through the dialog.
		if (alertOnShowListen != null) {
			alert.setOnShowListener(alertOnShowListen);
		}
		alert.show();
	}
	
	// Default-layout alert with an explicit icon type and no show listener.
	public static void showTypedAlert(Context context, int titleResId, String topText, int bottomTextId, int okTextId, 
			OnCancelListener onCancelHandler, int dialogIconType){
		showTypedAlertWithListener(context, titleResId, topText, bottomTextId, okTextId, onCancelHandler, dialogIconType, null);
	}

	public static void showTypedAlertWithListener(Context context, int titleResId, String topText, int bottomTextId, int okTextId, 
			OnCancelListener onCancelHandler, int dialogIconType, final DialogInterface.OnShowListener alertOnShowListen) {
		
		// -1 selects the default alert layout inside showCustomAlert.
		showCustomAlert(context, -1, titleResId, topText, bottomTextId, okTextId, onCancelHandler, dialogIconType, alertOnShowListen);
	}
	
	// Error alert titled by titleId with mainTextId on top. bottomTextId is passed on as the OK
	// button label, while the bottom text slot gets -1 and stays empty.
	public static void showErrorAlert(Activity activity, int titleId, int mainTextId, int bottomTextId) {
		showAlertStrings(activity, titleId, mainTextId, -1, bottomTextId, null);
	}
		
	// Resolves mainTextId to a string, or to null for -1, and shows an error-icon alert in the
	// given layout. optionsTextId fills the bottom text view, and bottomTextId is passed on as the
	// OK button label.
	public static void showAlertWithOptions(Activity activity, int dialogLayout, int titleId, int mainTextId,
			int optionsTextId, int bottomTextId, OnCancelListener onCancelHandler, 
			final DialogInterface.OnShowListener alertOnShowListen) {
		
		String topText = mainTextId > -1 ? activity.getString(mainTextId) : null;
		showIconAlert(activity, dialogLayout, titleId, topText, optionsTextId, bottomTextId, onCancelHandler, true, alertOnShowListen);
	}

	// Resolves mainTextId, with -1 meaning no top text, and shows an error-icon alert in the
	// default layout.
	public static void showAlertStrings(Activity activity, int titleId, int mainTextId, int bottomTextId, int okTextId, OnCancelListener onCancelHandler) {		
		String topText = mainTextId > -1 ? activity.getString(mainTextId) : null;
		showMessageAlert(activity, titleId, topText, bottomTextId, okTextId, onCancelHandler, true);
	}
	
	// With onCancel true, the activity finishes whenever the alert is cancelled, which includes
	// pressing OK because that button calls cancel(). With onCancel false the activity stays open.
	public static void showErrorAndFinish(final Activity activity, int titleResId, int messageId, boolean onCancel) {
		OnCancelListener onCancelHandler = null;
		if (onCancel) {
			onCancelHandler = new OnCancelListener() {
				@Override		
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			};
		}
		showAlertStrings(activity, titleResId, messageId, -1, R.string.alert_dialog_button_ok, onCancelHandler);
	}
	
	// Error alert with the standard error title and an OK button.
	public static void showError(Activity activity, int messageId, boolean onCancel) {
		showErrorAndFinish(activity, R.string.alert_dialog_title_error, messageId, onCancel);
	}
	
	public static void showSystemError(final Activity activity, int messageId, boolean onCancel){
		showSystemErrorWithOptions(activity, messageId, onCancel, -1);
	}
	
	// Uses the alert_system layout and fills its bottom view with optionsTextId, or with the
	// default other-options text when -1 is passed. Once the dialog is shown, that text is turned
	// into clickable links.
	public static void showSystemErrorWithOptions(final Activity activity, int messageId, boolean onCancel, int optionsTextId){
		
		OnCancelListener onCancelHandler = null;
		if (onCancel){
			onCancelHandler = new OnCancelListener() {			
				@Override		
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			};
		}
		int optionsText= optionsTextId == -1 ? R.string.system_error_other_options : optionsTextId;
		showAlertWithOptions(activity, R.layout.alert_system, R.string.alert_dialog_title_error, messageId, 
				optionsText, R.string.alert_dialog_button_ok, onCancelHandler, new OnShowListener() {
			@Override
			public void onShow(DialogInterface oDialog) {
				// The listener only receives the dialog, so the view is looked up through it. The
				// resource text set earlier is read back as a plain string and re-rendered as HTML
				// with tappable links.
				AlertDialog dialog = (AlertDialog) oDialog;
				TextView optionsText = (TextView)dialog.findViewById(R.id.alert_dialog_text_bottom);
				if (optionsText != null){
					optionsText.setText(GeoUtils.htmlToSpannable(optionsText.getText().toString()));
					optionsText.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		});
	}
	
	// System-error alert with fixed resources; onCancel decides whether the activity finishes when
	// the alert is cancelled.
	public static void showGenericError(Activity activity, boolean onCancel){
		showSystemError(activity, R.string.alert_dialog_title_error, onCancel);
	}
	
	// Cancels any toast still tracked from an earlier call, so toasts from this helper do not
	// queue up, then shows the new one. A null context only cancels.
	public static void showToast(Context context, int messageRes, int duration) {
		if (currentToast != null) {
			currentToast.cancel();
			currentToast = null;
		}
		if (context != null) {
			currentToast = Toast.makeText(context, messageRes, duration);
			currentToast.show();
		}
	}
	
	// Joins the zone label and the parking option text with a space. For example, "60003" maps to
	// zone "2" and is TRUE in isResidentZone, giving "2 " followed by the trimmed ESRO text. An
	// unknown number such as "60027" gives a lone space, and non-numeric input makes zoneFromCode
	// throw NumberFormatException.
	public static String describePark(Context context, String parkZone) {
		StringBuilder sb = new StringBuilder();
		sb.append(zoneFromCode(parkZone)).append(' ');
		String parkOptionDesc = getParkOptionDescription(context, parkZone);
		sb.append(parkOptionDesc.trim());
		return sb.toString();
	}
	
	// Two-button confirm dialog that returns without showing anything for a null context. The deny
	// button appears only when denyHandler is non-null.
	public static void showConfirmDialog(Context context, String title, String message, String posOption, String negOption, final ResultCallback confirmHandler, final ResultCallback denyHandler){
		if (context == null){
			return;
		}
		showConfirmDialogWithNeutral(context, title, message, posOption, negOption, null, confirmHandler, denyHandler, null);
	}
	
	// Adds an optional neutral button, with no custom content view and no show callback.
	public static void showConfirmDialogWithNeutral(Context context, String title, String message, String posOption, String negOption, String neutOption, 
			final ResultCallback confirmHandler, final ResultCallback denyHandler, final ResultCallback neutHandler){
		
		showMessageDialog(context, title, message, posOption, negOption, neutOption, confirmHandler, denyHandler, neutHandler, null, null);
	}
	
	
	// If the tracked dialog is still showing for the same context, the request is dropped; one
	// from another context is force-dismissed first. Nothing is shown unless title or message is
	// non-null. A null posOption becomes the OK label. The negative button exists only with a
	// denyHandler and uses the cancel label when cancelOption is null.
	public static void showMessageDialog(Context context, String title, String message, String posOption, final String cancelOption, final String neutralOption, 
			final ResultCallback confirmHandler, final ResultCallback denyHandler, final ResultCallback neutralHandler, 
			View contentView, final ResultCallback showHandler){
		
		if (currentDialog != null && currentDialog.isShowing()) {
			if (currentDialog.getContext() == context) {
				return;
			}
			dismissCurrentDialog(context, true);
		}
		if (context == null) {
			return;
		}
		
		if (title != null || message != null){
			Builder diagBuilder = new Builder(context);
			diagBuilder.setTitle(title);
			diagBuilder.setMessage(message);
			
			if (posOption == null) {
				posOption = context.getString(R.string.alert_dialog_button_ok);
			}
			
			// Each button handler clears currentDialog after its callback, so the next
			// showMessageDialog call is not blocked. AlertDialog closes itself after the click.
			OnClickListener ocl = new OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
	            	if (confirmHandler != null) confirmHandler.onHandle(null);
	            	currentDialog = null;
				}
			};
			diagBuilder.setPositiveButton(posOption, ocl);
			
			if (neutralOption != null){
				OnClickListener clickHandler = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		            	if (neutralHandler != null) neutralHandler.onHandle(null);
		            	currentDialog = null;
					}
				};
				diagBuilder.setNeutralButton(neutralOption, clickHandler);
			}
			if (denyHandler != null){
				if (cancelOption == null){
					diagBuilder.setNegativeButton(context.getString(R.string.alert_dialog_button_cancel), new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
			            	if (denyHandler != null) denyHandler.onHandle(null);
			            	currentDialog = null;
						}
					});
				} else {
					diagBuilder.setNegativeButton(cancelOption, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							denyHandler.onHandle(null);
							currentDialog = null;
						}
					});
				}
			}
			if (contentView != null){
				diagBuilder.setView(contentView);
			}
			
			// Stored before show() so the static guard sees it even while it is on screen.
			currentDialog = diagBuilder.create();
			// The show handler receives the DialogInterface as its result.
			if (showHandler != null){
				currentDialog.setOnShowListener(new OnShowListener() {					
					@Override
					public void onShow(DialogInterface dialog) {
						showHandler.onHandle(dialog);
					}
				});
			}
			currentDialog.show();
			// Back-key cancellation is routed to denyHandler too, so deny and cancel look the same
			// to callers. Without a denyHandler, cancelling just closes the dialog.
			if (denyHandler != null){
				currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						denyHandler.onHandle(null);
					}
				});
			}
			currentDialog.setCanceledOnTouchOutside(false);
		}		
	}
	
	
	
	// Asks for a plate in an EditText and, on OK, passes the untrimmed text to resultHandler.
	// Blank or whitespace-only text is not passed on, though the dialog still closes.
	public static void showAddPlateDialog(Context context, final ResultCallback resultHandler){
		LayoutInflater inflater =LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.park_add_plate, null);
		final EditText plateEdit = (EditText) contentView.findViewById(R.id.ParkAddPlateEdit);
		
		

		Builder addPlateBuilder = new Builder(context);
		addPlateBuilder.setTitle(R.string.park_add_plate);
		
		setDialogContentView(addPlateBuilder, contentView);
		OnClickListener confirmClick = new OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String txt = plateEdit.getText().toString();
				if (txt != null && txt.trim().length() > 0){
					resultHandler.onHandle(txt);
				}
			}
		};
		addPlateBuilder.setPositiveButton(R.string.alert_dialog_button_ok, confirmClick);
		OnClickListener cancelClick = new OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		addPlateBuilder.setNegativeButton(R.string.alert_dialog_button_cancel, cancelClick);
		final AlertDialog dialog = addPlateBuilder.create();

		// Whenever the field gains focus, the soft keyboard is forced visible for this dialog's
		// window.
		plateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		// Buttons exist only after show(), so OK is disabled here rather than earlier. It is
		// re-enabled whenever the field is non-empty, spaces included.
		final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setEnabled(false);
		plateEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				okButton.setEnabled(s.length() > 0);
			}
		});
	}	
	
	// Help dialog whose phone, mail, office key and manual entries are rendered as tappable HTML
	// links.
	private static void showHelpDialog(Activity activity){
		Builder helpBuilder = new Builder(activity);
		helpBuilder.setTitle(R.string.alert_dialog_title_help);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View helpView = inflater.inflate(R.layout.help_dialog, null);
		setLinkTextRes(activity, helpView, R.id.help_dialog_phone, R.string.help_dialog_phone);
		setLinkTextRes(activity, helpView, R.id.help_dialog_mail, R.string.help_dialog_mail);
		setLinkTextRes(activity, helpView, R.id.help_dialog_office_key, R.string.help_dialog_office_key);
		setLinkTextRes(activity, helpView, R.id.help_dialog_manual, R.string.help_dialog_manual);
		setDialogContentView(helpBuilder, helpView);
		helpBuilder.setPositiveButton(R.string.alert_dialog_button_ok, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		Dialog dialog = helpBuilder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	// Wires the help button when the layout has one; screens without it are left untouched.
	private static void setupHelpButton(final Activity activity){
		View helpButton = activity.findViewById(R.id.button_help);
		if (helpButton == null){
			return;
		}
		helpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHelpDialog(activity);
			}
		});
	}
	
	// Wraps a resource message in holo_dialog_content. If that layout has no dialog_message view,
	// a plain TextView is created and appended; otherwise the existing one is made visible.
	// setView replaces any view set earlier on the builder.
	public static void setDialogMessageRes(Builder builder, int messageRes){
		View contentView = LayoutInflater.from(builder.getContext()).inflate(R.layout.holo_dialog_content, null);
        LinearLayout contentHolderPanel = (LinearLayout) contentView.findViewById(R.id.dialog_content);
        TextView dialogMessageTextView = (TextView) contentHolderPanel.findViewById(R.id.dialog_message);
        if (dialogMessageTextView == null) {
            dialogMessageTextView = new TextView(builder.getContext());
            contentHolderPanel.addView(dialogMessageTextView);
        } else {
            dialogMessageTextView.setVisibility(View.VISIBLE);
        }
        dialogMessageTextView.setText(messageRes);
		builder.setView(contentView);
	}
	
	// Maps a numeric park-zone code to a zone label in pairs: 60001 and 60002 give "1", 60003 and
	// 60004 give "2", and so on up to 60025/60026 giving "13", while 60029 and 60030 give "15".
	// Any other number gives an empty string, and non-numeric input makes parseInt throw
	// NumberFormatException.
	public static String zoneFromCode(String parkZone){
		int pz = Integer.parseInt(parkZone);		
		String zone = null;
		switch (pz) {
		case 60001:
		case 60002:
			zone = "1";
			break;
		case 60003:
		case 60004:
			zone = "2";
			break;
		case 60005:
		case 60006:
			zone = "3";
			break;
		case 60007:
		case 60008:
			zone = "4";
			break;
		case 60009:
		case 60010:
			zone = "5";
			break;
		case 60011:
		case 60012:
			zone = "6";
			break;
		case 60013:
		case 60014:
			zone = "7";
			break;
		case 60015:
		case 60016:
			zone = "8";
			break;
		case 60017:
		case 60018:
			zone = "9";
			break;
		case 60019:
		case 60020:
			zone = "10";
			break;
		case 60021:
		case 60022:
			zone = "11";
			break;
		case 60023:
		case 60024:
			zone = "12";
			break;
		case 60025:
		case 60026:
			zone = "13";
			break;
		case 60029:
		case 60030:
			zone = "15";
			break;
		default:
			zone = "";
		}
		return zone;
	}
	
	// Puts content inside the dialog_content panel of holo_dialog_content and sets that wrapper as
	// the builder's view. content must not already have a parent, or addView throws.
	public static void setDialogContentView(Builder builder, View content){
		LayoutInflater inflater = LayoutInflater.from(builder.getContext());
		View helpView = inflater.inflate(R.layout.holo_dialog_content, null);
        LinearLayout contentHolderPanel = (LinearLayout) helpView.findViewById(R.id.dialog_content);
		contentHolderPanel.addView(content);
		builder.setView(helpView);
	}

	
	// Returns the ESRO description when isResidentZone gives TRUE and the ESRE one when it gives
	// FALSE. Codes it does not know or cannot parse give an empty string.
	public static String getParkOptionDescription(Context context, String parkingZone){
		Boolean residenteZone = isResidentZone(parkingZone);
		int strId;
		if (residenteZone == null){
			return "";
		}
		if (residenteZone.booleanValue()){
			strId = R.string.park_option_desc_ESRO_non_resident_rot;
		} else {
			strId = R.string.park_option_desc_ESRE_non_resident_rot;
		}
		return context.getString(strId);
	}
	
	// Same as setDialogMessageRes but for a CharSequence, so styled text keeps its spans.
	public static void setDialogMessage(Builder builder, CharSequence message){
		View contentView = LayoutInflater.from(builder.getContext()).inflate(R.layout.holo_dialog_content, null);
        LinearLayout contentHolderPanel = (LinearLayout) contentView.findViewById(R.id.dialog_content);
        TextView dialogMessageTextView = (TextView) contentHolderPanel.findViewById(R.id.dialog_message);
        if (dialogMessageTextView == null) {
            dialogMessageTextView = new TextView(builder.getContext());
            contentHolderPanel.addView(dialogMessageTextView);
        } else {
            dialogMessageTextView.setVisibility(View.VISIBLE);
        }
        dialogMessageTextView.setText(message);
		builder.setView(contentView);
	}
	
	// List row that delegates Checkable to its radio button, so a ListView in choice mode can
	// check and uncheck rows through it.
	public static class CheckableItemView extends RelativeLayout implements Checkable {		
		RadioButton radioButton;
		TextView textView;
		Context context;
		View contentView;
		
		public CheckableItemView(Context context) {
			super(context);
			this.context = context;
			// Inflating with this as root attaches the layout to this view and returns this, so
			// contentView is the row itself.
			contentView = View.inflate(context, R.layout.simple_checkable_list_item, this);
			bindViews(contentView);
		}
		
		private void bindViews(View container){
			radioButton = (RadioButton) container.findViewById(R.id.radiobutton);
			textView = (TextView) container.findViewById(R.id.text1);
		}

		@Override
		public boolean isChecked() {
			return radioButton.isChecked();
		}

		@Override
		public void setChecked(boolean checked) {
			radioButton.setChecked(checked);
		}

		@Override
		public void toggle() {
			radioButton.toggle();		
		}

		public void setText(String value) {
			textView.setText(value);
		}
	}
	
	// On API 26+ it uses the platform NotificationManager and treats a missing service as
	// disabled. Older versions ask NotificationManagerCompat.
	public static boolean areNotificationsEnabled(Context context){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    return (nm != null && nm.areNotificationsEnabled());
		}
		final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		return nm.areNotificationsEnabled();
	}
	
	// Single-channel form of checkNotificationChannels.
	public static boolean checkNotificationChannel(Context context, String channelName, String channelId, boolean prompt){
		return checkNotificationChannels(context, new String[] {channelName}, new String[]{channelId}, prompt);
	}
	
	// Returns false when app notifications are off, prompting for the app settings if asked.
	// Otherwise it checks the channels, creates them only when context is an Application, and
	// checks again. If they are still off, it returns false after an optional channel-settings
	// prompt.
	public static boolean checkNotificationChannels(Context context, String[] channelNames, String[] channelIds, boolean prompt){
		if (!areNotificationsEnabled(context)){
			if (prompt){
				promptNotificationSettings(context, channelIds);
			}
			return false;
		}
		boolean result = true;
		if (!areChannelsEnabled(context, channelIds)){
			if (context instanceof Application){
				createNotificationChannels(context, channelNames, channelIds);
			}
			
			if (!areChannelsEnabled(context, channelIds)){
				if (prompt){
					showNotificationSettingsDialog(context, R.string.notifications_disabled_title, R.string.notifications_channel_disabled_msg, channelIds);
				}
				result = false;
			}
		}
		return result;
	}
	
	// Calls grantedHandler when every permission is already granted, including for a null or empty
	// array. If any permission is denied, it requests directly unless the system wants a rationale
	// or explainFirst is set. In those cases a confirm dialog asks first: its grant button starts
	// the request, and deny or back goes to deniedHandler.
	public static void requestPermissionsWithRationale(final Activity activity, final String[] permissions, final int permissionCode, 
			String title, String message, boolean explainFirst, final ResultCallback grantedHandler, ResultCallback deniedHandler){
		

		boolean denied = false;
		if (permissions != null && permissions.length > 0){
			for (String permission : permissions) {
				// Stops at the first permission not granted, leaving denied true.
				denied = androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
				if (denied){
					break;
				}
			}
		}
		if (denied){
			boolean showRationale = false;
			
			for (String permission : permissions) {
				showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
				if (showRationale){
					break;
				}
			}
			
			// Results of requestPermissions arrive in the activity's onRequestPermissionsResult
			// under permissionCode, not through these callbacks.
			if (!showRationale && !explainFirst){
				ActivityCompat.requestPermissions(activity, permissions, permissionCode);
				return;
			}
			
			if (title == null){
				title = activity.getString(R.string.dialog_permission_needed_title);
			}
			// The default message lists each permission string on its own line after a dash; for
			// example, the camera permission adds "\n-android.permission.CAMERA".
			if (message == null){
				StringBuilder sb = new StringBuilder(activity.getString(R.string.dialog_permission_needed_message));
				
				for (String permission : permissions) {
					sb.append("\n-").append(permission);
				}
				message = sb.toString();
			}
			// showConfirmDialog adds the deny button only when deniedHandler is non-null.
			showConfirmDialog(activity, title, message, 
					activity.getString(R.string.alert_dialog_button_grant_permission), 
					activity.getString(R.string.alert_dialog_deny_permission),  
					new ResultCallback() {
						@Override
						public void onHandle(Object result) {
							ActivityCompat.requestPermissions(activity, permissions, permissionCode);
						}
					}, deniedHandler);
		} else {
			if (grantedHandler != null){
				grantedHandler.onHandle(null);
			}
		}
	}
	
	// Opens AboutActivity on tap, leaving the current screen on the back stack.
	private static void setupAboutButton(final Activity activity){
		View view = activity.findViewById(R.id.button_about);
		if (view == null) {
			return;
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(activity, AboutActivity.class);
				activity.startActivity(i);
			}
		});
	}
	
	// Shows the logout button only when logged in. Its companion view turns INVISIBLE, keeping its
	// space, when logged in and not already GONE, and turns GONE otherwise.
	private static void setupLogoutButton(final Activity activity, boolean loggedIn){
		View view = activity.findViewById(R.id.button_logout);
		View foo = activity.findViewById(R.id.button_logout_foo);
		
		if (view == null) {
			return;
		}
		view.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
		
		foo.setVisibility(loggedIn && foo.getVisibility() != View.GONE ? View.INVISIBLE : View.GONE);		
		// Logout goes to LoginActivity with autoLogin set to false and closes the current screen.
		// When logged out, no listener is attached.
		if (loggedIn) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(activity, LoginActivity.class);
					i.putExtra("autoLogin", false);
					activity.startActivity(i);
					activity.finish();
				}
			});
		}
	}
	
	// Wires the help, about and logout buttons; each step returns quietly when its button is
	// absent.
	public static void setupMenuButtons(final Activity activity, boolean isLoggedIn){
		setupHelpButton(activity);
		setupAboutButton(activity);
		setupLogoutButton(activity, isLoggedIn);
	}
	
	// Callback for dialog outcomes. Button and permission handlers pass null, the show handler
	// passes the dialog, and the plate dialog passes the entered text.
	public static interface ResultCallback {
		
		public void onHandle(Object result);
	}
	
	// Creates one channel with default importance and red lights; a null or empty id skips it.
	// Calling createNotificationChannel on an id that already exists does not reset the importance
	// the user chose.
	public static void createNotificationChannel(Context context, String channelName, String channelId) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (channelId != null && !channelId.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;			
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
				channel.enableLights(true);
				channel.setLightColor(Color.RED);

				notificationManager.createNotificationChannel(channel);
			}			
		}
	}
	
	// Creates channels pairwise by index. Nothing is created when context is null, or when the
	// arrays are null, empty or of different lengths.
	public static void createNotificationChannels(Context context, String[] channelNames, String[] channelIds){
		if (context == null || channelIds == null || channelIds.length <= 0 || channelNames == null 
				|| channelNames.length != channelIds.length) {
			return;
		}
		for (int i = 0; i < channelIds.length; i++) {		
			createNotificationChannel(context, channelNames[i], channelIds[i]);
		}
	}
	
	// Returns {width, height} of the default display in pixels. API 13+ reads them through a
	// Point; older versions use the per-axis getters.
	public static Integer[] getScreenSize(Activity activity) {
		Integer[] v = new Integer[2];
		final Display display = activity.getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			final Point size = new Point();
			display.getSize(size);
			v[0] = size.x;
			v[1] = size.y;
		} else {
			v[0] = display.getWidth();
			v[1] = display.getHeight();
		}
		return v;
	}
	
	// Divides by 100 and prints two decimals in the default locale. For example, 1250 gives 12.50,
	// or 12,50 where a comma is the decimal separator, and -5 gives -0.05.
	public static String formatEuros(int cents){
		float euros = (float)cents / 100.0f;
		return String.format("%.02f", euros);
	}
	
	// Dismisses the tracked dialog when it is showing and belongs to context, or regardless of
	// owner when forcingDismiss is true, then clears the reference.
	public static void dismissCurrentDialog(Context context, boolean forcingDismiss) {
		if (currentDialog != null && currentDialog.isShowing()) {
			if (currentDialog.getContext() == context || forcingDismiss) {
				currentDialog.dismiss();
				currentDialog = null;
			}
		}
	}
	
	// On API 26+, each non-empty id must exist and have an importance other than NONE. Empty ids
	// are skipped, and when app notifications are off globally no channel is checked and the
	// result is true. For example, {"a", ""} with no channel "a" gives false. Before API 26 the
	// app-wide switch decides.
	public static boolean areChannelsEnabled(Context context, String[] channelIds) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (channelIds != null){
				for (String id : channelIds) {
					if (!TextUtils.isEmpty(id)){
						final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						boolean enabled = (nm != null && nm.areNotificationsEnabled());
						if (enabled){
							NotificationChannel channel = nm.getNotificationChannel(id);
							if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
								return false;
							}
						}
					}
				}
			}
			return true;
		}
		final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		return nm.areNotificationsEnabled();
	}
	
	// True when an active network is connected or still connecting. A missing ConnectivityManager
	// or no active network gives false.
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null){
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()){
				return true;
			}
		}
		return false;
	}
	
	// TRUE for odd codes 60001–60025 plus 60029 and 70001, and FALSE for even codes 60002–60026
	// plus 60030 and 70002. Anything else, including text that is not an integer, gives null. For
	// example, "60007" gives TRUE and "60008" gives FALSE.
	public static Boolean isResidentZone(String parkZone){
		int pz;
		try {
			pz = Integer.parseInt(parkZone);
		} catch (Exception ex){
			return null;
		}
		
		switch (pz) {
		case 60001:
		case 60003:
		case 60005:
		case 60007:
		case 60009:
		case 60011:
		case 60013:
		case 60015:
		case 60017:
		case 60019:
		case 60021:
		case 60023:
		case 60025:
			return Boolean.TRUE;
		case 60002:
		case 60004:
		case 60006:
		case 60008:
		case 60010:
		case 60012:
		case 60014:
		case 60016:
		case 60018:
		case 60020:
		case 60022:
		case 60024:
		case 60026:
			return Boolean.FALSE;
		case 60029:
			return Boolean.TRUE;
		case 60030:
			return Boolean.FALSE;
		case 70001:
			return Boolean.TRUE;
		case 70002:
			return Boolean.FALSE;
		}
		return null;
	}
	
	// Null or empty input is rejected before the platform email pattern is tried.
	public static final boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	// Logs under the activity's simple class name, then maps error code -21 to the username
	// message and -22 to the mail message; any other code shows the system error alert. None of
	// these alerts finishes the activity.
	public static void handleRegisterError(Activity activity, int titleId, String message, Throwable t, int errorCode){
		Log.e(activity.getClass().getSimpleName(), message, t);
		switch (errorCode) {
		case -21:
			DialogUtils.showErrorAndFinish(activity, titleId, R.string.error_user_register_failed_username, false);
			break;
		case -22:
			DialogUtils.showErrorAndFinish(activity, titleId, R.string.error_user_register_failed_mail, false);
			break;

		default:
			DialogUtils.showSystemError(activity, titleId, false);
			break;
		}
	}
	
	// Shows a dialog whose positive button opens a notification settings screen and whose neutral
	// button, labelled cancel, does nothing. A null titleId or bodyId falls back to the default
	// disabled-notifications texts. Any exception while building the dialog is only printed.
	public static void showNotificationSettingsDialog(final Context context, Integer titleId, Integer bodyId, final String[] optChannelIds){
		try {
			ResultCallback doNothing = new ResultCallback() {
				@Override
				public void onHandle(Object result) {
					
				}
			};
			showMessageDialog(context, 
					context.getString(titleId != null ? titleId : R.string.notifications_disabled_title), context.getString(bodyId != null ? bodyId : R.string.notifications_disabled_msg), 
					context.getString(R.string.go_to_notification_settings), null, context.getString(R.string.alert_dialog_button_cancel), 
					new ResultCallback() {
	                   @Override
	                   public void onHandle(Object result) {
	                	   Intent intent = new Intent();
	                	   // On API 26+, a single channel id with notifications on opens that
	                	   // channel's page; otherwise the app notification page opens.
	                	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	                		   NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	       					   boolean notifEnabled = manager.areNotificationsEnabled();
	       					   if (notifEnabled && optChannelIds != null && optChannelIds.length == 1){
	       						   	intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
	       						   	String channelId = optChannelIds[0];
	       						   	if (channelId != null){
	       						   		intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
	       						   	}
	       					   } else {
	       						   intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
	       					   }
	       					   intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
	                	   } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
	                		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
		                		   intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
		                		   intent.putExtra("app_package", context.getPackageName());
		                		   intent.putExtra("app_uid", context.getApplicationInfo().uid);
	                		   } else {
	                			   intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
	                			   
	                			   intent.addCategory("android.intent.category.DEFAULT");
	                			   intent.setData(Uri.parse("package:" + context.getPackageName()));
	                		   }
	                	   } else {
	                		   intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
	                		   intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
	                	   }
	                	   
	                	   // The screen is launched only from an Activity context. From any other
	                	   // context the button closes the dialog without opening settings.
	                	   if (context instanceof Activity){
	                		   ((Activity)context).startActivityForResult(intent, 0);
	                	   }
	                   }
	               }, null, doNothing, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Prompts with the default notifications-disabled title and body.
	public static void promptNotificationSettings(final Context context, final String[] optChannelIds){	
		showNotificationSettingsDialog(context, null, null, optChannelIds);
	}
	
	// Returns null and prints the stack trace when the text does not match the formatter's
	// pattern.
	public static Date parseDate(SimpleDateFormat formatter, String date){
		Date result;
		try {
			result = formatter.parse(date);
		} catch (ParseException e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}
	
	// Adapter whose rows are always CheckableItemView. The res layout id goes only to
	// ArrayAdapter, and recycled rows are reused after their text is reset.
	public static class CheckableAdapter extends ArrayAdapter<String> {
		
		public CheckableAdapter(Context context, int res, String[] items) {
			super(context, res, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = getItem(position);
			CheckableItemView textView = (CheckableItemView) convertView;
			if (textView == null) {
				textView = new CheckableItemView(parent.getContext());
			}
			
			textView.setText(item);			
			return textView;
		}
	}
}
