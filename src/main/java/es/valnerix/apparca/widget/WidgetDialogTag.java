package es.valnerix.apparca.widget;

import android.app.Activity;

/**
 * Small progress dialog of local work (e.g. stored accounts update), which cannot be cancelled.
 */
public class WidgetDialogTag extends DialogTag {

	@Override
	public void attach(Activity activity) {
		super.attach(activity);
		dialog.setCancelable(false);
	}
}
