package com.solviren.android.maps;

/**
 * Replacement for the routing SDK's shape point (the SDK can't be had here).
 */
public class k {
	private final double longitude;
	private final double latitude;

	k(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double d() {
		return longitude;
	}

	public double b() {
		return latitude;
	}
}
