/*
 * Abstract contract for a simple dialog with a title, a message, positive and negative buttons and
 * a cancel listener. AlertDialogBuilder fulfils it by forwarding each call to the platform
 * builder.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog building interface; attach must be called before any setter or show.
 */
public abstract  class BaseDialogBuilder {
	public abstract void attach(Activity activity);
	public abstract void show(); 
	
	public abstract void setMessage(CharSequence message);
	public abstract void setTitle(String title);
	
	public abstract void setNegativeButton(CharSequence negativeButtonText,
			final DialogInterface.OnClickListener listener);
	public abstract void setPositiveButton(CharSequence okButtonText,
			final DialogInterface.OnClickListener listener);	
	public abstract void setOnCancelListener(
	        DialogInterface.OnCancelListener listener);
}
