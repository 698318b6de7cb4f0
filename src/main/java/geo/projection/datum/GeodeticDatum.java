/*
 * Holds a datum's name, prime meridian, ellipsoid and shift to ETRS89/WGS84, given at
 * construction; only the ellipsoid can be read back.
 */
package geo.projection.datum;

import geo.projection.HelmertShift;
import geo.projection.ellipsoid.DatumTransform;

/**
 * A datum: its name, prime meridian, ellipsoid and shift to ETRS89/WGS84.
 */
public class GeodeticDatum {
	private String name;
	private PrimeMeridian primeMeridian;
	private DatumTransform ellipsoid;
	private HelmertShift shift;

	public GeodeticDatum(String name, PrimeMeridian primeMeridian, DatumTransform ellipsoid, HelmertShift shift) {
		this.name = name;
		this.primeMeridian = primeMeridian;
		this.ellipsoid = ellipsoid;
		this.shift = shift;
	}

	public DatumTransform getEllipsoid() {
		return ellipsoid;
	}
}
