/*
 * Implements BaseDialogBuilder on top of the platform AlertDialog.Builder. attach creates the
 * wrapped builder, each setter forwards to it, and show builds and displays the dialog. builder
 * stays null until attach runs.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AlertDialogBuilder extends BaseDialogBuilder {
	AlertDialog.Builder builder;
	
	@Override
	public void show() {
		// Each call creates a new dialog from the builder's settings at that moment.
		builder.create().show();
	}

	@Override
	public void attach(Activity activity) {
		builder = new AlertDialog.Builder(activity);		
	}
	
	@Override
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		// Cancelling is enabled whenever a cancel listener is set, so back-press cancellation can
		// reach the listener.
		builder.setCancelable(true);
		builder.setOnCancelListener(listener);					
	}

	@Override
	public void setMessage(CharSequence message) {
		builder.setMessage(message);
	}

	@Override
	public void setNegativeButton(CharSequence negativeButtonText,
			DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(negativeButtonText, listener);
	}

	@Override
	public void setTitle(String title) {
		builder.setTitle(title);
	}

	@Override
	public void setPositiveButton(CharSequence okButtonText,
			DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(okButtonText, listener);
	}	
	
	
	
}
