/*
 * Checks the map screen under Robolectric: base tiles fetched over WMS and cached on external
 * storage, and a tap on a marker opening its map tip and details. It also covers location fixes
 * that zoom the map, centre it or are refused outside it, the dialog shown when location is off,
 * the zoom and location buttons, and marker widths that follow the zoom. Each test starts from
 * App.loaded at noon, reads the map through App.map and App.layer, and waits on StandIns.await
 * wherever work is asynchronous.
 */
package com.sylerio.farmaciasahorazgz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.sylerio.farmaciasahorazgz.DrugstoreRepository.Drugstore;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	@After
	public void tearDown() throws Exception {
		App.awaitLoads();
	}

	@Test
	public void baseMapTilesComeFromTheWmsAndAreKept() throws Exception {
		App.loaded(MainTest.WEDNESDAY_NOON);
		// The cache directory the base layer's tiles are written to; the test waits until it holds
		// at least one file.
		File tiles = new File(Environment.getExternalStorageDirectory(), "tiles/base/default/image_png/WMSC_base_tileSetInfoID/3");
		StandIns.await(() -> tiles.exists() && tiles.list().length > 0);
		// The request log from StandIns must include a WMS call for 256-pixel-wide tiles.
		assertTrue(StandIns.start().requests.stream().anyMatch(r -> r.startsWith("/wms?") && r.contains("WIDTH=256")));
	}

	@Test
	public void tappingAMarkerOpensItsMapTipAndItsDetails() throws Exception {
		App app = App.loaded(MainTest.WEDNESDAY_NOON);
		Map map = app.map();
		Drugstore actur = DrugstoreRepository.getDrugstoreById(976100006);
		Feature feature = null;
		// The marker is found by its feature id, which is the drugstore id as a string.
		for (int i = 0; i < app.layer("drugstoresAll").getNumFeatures(); i++)
			if ("976100006".equals(app.layer("drugstoresAll").getFeature(i).getId()))
				feature = app.layer("drugstoresAll").getFeature(i);
		Pixel pixel = map.getPixelFromCoord(new Coordinates(actur.longitude, actur.latitude, "EPSG:4326"));
		// The touch point is the drugstore's pixel moved up by half the marker's height, e.g. 20
		// pixels up for a 40-pixel-tall graphic.
		int y = pixel.getY() - feature.getUnselectedMarker().getGraphic().getHeight() / 2;
		View panel = map.getMainPanel();
		// The screen shows the marker before it can be touched
		panel.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		// A down and then an up 50 ms later at the same point make a tap.
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixel.getX(), y, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pixel.getX(), y, 0));
		MapActivity activity = app.main.getMapActivity();
		// The map tip view may not exist yet, so the wait checks for null before reading its
		// title.
		StandIns.await(() -> activity.findViewById(R.id.maptip_title) != null
				&& "Farmacia Actur".equals(((TextView) activity.findViewById(R.id.maptip_title)).getText().toString()));
		assertEquals("Calle de Pablo Ruiz Picasso 30", ((TextView) activity.findViewById(R.id.maptip_address)).getText().toString());
		assertTrue(feature.isSelected());

		activity.findViewById(R.id.maptip_detail).performClick();
		// The detail button must start an intent carrying that same drugstore id.
		assertEquals(976100006, shadowOf(app.main).getNextStartedActivity().getIntExtra("drugstoreIndex", -1));
	}

	@Test
	public void aFixInsideTheAreaShowsTheUserAndTheFirstZoomsOneOutsideIsRefused() throws Exception {
		App app = App.loaded(MainTest.WEDNESDAY_NOON);
		app.locate(-0.8790, 41.6520);
		// The first fix zooms to the configured level.
		assertEquals(app.main.getResources().getInteger(R.integer.config_zoomLevelFirstLocation), app.map().getZoomLvl());
		assertTrue(app.layer("userLocation").getVisibility());

		// After the user zooms to 2, a later fix keeps that zoom, so only the first fix zooms.
		app.map().zoomTo(2);
		app.locate(-0.8800, 41.6530);
		assertEquals(2, app.map().getZoomLvl());

		// Madrid lies outside the map
		app.fix(-3.70, 40.42);
		// A fix outside the map drops the user point instead of showing it.
		StandIns.await(() -> app.main.getMapViewer().getUserLocationPoint() == null);
	}

	@Test
	public void withLocationOffTheDialogOffersTheSettingsOrFallsBack() throws Exception {
		App app = App.loaded(MainTest.WEDNESDAY_NOON);
		app.locate(-0.8790, 41.6520);
		MapActivity activity = app.main.getMapActivity();
		// Location is switched off, and pausing then resuming makes the activity raise the
		// location dialog.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		app.controller.pause().resume();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.main.getString(R.string.location_dialog_message), shadowOf(dialog).getMessage().toString());
		// Declined: the location is dropped
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the work the button posted.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(app.main.getMapViewer().getUserLocationPoint());

		app.controller.pause().resume();
		// The next resume shows a fresh dialog, not the one declined.
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(app.main).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		// The positive button opens location settings for a result, with request code 100.
		assertEquals(100, settings.requestCode);
	}

	@Test
	public void zoomButtonsZoomOneLevelAndTheLocationButtonCentresOnTheUser() throws Exception {
		App app = App.loaded(MainTest.WEDNESDAY_NOON);
		Map map = app.map();
		int zoom = map.getZoomLvl();
		touch(map, "com.android.gsl_map_lib.control.ZoomIn");
		assertEquals(zoom + 1, map.getZoomLvl());
		touch(map, "com.android.gsl_map_lib.control.ZoomOut");
		assertEquals(zoom, map.getZoomLvl());

		app.locate(-0.8790, 41.6520);
		// The map is moved away first, so the button's recentring shows; the centre is read back
		// in degrees.
		map.moveTo(new Coordinates(-0.9100, 41.6700, "EPSG:4326"));
		app.main.getMapActivity().locationButton.performClick();
		assertEquals(-0.8790, map.getCenter().getX(), 1e-6);
		assertEquals(41.6520, map.getCenter().getY(), 1e-6);
	}

	/** Touches the image of the map tool that drives the control of the given class. */
	private static void touch(Map map, String control) {
		// Takes the first control registered under that class name and that control's first tool;
		// with no such control get(0) throws.
		View image = ((com.android.gsl_map_lib.tool.GraphicTool) map.getControl(map.getControlsByClass(control).get(0))._tools.get(0)).getImageView();
		long now = SystemClock.uptimeMillis();
		// A tap at (1, 1) inside the tool's image: down, then up 50 ms later.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void zoomingRescalesTheMarkersToTheConfiguredWidth() throws Exception {
		App app = App.loaded(MainTest.WEDNESDAY_NOON);
		// Configured widths are converted to pixels; markers use the second at the loaded zoom and
		// the third after zooming to level 6.
		int[] widths = AlertDialogs.toPixels(app.main.getResources().getIntArray(R.array.map_point_poi_resize_width_list), app.main);
		assertEquals(widths[1], app.layer("drugstoresAll").getFeature(0).getUnselectedMarker().getGraphic().getWidth());
		app.map().zoomTo(6);
		StandIns.await(() -> app.layer("drugstoresAll").getFeature(0).getUnselectedMarker().getGraphic().getWidth() == widths[2]);
	}
}
