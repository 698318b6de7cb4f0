package com.solviren.android.maps;

import android.graphics.Point;
import android.view.animation.ScaleAnimation;

/**
 * Stand-in for the routing SDK's zoom animation (not available): scales about the given point.
 */
class ZoomAnimation extends ScaleAnimation {

	ZoomAnimation(MapView mapView, int zoomLevel, int stepNumber, float ease, Point point) {
		super(1f, 1f + (float) zoomLevel / stepNumber, 1f, 1f + (float) zoomLevel / stepNumber,
				point == null ? 0 : point.x, point == null ? 0 : point.y);
	}
}
