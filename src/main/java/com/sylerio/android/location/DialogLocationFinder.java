package com.sylerio.android.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

/**
 * A location finder that, with every provider disabled, offers the location settings in a
 * dialog, and falls back when the user declines or still enables none.
 */
public abstract class DialogLocationFinder extends LocationFinder {

	/**
	 * Implemented by the finder's owner. This class itself calls only acceptLocation and
	 * showLocation, and only on forced requests.
	 */
	public interface LocationCallback {
		boolean acceptLocation(Location location);

		void onLocationUpdated(Location location, boolean fix);

		void onLocationZoomed(Location location, int zoom);

		boolean isLoading();

		void setLoading(boolean loading);

		void showLocation(Location location);
	}

	private final Activity activity;
	private final int requestCode;
	protected final LocationCallback callback;

	public DialogLocationFinder(Activity activity, int requestCode, LocationCallback callback) {
		super(activity);
		this.activity = activity;
		this.requestCode = requestCode;
		this.callback = callback;
	}

	/**
	 * A forced request ends by showing the fix to the callback, when the callback accepts it.
	 */
	@Override
	public void requestLocation(boolean force) {
		super.requestLocation(force);
		Location fix = getLastLocation();
		// The last location is stored for every fix, including ones the filter rejected, so the
		// callback checks it again before showing it.
		if (force && fix != null && callback.acceptLocation(fix))
			callback.showLocation(fix);
	}

	@Override
	public void connect() {
		if (hasProvider()) {
			super.connect();
			return;
		}
		// A child activity hosted by a LocalActivityManager cannot own a dialog window, so its
		// parent is used when there is one.
		new AlertDialog.Builder(activity.getParent() != null ? activity.getParent() : activity)
				.setTitle(com.sylerio.farmaciasahorazgz.R.string.location_dialog_title)
				.setMessage(com.sylerio.farmaciasahorazgz.R.string.location_dialog_message)
				.setPositiveButton(com.sylerio.farmaciasahorazgz.R.string.location_dialog_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The answer arrives in onActivityResult below, which the activity must
						// forward with this request code.
						activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
					}
				})
				.setNegativeButton(com.sylerio.farmaciasahorazgz.R.string.location_dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fallBack();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Closing the dialog with back or an outside tap counts the same as declining.
					@Override
					public void onCancel(DialogInterface dialog) {
						fallBack();
					}
				})
				.show();
	}

	/**
	 * Back from the location settings: connects if a provider is on now, else falls back.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for the activity's other requests are not ours.
		if (requestCode != this.requestCode)
			return;
		// Calls the base connect directly, so the dialog is not offered a second time.
		if (hasProvider())
			super.connect();
		else
			fallBack();
	}
}
