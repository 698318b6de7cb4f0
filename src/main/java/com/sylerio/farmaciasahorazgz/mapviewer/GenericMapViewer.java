/*
 * Base activity for the app's map screens. It waits for the first layout that gives its container
 * a size, then builds the map once. Building sets the projection, extent and halving resolutions
 * from configuration, adds a cached WMS-C base layer, gesture control and two zoom buttons, lets
 * the subclass add layers in initMap, moves to the configured centre, and connects the subclass's
 * location finder. The finder is reconnected on resume once a map exists, disconnected on every
 * pause, and sent activity results so it can react to a return from the location settings.
 */
package com.sylerio.farmaciasahorazgz.mapviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.TileSet;
import com.android.gsl_map_lib.control.GestureControl;
import com.android.gsl_map_lib.control.ZoomIn;
import com.android.gsl_map_lib.control.ZoomOut;
import com.android.gsl_map_lib.layer.WMSC;
import com.android.gsl_map_lib.tool.Button;
import com.sylerio.android.location.DialogLocationFinder;
import com.sylerio.farmaciasahorazgz.R;

import java.util.ArrayList;

/**
 * An activity showing a map of the configured area: once its container is laid out it builds the
 * map with a tiled base layer, gesture and zoom controls, and lets the subclass add its layers.
 */
public abstract class GenericMapViewer extends Activity {
	/**
	 * Stays null until the container is laid out; onResume and onDestroy check it.
	 */
	private Map map;

	protected abstract void initMap(Map map);

	public abstract DialogLocationFinder getLocationFinder();

	/**
	 * Called once the subclass has created its layers.
	 */
	protected void onLayersCreated() {
	}

	/**
	 * Called once the map is built and positioned.
	 */
	protected void onMapReady() {
	}

	/**
	 * Keeps a control laid over the map above it, so the control gets its own taps.
	 */
	protected void registerMapControl(View control) {
		control.bringToFront();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		final ViewGroup container = (ViewGroup) findViewById(R.id.mapviewer_container_layout);
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Layout passes can report zero size; the listener waits for a positive width and
				// height, then removes itself so the map is built only once.
				if (map == null && container.getWidth() > 0 && container.getHeight() > 0) {
					container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					createMap(container);
				}
			}
		});
	}

	private void createMap(ViewGroup container) {
		String crs = getString(R.string.config_wmsclient_crs);
		// Four comma-separated numbers, passed in order to Extent's constructor in the configured
		// CRS.
		String[] bounds = getString(R.string.config_wmsclient_max_extent).split(",");
		Extent maxExtent = new Extent(Double.parseDouble(bounds[0]), Double.parseDouble(bounds[1]),
				Double.parseDouble(bounds[2]), Double.parseDouble(bounds[3]), crs);
		ArrayList<Double> resolutions = new ArrayList<Double>();
		double resolution = Double.parseDouble(getString(R.string.config_wmsclient_max_resolution));
		// Each zoom level halves the resolution: a maximum of 100 with three levels gives 100, 50
		// and 25.
		for (int z = 0; z < getResources().getInteger(R.integer.config_wmsclient_zoom_levels); z++, resolution /= 2) {
			resolutions.add(resolution);
		}

		map = new Map(this, container.getWidth(), container.getHeight());
		map.addProjection(crs);
		map.setProjectionFromList(crs);
		map.setMaxExtent(maxExtent);
		map.setResolutions(resolutions);

		// Tiles from the storage cache, asked from the WMS when missing and kept
		WMSC base = new WMSC("base", getString(R.string.config_wmsclient_base_url), false, 4);
		// The tile set uses 256 by 256 PNG tiles on the same extent and resolutions as the map, so
		// tiles line up with zoom levels.
		base.addTileSet(new TileSet(crs, maxExtent, resolutions, "png", 256, 256));
		base.setLayers(getString(R.string.config_wmsclient_base_layers), null);
		map.addLayer(base);

		map.addControl(new GestureControl(true, container));
		int margin = (int) getResources().getDimension(R.dimen.zoomButtonsRightMargin);
		int bottom = (int) getResources().getDimension(R.dimen.zoomButtonsBottomMargin);
		RelativeLayout.LayoutParams zoomOut = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		zoomOut.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		zoomOut.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		zoomOut.rightMargin = margin;
		zoomOut.bottomMargin = bottom;
		ZoomOut zoomOutControl = new ZoomOut();
		map.addControl(zoomOutControl);
		map.addTool(new Button(R.drawable.btn_zoom_out, R.drawable.btn_zoom_out_pressed, zoomOutControl, zoomOut));
		// The zoom-in button copies zoom-out's rules and margins and sits 56 dp higher: at density
		// 2 it is 112 px above.
		RelativeLayout.LayoutParams zoomIn = new RelativeLayout.LayoutParams(zoomOut);
		zoomIn.bottomMargin = bottom + (int) (56 * getResources().getDisplayMetrics().density);
		ZoomIn zoomInControl = new ZoomIn();
		map.addControl(zoomInControl);
		map.addTool(new Button(R.drawable.btn_zoom_in, R.drawable.btn_zoom_in_pressed, zoomInControl, zoomIn));

		// Index 0 places the map beneath the container's other children, so controls laid over it
		// stay visible.
		container.addView(map.getMainView(), 0, new RelativeLayout.LayoutParams(container.getWidth(), container.getHeight()));
		// Subclass layers are added only after the map view is in the container, and before the
		// map moves to its start position.
		initMap(map);

		// The centre is "x,y" in the configured CRS; the start zoom indexes the resolutions list.
		String[] center = getString(R.string.config_wmsclient_center).split(",");
		map.moveTo(new Coordinates(Double.parseDouble(center[0]), Double.parseDouble(center[1]), crs),
				getResources().getInteger(R.integer.config_wmsclient_start_zoom));
		onMapReady();
		// The finder first connects here, after the map exists; an earlier onResume skipped it
		// because the map was null.
		getLocationFinder().connect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (map != null)
			getLocationFinder().connect();
	}

	@Override
	protected void onPause() {
		// Disconnecting runs on every pause, even before the map is built.
		getLocationFinder().disconnect();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The finder ignores results whose request code is not its own.
		getLocationFinder().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (map != null)
			map.destroy();
		super.onDestroy();
	}
}
