package com.geometry.simplify.model;

/**
 * Replacement for the line simplification library's point.
 */
public class Coord {
	public double x;
	public double y;

	public Coord(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
