/*
 * Checks CrsRegistry.transformCoordinates against fixed reference values at one point, in both
 * directions, between geographic coordinates, ETRS89 and ED50 UTM, spherical Mercator and a
 * Lambert grid. Tolerances widen to 0.5 where a datum shift enters. It also tests projectArray and
 * unprojectArray writing into the same list they read from, and a transverse Mercator whose origin
 * is off the equator. Codes the registry does not know give null.
 */
package geo.projection;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Reference values at a point in Zaragoza from PROJ's cs2cs (ED50 and NTF with the same three
 * shift parameters that CrsRegistry gives).
 */
public class CrsRegistryTest {

	private static final double LON = -0.8891, LAT = 41.6488;

	/**
	 * The message names both codes and the axis, so a failure shows which transform and which
	 * coordinate went wrong.
	 */
	private static void assertTransform(String from, String to, double x, double y, double expectedX, double expectedY, double tolerance) {
		ArrayList<Double> result = CrsRegistry.transformCoordinates(from, to, x, y);
		assertEquals(from + " -> " + to + " x", expectedX, result.get(0), tolerance);
		assertEquals(from + " -> " + to + " y", expectedY, result.get(1), tolerance);
	}

	@Test
	public void etrsUtmAndBack() {
		assertTransform("EPSG:4326", "EPSG:25830", LON, LAT, 675782.3987, 4612936.5284, 0.01);
		assertTransform("EPSG:25830", "EPSG:4326", 675782.3987, 4612936.5284, LON, LAT, 1e-7);
	}

	@Test
	public void ed50UtmWithDatumShift() {
		assertTransform("EPSG:4326", "EPSG:23030", LON, LAT, 675895.5980, 4613146.1194, 0.5);
		// Back in degrees, the shifted datum matches only within 5e-6.
		assertTransform("EPSG:23030", "EPSG:4326", 675895.5980, 4613146.1194, LON, LAT, 5e-6);
		assertTransform("EPSG:23030", "EPSG:25830", 675895.5980, 4613146.1194, 675782.3987, 4612936.5284, 0.5);
	}

	@Test
	public void sphericalMercator() {
		assertTransform("EPSG:4326", "EPSG:900913", LON, LAT, -98974.1593, 5108515.7031, 0.01);
		assertTransform("EPSG:900913", "EPSG:4326", -98974.1593, 5108515.7031, LON, LAT, 1e-7);
		assertTransform("EPSG:900913", "EPSG:25830", -98974.1593, 5108515.7031, 675782.3987, 4612936.5284, 0.01);
		assertTransform("EPSG:900913", "EPSG:23031", -98974.1593, 5108515.7031, 176218.8314, 4618297.3260, 0.5);
	}

	@Test
	public void lambertToEtrsUtm() {
		assertTransform("EPSG:27572", "EPSG:25830", 330338.1894, 1632471.8851, 675782.3987, 4612936.5284, 0.5);
	}

	private static ArrayList<Double> list(double... values) {
		ArrayList<Double> list = new ArrayList<Double>();
		for (double value : values)
			list.add(value);
		return list;
	}

	@Test
	public void arraysProjectedInPlaceAndOriginLatitudes() {
		geo.projection2.Projection utm = CrsRegistry.etrsUtmProjection(30);
		ArrayList<Double> apart = new ArrayList<Double>(), points = list(LON, LAT, LON + 0.1, LAT + 0.1);
		// Projected into a separate list first, as the reference for the in-place runs.
		utm.projectArray(list(LON, LAT, LON + 0.1, LAT + 0.1), 0, apart, 0, 2, "UTM");
		// the output starts inside the input, one pair after it
		utm.projectArray(points, 0, points, 2, 2, "UTM");
		assertEquals(apart, points.subList(2, 6));
		// Unprojecting the two pairs at indexes 2 to 5 into indexes 4 to 7, overlapping the input,
		// restores LON, LAT, LON + 0.1, LAT + 0.1 there, so index 5 is LAT and index 6 is LON +
		// 0.1.
		utm.unprojectArray(points, 2, points, 4, 2, "UTM");
		assertEquals(LON + 0.1, points.get(6), 1e-9);
		assertEquals(LAT, points.get(5), 1e-9);

		// a transverse Mercator whose origin lies at 40 degrees north: northing from that parallel
		geo.projection2.ProjectedCrs crs = CrsRegistry.etrsUtm30Crs;
		geo.projection2.TransverseMercator origin40 = new geo.projection2.TransverseMercator(new geo.projection2.ProjectedCrs("t", "Transverse_Mercator",
				crs.getSemiMajorAxis(), crs.getSemiMinorAxis(), 0, 500000, -3, 40, 0.9996));
		ArrayList<Double> at40 = new ArrayList<Double>(), at41 = new ArrayList<Double>(), back = new ArrayList<Double>();
		utm.projectArray(list(-3, 40), 0, at40, 0, 1, "UTM");
		utm.projectArray(list(-3.5, 41), 0, at41, 0, 1, "UTM");
		ArrayList<Double> projected = new ArrayList<Double>();
		origin40.projectArray(list(-3.5, 41), 0, projected, 0, 1, "UTM");
		assertEquals(at41.get(0), projected.get(0), 1e-6);
		// Point (-3, 40) lies on zone 30's central meridian, so the shifted origin's northing
		// equals the UTM northing at (-3.5, 41) minus the one at (-3, 40), while the eastings
		// agree.
		assertEquals(at41.get(1) - at40.get(1), projected.get(1), 1e-6);
		origin40.unprojectArray(projected, 0, back, 0, 1, "UTM");
		// Unprojecting recovers latitude 41.
		assertEquals(41, back.get(1), 1e-9);
	}

	@Test
	public void equalCodesAndUnknownCodes() {
		// Same code in and out must return the input exactly.
		assertTransform("EPSG:25830", "EPSG:25830", 675782.3987, 4612936.5284, 675782.3987, 4612936.5284, 0);
		// EPSG:3857 is not registered even though EPSG:900913 is, and an unknown code on either
		// side gives null.
		assertNull(CrsRegistry.transformCoordinates("EPSG:4326", "EPSG:3857", LON, LAT));
		assertNull(CrsRegistry.transformCoordinates("EPSG:9999", "EPSG:4326", LON, LAT));
	}
}
