package com.solviren.android.maps;

import android.graphics.Point;
import android.view.animation.Animation;

/**
 * Stand-in for the routing SDK's pan animation (not available): scrolls the view to the target.
 */
class MapAnimator extends Animation {
	private final MapView mapView;
	private boolean locked;

	MapAnimator(MapView mapView) {
		this.mapView = mapView;
	}

	void animateTo(Point point, float deltaX, float deltaY) {
		if (!locked)
			mapView.scrollBy((int) deltaX, (int) deltaY);
	}

	void setLocked(boolean locked) {
		this.locked = locked;
	}
}
