/*
 * Static helpers around one shared ProgressDialog, plus a dp-to-pixel conversion. getDialog
 * creates or reuses the dialog, showDialog shows it, and dismissDialog closes it and drops the
 * reference so that the next getDialog builds a fresh one.
 */
package com.sylerio.ar.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

public class ProgressHelper {

	public static boolean isLoading = false;

	/**
	 * Scales by densityDpi over the 160 dpi baseline, so at 320 dpi 10 dp gives 20 px.
	 */
	public static float dpToPx(float dp, Context context) {
		return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}
	
	public static ProgressDialog getDialog(Context c){
		// One dialog is shared while it shows; one that doesn't, as after back cancelled it, is
		// made anew with the caller's context.
		if(dialog==null || !dialog.isShowing()){
			dialog= new ProgressDialog(c);
			dialog.setMessage("Loading...");
			dialog.setCancelable(true);
		}
		return dialog;
	}
	public static boolean isShowing(){
		if(dialog!=null)
			return dialog.isShowing();	
		return false;
	}
	/**
	 * Nulling the field after dismiss makes the next getDialog build a new dialog with that
	 * caller's context.
	 */
	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			Log.d("CloseInstance dialog",
					"CloseInstance dialog " + dialog.getClass().getName());
			dialog.dismiss();
			dialog=null;
		}
	}
	
	/**
	 * Does nothing until a dialog exists, so getDialog must be called first. Calling run()
	 * directly starts no thread, so show() executes synchronously on the caller's thread.
	 */
	public static void showDialog(final Context c) {
		if (dialog != null) {
			Log.d("show dialog","show dialog");
			HandlerThread dialogThread = new HandlerThread("Dialog",
					Process.THREAD_PRIORITY_URGENT_DISPLAY) {
				@Override
				public void run() {
					getDialog(c).show();
				}
			};
			dialogThread.isDaemon();
			dialogThread.run();
		}
	}
	private static ProgressDialog dialog = null;
}
