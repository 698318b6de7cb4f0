/*
 * Builds an ellipsoid whose semi-major axis is multiplied by the defaults' unit value, leaving
 * inverse flattening unchanged.
 */
package geo.projection.ellipsoid;

import geo.common.EllipsoidDefaults;

public class EllipsoidFactory {

	public static DatumTransform create(String name, double semiMajorAxis, double inverseFlattening, EllipsoidDefaults defaults) {
		return new DatumTransform(name, semiMajorAxis * defaults.unitValue, inverseFlattening);
	}
}
