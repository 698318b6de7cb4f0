package com.geometry.simplify.algorithm;

import com.geometry.simplify.model.Coord;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

/**
 * Replacement for the line simplification library: hands on to JTS's Douglas-Peucker
 * simplifier, which keeps the end points.
 */
public class LineSimplifier {

	public static Coord[] simplify(Coord[] points, double tolerance) {
		Coordinate[] line = new Coordinate[points.length];
		for (int i = 0; i < points.length; i++) {
			line[i] = new Coordinate(points[i].x, points[i].y);
		}
		Coordinate[] simplified = DouglasPeuckerSimplifier.simplify(new GeometryFactory().createLineString(line), tolerance)
				.getCoordinates();
		Coord[] result = new Coord[simplified.length];
		for (int i = 0; i < simplified.length; i++) {
			result[i] = new Coord(simplified[i].x, simplified[i].y);
		}
		return result;
	}
}
