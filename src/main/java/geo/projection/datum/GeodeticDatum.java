package geo.projection.datum;

import geo.projection.HelmertShift;
import geo.projection.ellipsoid.DatumTransform;

/**
 * A datum: its name, prime meridian, ellipsoid and shift to ETRS89/WGS84.
 */
public class GeodeticDatum {
	private String name;
	private PrimeMeridian primeMeridian;
	private DatumTransform transform;
	private HelmertShift shift;

	public GeodeticDatum(String name, PrimeMeridian primeMeridian, DatumTransform transform, HelmertShift shift) {
		this.name = name;
		this.primeMeridian = primeMeridian;
		this.transform = transform;
		this.shift = shift;
	}

	public DatumTransform getTransform() {
		return transform;
	}
}
