package com.sylerio.farmaciasahorazgz;

import android.content.Context;

/**
 * Addresses and names of the drugstore data service, read from the app's settings.
 */
public class ApiConstants {
	public static String SHIFTS_URL_FORMAT;
	public static String GEOJSON_URL_FORMAT;
	public static String JSON_ARRAY_KEY;
	public static String ID_PROPERTY;
	public static String ID_MARKER;

	public static void init(Context context) {
		// init must run before any constant is read, or they are all null; each call reads every
		// value again from the string resources.
		SHIFTS_URL_FORMAT = context.getString(R.string.config_shifts_url_format);
		GEOJSON_URL_FORMAT = context.getString(R.string.config_geojson_url_format);
		JSON_ARRAY_KEY = context.getString(R.string.config_shifts_array_key);
		ID_PROPERTY = context.getString(R.string.config_geojson_id_property);
		ID_MARKER = context.getString(R.string.config_geojson_id_marker);
	}
}
