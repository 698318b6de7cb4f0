package geo.projection.datum;

/**
 * The prime meridian of a datum: Greenwich, longitude 0.
 */
public class PrimeMeridian {
	/**
	 * Degrees from Greenwich, which is 0 itself.
	 */
	public double longitude = 0.0;
}
