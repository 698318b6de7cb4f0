package geo.projection.ellipsoid;

/**
 * The WGS84 ellipsoid, shared by every caller.
 */
public class Wgs84DatumTransform extends DatumTransform {
	private static final Wgs84DatumTransform instance = new Wgs84DatumTransform();

	private Wgs84DatumTransform() {
		// Semi-major axis in metres and inverse flattening of WGS 84.
		super("WGS 84", 6378137.0, 298.257223563);
	}

	public static Wgs84DatumTransform getInstance() {
		return instance;
	}
}
