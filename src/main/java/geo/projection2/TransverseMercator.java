/*
 * Converts between longitude and latitude in radians and easting and northing on a transverse
 * Mercator projection. It uses closed formulas on a sphere and power series on an ellipsoid. The
 * constructor derives the scaled radius, the second eccentricity and the meridian distance
 * coefficients from the fields Projection sets, then the origin's meridian distance; projectUtm
 * and unprojectUtm only read these. The ellipsoid inverse finds the footpoint latitude by Newton
 * steps on meridianDistance before applying its series.
 */
package geo.projection2;

import geo.projection.Coordinate;

public class TransverseMercator extends Projection {

    /**
     * Fractions used as factors in the series terms.
     */
    static double one = 1.0;
	static double half = 0.5;
	static double sixth = 1e0/6e0;
	static double twelfth = 1e0/12e0;
	static double twentieth = 1e0/20e0;
	static double thirtieth = 1e0/30e0;
	static double fortySecond = 1e0/42e0;
	static double fiftySixth = 1e0/56e0;

	/**
	 * tolerance guards divisions and near-singular cases; convergenceTolerance bounds the Newton
	 * step in unprojectUtm.
	 */
	static double tolerance = 1e-10;
	static double convergenceTolerance = 1e-11;

	protected double radius; // generated from semi-major axis & scale factor
	protected double secondEccSquared; // second eccentricity squared

	// Coefficients of the meridian distance series
	protected double meridianCoef0, meridianCoef2, meridianCoef4,
	meridianCoef6, meridianCoef8;
	// Meridian distance of the origin latitude, in units of the semi-major axis
	protected double originMeridian;

	/**
	 * Creates a transverse Mercator projection for the given CRS.
	 */
	public TransverseMercator(ProjectedCrs crs) {
		super(crs);
		double eSquared4;
		eSquared4 = eccentricitySquared * eccentricitySquared;

		//-----------------------------------------------------------------------------
		// Compute radius & second eccentricity squared from scaling factor
		//-----------------------------------------------------------------------------
		radius = scaleFactor * semiMajorAxis;

		secondEccSquared = (semiMajorAxis * semiMajorAxis) / (semiMinorAxis * semiMinorAxis) - 1.0;

		//-----------------------------------------------------------------------------
		// Meridian distance series coefficients
		//-----------------------------------------------------------------------------
		meridianCoef0 = 1.0 - (0.25 + eccentricitySquared * (eccentricitySquared * (eccentricitySquared * 0.01068115234375 + 0.01953125) + 0.046875)) * eccentricitySquared;
		meridianCoef2 = eccentricitySquared * (0.75 - eccentricitySquared * (0.046875 + (0.01953125 + 0.01068115234375 * eccentricitySquared) * eccentricitySquared));
		meridianCoef4 = (0.46875 - eccentricitySquared * (eccentricitySquared * 0.007120768229166667 + 0.013020833333333334)) * eSquared4;
		double eSquared6 = eccentricitySquared * eSquared4;
		meridianCoef6 = (0.3645833333333333 - eccentricitySquared * 0.005696614583333333) * eSquared6;
		meridianCoef8 = eSquared6 * eccentricitySquared * 0.3076171875;
		// Subtracted from every ellipsoid northing, so the origin latitude has northing zero
		// before the false northing is added.
		originMeridian = meridianDistance(originLatitude, Math.sin(originLatitude), Math.cos(originLatitude));
	}

	/**
	 * Returns the meridian arc from the equator to phi in units of the semi-major axis, as c0 phi
	 * - cos phi sin phi (c2 + c4 s + c6 s^2 + c8 s^3) with s = sin^2 phi. On a sphere c0 = 1 and
	 * the rest are 0, so it returns phi; at phi = 0 it returns 0.
	 */
	public double meridianDistance(double phi, double sinphi, double cosphi) {
    	double distance, sinSq;
		sinSq = sinphi * sinphi;
		distance = meridianCoef0 * phi -
				cosphi * sinphi * (sinSq *
						(meridianCoef4 + (meridianCoef6 + meridianCoef8 * sinSq) * sinSq) +
						meridianCoef2);
     return (distance);
	}

