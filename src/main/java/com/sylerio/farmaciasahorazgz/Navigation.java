package com.sylerio.farmaciasahorazgz;

import android.os.Handler;
import android.os.Looper;

import com.solviren.android.maps.RouteManager;
import com.solviren.android.maps.ae;

/**
 * Asks the routing service for a route and hands the answer to Main on the UI thread.
 */
public class Navigation {
	/** The CRS of route coordinates: the map library's default projection. */
	public static String projection = "EPSG:4326";
	/** The CRS the route GeoJSON declares. */
	public static String crs = projection;

	private static RouteManager routeManager;

	public static void navigate(Main main, final double fromLat, final double fromLon, final double toLat, final double toLon,
			final boolean pedestrian) {
		// Created on first use and kept until clear.
		if (routeManager == null) {
			routeManager = new RouteManager(main.getString(R.string.config_route_url));
		}
		// Copied now, so a clear or a new routeHolder does not affect this request.
		final RouteManager manager = routeManager;
		final Main.RouteHolder holder = main.routeHolder;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				ae answer = null;
				try {
					answer = manager.route(fromLat, fromLon, toLat, toLon,
							pedestrian ? RouteManager.PEDESTRIAN : RouteManager.FASTEST, RouteManager.KILOMETERS);
				} finally {
					final ae result = answer;
					handler.post(new Runnable() {
						@Override
						public void run() {
							holder.onRouteResult(result);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Releases the route manager; a request on its way still answers.
	 */
	public static void clear() {
		routeManager = null;
	}
}
