/*
 * Abstract contract for the shared progress dialog driven by DialogManager. isVisibleRequested
 * reports a wish to be visible, kept apart from isShowing, which reports the actual window state.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;

public abstract class BaseProgressHandler {
	public abstract void dismiss();
	public abstract void create(Activity activity);
	public abstract void setMessage(String message);
	public abstract boolean isShowing();
	public abstract void show();
	public abstract void hide();
	public abstract void setVisible(boolean visible);
	public abstract boolean isVisibleRequested();
	public abstract void setOnCancelListener(
            DialogInterface.OnCancelListener listener);
	
}
