package com.sylerio.farmaciasahorazgz;

/**
 * Attributes the map viewer reads by index from its theme.
 */
public final class Styleables {
	public static final class MapStyles {
		public static final int[] Map = { R.attr.routeStrokeWidth, R.attr.routeStrokeColor, R.attr.routeStrokeAlpha,
				R.attr.routeStrokeOnMeters, R.attr.routeStrokeBetweenMeters, R.attr.maptipXOffset };
	}
}
