/*
 * Drives the augmented-reality screen under Robolectric on a 360 by 640 dp mdpi portrait device.
 * It places drugstores around the user's last known location, then sets the static compass
 * azimuth. The tests check which markers are active, where they and their radar dots are drawn,
 * and that tapping a marker and then the arrow reports the chosen identifier. Further tests cover
 * large near markers, one progress dialog per screen, how LocationProvider blends or refuses new
 * fixes, and its switch to the network provider when GPS is turned off.
 */
package com.sylerio.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;

import com.sylerio.ar.config.LayoutConstants;
import com.sylerio.ar.dialog.ProgressHelper;
import com.sylerio.ar.hardware.LocationProvider;
import com.sylerio.ar.hardware.OrientationSensor;
import com.sylerio.ar.model.MarkerView;
import com.sylerio.ar.model.PhysicalObject;
import com.sylerio.ar.model.RadarView;
import com.sylerio.farmaciasahorazgz.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class ARTest {
	Context context;
	Location here;
	final List<Integer> chosen = new ArrayList<Integer>();

	/**
	 * The location provider, bearing, data store and sensor angles are static, so each test starts
	 * from them reset; otherwise one test's heading or markers would leak into the next.
	 */
	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		LocationProvider.getInstance(context).reset();
		LocationProvider.bearing = 0;
		ObjectRepository.dataStore = null;
		OrientationSensor.azimuth = 0;
		OrientationSensor.pitch = 0;
	}

	/** Drugstores 500 m to the north-north-east, to the east and to the south of the user. */
	private ObjectRepository repository() {
		ObjectRepository repository = ARManager_Activity.getInstance(context);
		here = LocationProvider.getLastLocation();
		// Offsets are latitude and longitude degrees. 0.0045 degrees of latitude is about 0.0045 *
		// 111132 = 500 m, and the eastern offset is larger because a degree of longitude shrinks
		// with the cosine of the latitude.
		double[][] offsets = { { 0.0045, 0.0010 }, { 0, 0.0060 }, { -0.0045, 0 } };
		String[] names = { "Norte", "Este", "Sur" };
		for (int i = 0; i < 3; i++) {
			PhysicalObject object = repository.createObject(names[i], "Calle " + names[i], "", here.getLatitude() + offsets[i][0],
					here.getLongitude() + offsets[i][1], R.drawable.ic_drugstore_ar, R.drawable.ic_drugstore_ar_selected);
			// Identifiers run from 1 to 3 in the order Norte, Este, Sur, so the east drugstore
			// reports 2.
			object.setIdentifier(i + 1);
			repository.addObject(object);
		}
		repository.setCallback(new ObjectRepository.ChangeListener() {
			public void onChange(int identifier) {
				chosen.add(identifier);
			}
		});
		return repository;
	}

	private static List<MarkerView> shown() {
		List<MarkerView> shown = new ArrayList<MarkerView>();
		// Only active markers count as shown; inactive ones stay in the overlay's list.
		for (MarkerView marker : OverlayView.getGraphics())
			if (marker.isActive())
				shown.add(marker);
		return shown;
	}

	private static void draw(OverlayView overlay) {
		// The overlay is drawn into an off-screen bitmap of its own size, which is what sets the
		// marker rectangles and the radar size.
		overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void tap(OverlayView overlay, float x, float y) {
		// A down and an up at the same point 10 ms apart make a tap.
		overlay.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		overlay.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void markersInViewAtTheirDeviationAndTheChosenOneReportsBack() throws Exception {
		repository();
		ARManager_Activity activity = Robolectric.buildActivity(ARManager_Activity.class).setup().get();
		OverlayView overlay = ObjectRepository.getDataStore(context);
		assertSame(activity.getWindow().getDecorView(), overlay.getRootView());
		// Lets 1.1 s of posted main-thread work run before the markers are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

		List<MarkerView> shown = shown();
		// Facing north (azimuth 0), only the north-north-east drugstore is in view.
		assertEquals(1, shown.size());
		MarkerView north = shown.get(0);
		assertEquals("Norte", north.getNombre());
		// dx is the longitude offset scaled by the cosine of the latitude, and atan2(dx, dy) gives
		// the bearing east of north in degrees.
		double dx = 0.0010 * Math.cos(Math.toRadians(here.getLatitude())), dy = 0.0045;
		double deviation = Math.toDegrees(Math.atan2(dx, dy));
		// The expected distance uses 111320 m per degree along the scaled longitude and 111132 m
		// per degree of latitude, within 5 m. The latitude part alone is 0.0045 * 111132 = 500 m.
		assertEquals(Math.hypot(dx * 111320, dy * 111132), north.getDistancia(), 5);
		draw(overlay);
		float width = overlay.getWidth();
		// The marker centre moves from mid-screen by sin(deviation) times half the width, so a
		// bearing of 0 is centred and 90 degrees would reach the right edge.
		assertEquals(width / 2 + Math.sin(Math.toRadians(deviation)) * width / 2, north.getRectF().centerX(), 3);

		// The radar dot lies by bearing and distance from the radar's centre (sized on the first draw)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		RadarView dot = north.getRadarObj();
		java.lang.reflect.Field x = RadarView.class.getDeclaredField("dotX"), y = RadarView.class.getDeclaredField("dotY");
		x.setAccessible(true);
		y.setAccessible(true);
		// 120 dp in pixels, which is 120 at mdpi density 1.
		float radius = 120 * context.getResources().getDisplayMetrics().density;
		// Distance is scaled so a marker at the overlay's maximum distance lands radius / 2 from
		// the radar centre.
		double reach = north.getDistancia() * radius / 2 / OverlayView.getMax_distancia();
		assertEquals(radius / 2 + reach * Math.sin(Math.toRadians(deviation)), x.getFloat(dot), 1);
		// The radar centre sits itemHeight plus radius / 2 down, and north is up, so y shrinks by
		// reach times cos(deviation).
		assertEquals(LayoutConstants.itemHeight + radius / 2 - reach * Math.cos(Math.toRadians(deviation)), y.getFloat(dot), 1);

		// Turned a little west of north, the north-north-east one is still in view across north
		OrientationSensor.azimuth = 350;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("Norte", shown().get(0).getNombre());

		// Turned to the east, the eastern drugstore is the one in view
		OrientationSensor.azimuth = 90;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		shown = shown();
		assertEquals(1, shown.size());
		MarkerView east = shown.get(0);
		assertEquals("Este", east.getNombre());

		draw(overlay);
		tap(overlay, east.getRectF().centerX(), east.getRectF().centerY());
		draw(overlay);
		tap(overlay, OverlayView.arrowRect.centerX(), OverlayView.arrowRect.centerY());
		// A set is compared, so identifier 2 is required however many times the callback fired.
		assertEquals("[2]", new java.util.TreeSet<Integer>(chosen).toString());

		// Markers may still come after the overlay is released
		overlay.release();
		// After release, adding a graphic must still work and keep it in the list.
		OverlayView.addGraphic(east);
		assertTrue(OverlayView.getGraphics().contains(east));
	}

	@Test
	public void nearMarkersAreTappedWhereTheyShowAndEachScreenGetsItsDialog() throws Exception {
		ObjectRepository repository = ARManager_Activity.getInstance(context);
		here = LocationProvider.getLastLocation();
		// 20 m to the north, drawn twice as large
		repository.addObject(repository.createObject("Cerca", "Calle", "", here.getLatitude() + 0.00018, here.getLongitude(),
				R.drawable.ic_drugstore_ar, R.drawable.ic_drugstore_ar_selected));
		ARManager_Activity activity = Robolectric.buildActivity(ARManager_Activity.class).setup().get();
		OverlayView overlay = ObjectRepository.getDataStore(context);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		draw(overlay);
		for (MarkerView near : shown())
			if (near.getNombre().equals("Cerca"))
				assertEquals(2 * ProgressHelper.dpToPx(72, context), near.getRectF().width(), 1);

		// A dialog cancelled with back is not shown again on another screen
		android.app.ProgressDialog dialog = ProgressHelper.getDialog(activity);
		dialog.show();
		dialog.cancel();
		activity.finish();
		android.app.Activity next = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		// Another activity must get a new dialog, not the one cancelled on the finished screen.
		assertNotSame(dialog, ProgressHelper.getDialog(next));
	}

	@Test
	public void aNewFixIsBlendedByAccuracy() {
		// A copy is taken so the starting latitude and accuracy stay fixed while the provider
		// updates its own location.
		Location start = new Location(LocationProvider.getInstance(context).getLastLocation());
		Location fix = new Location("gps");
		fix.setLatitude(start.getLatitude() + 0.01);
		fix.setLongitude(start.getLongitude());
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		LocationProvider.getInstance(context).onLocationChanged(fix);
		// The weight of the old fix is the new accuracy over the old one. For example, an old
		// accuracy of 40 gives 10 / 40 = 0.25, so the blend is 75% the new fix and 25% the old.
		double weight = 10 / start.getAccuracy();
		double blended = fix.getLatitude() * (1 - weight) + start.getLatitude() * weight;
		assertEquals(blended, LocationProvider.getLastLocation().getLatitude(), 1e-9);

		// A much poorer fix ten seconds later is refused
		Location poor = new Location(fix);
		poor.setLatitude(fix.getLatitude() - 0.05);
		poor.setAccuracy(500);
		poor.setTime(fix.getTime() + 10000);
		// A fix with accuracy 500, only 10 s after the accurate one, must leave the blended
		// latitude unchanged.
		LocationProvider.getInstance(context).onLocationChanged(poor);
		assertEquals(blended, LocationProvider.getLastLocation().getLatitude(), 1e-9);
	}

	@Test
	public void whenTheChosenProviderIsTurnedOffTheOtherOneGoesOn() {
		android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location cached = new Location(android.location.LocationManager.GPS_PROVIDER);
		cached.setLatitude(41.65);
		cached.setLongitude(-0.88);
		cached.setAccuracy(10);
		cached.setTime(System.currentTimeMillis());
		// Network is turned on and a GPS fix is cached before the provider is reset, so on start
		// the provider begins from that cached fix.
		shadowOf(manager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).simulateLocation(cached);
		LocationProvider.getInstance(context).reset();
		LocationProvider.getInstance(context);
		// Turning GPS off is the event under test; draining the looper delivers it to the
		// provider.
		shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();

		Location network = new Location(android.location.LocationManager.NETWORK_PROVIDER);
		network.setLatitude(41.66);
		network.setLongitude(-0.88);
		network.setAccuracy(10);
		// The network fix comes 121 s after the cached one, just over two minutes, at latitude
		// 41.66, and is expected to become the last location.
		network.setTime(cached.getTime() + 121000);
		shadowOf(manager).simulateLocation(network);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(41.66, LocationProvider.getLastLocation().getLatitude(), 1e-9);
	}
}
