package com.sylerio.farmaciasahorazgz;

import android.os.Bundle;

/**
 * Activity to show the map legend.
 */
public class MapLegend extends Dialog {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load legend view
		setContentView(R.layout.map_legend);
		setTitle(R.string.map_legend_title);
	}
}