	@Override
	public Coordinate projectUtm(double lon, double lat) {
		//-----------------------------------------------------------------------------
		// Warn when the latitude reaches a pole
		//-----------------------------------------------------------------------------
		if (Math.abs(lat) > Math.PI / 2 - poleEpsilon)
		{
			// Only prints a message; the projection still runs.
			System.out.println("ERROR: TransverseMercatorProjection::transform ERROR_POLE_PROJECTION");
		}

		double easting, northing;
		// The sphere takes latitude relative to the origin latitude, and unprojectUtm adds it back
		// at the end; the ellipsoid's series take the true latitude and measure the meridian
		// from the origin latitude.
		double deltaphi = lat - originLatitude;
		double deltalam = lon - originLongitude;
		double sinphi = Math.sin(isSphere ? deltaphi : lat);
		double cosphi = Math.cos(isSphere ? deltaphi : lat);

		if (isSphere) {
			//-----------------------------------------------------------------------------
			// Sphere
			//-----------------------------------------------------------------------------
			double x = cosphi * Math.sin(deltalam);
			if (Math.abs(Math.abs(x) - 1.0) <= tolerance)
				System.out.println("ERROR: TransverseMercatorProjection::transform ERROR_VALUE_TEND_TOWARD_INFINITY");

			double y1 = Math.cos(deltalam) * cosphi / Math.sqrt(1.0 - x * x);
			double f = 0.5 * radius;
			easting = Math.log((1.0 + x) / (1.0 - x)) * f;
			double absY1 = Math.abs(y1);
			// Values of |y1| just above 1 from rounding are clamped to 0, the value of acos(1). A
			// larger excess only prints a message.
			if (absY1 >= 1.0)
			{
				if (absY1 - 1.0 > tolerance)
					System.out.println("ERROR: TransverseMercatorProjection::transform ERROR_VALUE_TEND_TOWARD_INFINITY 2");
				else
					y1 = 0.0;
			} else {
				y1 = Math.acos(y1);
			}
			// acos gives a non-negative arc, so the sign of the latitude offset decides north or
			// south.
			northing = (deltaphi < 0.0 ? -y1 : y1) * radius;
		} else {
			//-----------------------------------------------------------------------------
			// Ellipsoid
			//-----------------------------------------------------------------------------
			double tanphi;
			// tan phi is set to 0 near a pole so the series stay finite.
			if (Math.abs(cosphi) > tolerance) {
				tanphi = sinphi / cosphi;
			} else {
				tanphi = 0.0;
			}
			double tan2p = tanphi * tanphi;
			// fPart1 = cos(phi) dlambda. The series run in powers of its square, tan^2 phi and
			// j2p.
			double fPart1 = cosphi * deltalam;
			double fPart2 = fPart1 * fPart1;
			double nu = fPart1 / Math.sqrt(1.0 - eccentricitySquared * sinphi * sinphi);
			double j2p = secondEccSquared * cosphi * cosphi;

			// Northing is the meridian distance from the origin latitude plus a series in fPart2.
			// On the central meridian dlambda = 0, so the series term is zero and only the
			// meridian difference remains.
			northing = (meridianDistance(lat, sinphi, cosphi) - originMeridian + sinphi * nu * deltalam * half * (1.0 + twelfth * fPart2
					* (5.0 - tan2p + (9.0 + 4.0 * j2p) * j2p + thirtieth * fPart2
					* (61.0 + (tan2p - 58.0) * tan2p + (270.0 - 330.0 * tan2p) * j2p
					+ fiftySixth * fPart2 * (1385.0 + ((543.0 - tan2p) * tan2p - 3111.0) * tan2p))))) * radius;

			double scaledNu = radius * nu;
			// Easting is radius * nu (which already holds cos phi * dlambda) scaled by a series,
			// so it is zero on the central meridian.
			easting = scaledNu * (one + (sixth * fPart2) * (1.0 - tan2p + j2p
					+ ((tan2p * ((179.0 - tan2p) * tan2p - 479.0) + 61.0) * (fPart2 * fortySecond)
					+ (j2p * (14.0 - 58.0 * tan2p) + (5.0 + (tan2p - 18.0) * tan2p))) * (twentieth * fPart2)));
		}
		easting += falseEasting;
		northing += falseNorthing;

		return new Coordinate(easting, northing);
	}
	
