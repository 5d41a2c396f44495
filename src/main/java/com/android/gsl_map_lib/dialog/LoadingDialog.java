/*
 * Builds and shows a loading dialog whose style, layout and text view are looked up by name in the
 * calling app's resources at runtime. The shorter show overloads pass false or null for omitted
 * arguments and delegate to the six-argument version.
 */
package com.android.gsl_map_lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

public class LoadingDialog extends Dialog{
	
	public LoadingDialog(Context context){
		// getIdentifier returns 0 when no style of that name exists, and Dialog then falls back to
		// its default theme.
		super(context, context.getResources().getIdentifier("loadingDialogStyle", "style", context.getPackageName()));
	}

	public static LoadingDialog show(Context context, CharSequence title, CharSequence message){
		return show(context, title, message, false);
	}
	
	public static LoadingDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate){
		return show(context, title, message, indeterminate, false, null);
	}

	public static LoadingDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable){
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static LoadingDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
		LoadingDialog dialog = new LoadingDialog(context);
		if(title != "")
			dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.setContentView(context.getResources().getIdentifier("custom_loading_dialog", "layout", context.getPackageName()));
		// The layout must hold a TextView with id text; otherwise findViewById returns null and
		// setText below throws.
		TextView loadingTextView = (TextView)dialog.findViewById(context.getResources().getIdentifier("text", "id", context.getPackageName()));
		loadingTextView.setText(message);
		// The dialog is already showing when returned, so callers only need to dismiss it.
		dialog.show();
		return dialog;
	}
}
