package geo.projection;

import geo.projection.ellipsoid.DatumTransform;

import java.util.ArrayList;

/**
 * Converts between geographic coordinates (longitude, latitude in degrees, height 0) and
 * geocentric X, Y, Z on one ellipsoid.
 */
public class DatumConverter {
	private double a;
	private double e2;

	public DatumConverter(DatumTransform ellipsoid) {
		a = ellipsoid.getSemiMajorAxis();
		double b = ellipsoid.getSemiMinorAxis();
		// First eccentricity squared: a = 6378137 with inverse flattening 298.257223563 gives
		// about 0.00669438.
		e2 = 1.0 - (b * b) / (a * a);
	}

	/**
	 * Writes value at index, replacing what is there or appending at the end.
	 */
	static void put(ArrayList<Double> list, int index, double value) {
		// Any index at or past the end appends, so values must be written in order; a gap beyond
		// size lands at size instead.
		if (index < list.size())
			list.set(index, value);
		else
			list.add(value);
	}

	/**
	 * Reads count pairs of longitude, latitude and writes three geocentric values for each.
	 */
	public void geographicToGeocentric(ArrayList<Double> src, int srcOff, ArrayList<Double> dst, int dstOff, int count, boolean invert_lat) {
		for (int i = 0; i < count; i++) {
			double lon = Math.toRadians(src.get(srcOff++));
			double lat = Math.toRadians(src.get(srcOff++));
			double sinLat = Math.sin(lat);
			// Prime vertical radius of curvature at this latitude.
			double n = a / Math.sqrt(1.0 - e2 * sinLat * sinLat);
			put(dst, dstOff++, n * Math.cos(lat) * Math.cos(lon));
			put(dst, dstOff++, n * Math.cos(lat) * Math.sin(lon));
			// The height is taken as 0.
			put(dst, dstOff++, n * (1.0 - e2) * sinLat);
		}
	}

	/**
	 * Reads count geocentric triples and writes longitude, latitude for each; the height is
	 * dropped.
	 */
	public void geocentricToGeographic(ArrayList<Double> src, int srcOff, ArrayList<Double> dst, int dstOff, int count) {
		for (int i = 0; i < count; i++) {
			double x = src.get(srcOff++);
			double y = src.get(srcOff++);
			double z = src.get(srcOff++);
			double p = Math.sqrt(x * x + y * y);
			// Starting guess, refined by ten fixed rounds of iteration with no convergence test.
			double lat = Math.atan2(z, p * (1.0 - e2));
			for (int k = 0; k < 10; k++) {
				double sinLat = Math.sin(lat);
				double n = a / Math.sqrt(1.0 - e2 * sinLat * sinLat);
				lat = Math.atan2(z + e2 * n * sinLat, p);
			}
			// atan2 gives a longitude from -180 to 180 degrees.
			put(dst, dstOff++, Math.toDegrees(Math.atan2(y, x)));
			put(dst, dstOff++, Math.toDegrees(lat));
		}
	}
}
