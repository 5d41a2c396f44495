/*
 * Declares the calls used to drive a progress indicator: create it for an activity, show, hide and
 * resume it, report readiness, set its message, dismiss it and listen for cancellation.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;

public abstract class ProgressHandler {

	public abstract void create(Activity activity);

	public abstract void show();

	public abstract boolean isReady();

	public abstract void hide();

	public abstract void resume(boolean wasShowing);

	public abstract void setMessage(String message);

	public abstract void dismiss();

	public abstract void setOnCancelListener(DialogInterface.OnCancelListener cancelListener);

	public abstract boolean isShowing();

}
