/*
 * Declares an abstract dialog-building contract: a caller supplies an activity, configures title,
 * message, buttons and a cancel listener, then calls show; AlertDialogBuilder implements it over
 * the platform builder.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;

public abstract class DialogBuilder {

	public abstract void setPositiveButton(CharSequence text,
			DialogInterface.OnClickListener listener);

	public abstract void setNegativeButton(CharSequence text,
			DialogInterface.OnClickListener listener);

	public abstract void setTitle(String title);

	public abstract void show();

	public abstract void setOnCancelListener(DialogInterface.OnCancelListener listener);

	public abstract void setMessage(CharSequence message);

	public abstract void setActivity(Activity act);

}
