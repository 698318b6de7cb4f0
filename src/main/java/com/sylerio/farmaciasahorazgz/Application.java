package com.sylerio.farmaciasahorazgz;

import com.sylerio.farmaciasahorazgz.mapviewer.MapLayerController;

import java.lang.ref.WeakReference;

/**
 * Application singleton
 */
public class Application extends android.app.Application {

	/**
	 * Weak references let the activities and the map viewer be collected when they are destroyed;
	 * every getter may return null and callers must check for it.
	 */
	private WeakReference<MapActivity> mapActivity;
	private WeakReference<Main> main;
	private WeakReference<MapLayerController> mapViewer;

	/**
	 * Gets the associated map viewer.
	 * 
	 * @return
	 * 		The associated map viewer, if any
	 */
	public MapLayerController getMapViewer() {
		// Null if no viewer was ever set or if it has already been collected.
		return mapViewer != null ? mapViewer.get() : null;
	}
	
	/**
	 * Sets the associated main activity.
	 * 
	 * @param activity
	 * 		The main activity
	 */
	public void setMain(Main activity) {
		this.main = new WeakReference<Main>(activity);
	}
	
	/**
	 * Sets the associated map activity.
	 * 
	 * @param activity
	 * 		The map activity
	 */
	public void setMapActivity(MapActivity activity) {
		this.mapActivity = new WeakReference<MapActivity>(activity);
	}
	
	/**
	 * Sets the associated map viewer.
	 * 
	 * @param viewer
	 * 		The map viewer
	 */
	public void setMapViewer(MapLayerController viewer) {
		this.mapViewer = new WeakReference<MapLayerController>(viewer);
	}

	/**
	 * Gets the associated map activity.
	 * 
	 * @return
	 * 		The associated map activity, if any
	 */
	public MapActivity getMapActivity() {
		return mapActivity != null ? mapActivity.get() : null;
	}
	
	/**
	 * Gets the associated main activity.
	 * 
	 * @return
	 * 		The associated main activity, if any
	 */
	public Main getMain() {
		return main != null ? main.get() : null;
	}

}
