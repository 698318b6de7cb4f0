/*
 * Shows the camera preview full screen in portrait, with the shared overlay view on top, and
 * passes the activity's lifecycle on to the repository's objects. getInstance must be called
 * before objects are added: it stores the application context, gets the location provider and
 * stops and drops any objects left from a previous run. Pausing and resuming reach the orientation
 * sensor, the overlay and every object. Destroying stops the objects, detaches the overlay and
 * clears the stored overlay, so the next getDataStore builds a new one.
 */
package com.sylerio.ar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sylerio.ar.hardware.CustomCameraView;
import com.sylerio.ar.hardware.LocationProvider;
import com.sylerio.ar.hardware.OrientationSensor;
import com.sylerio.ar.model.PhysicalObject;

/**
 * Camera view with the objects of the repository drawn over it by bearing and distance.
 */
public class ARManager_Activity extends Activity {
	private static final ARObjectManager repository = new ARObjectManager();

	private OrientationSensor orientation;
	private OverlayView overlay;

	/**
	 * The repository, emptied of a previous run's objects, ready to be filled.
	 */
	public static ObjectRepository getInstance(Context context) {
		// The application context outlives the calling activity; onCreate prefers it when it
		// builds the overlay.
		ObjectRepository.appContext = context.getApplicationContext();
		LocationProvider.getInstance(ObjectRepository.appContext);
		// Leftover objects get stopUpdates before the list is cleared, so none keeps receiving
		// updates after it is dropped.
		for (PhysicalObject object : ObjectRepository.objects) {
			object.stopUpdates();
		}
		ObjectRepository.objects.clear();
		// The same static instance comes back on every call, so all callers fill one shared list.
		return repository;
	}

	/**
	 * Starting radar range in metres.
	 */
	public static float getRangeBase() {
		return 2000;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView below, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		CustomCameraView.screenWidth = metrics.widthPixels;
		CustomCameraView.screenHeight = metrics.heightPixels;

		// A FrameLayout draws its children in the order they are added, so the overlay added
		// second is drawn over the camera.
		FrameLayout layout = new FrameLayout(this);
		layout.addView(new CustomCameraView(this));
		overlay = ARObjectManager.getDataStore(ObjectRepository.appContext != null ? ObjectRepository.appContext : this);
		layout.addView(overlay);
		setContentView(layout);

		orientation = new OrientationSensor(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		orientation.start();
		overlay.resume();
		for (PhysicalObject object : ObjectRepository.objects) {
			object.resume();
		}
	}

	@Override
	protected void onPause() {
		// The sensor, overlay and objects are stopped before super.onPause, the reverse of
		// onResume.
		orientation.stop();
		overlay.pause();
		for (PhysicalObject object : ObjectRepository.objects) {
			object.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		for (PhysicalObject object : ObjectRepository.objects) {
			object.stopUpdates();
		}
		ObjectRepository.objects.clear();
		// The overlay is removed from its parent so that a later activity can add it to a new
		// layout.
		overlay.release();
		((ViewGroup) overlay.getParent()).removeView(overlay);
		// With the stored overlay cleared, the next getDataStore call creates a fresh one.
		ObjectRepository.dataStore = null;
		LocationProvider.getInstance(this).reset();
		super.onDestroy();
	}
}
