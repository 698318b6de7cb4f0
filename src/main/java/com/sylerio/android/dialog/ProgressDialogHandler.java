/*
 * Implements BaseProgressHandler with a platform ProgressDialog. create builds the dialog and the
 * other methods forward to it. visibleRequested records whether the dialog may appear: hide clears
 * it and dismisses the dialog, and setVisible sets it again.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class ProgressDialogHandler extends BaseProgressHandler {
	ProgressDialog progressDialog;
	boolean visibleRequested = true;

	@Override
	public void dismiss() {
		progressDialog.dismiss();
	}

	@Override
	public void create(Activity activity) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle("");
		// The back button may cancel the dialog, which reaches the listener set through
		// setOnCancelListener. Touches outside the dialog do not cancel it.
		progressDialog.setCancelable(true);
		progressDialog
				.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);

	}

	@Override
	public void setMessage(String message) {
		progressDialog.setMessage(message);
	}

	@Override
	public boolean isShowing() {
		return progressDialog.isShowing();
	}

	@Override
	public void show() {
		progressDialog.show();
	}

	@Override
	public void hide() {
		// Clearing the flag first makes DialogManager.showMessage skip its show call while the
		// dialog is hidden.
		visibleRequested = false;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}		
	}

	@Override
	public boolean isVisibleRequested() {
		return visibleRequested;
	}

	@Override
	public void setVisible(boolean visible) {
		// The flag becomes true even when visible is false; only the show call depends on visible.
		visibleRequested = true;
		if (progressDialog != null && visible) {
			progressDialog.show();
		}
	}

	@Override
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		progressDialog.setOnCancelListener(listener);		
	}

}
