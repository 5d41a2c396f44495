package es.valnerix.apparca.widget;

import android.app.Activity;
import android.app.Dialog;

import com.sylerio.android.dialog.ProgressDialogHandler;

/**
 * Progress dialog of the app's screens (a ProgressHandler for DialogManager).
 * Subclasses adapt the dialog in attach(), after calling super.attach().
 */
public class DialogTag extends ProgressDialogHandler {

	protected Dialog dialog;

	public void attach(Activity activity) {
		super.create(activity);
		dialog = progressDialog;
	}

	@Override
	public void create(Activity activity) {
		attach(activity);
	}
}
