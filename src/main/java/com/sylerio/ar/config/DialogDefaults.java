package com.sylerio.ar.config;

public class DialogDefaults {
	/**
	 * Resource id kept as a raw int.
	 */
	public static int iconResId= 17301585;
	public static boolean enabled=true;
	public static int delayMillis=1500;
}
