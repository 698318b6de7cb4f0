/*
 * Calls Navigation.navigate directly on a loaded App and inspects its answer. ask swaps
 * Main.routeHolder for an Answers recorder, waits for one callback, then checks that no second one
 * follows and that each came on the main looper. Coordinates go latitude first here, unlike
 * App.locate. The answer is cast to ae and read through its fields. A stopped StandIns yields
 * null, and a long route is checked to be simplified when drawn.
 */
package com.sylerio.farmaciasahorazgz;

import static org.junit.Assert.*;

import android.os.Looper;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.layer.Vector;
import com.solviren.android.maps.ae;
import com.solviren.android.maps.k;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/** Records each answer and the thread it came on. */
	static class Answers extends Main.RouteHolder {
		final List<Object> results = new ArrayList<Object>();
		/**
		 * Starts true and is ANDed with each answer's check, so one answer off the main thread
		 * leaves it false.
		 */
		boolean onUiThread = true;

		@Override
		public void onRouteResult(Object result) {
			onUiThread &= Looper.myLooper() == Looper.getMainLooper();
			results.add(result);
		}
	}

	@After
	public void tearDown() throws Exception {
		App.awaitLoads();
	}

	/** Asks a route and waits for its one answer. */
	static Object ask(App app, double fromLat, double fromLon, double toLat, double toLon, boolean pedestrian) throws Exception {
		Answers answers = new Answers();
		app.main.routeHolder = answers;
		Navigation.navigate(app.main, fromLat, fromLon, toLat, toLon, pedestrian);
		StandIns.await(() -> answers.results.size() == 1);
		// The extra 200 ms lets a late second answer arrive before the count is checked again.
		Thread.sleep(200);
		assertEquals(1, answers.results.size());
		assertTrue(answers.onUiThread);
		return answers.results.get(0);
	}

	static ae.c_2 route(App app, boolean pedestrian) throws Exception {
		return ((ae) ask(app, 41.6400, -0.8900, 41.6560, -0.8780, pedestrian)).a;
	}

	@Test
	public void routeGoesFromOriginToDestinationWithManeuversAndTotals() throws Exception {
		App app = App.loaded(MainTest.WEDNESDAY_NOON);
		ae.c_2 walk = route(app, true), drive = route(app, false);
		k first = walk.a.b.get(0), last = walk.a.b.get(walk.a.b.size() - 1);
		// The first point's d() and b() must match the origin's longitude and latitude, and the
		// last point's must match the destination's.
		assertEquals(-0.8900, first.d(), 1e-9);
		assertEquals(41.6400, first.b(), 1e-9);
		assertEquals(-0.8780, last.d(), 1e-9);
		assertEquals(41.6560, last.b(), 1e-9);
		double seconds = 0, km = 0;
		// The durations o and lengths p of the maneuvers in the first entry of f must add up to
		// the route totals o and p.
		for (ae.c_2.a_2.a_3 maneuver : walk.f.get(0).b) {
			seconds += maneuver.o;
			km += maneuver.p;
		}
		assertEquals(2, walk.f.get(0).b.size());
		assertEquals(walk.o, seconds, 1e-6);
		assertEquals(walk.p, km, 1e-9);
		assertEquals(walk.p, drive.p, 1e-9);
		assertEquals(walk.a.b.size(), drive.a.b.size());
		// Same shape and length, but walking takes six times as long as driving.
		assertEquals(walk.o, drive.o * 6, 1e-6);
	}

	@Test
	public void withTheServiceDownTheAnswerIsNull() throws Exception {
		App app = App.loaded(MainTest.WEDNESDAY_NOON);
		StandIns.stop();
		try {
			assertNull(ask(app, 41.64, -0.89, 41.656, -0.878, true));
		} finally {
			StandIns.start();
		}
	}

	@Test
	public void longRoutesAreDrawnSimplified() throws Exception {
		App app = App.loaded(MainTest.WEDNESDAY_NOON);
		List<k> shape = ((ae) ask(app, 41.60, -0.95, 41.68, -0.85, false)).a.a.b;
		int maxPoints = Integer.parseInt(app.main.getString(R.string.config_wmsclient_route_max_points));
		// The route must have more points than the configured maximum, so drawing it has to
		// simplify.
		assertTrue(shape.size() > maxPoints);

		app.main.getMapViewer().addRouteGeoJson(app.main, shape, -0.85, 41.68, "976100001",
				app.main.getString(R.string.constant_wmsclient_geoJSONStringTypeRouteEnd), false);
		Vector route = app.layer("route");
		StandIns.await(() -> route.getNumFeatures() == 3);
		// Drawn features come in the order start, end, line; only the end is selectable and
		// carries the drugstore id.
		Feature start = route.getFeature(0), end = route.getFeature(1), line = route.getFeature(2);
		assertEquals(-0.95, start.getGeometry().getCentroid().getX(), 1e-9);
		assertEquals("976100001", end.getId());
		String selectable = app.main.getString(R.string.constant_wmsclient_geoJSONStringSelectable);
		assertEquals(Boolean.TRUE, end.getAttributeValue(selectable));
		assertEquals(Boolean.FALSE, start.getAttributeValue(selectable));
		assertEquals("LineString", line.getGeometry().getType());
		int points = ((com.android.gsl_map_lib.geometry.LineString) line.getGeometry()).getNumComponents();
		assertTrue(points >= 2 && points <= maxPoints);
	}
}
