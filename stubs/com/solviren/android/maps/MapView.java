package com.solviren.android.maps;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the routing SDK's map view (not available): a view with a list of overlays.
 */
class MapView extends FrameLayout {
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	MapView(Context context) {
		super(context);
	}

	List<Overlay> getOverlays() {
		return overlays;
	}
}
