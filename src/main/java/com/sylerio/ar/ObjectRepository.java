package com.sylerio.ar;

import android.content.Context;

import com.sylerio.ar.model.PhysicalObject;

import java.util.ArrayList;

/**
 * The objects shown in the camera view, the overlay that draws them and the listener told which
 * one the user chose.
 */
public class ObjectRepository {

	public interface ChangeListener {
		void onChange(int identifier);
	}

	/**
	 * Static, so one listener serves all instances; each setCallback replaces it.
	 */
	public static ChangeListener callback;
	static Context appContext;
	static OverlayView dataStore;
	/**
	 * Shared by every repository instance and cleared by ARManager_Activity.
	 */
	static final ArrayList<PhysicalObject> objects = new ArrayList<PhysicalObject>();

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * The overlay shared by every object, created on first use.
	 */
	public static OverlayView getDataStore(Context context) {
		// Built with the first context given; the contexts of later calls are ignored.
		if (dataStore == null) {
			dataStore = new OverlayView(context);
		}
		return dataStore;
	}

	/**
	 * Only creates the object; addObject puts it into the shared list.
	 */
	public PhysicalObject createObject(String name, String place, String url, double latitude, double longitude, int iconRes,
			int selectedIconRes) {
		PhysicalObject object = new PhysicalObject(name);
		object.setPlaceName(place);
		object.setUrl(url);
		object.setLatitude(latitude);
		object.setLongitude(longitude);
		object.setIconRes(iconRes);
		object.setSelectedIconRes(selectedIconRes);
		return object;
	}

	public void addObject(PhysicalObject object) {
		objects.add(object);
	}

	public void setCallback(ChangeListener listener) {
		callback = listener;
	}
}
