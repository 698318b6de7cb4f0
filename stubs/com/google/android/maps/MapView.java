package com.google.android.maps;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Maps v1 add-on: an empty view that draws no map.
 */
public class MapView extends FrameLayout {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final MapController controller = new MapController(this);

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/**
	 * From zoom alone, unlike Google's, which gives the visible span.
	 */
	public int getLatitudeSpan() {
		return 180000000 >> zoom;
	}

	public int getLongitudeSpan() {
		return 360000000 >> zoom;
	}

	public int getMaxZoomLevel() {
		return 21;
	}
}
