package com.solviren.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the routing SDK's overlay (not available).
 */
class Overlay {

	interface TapOverlay {
		boolean onTap(int x, int y, Point point, MapView mapView);
	}
}
