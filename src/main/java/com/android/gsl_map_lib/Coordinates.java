/*
 * Holds an x/y point together with the name of its projection, which defaults to "EPSG:4326".
 * changeProjection reprojects the point in place through CrsRegistry and leaves it unchanged if
 * the transform throws. clone and the copy constructor make new points that carry the same
 * projection.
 */
package com.android.gsl_map_lib;

import geo.projection.CrsRegistry;

import android.util.Log;

import java.util.ArrayList;

public class Coordinates {
	private double x;
	private double y;
	private String projection = "EPSG:4326";
	
	public Coordinates(double x, double y) {
		this.x = x;
		this.y = y;
	}
	
	public Coordinates(double x, double y, String proj) {
		this.x = x;
		this.y = y;
		projection = proj;
	}
	
	public Coordinates(Coordinates point) {
		x = point.getX();
		y = point.getY();
		// A source with no projection is given "EPSG:4326" instead of null.
		projection = (point.getProjection() != null ? point.getProjection() : "EPSG:4326");	
	}
	
	/**
	 * Saves x, y and projection first, so a failed transform leaves the point as it was and only
	 * logs the error.
	 */
	public void changeProjection(String toProj) {
		double tmpx = x;
		double tmpy = y;
		String tmpProj = new String(this.projection);
		try {
			ArrayList<Double> rp = CrsRegistry.transformCoordinates(projection, toProj, x, y);
			// Takes index 0 as the new x and index 1 as the new y.
			x = rp.get(0);
			y = rp.get(1);
			
			projection = toProj;
		}
		catch (Exception ex) {
			Log.e("[Coordinates]", "Exception (changeProjection from " + (this.projection != null ? this.projection : "null") + " to " + (toProj != null ? toProj : "null") + "): " + ex.getMessage());
			x = tmpx;
			y = tmpy;
			projection = new String(tmpProj);
		}
	}
	
	public Coordinates clone() {
		return new Coordinates(this.getX(), this.getY(), this.getProjection());
	}
	
	public String getProjection() {
		return projection;
	}
	
	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}
	
	public void setX(double x) {
		this.x = x;
	}
	
	public void setY(double y) {
		this.y = y;
	}
		
	public String toString() {
		// For example x 2.5, y 41.0 in the default projection prints "Coordinates: (2.5/41.0)
		// EPSG:4326".
		return "Coordinates: (" + x + "/" + y + ") " + projection;
	}
}
