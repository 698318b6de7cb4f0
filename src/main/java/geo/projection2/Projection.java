/*
 * Holds the CRS parameters and ellipsoid terms that its subclasses share, dispatches conversions
 * by projection name and converts coordinate arrays in batches. The constructor copies the CRS
 * values, converts the origin longitude and latitude to radians, and derives the eccentricity and
 * the sphere flag. projectByName and unprojectByName convert between degrees and radians and call
 * the UTM or Lambert method; the defaults here return their input unchanged. The array methods
 * read interleaved x, y pairs and write each converted pair over the output list.
 */
package geo.projection2;

import geo.projection.Coordinate;
import geo.projection.CrsRegistry;

import java.util.ArrayList;

public abstract class Projection {

	protected double semiMajorAxis; // ref ellipsoid equatorial radius
	protected double semiMinorAxis;
	protected double originLongitude;
	protected double originLatitude;
	protected double scaleFactor;
	protected double falseEasting;
	protected double falseNorthing;
	protected boolean isSphere;
	protected double eccentricitySquared; // eccentricity squared
	protected double eccentricity; // eccentricity
	protected double unitValue;
	protected double poleEpsilon; // allowable range at pole                                                    
	protected double iterationEpsilon; // convergence criterion

	public Projection(ProjectedCrs crs) {
		semiMajorAxis = crs.getSemiMajorAxis();
		semiMinorAxis = crs.getSemiMinorAxis();
		originLongitude = CrsRegistry.toRadians(crs.getCentralMeridian());
		originLatitude = CrsRegistry.toRadians(crs.getLatitudeOfOrigin());
		scaleFactor = crs.getScaleFactor();
		falseEasting = crs.getFalseEasting();
		falseNorthing = crs.getFalseNorthing();

		// Equal axes mark a sphere; eccentricitySquared is then 0 and subclasses use their
		// spherical formulas.
		isSphere = (semiMajorAxis == semiMinorAxis);
		eccentricitySquared = 1.0 - (semiMinorAxis * semiMinorAxis
				/ (semiMajorAxis * semiMajorAxis));
		eccentricity = Math.sqrt(eccentricitySquared);
		unitValue = 1e0;
		// Tolerances in radians, one for pole tests and one for iteration steps.
		poleEpsilon = 1e-6;
		iterationEpsilon = 1e-10;
	}

	public Coordinate projectLambert(double longitude, double latitude) {
		return new Coordinate(longitude, latitude);
	}
	
	/**
	 * Input is in degrees. The name must match "UTM" or "LAMBERT" exactly; otherwise null is
	 * returned.
	 */
	public Coordinate projectByName(Coordinate coor, String projectionName) {
		Coordinate result = null;
		double c_lon = coor.getX();
		double c_lat = coor.getY();
		
		if ((projectionName.compareTo("UTM")==0)) {
			result = projectUtm(CrsRegistry.toRadians(c_lon), CrsRegistry.toRadians(c_lat));
		}
		else if ((projectionName.compareTo("LAMBERT")==0)) {
			result = projectLambert(CrsRegistry.toRadians(c_lon), CrsRegistry.toRadians(c_lat));			
		}

		return result;	
	}
	
	public void projectArray(
			ArrayList<Double> store_array,
			int points_offset,
			ArrayList<Double> output_array,
			int out_offset,
			int count,
			String projectionName)
	{
		int i, reversed;
		Coordinate in_value, out_value;
		int index1, index2;
		reversed = 0;
		// Example: the same list with points_offset 0, out_offset 2 and count 3 gives 0 + 6 > 2,
		// so the run is reversed. It reads pairs at 4, 2 and 0 and writes them to 6, 4 and 2, so
		// each input is read before it is overwritten.
		if ((store_array.equals(output_array))
				&& (points_offset < out_offset)
				&& ((points_offset + (0x2 * count)) > out_offset))
			reversed = 1;
		if (reversed != 0) {
			// In the reversed case the indices start at the last pair. Each pair reads two forward,
			// then steps back four, a net move of one pair backward per iteration.
			points_offset += (2 * count) - 2;
			out_offset += (2 * count) - 2;
		}
		in_value = new Coordinate();
		out_value = null;
		index1 = points_offset;
		index2 = out_offset;
		// Runs count times; a count of zero or less does nothing.
		for (i = --count; i >= 0; i--) {
			in_value.x = store_array.get(index1++);
			in_value.y = store_array.get(index1++);

			out_value = projectByName(in_value, projectionName);

			// Removing and then inserting at index2 replaces the value in place; when index2
			// equals the list size, the value is appended.
			if (index2 < output_array.size())
				output_array.remove(index2);
			output_array.add(index2++, out_value.x);
			if (index2 < output_array.size())
				output_array.remove(index2);
			output_array.add(index2++, out_value.y);

			if (reversed != 0) {
				index1 -= 4;
				index2 -= 4;
			}
		}
		return;
	}
	
	public Coordinate unprojectLambert(double x, double y) {
		return new Coordinate(x,y);
	}

	/**
	 * Output is converted to degrees. The name must be "UTM" or "LAMBERT" so that result is set
	 * before setValues is called on it.
	 */
	public Coordinate unprojectByName(Coordinate coor, String projectionName) {
		Coordinate result = null;
		double c_x = coor.getX();
		double c_y = coor.getY();
		
		if ((projectionName.compareTo("UTM")==0)) {
			result = unprojectUtm(c_x, c_y);
		}
		else if ((projectionName.compareTo("LAMBERT")==0)) {
			result = unprojectLambert(c_x, c_y);			
		}
		result.setValues(CrsRegistry.toDegrees(result.getX()), CrsRegistry.toDegrees(result.getY()));
		return result;	
	}
		
	public void unprojectArray(
			ArrayList<Double> store_array,
			int points_offset,
			ArrayList<Double> output_array,
			int out_offset,
			int count,
			String projectionName)
	{
		int i, reversed;
		Coordinate in_value, out_value;
		int index1, index2;
		reversed = 0;
		// Same overlap test and backward walk as projectArray, here requiring the very same list
		// object.
		if ((store_array == output_array)
				&& (points_offset < out_offset)
				&& ((points_offset + (0x2 * count)) > out_offset))
			reversed = 1;
		if (reversed != 0) {
			points_offset += (2 * count) - 2;
			out_offset += (2 * count) - 2;
		}
		in_value = new Coordinate();
		out_value = null;
		index1 = points_offset;
		index2 = out_offset;
		for (i = --count; i >= 0; i--) {
			in_value.x = store_array.get(index1++);
			in_value.y = store_array.get(index1++);

			out_value = unprojectByName(in_value, projectionName);

			if (index2 < output_array.size())
				output_array.remove(index2);
			output_array.add(index2++, out_value.x);
			if (index2 < output_array.size())
				output_array.remove(index2);
			output_array.add(index2++, out_value.y);

			if (reversed != 0) {
				index1 -= 4;
				index2 -= 4;
			}

		}
		return;				
		
	}

	/**
	 * Default that returns its input unchanged; TransverseMercator overrides it.
	 */
	public Coordinate projectUtm(double longitude, double latitude) {
		return new Coordinate(longitude, latitude);
	}
	
	public Coordinate unprojectUtm(double x, double y) {
		return new Coordinate(x, y);
	}

}
