/*
 * Static helpers used across the app: an error dialog with one OK button, a check for a connected
 * network, dp-to-pixel conversion, and an HTTP client and request header for the data service.
 */
package com.sylerio.farmaciasahorazgz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Alert dialogs, network state and the HTTP client the app's requests share.
 */
public class AlertDialogs {

	public static void showError(Activity activity, int titleResId, int messageResId) {
		// A null listener on the OK button just dismisses the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(titleResId)
				.setMessage(messageResId)
				.setPositiveButton(R.string.alert_dialog_button_ok, null)
				.show();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * Converts each value from dp to pixels.
	 */
	public static int[] toPixels(int[] dips, Context context) {
		int[] pixels = new int[dips.length];
		for (int i = 0; i < dips.length; i++) {
			// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.33 is
			// 3.99, and 3.99 + 0.5 = 4.49, which gives 4.
			pixels[i] = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips[i], context.getResources().getDisplayMetrics()) + 0.5f);
		}
		return pixels;
	}

	public static HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		// 10 s to connect and 20 s to wait for data; a request exceeding either fails with an
		// exception.
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		return new DefaultHttpClient(params);
	}

	public static void prepareRequest(HttpGet request) {
		request.addHeader("Accept", "application/json");
	}
}
