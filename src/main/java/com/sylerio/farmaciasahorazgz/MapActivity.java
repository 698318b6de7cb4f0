package com.sylerio.farmaciasahorazgz;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

import com.sylerio.android.location.DialogLocationFinder;
import com.sylerio.android.location.DialogLocationFinder.LocationCallback;
import com.sylerio.android.location.LocationFinder.LocationFilter;
import com.sylerio.farmaciasahorazgz.mapviewer.MapLayerController;
import com.sylerio.farmaciasahorazgz.mapviewer.MapViewer;

/**
 * MapActivity displays a map and handles legend + location button interaction.
 */
public class MapActivity extends MapViewer implements LocationCallback {
	
	SlidingDrawer slidingDrawer;
	
	private class TrackerImpl extends DialogLocationFinder {
		
		public TrackerImpl(Activity activity, int requestCode, LocationCallback callback) {
			super(activity, requestCode, callback);
		}

		@Override
		protected void updateLocation(Location location) {
			handleLocation(location);
		}
		
		@Override
		protected void fallBack() {
			resetLocationState();
		}
		
	}
	
	/**
	 * The filter accepts only locations inside the map extent; anything else, including null,
	 * clears the location state.
	 */
	private class LocationHandler implements LocationFilter {
		
		@Override
		public boolean accept(Location l) {
			boolean accepted = false;
			// Accept location if it is within the map bounds
			if (l != null && getLayerManager() != null && getLayerManager().isLocationInExtent(l)) {
				accepted = true;
				// Zoom if the location is not shown yet
				if (!getLayerManager().isUserLocationVisible()) {
					// Zooms only on the first accepted fix, while no user location is shown yet.
					onLocationZoomed(l, getResources().getInteger(R.integer.config_zoomLevelFirstLocation));
				}
				handleLocation(l);
			} else {
				resetLocationState();
			}
			return accepted;
		}
	}
	
	// Location marker
	int indicatorIcon = R.drawable.ic_maps_indicator_current_position;
	// Location zoom
	boolean firstLocation = true;
	/**
	 * Set at map ready and after a same-level zoom, so the next shown location recenters the map;
	 * showLocation consumes the flag once.
	 */
	boolean recenterPending = false;
	// Location controls
	DialogLocationFinder locationTracker;
	ImageView locationButton;
	
	/**
	 * Gets the main activity.
	 * 
	 * @return
	 * 		The main activity or null if not available.
	 */
	private Main getMain() {
		return ((Application) getApplication()).getMain();
	}
	
	/**
	 * Handles a particular location, updating associated UI elements
	 * with the needed requests and data updates.
	 * 
	 * @param l
	 * 		The new location
	 */
	private void handleLocation(Location l) {
		// Center map on first usage
		boolean center = !getLayerManager().isUserLocationVisible();
		getLayerManager().showLocation(l, indicatorIcon, recenterPending);
		recenterPending = false;
		// Location was not shown before: enable and notify the main activity
		if (center) {
			getLayerManager().setEnabled(true);
			Main main = getMain();
			if (main != null) {
				main.onLocationUpdated(getLayerManager().getUserLocationPoint());
			}
		}
		
		locationTracker.setStale(false);
	}
	
	/**
	 * Resets the location indicator, hiding it and resetting the 
	 * enabled state; that is, the location is not set and all routes
	 * become unavailable.
	 */
	private void resetLocationState() {
		// Map initialized?
		if (getLayerManager() != null) {
			// Toggle UI actions for lack of location
			getLayerManager().hideUserLocation();
			getLayerManager().setEnabled(false);
			// Marked stale only when some earlier fix exists.
			if (locationTracker.getLastLocation() != null) {
				locationTracker.setStale(true);
			}
			
			// Inform main activity
			Main main = getMain();
			if (main != null) {
				main.resetLocation();
			}
		}
	}
	
	@Override
	protected MapLayerController.DrugstoreProvider getFeatureInfoSource() {
		return new MapLayerController.DrugstoreProvider() {
			@Override
			public DrugstoreRepository.Drugstore getDrugstore(int id) {
				return DrugstoreRepository.getDrugstoreById(id);
			}
		};
	}

