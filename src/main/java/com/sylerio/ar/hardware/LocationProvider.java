/*
 * A singleton listens to Android location providers and keeps static state: a smoothed last
 * location, a geomagnetic field for that location, and a bearing from latitude 0, longitude 0. The
 * constructor registers this object for coarse and fine updates, seeds lastLocation from a last
 * known fix or a fixed fallback, and builds the field. Each onLocationChanged passes the fix
 * through isBetterLocation and filter, then refreshes the field, the bearing and
 * OverlayView.headingOffset. OrientationSensor reads getGeomagneticField for declination. reset
 * stops updates and clears the singleton, so the next getInstance builds the object and registers
 * again.
 */
package com.sylerio.ar.hardware;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.GeomagneticField;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.sylerio.ar.OverlayView;

public class LocationProvider extends ContextWrapper implements LocationListener {

	private static Location lastLocation;

	/**
	 * filter reuses this one object for every accepted fix instead of allocating a new Location.
	 */
	private static Location filteredLocation = new Location("Heuristica");

	public static LocationManager locationManager;

	public String provider;

	/**
	 * All four listener fields refer to this same object, so every registration delivers to
	 * onLocationChanged here.
	 */
	private LocationListener listener = this;
	private LocationListener coarseListener = listener;
	private LocationListener bounceListener = listener;
	private LocationListener fallbackListener = listener;

	private static GeomagneticField geomagneticField	= null;

	private static Location zeroLocation;
	public static float bearing;

	private static LocationProvider instance = null;

	private LocationProvider(final Context context) {
		super(context);
		
		// The manager is static, so each new instance replaces the one that earlier instances
		// used.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		
		coarseListener = listener;
		bounceListener = listener;
		fallbackListener = listener;

		// If no enabled provider matches, the name can be null, and the registration below then
		// throws; the exception is caught and logged, and construction continues.
		Criteria coarseCriteria = new Criteria();
		coarseCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		String coarseProvider = locationManager.getBestProvider(coarseCriteria,
				true);

		try {
			locationManager.requestLocationUpdates(coarseProvider, 0L, 0.0f, coarseListener);
		} catch (Exception ex) {
			Log.d("Error Localizacion", "Could not initialize the coarse provider");
			ex.printStackTrace();
		}

		Criteria fineCriteria = new Criteria();
		fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		String fineProvider = locationManager.getBestProvider(fineCriteria, true);

		try {
			locationManager.requestLocationUpdates(fineProvider, 0L, 0.0f, bounceListener);
		} catch (Exception ex) {
			Log.d("Error Localizacion", "Could not initialize the bounce provider");
		}

		// This fixed fallback has 5000 m accuracy and its time left at 0. Any real fix therefore
		// counts as more than two minutes newer in isBetterLocation. In filter, a 50 m fix gives
		// newWeight 0.01, so the result is 99% the new position.
		Location hardFixLoc = new Location("HardFix");
		hardFixLoc.setLatitude(41.68278884887695);
		hardFixLoc.setLongitude(-0.8924210071563721);
		hardFixLoc.setAltitude(300);
		hardFixLoc.setAccuracy(5000);


		// The fine provider's last fix is checked first, then the coarse provider's. provider
		// records which one seeded lastLocation. provider stays null when the fallback is used,
		// including when an exception is thrown.
		try {
			Location coarseLoc = locationManager.getLastKnownLocation(fineProvider);
			Location fineProviderLocation = locationManager.getLastKnownLocation(coarseProvider);
			if (coarseLoc != null) {
				lastLocation = coarseLoc;
				provider = fineProvider;
			} else if (fineProviderLocation != null) {
				lastLocation = fineProviderLocation;
				provider = coarseProvider;
			} else {
				lastLocation = hardFixLoc;
				provider = null;
			}
		} catch (Exception ex) {
			lastLocation = hardFixLoc;
		}

		// Adds a slower registration for the chosen provider: updates at most every 60 s or after
		// 30 m of movement.
		if (provider != null) {
			try {
				locationManager.requestLocationUpdates(provider, 60000L, 30, listener);
			} catch (Exception ex) {
				Log.d("Error Localizacion", "Could not initialize the BEST provider");
			}
		}


		// The field is built from the seed location and the current time, so declination is
		// available before the first update.
		geomagneticField = new GeomagneticField(
				(float) lastLocation.getLatitude(), (float) lastLocation
				.getLongitude(), (float) lastLocation.getAltitude(),
				System.currentTimeMillis());


	}

	public static Location getLastLocation() {
		return lastLocation;
	}


	/**
	 * Builds the single instance lazily. The context passed to later calls is ignored until reset
	 * clears the instance.
	 */
	public static LocationProvider getInstance(final Context context) {
		if (instance == null) {
			instance = new LocationProvider(context);
		}
		return instance;
	}

