/*
 * Backs the progress contract with an indeterminate, cancelable ProgressDialog that ignores
 * touches outside it. The ready flag is cleared on hide and set again on resume, and resume shows
 * the dialog again only if it was showing before.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class ProgressDialogHandler extends ProgressHandler {

	protected ProgressDialog progressDialog;
	boolean ready = true;

	@Override
	public void create(Activity activity) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle("");
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void show() {
		// create must run first, because show, setMessage, dismiss, setOnCancelListener and
		// isShowing do not check for a missing dialog.
		progressDialog.show();
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void hide() {
		ready = false;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void resume(boolean wasShowing) {
		ready = true;
		if (progressDialog != null && wasShowing) {
			progressDialog.show();
		}
	}

	@Override
	public void setMessage(String message) {
		progressDialog.setMessage(message);
	}

	@Override
	public void dismiss() {
		progressDialog.dismiss();
	}

	@Override
	public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
		progressDialog.setOnCancelListener(cancelListener);
	}

	@Override
	public boolean isShowing() {
		return progressDialog.isShowing();
	}
}
