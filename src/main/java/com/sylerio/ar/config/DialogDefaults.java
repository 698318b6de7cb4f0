/*
 * Mutable static defaults for a dialog: an icon resource, an enabled flag and a 1500 ms delay.
 */
package com.sylerio.ar.config;

public class DialogDefaults {
	public static int iconResId= android.R.drawable.ic_menu_set_as;
	public static boolean enabled=true;
	public static int delayMillis=1500;
}
