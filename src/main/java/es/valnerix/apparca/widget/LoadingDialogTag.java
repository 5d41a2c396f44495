package es.valnerix.apparca.widget;

import android.app.Activity;

/**
 * Progress dialog of local loading work, which cannot be cancelled.
 */
public class LoadingDialogTag extends DialogTag {

	@Override
	public void attach(Activity activity) {
		super.attach(activity);
		dialog.setCancelable(false);
	}
}
