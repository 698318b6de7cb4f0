/*
 * Drives the main screen end to end under Robolectric: each test builds an App at a fixed clock
 * time and lets the drugstore data load. It then acts through menus, list rows, buttons, intents
 * and dialogs, and checks the map layers, the list, the notification bar, toasts and the
 * activities started. Map state is read through App.layer by layer name, and asynchronous work is
 * waited for with StandIns.await on a condition instead of a fixed delay.
 * DrugstoreRepository.overrideTimeMillis and Main.routeInProgress are static, so their values
 * carry across activities. Tests that call StandIns.stop call StandIns.start again in a finally
 * block, so later tests still get data.
 */
package com.sylerio.farmaciasahorazgz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.sylerio.ar.ARManager_Activity;
import com.sylerio.farmaciasahorazgz.DrugstoreRepository.Drugstore;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Two fixed times on the same Wednesday, 12:00 and 23:00. At noon the loaded data puts ten
	 * drugstores in drugstoresAll; at 23:00 drugstoresAll can be empty while the two on duty show
	 * in drugstoresGuard.
	 */
	static final long WEDNESDAY_NOON = DrugstoreRepositoryTest.at(2026, 12, 9, 12, 0);
	static final long WEDNESDAY_NIGHT = DrugstoreRepositoryTest.at(2026, 12, 9, 23, 0);

	/**
	 * Draws the view into an ARGB bitmap of the view's own size and writes it as a full-quality
	 * PNG; the view must already be laid out, since Bitmap.createBitmap rejects a zero width or
	 * height.
	 */
	static void shot(View view, String file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@After
	public void tearDown() throws Exception {
		// Waits for App's pending loads so work started by one test does not run on into the next
		// test's state.
		App.awaitLoads();
	}

	/**
	 * The assert fails when Robolectric reports that no handler took the menu click.
	 */
	static void menu(App app, int id) {
		assertTrue(shadowOf(app.main).clickMenuItem(id));
	}

	@Test
	public void startLoadsTheDataOntoTheMapAndTheList() throws Exception {
		App app = App.loaded(WEDNESDAY_NOON);
		assertEquals("Farmacias abiertas el 09/12/2026 12:00", app.main.notificationBar.getText().toString());
		assertEquals(10, app.layer("drugstoresAll").getNumFeatures());
		// Page 1 of the pager holds the list, and its fragment and rows can appear only after the
		// page switch, so the check waits until listFragment exists and shows all ten rows.
		app.main.viewPager.setCurrentItem(1);
		StandIns.await(() -> app.main.listFragment != null && app.main.listFragment.getListView().getCount() == 10);
	}

	@Test
	public void listIsSortedByDistanceAndARowShowsItsDrugstoreOnTheMap() throws Exception {
		App app = App.loaded(WEDNESDAY_NOON);
		// Arguments go longitude first, then latitude; the drugstore nearest this fix must head
		// the list.
		app.locate(-0.8790, 41.6520);
		app.main.viewPager.setCurrentItem(1);
		StandIns.await(() -> app.main.listFragment != null && app.main.listFragment.getListView().getCount() == 10);
		ListView list = app.main.listFragment.getListView();
		// Starting from -1 lets the first row pass whatever its distance; each later row must be
		// no nearer than the one before.
		double last = -1;
		for (int i = 0; i < list.getCount(); i++) {
			Drugstore drugstore = (Drugstore) list.getItemAtPosition(i);
			assertTrue(drugstore.distance >= last);
			last = drugstore.distance;
		}
		assertEquals("Farmacia Coso", ((Drugstore) list.getItemAtPosition(0)).name);
		// Tapping row 3 must switch the pager back to the map page and select that row's
		// drugstore, whose id the map viewer keeps as a string.
		shadowOf(list).performItemClick(3);
		assertEquals(0, app.main.viewPager.getCurrentItem());
		assertEquals(((Drugstore) list.getItemAtPosition(3)).drugstoreId + "", app.main.getMapViewer().getSelectedDrugstoreId());
	}

	@Test
	public void detailsShowHoursDutyAndCall() throws Exception {
		App.loaded(WEDNESDAY_NIGHT);
		// The drugstoreIndex extra carries the drugstore id, which is also the number the call
		// button dials.
		DrugstoreDetails details = Robolectric.buildActivity(DrugstoreDetails.class,
				new Intent().putExtra("drugstoreIndex", 976100005)).setup().get();
		assertEquals("Avenida de Madrid 100", ((TextView) details.findViewById(R.id.detail_address)).getText().toString());
		assertEquals("De 09:30 a 13:30 y de 17:00 a 20:00", ((TextView) details.findViewById(R.id.detail_opening_time_regular_text)).getText().toString());
		assertEquals(View.VISIBLE, details.findViewById(R.id.detail_opening_time_today).getVisibility());
		assertEquals("Guardia del 09/12/2026", ((TextView) details.findViewById(R.id.detail_opening_time_today_field)).getText().toString());
		// A 24-hour duty shows the same opening and closing time followed by "(24h)".
		assertEquals("De 09:30 a 09:30 (24h)", ((TextView) details.findViewById(R.id.detail_opening_time_today_text)).getText().toString());

		details.findViewById(R.id.detail_call).performClick();
		Intent call = shadowOf(details).getNextStartedActivity();
		// Robolectric only records started intents, so the call intent is read back instead of
		// being dialled.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:976100005"), call.getData());

		// No location has been fixed in this test, so the car button starts nothing and shows the
		// disabled toast instead.
		details.findViewById(R.id.detail_directions_car).performClick();
		assertNull(shadowOf(details).getNextStartedActivity());
		assertEquals(details.getString(R.string.detail_notification_directions_disabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void routesOnFootAndByCarWithDirectionsRefreshAndClose() throws Exception {
		App app = App.loaded(WEDNESDAY_NOON);
		app.locate(-0.8900, 41.6400);
		DrugstoreDetails details = Robolectric.buildActivity(DrugstoreDetails.class,
				new Intent().putExtra("drugstoreIndex", 976100001)).setup().get();
		// The foot button produces a route intent with routePedestrian set; Robolectric does not
		// deliver it, so the test hands it to Main with newIntent.
		details.findViewById(R.id.detail_directions_foot).performClick();
		Intent route = shadowOf(details).getNextStartedActivity();
		assertTrue(route.getBooleanExtra("routePedestrian", false));
		app.controller.newIntent(route);
		// The route layer holds three features once drawn, and waiting also for routeInProgress to
		// drop keeps later steps from racing the request.
		StandIns.await(() -> app.layer("route").getNumFeatures() == 3 && !Main.routeInProgress);

		SlidingDrawer drawer = app.main.getMapActivity().getSlidingDrawer();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		assertEquals("Farmacia Plaza del Pilar", ((TextView) drawer.findViewById(R.id.directions_title)).getText().toString());
		ListView steps = (ListView) drawer.findViewById(R.id.directions_list);
		// Two maneuvers in the adapter give three rows in the list view, the third being the
		// footer that holds the time and distance.
		assertEquals(2, app.main.directionsAdapter.getCount());
		View first = app.main.directionsAdapter.getView(0, null, steps), second = app.main.directionsAdapter.getView(1, null, steps);
		assertEquals("Hacia el este", ((TextView) first.findViewById(R.id.directions_list_item_text)).getText().toString());
		assertEquals("Hacia el norte", ((TextView) second.findViewById(R.id.directions_list_item_text)).getText().toString());
		// Kept to compare with the car route's time at the end.
		String footTime = ((TextView) drawer.findViewById(R.id.directions_list_footer_time)).getText().toString();
		assertTrue(((TextView) drawer.findViewById(R.id.directions_list_footer_distance)).getText().toString().endsWith("km)"));
		assertEquals(3, steps.getCount());

		// The user moved: refresh routes from the new place
		app.locate(-0.8950, 41.6450);
		drawer.findViewById(R.id.directions_refresh).performClick();
		// The first route feature is the start point, so its centroid longitude matching -0.8950
		// (x + 0.8950 within 1e-9) shows the route was redrawn from the new fix.
		StandIns.await(() -> !Main.routeInProgress && app.layer("route").getNumFeatures() == 3
				&& Math.abs(app.layer("route").getFeature(0).getGeometry().getCentroid().getX() + 0.8950) < 1e-9);

		drawer.findViewById(R.id.directions_close).performClick();
		assertEquals(View.GONE, drawer.getVisibility());
		assertEquals(0, app.layer("route").getNumFeatures());

		// Same drugstore by car; the footer time must differ from the walking time saved earlier.
		app.controller.newIntent(new Intent().putExtra("drugstoreIndex", 976100001).putExtra("routePedestrian", false));
		StandIns.await(() -> app.layer("route").getNumFeatures() == 3 && !Main.routeInProgress);
		assertNotEquals(footTime, ((TextView) drawer.findViewById(R.id.directions_list_footer_time)).getText().toString());
	}

	@Test
	public void aRouteAskedAfterARotationStaysOnLaterFixes() throws Exception {
		App app = App.loaded(WEDNESDAY_NOON);
		app.locate(-0.8900, 41.6400);
		app.controller.newIntent(new Intent().putExtra("drugstoreIndex", 976100001).putExtra("routePedestrian", true));
		StandIns.await(() -> app.layer("route").getNumFeatures() == 3 && !Main.routeInProgress);

		// turned: the new screen keeps the route, then a route to another drugstore is asked
		App turned = app.recreate();
		turned.locate(-0.8900, 41.6400);
		StandIns.await(() -> turned.layer("route") != null && turned.layer("route").getNumFeatures() == 3 && !Main.routeInProgress);
		turned.controller.newIntent(new Intent().putExtra("drugstoreIndex", 976100005).putExtra("routePedestrian", true));
		StandIns.await(() -> "Farmacia Delicias".equals(routeTitle(turned)) && !Main.routeInProgress);
		// the location is lost, by a fix outside the map, and found again
		turned.fix(-3.7000, 40.4200);
		turned.locate(-0.8910, 41.6410);
		// The title must still name the second drugstore, so the later fix does not bring back the
		// route asked before the rotation.
		assertEquals("Farmacia Delicias", routeTitle(turned));
	}

	/**
	 * Reads the directions title from the drawer of whichever map activity the App shows at the
	 * time of the call.
	 */
	static String routeTitle(App app) {
		return ((TextView) app.main.getMapActivity().getSlidingDrawer().findViewById(R.id.directions_title)).getText().toString();
	}

	@Test
	public void showAndHideClosedDrugstores() throws Exception {
		App app = App.loaded(WEDNESDAY_NIGHT);
		// At 23:00 the duty layer is visible at first, with its two drugstores.
		assertTrue(app.layer("drugstoresGuard").getVisibility());
		assertEquals(2, app.layer("drugstoresGuard").getNumFeatures());
		// The first toggle fills drugstoresAll with all ten and hides the duty layer; the second
		// empties drugstoresAll and shows the duty layer again.
		menu(app, R.id.menu_hideshow_closed);
		StandIns.await(() -> app.layer("drugstoresAll").getNumFeatures() == 10 && app.layer("drugstoresAll").getVisibility());
		assertFalse(app.layer("drugstoresGuard").getVisibility());
		assertTrue(app.main.notificationBar.getText().toString().startsWith("Todas las farmacias"));
		menu(app, R.id.menu_hideshow_closed);
		StandIns.await(() -> app.layer("drugstoresAll").getNumFeatures() == 0 && app.layer("drugstoresGuard").getVisibility());
	}

	@Test
	public void chooseATimeAndBackToNow() throws Exception {
		App app = App.loaded(WEDNESDAY_NOON);
		// The first press clears the fixed time and returns to now, so the bar stops showing the
		// fixed day.
		menu(app, R.id.menu_timestamp);
		StandIns.await(() -> DrugstoreRepository.overrideTimeMillis == null && !app.main.notificationBar.getText().toString().contains("09/12/2026"));

		// With no override left, the second press opens the date slider dialog.
		menu(app, R.id.menu_timestamp);
		DateSlider slider = (DateSlider) ShadowDialog.getLatestDialog();
		assertTrue(slider.isShowing());
		slider.setStep(8);
		java.util.ArrayList<View> buttons = new java.util.ArrayList<View>();
		// The OK button is found by its text anywhere in the dialog's view tree.
		slider.getWindow().getDecorView().findViewsWithText(buttons, app.main.getString(android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		assertNotNull(DrugstoreRepository.overrideTimeMillis);
		long chosen = DrugstoreRepository.overrideTimeMillis;
		// The chosen time falls on a quarter hour: its minute count since the epoch divides by 15,
		// so 12:45 UTC passes and 12:50 UTC does not.
		assertEquals(0, (chosen / 60000) % 15);
		String expected = DrugstoreRepository.dateTimeFormat.format(new java.util.Date(chosen));
		// The bar must end with that time in the repository's own format.
		StandIns.await(() -> app.main.notificationBar.getText().toString().endsWith(expected));
	}

	@Test
	public void refreshLoadsAgainForTheTimeNow() throws Exception {
		App app = App.loaded(WEDNESDAY_NOON);
		// The override is moved to 23:00 before refreshing, so the reload runs for that time.
		DrugstoreRepository.overrideTimeMillis = WEDNESDAY_NIGHT;
		menu(app, R.id.menu_refresh);
		StandIns.await(() -> app.layer("drugstoresGuard").getVisibility() && app.layer("drugstoresAll").getNumFeatures() == 0);
		assertEquals("Farmacias abiertas el 09/12/2026 23:00", app.main.notificationBar.getText().toString());
	}

	@Test
	public void phoneNumbersAboutLicensesAndLegend() throws Exception {
		App app = App.loaded(WEDNESDAY_NOON);
		menu(app, R.id.menu_phone_numbers);
		// Robolectric records the started intent without launching it, so each screen here is
		// built from its intent by hand.
		Intent phones = shadowOf(app.main).getNextStartedActivity();
		PhoneNumbers numbers = Robolectric.buildActivity(PhoneNumbers.class, phones).setup().get();
		assertTrue(((TextView) numbers.findViewById(R.id.phone_numbers_text)).getText().toString().contains("112"));

		menu(app, R.id.menu_about);
		About about = Robolectric.buildActivity(About.class, shadowOf(app.main).getNextStartedActivity()).setup().get();
		about.findViewById(R.id.about_sylerio).performClick();
		// The about link button opens the URI held in a string resource.
		assertEquals(Uri.parse(about.getString(R.string.constant_about_sylerio_link)), shadowOf(about).getNextStartedActivity().getData());
		about.findViewById(R.id.about_licenses).performClick();
		Licenses licenses = Robolectric.buildActivity(Licenses.class, shadowOf(about).getNextStartedActivity()).setup().get();
		CharSequence jts = ((TextView) licenses.findViewById(R.id.licenses_jts_license)).getText();
		// The JTS license text must carry exactly one link span.
		assertEquals(1, ((Spanned) jts).getSpans(0, jts.length(), URLSpan.class).length);

		MapActivity map = app.main.getMapActivity();
		java.util.ArrayList<View> legend = new java.util.ArrayList<View>();
		// The legend button is taken to be the container's last child; clicking it must start
		// MapLegend.
		View container = map.findViewById(R.id.mapviewer_container_layout);
		((android.view.ViewGroup) container).getChildAt(((android.view.ViewGroup) container).getChildCount() - 1).performClick();
		Intent legendIntent = shadowOf(map).getNextStartedActivity();
		MapLegend mapLegend = Robolectric.buildActivity(MapLegend.class, legendIntent).setup().get();
		assertEquals("Leyenda", ((TextView) mapLegend.findViewById(R.id.dialog_title)).getText().toString());
	}

	/** The AR menu item, there when the device has an accelerometer and a magnetometer. */
	static RoboMenuItem arMenuItem(App app) {
		SensorManager sensors = (SensorManager) app.main.getSystemService(android.content.Context.SENSOR_SERVICE);
		// Both sensors are registered before the menu is built, as the AR item depends on them.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		RoboMenu options = new RoboMenu(app.main);
		// Building the options panel into a RoboMenu exposes its items without a real action bar.
		app.main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
		for (int i = 0; i < options.size(); i++)
			if (app.main.getString(R.string.menu_ar).equals(options.getItem(i).getTitle()))
				return (RoboMenuItem) options.getItem(i);
		// With no item titled menu_ar the result is null, and a caller's click would then fail.
		return null;
	}

	@Test
	public void augmentedRealityNeedsALocation() throws Exception {
		App app = App.loaded(WEDNESDAY_NOON);
		RoboMenuItem ar = arMenuItem(app);
		ar.click();
		// Without a location the AR item only shows a toast; after a fix the same click starts the
		// AR activity.
		assertEquals(app.main.getString(R.string.ar_not_available_location), ShadowToast.getTextOfLatestToast());
		app.locate(-0.8790, 41.6520);
		ar.click();
		assertEquals(ARManager_Activity.class.getName(), shadowOf(app.main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancellingTheLoadingDialogClosesTheApp() throws Exception {
		StandIns.start();
		// The repository's lock holds the load back, so the dialog is still up when cancelled.
		synchronized (DrugstoreRepository.drugstoresById) {
			// A plain App rather than App.loaded, so the test can act while the progress dialog is
			// still up.
			App app = new App(WEDNESDAY_NOON);
			StandIns.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
			ShadowDialog.getLatestDialog().cancel();
			// Cancelling must finish Main; the held load can go on only when the synchronized
			// block ends.
			StandIns.await(() -> app.main.isFinishing());
		}
	}

	@Test
	public void dataServiceDownShowsTheError() throws Exception {
		StandIns.stop();
		try {
			App app = new App(WEDNESDAY_NOON);
			// Once the progress dialog gives way, the latest dialog must be the data-error alert.
			StandIns.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
			assertEquals(app.main.getString(R.string.alert_dialog_msg_data_error),
					shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
			// No location is set here either, yet the AR toast is the missing-data one.
			arMenuItem(app).click();
			assertEquals(app.main.getString(R.string.ar_not_available_data), ShadowToast.getTextOfLatestToast());
		} finally {
			// Restarted even when an assert fails, so later tests still get data.
			StandIns.start();
		}
	}
}
