/*
 * Projects longitude and latitude in radians to easting and northing on a Lambert conformal conic,
 * and back. The constructor reads the ellipsoid and origin fields that Projection sets and
 * computes the cone constant, the radius constant and the origin's cone radius once.
 * projectLambert and unprojectLambert only read those fields. isSphere selects separate sphere and
 * ellipsoid formulas: the ellipsoid path uses conformalTerm going forward and solveLatitude for
 * the inverse.
 */
package geo.projection2;

import geo.projection.Coordinate;
import geo.projection.CrsRegistry;

public class LambertConformalProjection extends Projection {
	
	/**
	 * Scale factor times semi-major axis. All cone radii below are in units of this value and are
	 * multiplied by it only when forming x and y.
	 */
	protected double radius;
	/**
	 * Exponent n of the cone: the longitude offset is multiplied by it to give the polar angle,
	 * and its sign decides which pole is the apex.
	 */
	protected double coneConstant;
	/**
	 * Constant F in rho = F * t^n, in units of radius.
	 */
	protected double rhoConstant;
	/**
	 * Cone radius at the origin latitude, zero when the origin is a pole; northings are measured
	 * from it.
	 */
	protected double originRadius;


	public LambertConformalProjection(ProjectedCrs crs)
	{
		super(crs);
		
		//-----------------------------------------------------------------------------
		// Convert the two standard parallels to radians. If they are not the same, 
		// the projection is two standard parallel and a secant cone is used. If they 
		// are the same, the projection is one standard parallel and a tangent cone is used. 
		//-----------------------------------------------------------------------------
		double standardParallel1 = degreesToRadians(45.89891889, true);
		double standardParallel2 = degreesToRadians(47.69601444, true);
		boolean tangentCone = true;
		
		// Parallels closer than poleEpsilon radians are treated as one. Here they differ by about
		// 1.797 degrees, about 0.0314 rad, so a secant cone is used.
		if (Math.abs(standardParallel1-standardParallel2) > poleEpsilon)
		{
			tangentCone = false;
		}
		double coefA = Math.cos(standardParallel1);
		double coefB = Math.sin(standardParallel1);
		radius = scaleFactor * semiMajorAxis;
		
		//-----------------------------------------------------------------------------
		// Check if one of the standard parallels is a pole
		//-----------------------------------------------------------------------------
		if (Math.abs(standardParallel1 + standardParallel2) < poleEpsilon) 
		{
			// Only a message is printed; construction goes on and still computes the constants
			// below.
			System.out.println("ERROR: LambertConformalProjection::transform ERROR_POLE_PROJECTION");
		}
		
		if (isSphere) // sphere
		{
			//---------------------------------------------------------------------------
			// calculate the appropriate constants for the projection 
			//---------------------------------------------------------------------------
			if (!tangentCone)
			{
				coneConstant = Math.log(coefA / Math.cos(standardParallel2))/Math.log(Math.tan(Math.PI / 4 + 0.5*standardParallel2) / Math.tan(Math.PI / 4 + 0.5*standardParallel1));
			} 
			else
			{
				// With one parallel, the cone constant is the sine of that latitude.
				coneConstant = coefB;
			}
			rhoConstant = Math.pow(Math.tan(Math.PI / 4 + 0.5*standardParallel1), coneConstant) * coefA / coneConstant;

			if (Math.abs(Math.abs(originLatitude)- Math.PI / 2) < poleEpsilon)
			{
				originRadius = 0;
			} 
			else
			{
				// rho0 = F * tan(pi/4 + phi0/2)^(-n). At phi0 = 0 the tangent is 1, so rho0 = F.
				originRadius = rhoConstant * Math.pow( Math.tan(Math.PI / 4 + 0.5*originLatitude), -coneConstant);
			}
		} 
		else // ellipsoid
		{
			// coefC is the m term cos(phi) / sqrt(1 - e^2 sin^2 phi) and coefD the t term at the
			// first parallel. coefA and coefB are then reused for the second parallel.
			double coefC = nu(coefB, coefA);
			double coefD = conformalTerm(standardParallel1, coefB);
			if (!tangentCone) 
			{
				coefB = Math.sin(standardParallel2);
				coefA = Math.cos(standardParallel2);
				double coefE = nu(coefB, coefA);
				double coefF = conformalTerm(standardParallel2, coefB);
				coneConstant = Math.log(coefC / coefE)/Math.log(coefD / coefF);
			} 
			else
			{
				coneConstant = coefB;
			}
			// F = m1 / (n * t1^n), the ellipsoid form of the sphere's constant above.
			rhoConstant = coefC * Math.pow(coefD, -coneConstant) / coneConstant;
			if (Math.abs(Math.abs(originLatitude)- Math.PI / 2) < poleEpsilon)
			{
				originRadius = 0;
			}
			else
			{
				// Raising t to +n matches the sphere's tan(pi/4 + phi/2)^(-n), because
				// conformalTerm is the reciprocal of that tangent when the eccentricity is zero.
				originRadius = rhoConstant * Math.pow(conformalTerm( originLatitude, Math.sin(originLatitude)), coneConstant);
			}
		}
	}
	