	@Override
	public Coordinate unprojectUtm(double x, double y) {
		double lon, lat;
		double eEasting = x - falseEasting;
		double eNorthing = y - falseNorthing;

		//-----------------------------------------------------------------------------
		// Sphere
		//-----------------------------------------------------------------------------		
		if (isSphere) {
			// Sphere inverse: the latitude is asin(|sin(N/R)| / cosh(E/R)) with its sign taken
			// from the northing, and the longitude is atan2(sinh(E/R), cos(N/R)).
			double newEasting = Math.exp(eEasting/radius);
			newEasting = 0.5*(newEasting-1./newEasting); // sinh( Easting / radius)
			double newNorthing = Math.cos(eNorthing/radius);// cosine( Northing / radius)
			lat = Math.asin(Math.sqrt((1.-newNorthing*newNorthing)/(1.+newEasting*newEasting)));

			if (eNorthing < 0.0)
				lat = -lat;

			// When both are near zero atan2 has no defined direction, so the origin longitude is
			// used.
			if ((Math.abs(newEasting) <= tolerance) && (Math.abs(newNorthing) <= tolerance))
				lon = originLongitude;
			else
				lon = Math.atan2(newEasting,newNorthing) + originLongitude;
		}
		else { 
			// ellipsoid
			//-----------------------------------------------------------------------------
			// Solve the footpoint latitude by Newton iteration on the meridian distance
			//-----------------------------------------------------------------------------
			double meridian = eNorthing / radius + originMeridian;
			double e1 = 1.0 - eccentricitySquared;
			// Ten steps are budgeted. Past that a message prints on each further step, but the
			// loop continues until a step is below convergenceTolerance.
			double iterationsLeft = 10.0;
			double phi = meridian;
			double delta;
			do {
				iterationsLeft -= 1.0;
				if (iterationsLeft < 0.0)
					System.out.println("ERROR: TransverseMercatorProjection::inverseTransform ERROR_NO_CONVERGENCE");
				double sinphi = Math.sin(phi);
				double n2 = 1.0 - eccentricitySquared * (sinphi * sinphi);
				// Newton step: the derivative of meridianDistance with respect to phi is (1 - e^2)
				// / (1 - e^2 sin^2 phi)^(3/2).
				delta = (meridianDistance(phi, sinphi, Math.cos(phi)) - meridian) / (e1 * n2 * Math.sqrt(n2));
				phi -= delta;
			} while (!(Math.abs(delta) < convergenceTolerance));

			// A footpoint at or past a pole returns that pole, signed by the northing, at the
			// origin longitude.
			if (Math.abs(phi) >= Math.PI / 2) {
				if (eNorthing < 0.0)
					lat = -Math.PI / 2;
				else
					lat = Math.PI / 2;
				lon = originLongitude;
			} else {
				double sinphi = Math.sin(phi);
				double cosphi = Math.cos(phi);
				double tanphi;
				if (Math.abs(cosphi) > tolerance)
					tanphi = sinphi / cosphi;
				else
					tanphi = 0.0;
				double j2p = secondEccSquared * cosphi * cosphi;
				double n2 = 1.0 - sinphi * (eccentricitySquared * sinphi);
				// The easting is scaled by sqrt(1 - e^2 sin^2 phi) at the footpoint; the latitude
				// and longitude series below are in powers of its square.
				double scaledEasting = Math.sqrt(n2) * eEasting / radius;
				double tan2p = tanphi * tanphi;
				double scaledEasting2 = scaledEasting * scaledEasting;

				lat = phi - n2 * tanphi * scaledEasting2 / (1.0 - eccentricitySquared) * half * (1.0 - twelfth * scaledEasting2
						* (5.0 + (3.0 - 9.0 * j2p) * tan2p + (1.0 - 4.0 * j2p) * j2p - thirtieth * scaledEasting2
						* (61.0 + (90.0 - 252.0 * j2p + 45.0 * tan2p) * tan2p + 46.0 * j2p - fiftySixth * scaledEasting2
						* (1385.0 + (3633.0 + (4095.0 + 1574.0 * tan2p) * tan2p) * tan2p))));

				// Longitude is the scaled easting over cos phi times a correction series, offset
				// by the origin longitude.
				lon = (one - (sixth * scaledEasting2) * (1.0 + 2.0 * tan2p + j2p - (j2p * 6.0
						+ (5.0 + (28.0 + 24.0 * tan2p + 8.0 * j2p) * tan2p)
						- (tan2p * (662.0 + (1320.0 + 720.0 * tan2p) * tan2p) + 61.0) * (scaledEasting2 * fortySecond))
						* (twentieth * scaledEasting2))) * scaledEasting / cosphi + originLongitude;
			}
		}
		// Undoes the origin-latitude offset applied in projectUtm on the sphere. The result is in
		// radians.
		if (isSphere)
			lat += originLatitude;
		// Returned in radians, longitude first.
		return new Coordinate(lon, lat);	
	}

}
