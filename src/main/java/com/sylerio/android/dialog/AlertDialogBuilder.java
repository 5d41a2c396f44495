/*
 * Implements DialogBuilder over the platform AlertDialog.Builder: setActivity creates the wrapped
 * builder, the setters forward to it, and show builds and displays the dialog.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AlertDialogBuilder extends DialogBuilder {

	AlertDialog.Builder builder;

	@Override
	public void setActivity(Activity act) {
		// Must run before any other method, since each of them dereferences this builder; calling
		// it again discards earlier settings.
		builder = new AlertDialog.Builder(act);
	}

	@Override
	public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(text, listener);
	}

	@Override
	public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(text, listener);
	}

	@Override
	public void setTitle(String title) {
		builder.setTitle(title);
	}

	@Override
	public void show() {
		builder.create().show();
	}

	@Override
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		// Cancelable is forced on so that the listener can fire.
		builder.setCancelable(true);
		builder.setOnCancelListener(listener);
		
	}

	@Override
	public void setMessage(CharSequence message) {
		builder.setMessage(message);
	}

}
