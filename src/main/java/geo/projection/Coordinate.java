package geo.projection;

/**
 * A pair of values: longitude and latitude, or easting and northing.
 */
public class Coordinate {
	public double x;
	public double y;

	/**
	 * Both values start at 0 until set.
	 */
	public Coordinate() {
	}

	public Coordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setValues(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
