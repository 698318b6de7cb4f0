package com.sylerio.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Finds the user's location through Android's location providers. Each fix goes through the
 * filter, then to updateLocation.
 */
public abstract class LocationFinder {

	public interface LocationFilter {
		boolean accept(Location location);
	}

	protected final LocationManager locationManager;
	private LocationFilter filter;
	private Location lastLocation;
	private boolean stale;
	private boolean connected;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			handle(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public LocationFinder(Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Every fix is recorded, filtered or not, so requestLocation can skip passing on the same
	 * object twice.
	 */
	private void handle(Location location) {
		lastLocation = location;
		if (filter == null || filter.accept(location))
			updateLocation(location);
	}

	/**
	 * Called with each fix the filter accepts.
	 */
	protected abstract void updateLocation(Location location);

	/**
	 * Called when no location can be had.
	 */
	protected abstract void fallBack();

	public void setFilter(LocationFilter filter) {
		this.filter = filter;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void setStale(boolean stale) {
		this.stale = stale;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * True when at least one provider is enabled.
	 */
	protected boolean hasProvider() {
		return !locationManager.getProviders(true).isEmpty();
	}

	/**
	 * Starts listening to every enabled provider; with none enabled, falls back.
	 */
	public void connect() {
		if (!hasProvider()) {
			fallBack();
			return;
		}
		for (String provider : locationManager.getProviders(true)) {
			// At least 5000 ms and 10 m between updates. All providers share one listener, so one
			// removeUpdates stops them all.
			locationManager.requestLocationUpdates(provider, 5000, 10, listener);
		}
		connected = true;
		// Passes on the freshest cached fix at once, without waiting for the first update.
		requestLocation(false);
	}

	public void disconnect() {
		locationManager.removeUpdates(listener);
		connected = false;
	}

	/**
	 * Passes on the best last known fix; forced, even when it is the one already passed on.
	 */
	public void requestLocation(boolean force) {
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			// The newest fix by time wins, not the most accurate one.
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		// Compares by reference, so only the very object handled last is skipped.
		if (best != null && (force || best != lastLocation))
			handle(best);
	}
}
