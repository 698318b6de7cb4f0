package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 add-on: keeps the centre and zoom it is given; no animation.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}

	/**
	 * Keeps any level; Google's clamps it to 1 to 21.
	 */
	public int setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		return zoomLevel;
	}

	public void stopAnimation(boolean jumpToFinish) {
	}

	public void stopPanning() {
	}
}
