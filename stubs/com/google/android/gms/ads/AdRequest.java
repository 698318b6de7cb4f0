package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request (a service that isn't rebuilt here).
 */
public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
