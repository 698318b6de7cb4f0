/*
 * Holds an axis-aligned rectangle as min/max x/y with a projection name, which defaults to
 * "EPSG:4326". It answers containment and overlap tests against points, other extents and
 * geometries, and builds a closed ring geometry on demand. That ring is cached and dropped
 * whenever a bound changes or the extent is reprojected, so the next getGeometry call rebuilds it.
 * Reprojection transforms only the min and max corners.
 */
package com.android.gsl_map_lib;

import geo.projection.CrsRegistry;

import android.util.Log;

import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;

import java.util.ArrayList;

public class Extent {
	private double minX;
	private double minY;
	private double maxX;
	private double maxY;
	private String projection = "EPSG:4326";
	
	protected LinearRing geometry = null;
	
	public Extent(double minX, double minY, double maxX, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}
	
	public Extent(double minX, double minY, double maxX, double maxY, String projection) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.projection = projection;
	}
	
	public void changeProjection(String toProj) {		
		try {
			// Both corners are transformed before any field is assigned, so a failure leaves all
			// bounds and the projection unchanged and is only logged.
			ArrayList<Double> rp_min = CrsRegistry.transformCoordinates(projection, toProj, minX, minY);
			ArrayList<Double> rp_max = CrsRegistry.transformCoordinates(projection, toProj, maxX, maxY);
			
			minX = rp_min.get(0);
			minY = rp_min.get(1);
			maxX = rp_max.get(0);
			maxY = rp_max.get(1);
			
			projection = toProj;
			
			// Drops the cached ring, which still holds coordinates in the old projection.
			if (geometry != null) {
				geometry.destroy();
				geometry = null;
			}
		}
		catch (Exception ex) {
			Log.e("[Extent]", "Exception (changeProjection): " + ex.getMessage());
		}
	}
	
	public Extent clone() {
		if (projection != null) return new Extent(this.getMinX(), this.getMinY(), this.getMaxX(), this.getMaxY(), this.getProjection().toString());
		else return new Extent(this.getMinX(), this.getMinY(), this.getMaxX(), this.getMaxY(), null);
	}

	public boolean contains(Coordinates pnt) {
		boolean retstat = true;
		
		Coordinates pointToCheck = pnt;
		// A point in another projection is converted in place, so the caller's Coordinates object
		// ends up in this extent's projection.
		if (pointToCheck.getProjection().compareTo(getProjection()) != 0) {
			pointToCheck.changeProjection(getProjection());
		}
		
		// The bounds are inclusive: with bounds 0..10 a point at x = 10 is inside, and x = 10.01
		// is outside.
		if (pointToCheck.getX() < getMinX() || pointToCheck.getY() < getMinY() || pointToCheck.getX() > getMaxX() || pointToCheck.getY() > getMaxY()) retstat = false;
		
		return retstat;
	}
	
	public boolean contains(Extent ext) {
		return contains(ext, true);
	}
	
	public boolean contains(Extent ext, boolean all) {
		boolean retstat = true;
		
		// With all set, the extent is contained only if all four of its corners lie inside;
		// otherwise one corner inside is enough.
		if (all) {
			if (!contains(new Coordinates(ext.getMinX(), ext.getMinY(), ext.getProjection()))
				|| !contains(new Coordinates(ext.getMaxX(), ext.getMinY(), ext.getProjection()))
				|| !contains(new Coordinates(ext.getMinX(), ext.getMaxY(), ext.getProjection()))
				|| !contains(new Coordinates(ext.getMaxX(), ext.getMaxY(), ext.getProjection()))) retstat = false;
		}
		else {
			if (!contains(new Coordinates(ext.getMinX(), ext.getMinY(), ext.getProjection()))
				&& !contains(new Coordinates(ext.getMaxX(), ext.getMinY(), ext.getProjection()))
				&& !contains(new Coordinates(ext.getMinX(), ext.getMaxY(), ext.getProjection()))
				&& !contains(new Coordinates(ext.getMaxX(), ext.getMaxY(), ext.getProjection()))) retstat = false;
		}
		
		return retstat;
	}
	
	public Coordinates getCenter() {
		// Midpoint of each axis: bounds 0..10 and 20..40 give the centre (5, 30).
		return new Coordinates((maxX + minX)/2.0, (maxY + minY)/2.0, projection);
	}
	
	public LinearRing getGeometry() {
		if (geometry == null) {
			// Five vertices, with the first corner repeated at the end to close the ring: min/min,
			// max/min, max/max, min/max, min/min.
			ArrayList<Geometry> vertices = new ArrayList<Geometry>();

			vertices.add(new Point(getMinX(), getMinY(), getProjection()));
			vertices.add(new Point(getMaxX(), getMinY(), getProjection()));
			vertices.add(new Point(getMaxX(), getMaxY(), getProjection()));
			vertices.add(new Point(getMinX(), getMaxY(), getProjection()));
			vertices.add(new Point(getMinX(), getMinY(), getProjection()));
			geometry = new LinearRing(vertices, getProjection());
			
			vertices.clear();
		}
		
		return geometry;
	}
	
	public double getHeight() {
		return maxY - minY;
	}
	
	public double getMaxX() {
		return maxX;
	}
	
	public double getMaxY() {
		return maxY;
	}
	
	public double getMinX() {
		return minX;
	}
	
	public double getMinY() {
		return minY;
	}
	
	public String getProjection() {
		return projection;
	}
	
	public double getWidth() {
		return maxX - minX;
	}
	
	public boolean intersects(Extent ext) {
		boolean retstat = false;
		
		double thisMinX = getMinX();
		double thisMinY = getMinY();
		double thisMaxX = getMaxX();
		double thisMaxY = getMaxY();
		
		double thatMinX = ext.getMinX();
		double thatMinY = ext.getMinY();
		double thatMaxX = ext.getMaxX();
		double thatMaxY = ext.getMaxY();
		
		// Edges that only touch count as overlapping: x-ranges 0..10 and 10..20 pass because 10 >=
		// 10. The projections of the two extents are not compared.
		if (thisMaxX >= thatMinX && thisMinX <= thatMaxX && thisMaxY >= thatMinY && thisMinY <= thatMaxY) retstat = true;
		
		return retstat;
	}
	
	public boolean intersects(Geometry geom) {
		boolean retstat = false;
		
		// A point is tested with inclusive containment; any other geometry counts if it crosses
		// this extent's ring or if its bounds lie wholly inside this extent.
		if (geom instanceof Point) {
			retstat = contains(new Coordinates(((Point) geom).getX(), ((Point) geom).getY(), ((Point) geom).getProjection()));
		}
		else {
			retstat = geom.intersects(getGeometry()) || contains(geom.getBounds());
		}
		
		return retstat;
	}
	
	public void setMaxX(double val) {
		maxX = val;
		// Each setter drops the cached ring so the next getGeometry call rebuilds it from the new
		// bounds.
		if (geometry != null) {
			geometry.destroy();
			geometry = null;
		}
	}
	
	public void setMaxY(double val) {
		maxY = val;
		if (geometry != null) {
			geometry.destroy();
			geometry = null;
		}
	}
	
	public void setMinX(double val) {
		minX = val;
		if (geometry != null) {
			geometry.destroy();
			geometry = null;
		}
	}
	
	public void setMinY(double val) {
		minY = val;
		if (geometry != null) {
			geometry.destroy();
			geometry = null;
		}
	}
		
	public String toString() {
		return "Extent: (" + minX + ", " + minY + ", " + maxX + ", " + maxY + ") " + projection;
	}
}
