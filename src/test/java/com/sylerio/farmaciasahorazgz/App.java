package com.sylerio.farmaciasahorazgz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.farmaciasahorazgz.mapviewer.MapLayerController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandIns;

/**
 * Starts Main the way the launcher does, at a given time.
 */
class App {
	/**
	 * The time is set after create() and before start(), so it is already in place when the screen
	 * starts and loads.
	 */
	final ActivityController<Main> controller;
	final Main main;
	private int fixes;

	App(long time) throws Exception {
		controller = Robolectric.buildActivity(Main.class).create();
		DrugstoreRepository.overrideTimeMillis = time;
		controller.start().resume().visible();
		main = controller.get();
	}

	/**
	 * Wraps a controller that already exists; the time override is a static field, so it carries
	 * over from the first App.
	 */
	private App(ActivityController<Main> controller) {
		this.controller = controller;
		main = controller.get();
	}

	/** The screen made anew, as on a rotation, once its data is on the map. */
	App recreate() throws Exception {
		final App app = new App(controller.recreate());
		// Unlike loaded(), this does not wait for a drugstore layer to become visible.
		StandIns.await(() -> app.main.getMapViewer() != null && app.main.notificationBar.getText().length() > 0);
		return app;
	}

	/** Starts and waits for the data to be on the map. */
	static App loaded(long time) throws Exception {
		StandIns.start();
		final App app = new App(time);
		StandIns.await(() -> app.main.getMapViewer() != null && app.main.notificationBar.getText().length() > 0
				&& (app.layer("drugstoresAll").getVisibility() || app.layer("drugstoresGuard").getVisibility()));
		return app;
	}

	/** The map the controller draws on (it keeps its facade to itself). */
	Map map() throws Exception {
		// Reads the private field named "facade" by reflection, so renaming that field breaks
		// every test that uses map().
		java.lang.reflect.Field facade = MapLayerController.class.getDeclaredField("facade");
		facade.setAccessible(true);
		return ((Facade) facade.get(main.getMapViewer())).getMap();
	}

	Vector layer(String name) throws Exception {
		return (Vector) map().getLayerByName(name);
	}

	/** Lets the loads a test started end, so none holds the repository's lock into the next test. */
	static void awaitLoads() throws Exception {
		// Only threads alive at this moment are awaited; a loader started later is not.
		for (final Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof Main.LoaderThread)
				StandIns.await(() -> !thread.isAlive());
	}

	/** A fix from the GPS provider, past the finder's minimum time between fixes, shown on the map. */
	void locate(double longitude, double latitude) throws Exception {
		fix(longitude, latitude);
		// The comparison is exact, so the point's X must be the longitude exactly as it was passed
		// in.
		StandIns.await(() -> main.getMapViewer().getUserLocationPoint() != null
				&& main.getMapViewer().getUserLocationPoint().getX() == longitude);
	}

	void fix(double longitude, double latitude) {
		// Advances the main looper by 6 seconds before each fix, so no fix comes too soon after
		// the previous one.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAccuracy(10);
		// Each fix is stamped a minute after the one before. The third fix of an App gets now +
		// 120000 ms.
		location.setTime(System.currentTimeMillis() + 60000L * fixes++);
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) main.getMapActivity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}
}