	// Iteratively recovers the latitude from the isometric term; NaN if it does not converge
	private double solveLatitude(double ts)
	{
		// Starts from the spherical latitude for ts, then re-evaluates with the eccentricity
		// correction at the current estimate. It runs up to 16 times and stops once a step is at
		// most iterationEpsilon.
		int ITERATIONS = 16;
		
		double eccContribution = (0.50 * eccentricity);
		double phi = Math.PI / 2 - (2.0 * Math.atan(ts));
		
		for (double i = 0; i < ITERATIONS; i += 1)
		{
			double eSinPhi = eccentricity * Math.sin(phi);
			double dphi = Math.PI / 2
					- (2.0 * Math.atan(ts * Math.pow((1.0 - eSinPhi) / (1.0 + eSinPhi), eccContribution))) - phi;
			phi += dphi;
			if (Math.abs(dphi) <= iterationEpsilon)
				return phi;
		}
		
		phi = Double.NaN;
		return phi;
	}
	
	/**
	 * Accepts -90 to 90 inclusive when matchPole is true and exclusive otherwise. For example
	 * 90.5, or 90 without matchPole, yields NaN.
	 */
	private double degreesToRadians(double degrees, boolean matchPole)
	{
		boolean withinRange;
		if (matchPole)
			withinRange = degrees >= -90 && degrees <= 90;
		else
			withinRange = degrees > -90 && degrees < 90;
		if (withinRange)
			return CrsRegistry.toRadians(degrees);
		return Double.NaN;
	}
	
	private double nu(double sinLatitude, double cosLatitude) {
		return (cosLatitude / Math.sqrt(1.0 - sinLatitude * sinLatitude * eccentricitySquared));
	}

	/**
	 * Returns t = tan(pi/4 - phi/2) / ((1 - e sin phi)/(1 + e sin phi))^(e/2), which falls toward
	 * zero as the latitude nears 90 degrees.
	 */
	private double conformalTerm(double latitude, double sinLatitude)
	{
		double denominator = Math.pow(((1.0 - (eccentricity * sinLatitude)) / (1.0 + (eccentricity * sinLatitude))),
				0.50 * eccentricity);
		return Math.tan((Math.PI / 2 - latitude) * 0.50) / denominator;
	}


	@Override
	public Coordinate projectLambert(double longitude, double latitude) {
		double theta = 0.0; 
		double dp = 0.0;
		double x = 0.0;
		double y = 0.0;
		
        //---------------------------------------------------------------------------
        //Check if lat is a pole
        //---------------------------------------------------------------------------
        if (Math.abs(Math.abs(latitude) - Math.PI / 2) < poleEpsilon) {
            // A pole maps to the apex with dp = 0. If it lies on the other side from the one the
            // sign of coneConstant selects, a message is printed, but dp is still set to zero.
            if (((coneConstant)*(latitude)) <= 0.0) {
                System.out.println("ERROR: LambertConformalProjection::transform ERROR_POLE_PROJECTION");
            }
    		dp=0;
        } 
        else 
        {
            if (isSphere)
                dp = rhoConstant*Math.pow(Math.tan(Math.PI / 4 + 0.5*latitude), -coneConstant);
            else
                dp = rhoConstant*Math.pow(conformalTerm(latitude, Math.sin(latitude)), coneConstant);
        }
        // Polar angle on the unrolled cone. For example, n = 0.5 and a longitude 0.2 rad east of
        // the origin give theta = 0.1.
        theta = coneConstant*(longitude - originLongitude);
        // Northing grows as the point's cone radius shrinks toward the apex, since dp cos(theta)
        // is subtracted from the origin radius.
        y = radius*(originRadius - dp*Math.cos(theta))+falseNorthing;
        x = dp*Math.sin(theta)*radius+falseEasting;
        return new Coordinate(x, y);
    }

	@Override
	public Coordinate unprojectLambert(double x, double y)
	{
		double difX= (x-falseEasting)/radius;
		double difY= (originRadius-(y-falseNorthing)/radius);
		double rho = Math.sqrt(difX*difX+difY*difY);
		double latitude, longitude, ts;
		if (rho > poleEpsilon) {
			// With a negative cone constant the apex is the south pole. Flipping rho and both
			// differences keeps atan2 and the power working on a positive radius.
			if (coneConstant < 0.0) {
				rho=-rho;
				difX=-difX;
				difY=-difY;
			}
			longitude = Math.atan2(difX,difY)/coneConstant + originLongitude;
			if (isSphere){
				// The sphere inverts rho = F tan(pi/4 + phi/2)^(-n) directly, while the ellipsoid
				// recovers t and solves for the latitude.
				ts = Math.pow(rhoConstant/rho,1./coneConstant);
				latitude = 2*Math.atan(ts) - Math.PI / 2;
			}
			else{
				ts = Math.pow(rho/rhoConstant,1./coneConstant);
				latitude = solveLatitude(ts);
			}
		} else {
			// At the apex the longitude is undefined, so the origin longitude is returned with the
			// pole that matches the cone's sign.
			longitude = originLongitude;
			latitude = (coneConstant < 0.0) ? -Math.PI / 2 : Math.PI / 2;
		}
		// Returned in radians, longitude first.
		return new Coordinate(longitude, latitude);
	}
}
