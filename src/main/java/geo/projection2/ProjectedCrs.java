/*
 * Holds the nine parameters of a projected coordinate system on its ellipsoid, set once through
 * the constructor and read back through getters. No setter exists, so an instance keeps its values
 * for its whole life.
 */
package geo.projection2;

/**
 * Parameters of a projected coordinate system on its ellipsoid. Angles in degrees, lengths in
 * metres.
 */
public class ProjectedCrs {
	private String name;
	private String projectionType;
	private double semiMajorAxis;
	private double semiMinorAxis;
	private double falseNorthing;
	private double falseEasting;
	private double centralMeridian;
	private double latitudeOfOrigin;
	private double scaleFactor;

	/**
	 * False northing comes before false easting in this argument list, the reverse of the getter
	 * order, so a caller that swaps the two moves every projected point without any error being
	 * raised.
	 */
	public ProjectedCrs(String name, String projectionType, double semiMajorAxis, double semiMinorAxis, double falseNorthing,
			double falseEasting, double centralMeridian, double latitudeOfOrigin, double scaleFactor) {
		this.name = name;
		this.projectionType = projectionType;
		this.semiMajorAxis = semiMajorAxis;
		this.semiMinorAxis = semiMinorAxis;
		this.falseNorthing = falseNorthing;
		this.falseEasting = falseEasting;
		this.centralMeridian = centralMeridian;
		this.latitudeOfOrigin = latitudeOfOrigin;
		this.scaleFactor = scaleFactor;
	}

	public double getSemiMajorAxis() {
		return semiMajorAxis;
	}

	public double getSemiMinorAxis() {
		return semiMinorAxis;
	}

	public double getCentralMeridian() {
		return centralMeridian;
	}

	public double getLatitudeOfOrigin() {
		return latitudeOfOrigin;
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	public double getFalseEasting() {
		return falseEasting;
	}

	public double getFalseNorthing() {
		return falseNorthing;
	}
}