	public SlidingDrawer getSlidingDrawer() {
		return this.slidingDrawer;
	}

	@Override
	public boolean acceptLocation(Location location) {
		return getLayerManager().isLocationInExtent(location);
	}

	@Override
	protected void onMapReady() {
		super.onMapReady();
		// Location tracking
		if (getLocationFinder() != null) {
			getLocationFinder().setFilter(new LocationHandler());
		}
		
		// Complete initialization
		((Application) getApplication()).setMapViewer(getLayerManager());
		slidingDrawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);
		ViewGroup mapContainer = (ViewGroup) findViewById(R.id.mapviewer_container_layout);
		
		/*************************************************************
		 * Initialize controls over the map
		 *************************************************************/
		
		// Views
		locationButton = new ImageView(this);
		locationButton.setImageResource(R.drawable.btn_mylocation);
		ImageView legendButton = new ImageView(this);
		legendButton.setImageResource(R.drawable.btn_map_legend);
		
		// Positions
		int mr = (int) getResources().getDimension(R.dimen.zoomButtonsRightMargin);
		int mb = (int) getResources().getDimension(R.dimen.zoomButtonsBottomMargin);
		
		RelativeLayout.LayoutParams locationRules = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT); 
		locationRules.rightMargin = mr;
		locationRules.topMargin = mr;
		locationRules.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		locationRules.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		locationButton.setLayoutParams(locationRules);
		
		RelativeLayout.LayoutParams legendRules = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT); 
		legendRules.leftMargin = mr;
		legendRules.bottomMargin = mb;
		legendRules.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		legendRules.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		legendButton.setLayoutParams(legendRules);
		
		mapContainer.addView(locationButton);
		mapContainer.addView(legendButton);
		
		// Tappable actions
		registerMapControl(locationButton);
		registerMapControl(legendButton);
		
		// Action listeners
		locationButton.setClickable(true);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getLocationFinder().isConnected()) {
					getLocationFinder().requestLocation(true);
				}
			}
		});

		legendButton.setClickable(true);
		legendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MapActivity.this, MapLegend.class);
				startActivity(intent);
			}
		});
		
		// Restore map state
		Main main = getMain();
		if (main != null) {
			main.restoreMapState();
		}
		
		// Center on initial location
		recenterPending = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((Application) getApplication()).setMapActivity(this);
		setContentView(R.layout.map_activity);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Main main = getMain();
		return main != null ? main.inflateMenu(menu) : super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		slidingDrawer = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Main main = getMain();
		return main != null ? main.handleMenuItem(item) : super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Main main = getMain();
		return main != null ? main.updateMenuItems(menu) : super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onLocationUpdated(Location l, boolean fix) {
		getLayerManager().moveToLocation(l, indicatorIcon);
	}
	
	@Override
	public void onLocationZoomed(Location l, int zoom) {
		boolean center = true;
		// First call; restore from saved state
		if (firstLocation) {
			firstLocation = false;
			// On restoring, only center if not restoring camera state
			Main main = getMain();
			if (main != null) {
				Main.SavedState state = main.getSavedState();
				if (state != null) {
					// When the saved state has an initialized map, the restored camera is kept
					// instead of centering on the first fix.
					center &= !state.mapInitialized;
				}
			}
		}
		if (center) {
			// Flag a pending recenter only if the zoom level does not change
			int currentZoom = getLayerManager().getZoomLevel();
			getLayerManager().centerOnLocationAtZoom(l, zoom);
			// A zoom change recenters the map itself, so no extra recenter is queued; at an
			// unchanged zoom the next shown location recenters.
			if (currentZoom != zoom) {
				recenterPending = false;
			} else {
				recenterPending = true;
			}
		}
	}

	@Override
	public boolean isLoading() {
		return getLayerManager().isUserLocationVisible();
	}

	@Override
	public void setLoading(boolean loading) {
	}
	
	@Override
	public DialogLocationFinder getLocationFinder() {
		if (locationTracker == null) {
			// Created lazily on first use; request code 100 ties results to this tracker.
			locationTracker = new TrackerImpl(this, 100, this);
		}
		return locationTracker;
	}
	
	@Override
	public void showLocation(Location l) {
		getLayerManager().centerOnLocation(l);
	}
	
}
