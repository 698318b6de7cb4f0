package geo.projection.ellipsoid;

/**
 * The ellipsoid of a datum, given by its semi-major axis and inverse flattening.
 */
public class DatumTransform {
	private String name;
	private double semiMajorAxis;
	private double semiMinorAxis;

	public DatumTransform(String name, double semiMajorAxis, double inverseFlattening) {
		this.name = name;
		this.semiMajorAxis = semiMajorAxis;
		// b = a(1 - 1/f): a = 6378137 with f = 298.257223563 gives about 6356752.314.
		this.semiMinorAxis = semiMajorAxis * (1.0 - 1.0 / inverseFlattening);
	}

	public double getSemiMajorAxis() {
		return semiMajorAxis;
	}

	public double getSemiMinorAxis() {
		return semiMinorAxis;
	}
}
