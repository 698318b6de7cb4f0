/*
 * Runs the app's main screen: a two-tab pager with a drugstore map and a list, loading of
 * drugstore data off the UI thread, and routes to a chosen drugstore. loadData runs
 * DrugstoreRepository.loadDrugstores in an AsyncTask only when the repository is empty, then
 * DrugstoreRepository.refresh on a LoaderThread, whose outcome reaches loadDrugstores through the
 * static MessageHandler. loadDrugstores rebuilds the map layers and then calls refreshRoute. A
 * route request is stored in RouteHolder before Navigation.navigate runs;
 * RouteHolder.onRouteResult fills in the response and hands it to startRoute, which draws it and
 * fills the directions drawer. The static currentInstance, messageHandler and routeInProgress link
 * these steps, and SavedState carries the loader thread, dialog manager and route holder across a
 * configuration change.
 */
package com.sylerio.farmaciasahorazgz;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.geometry.Point;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.android.utils.PaymentResources;
import com.sylerio.ar.ARManager_Activity;
import com.sylerio.ar.ObjectRepository;
import com.sylerio.ar.config.DialogDefaults;
import com.sylerio.ar.model.PhysicalObject;
import com.sylerio.farmaciasahorazgz.DrugstoreRepository.Drugstore;
import com.sylerio.farmaciasahorazgz.mapviewer.MapLayerController;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.solviren.android.maps.ae;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;
import geo.projection.CrsRegistry;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Main extends SherlockFragmentActivity {
	/**
	 * The ordinal is the dialog id passed to showDialog, and onCreateDialog maps it back with
	 * values()[id], so reordering the constants changes the ids.
	 */
	private static enum DialogId { TIMESTAMP_CUSTOMIZE };
	
	/**
	 * The declaration order fixes the pager positions: MAP is 0 and LIST is 1. getCount, getItem
	 * and titleIds all index by this order, and showDrugstore and routeToDrugstore switch to
	 * position 0 to reach the map.
	 */
	private static enum PageMode { MAP, LIST };
	
	/**
	 * One row of the directions list, built in showDirections by merging consecutive steps on the
	 * same street. formatDuration shows duration as seconds and formatDistance shows distance as
	 * meters.
	 */
	private static class RouteStep {
		String streetName;
		int iconResId;
		double duration;
		double distance;
	}
	
	static class DrugstorePagerAdapter extends FragmentPagerAdapter {
		/**
		 * Indexed by PageMode ordinal, so it must keep the same length and order as PageMode.
		 */
		final int[] titleIds = new int[] {
				R.string.fragment_title_map,
				R.string.fragment_title_list
		};

		Context context;
		DrugstoreMapFragment mapFragment;

		public DrugstorePagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			this.context = context;
			// A single map fragment is created here and returned every time MAP is requested,
			// while LIST gets a new fragment on each call. FragmentPagerAdapter calls getItem only
			// when the fragment for a position is not already in the FragmentManager.
			mapFragment = new DrugstoreMapFragment();
		}

		public String getTitleForPosition(int pos) {
			// The modulo keeps any position in range: with two modes, position 3 gives index 1,
			// the list title.
			return context.getString(titleIds[pos % PageMode.values().length]);
		}

		@Override
		public int getCount() {
			return PageMode.values().length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment ret = null;
			// A position outside PageMode would throw ArrayIndexOutOfBoundsException; getCount
			// keeps the pager within range.
			switch(PageMode.values()[position]) {
			case MAP:
				ret = mapFragment;
				break;
			case LIST:
				ret = new DrugstoreListFragment();
				break;
			}
			return ret;
		}
		
        @Override
        public CharSequence getPageTitle(int position) {
                return getTitleForPosition(position);
        }
	}
	
	/**
	 * Holds the merged directions rows for the drawer's ListView. setSteps must run before the
	 * adapter is attached, because getCount reads steps.size(); showDirections calls setSteps and
	 * then notifyDataSetChanged on every later route.
	 */
	public static class DirectionsAdapter extends BaseAdapter {
		List<RouteStep> steps;
		Context context;
		
		public DirectionsAdapter(Context context) {
			this.context = context;
		}
		
		public RouteStep getStep(int position) {
			return steps.get(position);
		}
		
		public void setSteps(List<RouteStep> steps) {
			this.steps = steps;
		}
		
		@Override
		public int getCount() {
			return steps.size();
		}

		@Override
		public Object getItem(int position) {
			return getStep(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated from directions_list_item and filled from the step at this
			// position, with duration and distance passed through the shared formatters.
			View ret = View.inflate(context, R.layout.directions_list_item, null);
			RouteStep step = getStep(position);
			((ImageView)ret.findViewById(R.id.directions_list_item_icon)).setImageResource(step.iconResId);
			((TextView)(ret.findViewById(R.id.directions_list_item_text))).setText(step.streetName);
			((TextView)(ret.findViewById(R.id.directions_list_item_time))).setText(formatDuration(step.duration));
			((TextView)(ret.findViewById(R.id.directions_list_item_distance))).setText(formatDistance(step.distance));
			return ret;
		}
	}
	
	/**
	 * Compares type first with the extended-hours string and then with the duty-guard string, and
	 * falls back to the plain drugstore icon. selected picks the _selected variant of each pair;
	 * launchAR uses both to give each AR object a normal and a selected icon.
	 */
	private int iconForType(Context context, String type, boolean selected) {
		return context.getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstoreExtended).equals(type) ? (selected ? R.drawable.ic_drugstore_ar_extended_selected : R.drawable.ic_drugstore_ar_extended)
				: context.getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstoreDutyGuard).equals(type) ? (selected ? R.drawable.ic_drugstore_ar_dutyguard_selected : R.drawable.ic_drugstore_ar_dutyguard)
				: (selected ? R.drawable.ic_drugstore_ar_selected : R.drawable.ic_drugstore_ar);
	}

	/**
	 * Handles the refresh button of the directions drawer. showDirections sets route and drugstore
	 * each time it shows directions, so one listener instance always acts on the last displayed
	 * route.
	 */
	private class RefreshClickListener implements View.OnClickListener {
		public Route route;
		public Drugstore drugstore;

		public RefreshClickListener() {
			// empty
		}
		
		@Override
		public void onClick(View v) {
			// si la localización ha cambiado, se recalcula la ruta y se actualiza en el mapa
			MapLayerController mapViewer = getMapViewer();
			if(mapViewer == null)
				return;
			// route.origin is the unconverted location given to routeToDrugstore, so this equals
			// check compares like with like. If the user has not moved, nothing happens.
			Point location = mapViewer.getUserLocationPoint();
			if(location == null) {
				// si no hay localización, no se puede refrescar
				AlertDialogs.showError(Main.this, R.string.alert_dialog_title_nolocationrefresh, R.string.alert_dialog_msg_nolocationrefresh);
			}
			else if(!route.origin.equals(location)) {
				// Only the map's route line is removed here, not Main.clearRoute, so the drawer
				// stays visible and pendingRoute is kept while the new route is requested with the
				// same pedestrian mode.
				mapViewer.clearRoute();	
				// se recalcula la ruta
				routeToDrugstore(drugstore, location, route.pedestrian);
			}
		}
	}
	
	/**
	 * The "#.#" pattern prints at most one decimal and drops a trailing zero.
	 */
	static DecimalFormat distanceFormat = new DecimalFormat("#.#");
	
	/**
	 * Worked examples: 1534.0 becomes 1.534 km and prints "(1.5km)". 1000 is not above the
	 * threshold and prints "(1000m)". 250.7 is truncated by the long cast to "(250m)".
	 */
	private static String formatDistance(double distance) {
		return "(" + ((distance > 1000) ?
						(distanceFormat.format(distance / 1000f) + "km")
					 :
					 	((long)distance + "m")) + ")";
	}
	
	/**
	 * Worked examples: 59 gives "59s"; 60 gives "1m" because the zero remainder is omitted; 125
	 * gives "2m5s"; 90.5 gives "1m30s" because both parts are truncated by the long casts.
	 */
	private static String formatDuration(double duration) {
		return (duration > 59) ?
				((long)(duration / 60)) + "m" + (duration % 60 > 0 ? ((long)(duration % 60)) + "s" : "")
			:
				((long)duration) + "s";
	}
	
	/**
	 * Returns the static currentInstance, so a DialogManager reused from SavedState always targets
	 * the live Main. It returns null from onStop until onRestart, onNewIntent or a new onCreate
	 * sets the instance again.
	 */
	static DialogManager.ActivityProvider activityProvider = new DialogManager.ActivityProvider() {
		@Override
		public Activity getActivity() {
			return currentInstance;
		}
	};
	
	/**
	 * Only the minute field is rounded down to a quarter hour (10:38 becomes 10:30); seconds and
	 * milliseconds keep the slider's values. The result becomes the repository's override time
	 * before the data reload.
	 */
	private DateSlider.OnDateSetListener dateSetListener = new DateSlider.OnDateSetListener() {
		@Override
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			// round to 15 minutes
			int minute = selectedDate.get(Calendar.MINUTE);
			selectedDate.set(Calendar.MINUTE, minute - (minute % 15));
			DrugstoreRepository.overrideTimeMillis = selectedDate.getTimeInMillis();;
			loadData();
		}
	};
	
	/**
	 * Static so LoaderThread can post to it without a reference to the activity. onStop sets it to
	 * null, so an outcome that finishes while the activity is stopped is dropped. onRestart and
	 * restoreMapState create a new one.
	 */
	static Handler messageHandler;
	
	DrugstorePagerAdapter pagerAdapter;
	CustomViewPager viewPager;
	PageIndicator tabIndicator;
	
	/**
	 * loadTask runs the first load when the repository is empty. loaderThread runs every refresh,
	 * and loadData uses its being alive to avoid starting a second refresh.
	 */
	AsyncTask <Void, Void, Integer> loadTask;
	Thread loaderThread;
	
	DrugstoreListFragment listFragment;
	
	DialogManager loadingDialog;
	
	/**
	 * Built in onRetainCustomNonConfigurationInstance and read back in onCreate. The object stays
	 * referenced afterwards, so restoreMapState, loadDrugstores and refreshRoute can still read
	 * the saved center, selection and pending route. The thread, dialog manager and route holder
	 * pass to the new instance as the same objects.
	 */
	public static class SavedState {
		public Thread loaderThread;
		public boolean showClosed;
		public boolean mapInitialized;
		public Coordinates currentLocation;
		public int zoomLevel;
		public Route pendingRoute;
		public String drugstoreIdText;
		public int selectedIndex;
		public boolean pedestrianRoute;
		DialogManager loadingDialog;
		RouteHolder routeHolder;
	}
	
	/**
	 * routeToDrugstore fills the request fields: destination in Navigation.projection, the
	 * route-end type string as title, the unconverted origin and the pedestrian flag.
	 * RouteHolder.onRouteResult later sets response. The drawer listeners keep drawerOpen current,
	 * so redrawing the route reopens the drawer.
	 */
	public static class Route {
		ae.c_2 response;
		double destinationX;
		double destinationY;
		int drugstoreId;
		String title;
		Point origin;
		boolean pedestrian;
		boolean drawerOpen;
	}
	
	SavedState savedState;
	/**
	 * Set in onCreate, onRestart and onNewIntent and cleared in onStop. The static paths
	 * (MessageHandler, RouteHolder, activityProvider, onRouteError) reach the activity only
	 * through it.
	 */
	static Main currentInstance;
	/**
	 * The route currently drawn. It is saved on configuration change and cleared by clearRoute and
	 * onRouteError.
	 */
	Route pendingRoute;
	/**
	 * Holds the "drugstoreIndex" intent extra and is passed to getDrugstoreById; -1 means nothing
	 * was requested. RouteHolder.onRouteResult resets it to -1 so refreshRoute does not request
	 * the same route again.
	 */
	int selectedIndex = -1;
	boolean pedestrianRoute;

	TextView notificationBar;
	
	DirectionsAdapter directionsAdapter;

	AdView adView;
	
	// ar related stuff
	MenuItem arMenuItem;
	
	RefreshClickListener directionsClickListener = new RefreshClickListener();
	
	/**
	 * Blocks a second route request while one is outstanding. It is set in routeToDrugstore and
	 * cleared by onRouteError and RouteHolder.onRouteResult. Because it is static, a request made
	 * before a rotation still blocks new ones until it ends.
	 */
	static boolean routeInProgress = false;
	
	/**
	 * Carried over in SavedState, so a response that arrives after the activity is recreated still
	 * fills the Route stored before.
	 */
	RouteHolder routeHolder;
	
	public SavedState getSavedState() {
		return savedState;
	}

	/**
	 * result is the outcome posted by LoaderThread: negative shows an error, positive forces the
	 * layers to be rebuilt, and zero rebuilds them only when the layer needed by the current mode
	 * is missing. restoreSelection is true only for the first message a MessageHandler delivers.
	 */
	public void loadDrugstores(int result, boolean restoreSelection) {
		hideLoadingDialog();
		MapLayerController mapViewer = getMapViewer();
		if(mapViewer == null)
			return;

		try {
			if(result < 0) {
				if(!AlertDialogs.isNetworkAvailable(this))	// show message depending on offline or online
					AlertDialogs.showError(this, R.string.alert_dialog_title_error, R.string.alert_dialog_msg_nointernet);
				else									
					AlertDialogs.showError(this, R.string.alert_dialog_title_error, R.string.alert_dialog_msg_data_error);
				hideLoadingDialog();
			}
			else {
				updateListLocation();
				updateNotificationBar();
				// When the repository reports it is open now, the full drugstore layer is shown
				// and the guard layer is hidden. Otherwise the normal drugstores are cleared and
				// only the duty-guard layer is shown.
				if (DrugstoreRepository.isOpenNow()) {	// mostrar todas
					if (result > 0 || !mapViewer.hasAllDrugstores()) {
						// borrado de ruta si cambian los filtros
						clearRoute();
						mapViewer.hideGuardLayer();
						// add normal layer
						mapViewer.addDrugstoresGeoJson(DrugstoreRepository.drugstoresById.values(), DrugstoreRepository.crs, this);
					}
				} else {	// mostrar guardia
					// Cleared on every refresh in guard mode, including when an already loaded
					// guard layer is reused.
					mapViewer.clearDrugstores();
					// new data or guard layer not loaded --> reload
					// otherwise only show the guard layer if hidden
					if ((result > 0) || !mapViewer.hasGuardDrugstores()) {
						// add dutyguard drugstores
						// borrado de ruta si cambian los filtros
						clearRoute();
						mapViewer.addGuardDrugstoresGeoJson(DrugstoreRepository.activeDrugstores, DrugstoreRepository.crs, this);
						mapViewer.showGuardLayer();
					} else if (!mapViewer.isGuardLayerVisible()) {
						// borrado de ruta si cambian los filtros
						clearRoute();
						mapViewer.showGuardLayer();
					}
				}
				
				if(restoreSelection) {
					// does have a selected id, then select
					String selectedDrugstoreId = (savedState != null) ? savedState.drugstoreIdText : null;
					if(selectedDrugstoreId != null) {	// drugstore was selected
						try {
							Drugstore selectedDrugstore = DrugstoreRepository.getDrugstoreById(Integer.parseInt(savedState.drugstoreIdText));
							if(selectedDrugstore != null) {	// drugstore is still visible after refresh
								mapViewer.selectDrugstore(selectedDrugstore);
							}
						} catch(NumberFormatException e) { /* do nothing */ }
					}
				}

				// Runs after the layers are rebuilt, because clearRoute above may have removed the
				// route; refreshRoute redraws the selected or pending route.
				refreshRoute();
			}
		} catch(Exception e) {
			// Any failure while rebuilding the map ends in the generic data error and is logged.
			AlertDialogs.showError(this, R.string.alert_dialog_title_error, R.string.alert_dialog_msg_data_error);
			Log.e(Main.class.getName(), e.getMessage(), e);
			hideLoadingDialog();
		}
	}
	
	/**
	 * True when the layer for the current mode has drugstores loaded: the full layer when open
	 * now, the guard layer otherwise.
	 */
	private boolean isLayerVisible(MapLayerController mapLayerController) {
		return DrugstoreRepository.isOpenNow() ? mapLayerController.hasAllDrugstores() : mapLayerController.hasGuardDrugstores();
	}
	
	public void onLocationUpdated(Point location) {
		refreshRoute();
		if(listFragment != null)
			listFragment.updateLocation(location);
	}
	
	/**
	 * Locks activeDrugstores, the same lock as the AR menu click, so the drugstore set does not
	 * change during the checks. It needs a map viewer, a user location, a drawer and a loaded
	 * layer. With no selection it redraws the saved pending route from its stored response without
	 * a new request, and only if its drugstore still exists. With a selection it requests a new
	 * route.
	 */
	public void refreshRoute() {
		synchronized(DrugstoreRepository.activeDrugstores) {
			// si no hay mapActivity o slidingDrawer, entonces no hacemos nada
			if(getMapViewer() == null || getMapViewer().getUserLocationPoint() == null || getMapActivity() == null || getMapActivity().getSlidingDrawer() == null || !isLayerVisible(getMapViewer()))
				return;
	
			if(selectedIndex < 0) {
				// not comming from listFragment or listview
				// check if we have a pending route
				Route route = (savedState != null) ? savedState.pendingRoute : null;
				if(route != null && route.drugstoreId >  -1 && DrugstoreRepository.getDrugstoreById(route.drugstoreId) != null)
					startRoute(savedState.pendingRoute, false);
			}
			else {
				showDrugstoreRoute(selectedIndex, pedestrianRoute);
			}
		}
	}
	
	public void resetLocation() {
		if(listFragment != null)
			listFragment.updateLocation(null);
	}
	
	private void updateListLocation() {
		MapLayerController mapViewer = getMapViewer(); 
		Point location = mapViewer != null ? mapViewer.getUserLocationPoint() : null;
		if(listFragment != null) 
			listFragment.updateLocation(location);
	}
	
	/**
	 * Removes the route line, hides and closes the drawer, and drops pendingRoute.
	 * savedState.pendingRoute is left alone, so the drawer's close button also sets it to null;
	 * without that, refreshRoute would draw the route again.
	 */
	public void clearRoute() {
		// clear previous route (if any)
		MapLayerController mapViewer = getMapViewer();
		if(mapViewer != null)
			mapViewer.clearRoute();
		
		if(getMapActivity() != null) {
			SlidingDrawer drawer = getMapActivity().getSlidingDrawer();
			if(drawer != null) {
				drawer.setVisibility(SlidingDrawer.GONE);
				drawer.close();
			}
		}
		
		pendingRoute = null;
	}
	
	/**
	 * route.response must already be set, because its fields are read here. A route other than the
	 * saved one replaces it so refreshRoute cannot bring back an older route. clearPendingRoute is
	 * passed to addRouteGeoJson unchanged, and any failure goes to onRouteError.
	 */
	public void startRoute(Route route, boolean clearPendingRoute) {
		pendingRoute = route;
		// Another route replaces the one saved across a configuration change
		if(savedState != null && savedState.pendingRoute != route)
			savedState.pendingRoute = null;
		try {
			MapLayerController mapViewer = getMapViewer();
			if(mapViewer != null) {
				mapViewer.addRouteGeoJson(this, route.response.a.b, route.destinationX, route.destinationY, "" + route.drugstoreId, route.title, clearPendingRoute);
				showDirections(route);
			}
		} catch(Exception ex) {
			onRouteError(ex);
		}
	}
	
	/**
	 * Selects and centers the drugstore on the map, then switches to page 0, the map tab.
	 */
	public void showDrugstore(Drugstore selectedDrugstore) {
		MapLayerController mapViewer = getMapViewer();
		if(mapViewer != null)
			mapViewer.selectAndCenterDrugstore(selectedDrugstore);
		viewPager.setCurrentItem(0, true);
	}
	
	/**
	 * Builds a Route, stores it in routeHolder and calls Navigation.navigate. routeInProgress
	 * stays true until RouteHolder.onRouteResult or onRouteError runs. A missing drugstore or
	 * location and any exception all end in onRouteError, which also clears the flag.
	 */
	public void routeToDrugstore(Drugstore selectedDrugstore, Point currentLocation, boolean pedestrian) {
		try {
			// While a request is outstanding, a new one is ignored silently.
			if(routeInProgress)
				return;
			routeInProgress = true;
			if(selectedDrugstore != null && currentLocation != null) {
				
				// transform the drugstore coordinates into the navigation projection
				ArrayList<Double> xyPair = CrsRegistry.transformCoordinates(DrugstoreRepository.crs, Navigation.projection, selectedDrugstore.longitude, selectedDrugstore.latitude);
				// The conversion returns x then y. Fewer than two values throws, so the request
				// takes the error path.
				if(xyPair == null || xyPair.size() < 2)
					throw new Exception();
	
				double drugstoreX = xyPair.get(0);
				double drugstoreY = xyPair.get(1);
				
				// From the list tab this switches to the map; on the map tab it only deselects the
				// current drugstore so the route stands out.
				if(viewPager.getCurrentItem() > 0) {
					viewPager.setCurrentItem(0, true);
				}
				else {
					MapLayerController mapViewer = getMapViewer();
					if(mapViewer != null)
						mapViewer.deselectDrugstores();
				}
				
				// check for extended hours
				String currentDrugstoreType = selectedDrugstore.getDisplayType(this);
				// The route's end marker type follows the drugstore type: extended hours, duty
				// guard, or plain.
				String routeEndType = currentDrugstoreType.equals(this.getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstoreExtended))
						? getString(R.string.constant_wmsclient_geoJSONStringTypeRouteEndExtended)
						// check for duty guard
						: currentDrugstoreType.equals(this.getString(R.string.constant_wmsclient_geoJSONStringTypeDrugstoreDutyGuard))
						? getString(R.string.constant_wmsclient_geoJSONStringTypeRouteEndDutyGuard)
						: getString(R.string.constant_wmsclient_geoJSONStringTypeRouteEnd);
				
				// hay que verificar por si currentLocation es de otra proyeccion que no sea la de por defecto
				Point fixedCurrentLocation = currentLocation.clone();
				// The clone is converted so currentLocation keeps its projection; route.origin
				// stores the original for RefreshClickListener's equals check.
				if(fixedCurrentLocation.getProjection() != null && fixedCurrentLocation.getProjection() != Navigation.projection)
					fixedCurrentLocation.changeProjection(Navigation.projection);
				
				// store route details for refresh
				Route route = new Route();
				route.drugstoreId = selectedDrugstore.drugstoreId;
				route.destinationX = drugstoreX;
				route.destinationY = drugstoreY;
				route.title = routeEndType;
				route.drugstoreId = selectedDrugstore.drugstoreId;
				route.origin = currentLocation;
				route.pedestrian = pedestrian;
				
				// save data and wait until route arrives
				routeHolder.setRoute(route);
				// Both points are passed Y before X, the origin first and the drugstore second.
				Navigation.navigate(this, fixedCurrentLocation.getY(), fixedCurrentLocation.getX(), drugstoreY, drugstoreX, pedestrian);
			} else {
				// if location is null, show same dialog as when route did not arrive
				onRouteError(null);
			}
		} catch(Exception ex) {
			// the route could not be calculated, show error message
			onRouteError(ex);
		}
	}
	
	/**
	 * Drops the pending route, logs the exception when there is one, and shows the directions
	 * error only if an activity is current. It also clears routeInProgress so new requests can
	 * proceed.
	 */
	private void onRouteError(Exception ex) {
		pendingRoute = null;
		if(ex != null)
			Log.e("getDirections", ex.getMessage(), ex);
		if(currentInstance != null)
			AlertDialogs.showError(currentInstance, R.string.alert_dialog_title_error, R.string.alert_dialog_msg_directions_error);
	
		routeInProgress = false;
	}
	
	/**
	 * Runs only if the route's drugstore is still in the repository. Consecutive steps with the
	 * same step.d are merged into one row. For example, steps on street A of 60 s and 0.2, then A
	 * of 30 s and 0.1, then B, give a row for A of 90 s and 200+100 = 300 m, then a row for B. A
	 * step with l below 0 does not start a new row.
	 */
	public void showDirections(final Route route) {
		Drugstore selectedDrugstore = DrugstoreRepository.getDrugstoreById(route.drugstoreId);
		if(selectedDrugstore != null) {
			// group consecutive route steps on the same street
			List<RouteStep> steps = new ArrayList<RouteStep>();
			RouteStep currentStep = null;
			
			for(ae.c_2.a_2.a_3 step : route.response.f.get(0).b) {
				if(currentStep == null || !step.d.equals(currentStep.streetName)) {
					// new step, add old one
					if(currentStep != null) {
						steps.add(currentStep);
					}
					if(step.l > -1) {
						currentStep = new RouteStep();
						currentStep.streetName = step.d;
						currentStep.duration = step.o;
						currentStep.distance = step.p * 1000;	// in meters
						// Several codes share an icon; any code not listed gets icon 0.
						switch(step.l) {
						case 0: case 18:
							currentStep.iconResId = R.drawable.ic_route_directions_continue; break;
						case 1: case 16:
							currentStep.iconResId = R.drawable.ic_route_directions_right_slight; break;
						case 2: case 10: case 12: case 14:
							currentStep.iconResId = R.drawable.ic_route_directions_right; break;
						case 3:
							currentStep.iconResId = R.drawable.ic_route_directions_right_sharp; break;
						case 4: case 8: case 9:
							currentStep.iconResId = R.drawable.ic_route_directions_uturn; break;
						case 5:
							currentStep.iconResId = R.drawable.ic_route_directions_left_sharp; break;
						case 6: case 11: case 13: case 15:
							currentStep.iconResId = R.drawable.ic_route_directions_left; break;
						case 7: case 17:
							currentStep.iconResId = R.drawable.ic_route_directions_left_slight; break;
						default: currentStep.iconResId = 0; break;
						}
					}
				}
				else {
					// step continues, combine with previous one
					currentStep.duration += step.o;
					currentStep.distance += step.p * 1000;	// in meters
				}
			}
			// add the last step
			steps.add(currentStep);
			
			// show the directions drawer
			MapActivity mapActivity = getMapActivity();
			if(mapActivity != null) {
				SlidingDrawer drawer = mapActivity.getSlidingDrawer();
				// Replaced on each call so the listeners mark drawerOpen on the route now shown;
				// route.drawerOpen is read at the end of this method.
				drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
					@Override
					public void onDrawerOpened() {
						if(route != null)
							route.drawerOpen = true;
					}
				});
				drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
					@Override
					public void onDrawerClosed() {
						if(route != null)
							route.drawerOpen = false;
					}
				});
				View v = drawer.getContent();
				((TextView)(v.findViewById(R.id.directions_title))).setText(selectedDrugstore.name);
				
				// One-time setup on first display. The footer is added before setAdapter, and the
				// close and refresh handlers are attached once. The refresh listener is a single
				// instance whose fields are updated below for every route.
				if(directionsAdapter == null) {
					ListView list = ((ListView)v.findViewById(R.id.directions_list));
					list.addFooterView(getLayoutInflater().inflate(R.layout.directions_list_footer, null), null, false);
					directionsAdapter = new DirectionsAdapter(this);
					directionsAdapter.setSteps(steps);
					list.setAdapter(directionsAdapter);
					
					ImageView button = (ImageView)v.findViewById(R.id.directions_close);
					button.setClickable(true);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// when closing, remove pending route as well
							clearRoute();
							if(savedState != null)
								savedState.pendingRoute = null;
						}
					});
					
					button = (ImageView)v.findViewById(R.id.directions_refresh);
					button.setClickable(true);
					button.setOnClickListener(directionsClickListener);
				}
				else {
					directionsAdapter.setSteps(steps);
					directionsAdapter.notifyDataSetChanged();
				}
				
				// refresh listener
				directionsClickListener.route = route;
				directionsClickListener.drugstore = selectedDrugstore;
				
				// update footer of list view
				((TextView)v.findViewById(R.id.directions_list_footer_time)).setText(formatDuration(route.response.o));
				((TextView)v.findViewById(R.id.directions_list_footer_distance)).setText(formatDistance(route.response.p * 1000));

				// copyright
				TextView copyright = ((TextView)(v.findViewById(R.id.directions_copyright)));
				copyright.setText(PaymentResources.toSpannableWithLinks(getString(R.string.directions_copyright)));
				copyright.setMovementMethod(LinkMovementMethod.getInstance());
				
				// show the drawer, opened if it was open before
				drawer.setVisibility(SlidingDrawer.VISIBLE);
				if(route.drawerOpen)
					drawer.open();
			}
		}
	}

	/**
	 * Inflates the same R.menu.main resource for a platform Menu.
	 */
	public boolean inflateMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Has the same switch as onOptionsItemSelected, for android.view.MenuItem.
	 */
	public boolean handleMenuItem(android.view.MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
		case R.id.menu_about:
			openAbout();
			break;
		case R.id.menu_hideshow_closed:
			toggleClosedDrugstores();
			break;
		case R.id.menu_phone_numbers:
			openPhoneNumbers();
			break;
		case R.id.menu_refresh:
			loadData();
			break;
		case R.id.menu_timestamp:
			toggleTimestampFilter();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	/**
	 * Installs a new MessageHandler, whose firstMessage is true, so the next load restores the
	 * saved selection. It recenters the map on the saved center and zoom before loading data.
	 */
	public void restoreMapState() {
		messageHandler = new MessageHandler();

		if(savedState != null) {
			MapLayerController mapViewer = getMapViewer();
			if(mapViewer != null && savedState.currentLocation != null)
				mapViewer.centerOnAtZoom(savedState.currentLocation.getX(), savedState.currentLocation.getY(), savedState.currentLocation.getProjection(), savedState.zoomLevel);	
		}
		loadData();
	}
	
	/**
	 * The int is a drugstore id passed to getDrugstoreById. getMapViewer must be non-null;
	 * refreshRoute checks it before calling.
	 */
	public void showDrugstoreRoute(int selectedDrugstore, boolean pedestrian) {
		this.routeToDrugstore(DrugstoreRepository.getDrugstoreById(selectedDrugstore), getMapViewer().getUserLocationPoint(), pedestrian);
	}
	
	/**
	 * Runs DrugstoreRepository.refresh off the UI thread and sends its outcome as msg.what. The
	 * static handler is read when refresh returns, so the outcome goes to whichever handler is
	 * installed then, or is lost if none is.
	 */
	public static class LoaderThread extends Thread {
		public void run() {
			int outcome = DrugstoreRepository.refresh();
			if(Main.messageHandler != null)
				Main.messageHandler.sendEmptyMessage(outcome);
		}	
	}

	/**
	 * Delivers outcomes to loadDrugstores only while a current, non-finishing activity exists. A
	 * message that is skipped leaves firstMessage true, so the next delivered one still restores
	 * the selection.
	 */
	public static class MessageHandler extends Handler {
		boolean firstMessage = true;
		
		public void handleMessage(Message msg) {
			if(Main.currentInstance != null && !Main.currentInstance.isFinishing()) {
				Main.currentInstance.loadDrugstores(msg.what, firstMessage);
				firstMessage = false;
			}
		}
	}
    
	/**
	 * In force-open mode only the date is shown; otherwise the date and time used for the open
	 * filter are shown.
	 */
	private void updateNotificationBar() {
		Date currentDate = new Date(DrugstoreRepository.getReferenceTimeMillis());
		String msg = DrugstoreRepository.isForceOpen() ? String.format(getString(R.string.main_notification_bar_all), DrugstoreRepository.dateFormat.format(currentDate)) : 
			String.format(getString(R.string.main_notification_bar_opened), DrugstoreRepository.dateTimeFormat.format(currentDate));
		notificationBar.setText(msg);
	}
	
    /**
     * Cancelling the dialog interrupts the refresh thread, cancels a running first-load task, and
     * finishes the activity.
     */
    private void showLoadingDialog() {
		DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(loaderThread != null && loaderThread.isAlive()) {
					// request interruption of loader thread
					loaderThread.interrupt();
					loaderThread = null;
				}
				if(loadTask != null && AsyncTask.Status.RUNNING.equals(loadTask.getStatus()))
					loadTask.cancel(true);
				finish();
			}
		};
		loadingDialog.showMessage(R.string.dialog_loading_data, cancelCallback);
	}
	
	private void hideLoadingDialog() {
		loadingDialog.removeRequest(null);
	}
	
	/**
	 * Flips the repository's force-open flag and reloads so the map and list follow it.
	 */
	private void toggleClosedDrugstores() {
		DrugstoreRepository.toggleForceOpen();
		loadData();
	}
	
	private void openPhoneNumbers() {
		startActivity(new Intent(this, PhoneNumbers.class));
	}
	
	/**
	 * AR needs both an accelerometer and a magnetic field sensor. Any exception while querying
	 * them counts as no sensors.
	 */
	private boolean hasOrientationSensors() {
		boolean ret = false;
		try {
			SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			ret = (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0 && sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() != 0);
		}
		catch(Exception ex) { /* do nothing */ }
		return ret;
	}
	
	/**
	 * Returns early while a refresh thread is alive. Otherwise it shows the loading dialog and
	 * starts either the two-stage load (first load, then refresh) when the repository is empty, or
	 * just the refresh thread.
	 */
	void loadData() {
		// check if loading is in progress
		if(loaderThread != null && loaderThread.isAlive())
			return;

		showLoadingDialog();
		
		// if no drugstores are loaded yet, load them before refreshing
		if(DrugstoreRepository.drugstoresById.size() == 0) {
			// doInBackground runs off the UI thread. A non-negative result starts the refresh
			// thread, whose outcome then arrives through messageHandler.
			loadTask = new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					return DrugstoreRepository.loadDrugstores(Main.this);
				}

				@Override
				protected void onPostExecute(Integer result) {
					// called on the UI thread
					if(result < 0) {
				        if(!AlertDialogs.isNetworkAvailable(Main.this))
				            AlertDialogs.showError(Main.this, R.string.alert_dialog_title_error, R.string.alert_dialog_msg_nointernet);
				        else
				            AlertDialogs.showError(Main.this, R.string.alert_dialog_title_error, R.string.alert_dialog_msg_data_error);
				        hideLoadingDialog();
					}
					else {
						loaderThread = new LoaderThread();
				        loaderThread.start();		
					}
				}

				@Override
				protected void onCancelled(Integer result) {
					// called on the UI thread
					DrugstoreRepository.clearCache(Main.this);
				}
			};
			loadTask.execute();
		}
		else {
			loaderThread = new LoaderThread();
	        loaderThread.start();		
		}	
	
	}
	
	/**
	 * With no override time set, this opens the picker and the reload happens in dateSetListener.
	 * With one set, it clears the override and reloads at the current time.
	 */
	private void toggleTimestampFilter() {
		if(DrugstoreRepository.overrideTimeMillis == null)
			showDialog(DialogId.TIMESTAMP_CUSTOMIZE.ordinal());
		else {
			DrugstoreRepository.overrideTimeMillis = null;
			loadData();
		}
	}
	
	/**
	 * Fills the AR repository with every drugstore, sorted by distance, that converts to
	 * Navigation.projection, passing Y before X and the drugstore id as identifier. The first
	 * "Farmacia " prefix is stripped from each name. The callback opens DrugstoreDetails with that
	 * identifier as "drugstoreIndex".
	 */
	private void launchAR() {
		DialogDefaults.iconResId = R.drawable.ic_more_info_ar;
		
		ObjectRepository poiRepos = ARManager_Activity.getInstance(this);

		List<Drugstore> drugstores = java.util.Arrays.asList(DrugstoreRepository.getDrugstoresSortedByDistance(getMapViewer(), null));
		PhysicalObject actualPhysObject;
		Drugstore actualDrugstore;

		// se añaden las ubicaciones al repositorio de objetos
		for(int i = 0; i< drugstores.size(); i++) {
			actualDrugstore = drugstores.get(i);
			
			ArrayList<Double> xyPair = CrsRegistry.transformCoordinates(DrugstoreRepository.crs, Navigation.projection, actualDrugstore.longitude, actualDrugstore.latitude);
			if(xyPair == null || xyPair.size() < 2) {
				Log.d("Coordenadas no validas", "coordenadas no validas");
				continue;
			}

			double drugstoreX = xyPair.get(0);
			double drugstoreY = xyPair.get(1);

			String formattedName = actualDrugstore.name.replaceFirst("Farmacia ", "").trim();

			actualPhysObject = poiRepos.createObject(formattedName, actualDrugstore.address, "",
			drugstoreY, drugstoreX, iconForType(this, actualDrugstore.getDisplayType(this), false),
					iconForType(this, actualDrugstore.getDisplayType(this), true));
			actualPhysObject.setIdentifier(actualDrugstore.drugstoreId);

			poiRepos.addObject(actualPhysObject);
			
		}

		poiRepos.setCallback(new ObjectRepository.ChangeListener()  {
            @Override
			public void onChange(int identifier) {
	               	
				Intent i = new Intent();
				i.setClass(Main.this, DrugstoreDetails.class);
				i.putExtra("drugstoreIndex", identifier);
				// reuse the activity if it is already on top
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
	           }
	    });
		
		startActivity(new Intent(this, ARManager_Activity.class));		
	
	}

	public void openAbout() {
		startActivity(new Intent(this, About.class));
	}
	
	/**
	 * Forwards activity results to the MapActivity when one exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MapActivity mapActivity = getMapActivity();
		if(mapActivity != null)
			mapActivity.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Registers with the Application and sets currentInstance before the views are built. From
	 * SavedState it restores the loader thread, filters, selection, dialog manager and route
	 * holder; the pending route comes back only when no drugstore was selected, because a
	 * selection causes a fresh route request. With no loader thread this is a fresh start and the
	 * repository is reset; with a live one the loading dialog is shown again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		((Application)getApplication()).setMain(this);
		currentInstance = this;
		ApiConstants.init(this);
		
		// custom initializations
		pagerAdapter = new DrugstorePagerAdapter(getSupportFragmentManager(), this);
		
		// main view
		setContentView(R.layout.main);
		
		// add ad view
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// notification bar
		notificationBar = (TextView)findViewById(R.id.notifbar);
		
		// pager view
		viewPager = (CustomViewPager) ((ViewGroup)findViewById(R.id.layout)).findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		
		// tab indicator
		tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		tabIndicator.setViewPager(viewPager);
		
		savedState = (SavedState) getLastCustomNonConfigurationInstance();
		if(savedState != null) {
			loaderThread = savedState.loaderThread;
			DrugstoreRepository.setForceOpen(savedState.showClosed);
			selectedIndex = savedState.selectedIndex;
			pedestrianRoute = savedState.pedestrianRoute;
			pendingRoute = selectedIndex < 0 ? savedState.pendingRoute : null;
			loadingDialog = savedState.loadingDialog;
			routeHolder = savedState.routeHolder;
		}
		else {
			loadingDialog = new DialogManager(activityProvider);
			routeHolder = new RouteHolder();
		}
		
		if(loaderThread == null) {
			DrugstoreRepository.reset();
		}
		else if(loaderThread.isAlive()) {
			showLoadingDialog();
		}
	}
	
	/**
	 * Releases the ad view and clears Navigation before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		adView.destroy();
		Navigation.clear();
		super.onDestroy();
	}
	

	@Override
	protected void onStart() {
		super.onStart();
	}		

	/**
	 * Hides the loading dialog while paused; onResume lets the DialogManager decide whether to
	 * show it again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(loadingDialog != null)
			loadingDialog.hide();
		if(adView != null)
			adView.pause();   
	}

	@Override
	public void onResume() {
		if(loadingDialog != null)
			loadingDialog.updateVisibility();
		if(adView != null)
			adView.resume();   
		super.onResume();
	}
	
	/**
	 * Nulling currentInstance and messageHandler stops background results from reaching a stopped
	 * activity; onRestart restores both.
	 */
	@Override
	protected void onStop() {
		this.hideLoadingDialog();
		currentInstance = null;
		messageHandler = null;
		super.onStop();
	}

	@Override
	protected void onRestart() {
		if(currentInstance == null)
			currentInstance = this;
		if(messageHandler == null)
			messageHandler = new MessageHandler();
		super.onRestart();
	}
	
	// configuration changes
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		SavedState ret = new SavedState();
		ret.loaderThread = loaderThread;
		ret.showClosed = DrugstoreRepository.isForceOpen();
		MapLayerController mapViewer = getMapViewer();
		ret.mapInitialized = mapViewer != null && mapViewer.isUserLocationVisible();
		ret.currentLocation = mapViewer != null ? mapViewer.getCenter() : null;
		ret.zoomLevel = mapViewer != null ? mapViewer.getZoomLevel() : -1;
		ret.pendingRoute = pendingRoute;
		ret.drugstoreIdText = mapViewer != null ? mapViewer.getSelectedDrugstoreId() : null;
		ret.selectedIndex = selectedIndex;
		ret.pedestrianRoute = pedestrianRoute;
		ret.loadingDialog = loadingDialog;
		ret.routeHolder = routeHolder;
		return ret;
	}
	
	/**
	 * Sets the same titles and icon as onPrepareOptionsMenu for a platform Menu.
	 */
	public boolean updateMenuItems(Menu menu) {
		// actualizar el de mostrar/ocultar
		android.view.MenuItem hideshow = menu.findItem(R.id.menu_hideshow_closed);
		hideshow.setTitle(DrugstoreRepository.isForceOpen() ? R.string.menu_hide_closed : R.string.menu_show_closed);
		hideshow.setIcon(DrugstoreRepository.isForceOpen() ? R.drawable.ic_menu_block : R.drawable.ic_menu_mark);
		// actualizar el de filtrar por hora
		android.view.MenuItem timestamp = menu.findItem(R.id.menu_timestamp);
		timestamp.setTitle(DrugstoreRepository.overrideTimeMillis != null ? R.string.menu_timestamp_current : R.string.menu_timestamp_customize);
		
		return super.onPrepareOptionsMenu(menu);
	}

	public MapLayerController getMapViewer() {
		return ((Application)getApplication()).getMapViewer();
	}

	public MapActivity getMapActivity() {
		return ((Application)getApplication()).getMapActivity();
	}
	
	
	/**
	 * The slider runs from now to 23:59:59 on 31 December of the current year in 15-minute steps,
	 * starting at now.
	 */
	@Override
	protected android.app.Dialog onCreateDialog(int id) {
		android.app.Dialog ret = null;
		DialogId dialogId = DialogId.values()[id];
		switch(dialogId) {
		case TIMESTAMP_CUSTOMIZE:
			Calendar minDate = Calendar.getInstance();
			Calendar maxDate = Calendar.getInstance();
			maxDate.set(Calendar.MONTH, Calendar.DECEMBER);
			maxDate.set(Calendar.DAY_OF_MONTH, 31);
			maxDate.set(Calendar.HOUR_OF_DAY, 23);
			maxDate.set(Calendar.MINUTE, 59);
			maxDate.set(Calendar.SECOND, 59);
			ret = new DateTimeSlider(this, dateSetListener, minDate, minDate, maxDate, 15);
			break;
		}
		
		return ret;
	}

	/**
	 * The AR item is added only when orientation sensors exist. Its click locks activeDrugstores,
	 * like refreshRoute, and launches AR only when drugstores are loaded and the user's location
	 * is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		if(hasOrientationSensors()) {
			arMenuItem = menu.add(R.string.menu_ar);
			arMenuItem.setIcon(android.R.drawable.ic_menu_camera);
			arMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
			arMenuItem.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
					synchronized (DrugstoreRepository.activeDrugstores) 
					{
						if(DrugstoreRepository.activeDrugstores.size() == 0) {
							Toast.makeText(Main.this, getString(R.string.ar_not_available_data), Toast.LENGTH_LONG).show();
						}
						else if(getMapViewer() == null || getMapViewer().getUserLocationPoint() == null) {	// userlocation point necessary
							Toast.makeText(Main.this, getString(R.string.ar_not_available_location), Toast.LENGTH_LONG).show();
						}
						else {
							launchAR();
						}
						return true;
					}
				}
			});
		}
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
		case R.id.menu_about:
			openAbout();
			break;
		case R.id.menu_hideshow_closed:
			toggleClosedDrugstores();
			break;
		case R.id.menu_phone_numbers:
			openPhoneNumbers();
			break;
		case R.id.menu_refresh:
			loadData();
			break;
		case R.id.menu_timestamp:
			toggleTimestampFilter();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// actualizar el de mostrar/ocultar
		MenuItem hideshow = menu.findItem(R.id.menu_hideshow_closed);
		hideshow.setTitle(DrugstoreRepository.isForceOpen() ? R.string.menu_hide_closed : R.string.menu_show_closed);
		hideshow.setIcon(DrugstoreRepository.isForceOpen() ? R.drawable.ic_menu_block : R.drawable.ic_menu_mark);
		// actualizar el de filtrar por hora
		MenuItem timestamp = menu.findItem(R.id.menu_timestamp);
		timestamp.setTitle(DrugstoreRepository.overrideTimeMillis != null ? R.string.menu_timestamp_current : R.string.menu_timestamp_customize);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Another launch that reuses this activity can carry a drugstore id and a pedestrian flag;
	 * refreshRoute then requests a route to it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		currentInstance = this;
		
		selectedIndex = intent.getIntExtra("drugstoreIndex", -1);
		pedestrianRoute = intent.getBooleanExtra("routePedestrian", false);
		refreshRoute();
	}
	
	/**
	 * Keeps the Route being requested so the response can be joined to it when it arrives.
	 */
	public static class RouteHolder {
		Route route;
		
		public void setRoute(Route route) {
			this.route = route;
		}
		
		/**
		 * Success needs a stored route, a non-null result and a non-null field a. Then a becomes
		 * route.response and startRoute draws it; any other case goes to onRouteError. The
		 * selection and the intent extra are always reset so refreshRoute does not request the
		 * route again, and routeInProgress is cleared.
		 */
		public void onRouteResult(Object result) {
			// valid route?
			if(route != null && result != null && ((ae)result).a != null) {
				route.response = ((ae)result).a;
				if(currentInstance != null)
					currentInstance.startRoute(route, true);
			}
			else if(currentInstance != null)
					currentInstance.onRouteError(null);
			
			// when the route has arrived, we remove the previously selected drugstore and reset the intent
			if(currentInstance != null) {
				currentInstance.selectedIndex = -1;
				currentInstance.getIntent().putExtra("drugstoreIndex", -1);
			}
			routeInProgress = false;
		}
	}
	
}
