/*
 * Creates and shows a dialog whose style, layout and message view are all looked up by resource
 * name at run time in the calling context's package. show() builds the dialog, applies the title,
 * cancel behaviour and message, displays it and returns it to the caller.
 */
package com.android.gsl_map_lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.TextView;

public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context) {
		super(context, context.getResources().getIdentifier("loadingDialogStyle", "style", context.getPackageName()));
	}
	
	public static LoadingDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		LoadingDialog dialog = new LoadingDialog(context);
		// An empty title is skipped.
		if(!TextUtils.isEmpty(title)) dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.setContentView( context.getResources().getIdentifier("custom_loading_dialog", "layout", context.getPackageName()) );
		// The layout must contain a TextView with id "text"; the message is shown there, and a
		// null message leaves it empty.
		TextView tv = (TextView) dialog.findViewById( context.getResources().getIdentifier("text", "id", context.getPackageName()) );
		tv.setText(message);
		
		dialog.show();
		return dialog;
	}
}
