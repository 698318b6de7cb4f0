package geo.common;

/**
 * Defaults an ellipsoid is created with: lengths in metres.
 */
public class EllipsoidDefaults {
	/**
	 * Multiplies the semi-major axis; 1.0 keeps it in metres.
	 */
	public double unitValue = 1.0;
}