	private boolean equalsNullable(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static GeomagneticField getGeomagneticField() {
		return geomagneticField;
	}


	/**
	 * Blends the new fix with lastLocation, giving the more accurate one the larger weight through
	 * the ratio of their accuracies. With new accuracy 10 m and last accuracy 40 m, newWeight is
	 * 0.25, so the result is 75% the new position and 25% the last. When the new fix is not more
	 * accurate, the roles swap: last 10 m and new 40 m give 75% last. Equal accuracies return the
	 * new coordinates unchanged. A rejected fix returns lastLocation itself.
	 */
	public Location filter(Location newLocation) {


		if (isBetterLocation(newLocation, lastLocation)) {
			double newLongitude, newLatitude;

			if (newLocation.getAccuracy() < lastLocation.getAccuracy()) {
				double newWeight = newLocation.getAccuracy() / lastLocation.getAccuracy();

				newLatitude = newLocation.getLatitude() * (1 - newWeight) + lastLocation.getLatitude() * (newWeight);
				newLongitude = newLocation.getLongitude() * (1 - newWeight) + lastLocation.getLongitude() * (newWeight);

			} else {
				double lastWeight = lastLocation.getAccuracy() / newLocation.getAccuracy();

				newLatitude = lastLocation.getLatitude() * (1 - lastWeight) + newLocation.getLatitude() * (lastWeight);
				newLongitude = lastLocation.getLongitude() * (1 - lastWeight) + newLocation.getLongitude() * lastWeight;

			}
			// Always returns the same shared filteredLocation object, so callers holding it see
			// later updates; accuracy, time, latitude and longitude are set.
			filteredLocation.setAccuracy(newLocation.getAccuracy());
			filteredLocation.setTime(newLocation.getTime());
			filteredLocation.setLatitude(newLatitude);
			filteredLocation.setLongitude(newLongitude);

			return filteredLocation;
		} else {

			return lastLocation;
		}
	}


	/**
	 * A fix more than 2 minutes newer is accepted, and one more than 2 minutes older is rejected.
	 * Inside that window a fix is accepted if it is more accurate, or if it is newer and not less
	 * accurate, or if it is newer, at most 50 m less accurate and from the same provider. Example:
	 * a fix 5 s newer at 60 m against 30 m has a delta of 30, so it passes only when it comes from
	 * the same provider.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean isBetter = false;

		if (currentBestLocation == null) {
			isBetter = true;
		} else {

			int MAX_TIME = 120000;
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isNewer = timeDelta > MAX_TIME;
			boolean isOlder = timeDelta < -MAX_TIME;
			boolean isSignificantlyNewer = timeDelta > 0;

			if (isNewer) {
				isBetter = true;
			} else if (isOlder) {
				isBetter = false;
			} else {
				int MAX_ACC = 50;

				// The cast truncates toward zero, so 30.4 m against 30.0 m gives 0, which counts
				// as neither more nor less accurate.
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());

				boolean IS_LESS_ACCURATE = accuracyDelta > 0;
				boolean IS_MORE_ACCURATE = accuracyDelta < 0;
				boolean IS_SIGNIFICANTLY_LESS_ACCURATE = accuracyDelta > MAX_ACC;

				boolean isFromSameProvider = equalsNullable(location.getProvider(),
						currentBestLocation.getProvider());

				if (IS_MORE_ACCURATE) {
					isBetter = true;
				} else if (isSignificantlyNewer && !IS_LESS_ACCURATE) {
					isBetter = true;
				} else if (isSignificantlyNewer && !IS_SIGNIFICANTLY_LESS_ACCURATE
						&& isFromSameProvider) {
					isBetter = true;
				}
			}
		}
		return isBetter;
	}

	/**
	 * Concurrent calls run one after another. The first call removes the registrations and nulls
	 * every listener, so later calls do nothing.
	 */
	synchronized public void stopUpdates() {
		Log.d("Desregistrando Location!", "Desregistrando Location!!");
		if (listener != null) {
			locationManager.removeUpdates(listener);
			locationManager.removeUpdates(fallbackListener);
			locationManager.removeUpdates(coarseListener);
			locationManager.removeUpdates(bounceListener);

			listener = null;
			fallbackListener = null;
			coarseListener = null;
			bounceListener = null;
		}
	}

	/**
	 * lastLocation and geomagneticField are static and survive reset; the next instance's
	 * constructor overwrites them.
	 */
	public void reset() {
		stopUpdates();
		instance = null;
	}

	@Override
	public void onLocationChanged(Location location) {
	
		// filter may return the shared filteredLocation, so from then on lastLocation and
		// filteredLocation can be the same object.
		lastLocation = filter(location);

		geomagneticField = new GeomagneticField((float) lastLocation.getLatitude(),
				(float) lastLocation.getLongitude(), (float) lastLocation.getAltitude(),
				System.currentTimeMillis());
		



		// Bearing is measured from latitude 0, longitude 0 to the current location. bearingTo
		// gives degrees east of true north, so a point due east on the equator gives 90 and a
		// headingOffset of 0.
		zeroLocation = new Location("Zero");
		zeroLocation.setLatitude(0);
		zeroLocation.setLongitude(0);
		bearing = zeroLocation.bearingTo(lastLocation);
		zeroLocation.reset();
		zeroLocation = null;
		
		OverlayView.headingOffset = bearing-90;
		
		Log.d("New Loc", "New Loc: " + lastLocation.getLongitude() + " "
				+ lastLocation.getLatitude());
	}

	@Override
	public void onProviderDisabled(String p) {
		// Only reacts when the disabled provider is the one chosen in the constructor. The one
		// listener served every provider, so the best one still enabled gets it again.
		if (equalsNullable(provider, p)) {
			locationManager.removeUpdates(listener);
			provider = locationManager.getBestProvider(new Criteria(), true);
			if (provider != null)
				locationManager.requestLocationUpdates(provider, 0L, 0.0f, listener);
		}
	}

	@Override
	public void onProviderEnabled(String enabledProvider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("LocAndroid", "Provider Status: " + status);
	}

	@Override
	public String toString() {

		// Formats the latitude, then the longitude, of lastLocation.
		double altitud = lastLocation.getLatitude();
		double longitud = lastLocation.getLongitude();

		return ("Localizacion: (" + String.valueOf(altitud) + "," + String
				.valueOf(longitud) + ")");
	}
}
