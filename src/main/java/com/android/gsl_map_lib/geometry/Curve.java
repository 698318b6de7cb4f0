package com.android.gsl_map_lib.geometry;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
 * Polyline whose components are Points joined in list order; the casts to Point throw
 * ClassCastException if another geometry type is added.
 */
public class Curve extends MultiPoint {

	/**
	 * Curve Geometry constructor
	 */
	public Curve() {
		super();

		initialize();
	}

	/**
	 * Curve Geometry constructor
	 */
	public Curve(ArrayList<Geometry> comps) {
		super(comps);

		initialize();
	}

	/**
	 * Curve Geometry constructor
	 */
	public Curve(ArrayList<Geometry> comps, String proj) {
		super(comps, proj);

		initialize();
	}

	/**
	 * Curve Geometry constructor
	 */
	public Curve(ArrayList<Geometry> comps, String proj, boolean draw_segments,
			GeometrySegmentStyle style) {
		super(comps, proj);

		drawSegments = draw_segments;
		segmentStyle = style;

		initialize();
	}

	/**
	 * Initialize the curve fields
	 */
	@Override
	protected void initialize() {
		visible = true;
		lineType = true;
	}

	/**
	 * Draw the geometry path on the map
	 * 
	 * @param c
	 *            - Canvas to draw the geometry
	 * @param m
	 *            - Map object
	 * @param p
	 *            - Paint object to apply style
	 * @param padx
	 *            - offset on the x axis
	 * @param pady
	 *            - offset on the y axis
	 */
	protected void drawPath(android.graphics.Canvas c, Map m, Paint p, int padx, int pady) {

		Path path = new Path();

		for (int i = 0, l = components.size(); i < l; ++i) {
			Point pnt = (Point) components.get(i);
			Pixel pix = m.getPixelFromCoord(new Coordinates(pnt.getX(), pnt
					.getY(), pnt.getProjection()));

			// The first vertex starts the path and each later vertex adds a line to it; the pad
			// offsets are applied after converting to pixels.
			if (i == 0)
				path.moveTo(pix.getX() + padx, pix.getY() + pady);
			else
				path.lineTo(pix.getX() + padx, pix.getY() + pady);
		}

		c.drawPath(path, p);
	}

	/**
	 * Draw the geometry path on the map
	 * 
	 * @param c
	 *            - Canvas to draw the geometry
	 * @param m
	 *            - Map object
	 * @param p
	 *            - Paint object to apply style
	 * @param transformation
	 *            - AffineTransform matrix
	 */
	protected void drawTransformedPath(android.graphics.Canvas c, Map m,
			Paint p, Matrix transformation) {

		Path path = new Path();
		float[] pixelPoint = new float[2];
		float[] mappedPoint = new float[2];
		for (int i = 0, l = components.size(); i < l; ++i) {
			Point pnt = (Point) components.get(i);
			Pixel pix = m.getPixelFromCoord(new Coordinates(pnt.getX(), pnt
					.getY(), pnt.getProjection()));
			pixelPoint[0] = (float) pix.getX();
			pixelPoint[1] = (float) pix.getY();
			// The pixel is mapped through the matrix into mappedPoint, which is reused for every vertex,
			// then rounded to whole pixels.
			transformation.mapPoints(mappedPoint, pixelPoint);
			if (i == 0) {
				if (mappedPoint != null)
					path.moveTo(Math.round(mappedPoint[0]), Math.round(mappedPoint[1]));

			} else {
				if (mappedPoint != null)
					path.lineTo(Math.round(mappedPoint[0]), Math.round(mappedPoint[1]));
			}
		}

		c.drawPath(path, p);

	}

	/**
	 * Draw the segment line between two given points.
	 * 
	 * @param c
	 *            - canvas for drawing the line
	 * @param pnt0
	 *            - starting point
	 * @param pnt1
	 *            - ending point
	 * @param p
	 *            - Paint style for drawing the segment line
	 * @param m
	 *            - Map reference
	 * @param padx
	 *            - offset on the x axis
	 * @param pady
	 *            - offset on the y axis
	 */
	protected void drawSegment(android.graphics.Canvas c, Point pnt0,
			Point pnt1, Paint p, Map m, int padx, int pady) {

		Pixel pix0 = m.getPixelFromCoord(new Coordinates(pnt0.getX(), pnt0
				.getY(), pnt0.getProjection()));
		Pixel pix1 = m.getPixelFromCoord(new Coordinates(pnt1.getX(), pnt1
				.getY(), pnt1.getProjection()));
		c.drawLine(pix0.getX() + padx, pix0.getY() + pady, pix1.getX() + padx,
				pix1.getY() + pady, p);
	}

	/**
	 * Draw the segment line between two given points.
	 * 
	 * @param c
	 *            - canvas for drawing the line
	 * @param pnt0
	 *            - starting point
	 * @param pnt1
	 *            - ending point
	 * @param p
	 *            - Paint style for drawing the segment line
	 * @param m
	 *            - Map reference
	 * @param transformation
	 *            - Affinetransform matrix
	 */
	protected void drawTransformedSegment(android.graphics.Canvas c,
			Point pnt0, Point pnt1, Paint p, Map m, Matrix transformation) {

		Pixel pix0 = m.getPixelFromCoord(new Coordinates(pnt0.getX(), pnt0
				.getY(), pnt0.getProjection()));
		Pixel pix1 = m.getPixelFromCoord(new Coordinates(pnt1.getX(), pnt1
				.getY(), pnt1.getProjection()));

		float[] pixelPoints = { (float) pix0.getX(), (float) pix0.getY(),
				(float) pix1.getX(), (float) pix1.getY() };
		float[] mappedPoints = new float[4];
		transformation.mapPoints(mappedPoints, pixelPoints);
		if (mappedPoints != null)
			c.drawLine(Math.round(mappedPoints[0]), Math.round(mappedPoints[1]),
					Math.round(mappedPoints[2]), Math.round(mappedPoints[3]), p);
	}

	/**
	 * Get the segments between consecutive components, each with its points
	 * ordered by x, sorted by their first point's x.
	 * 
	 * @return ArrayList<ArrayList<Point>> - the list of sorted segments
	 */
	protected ArrayList<ArrayList<Point>> getSortedSegments() {
		// One segment per pair of consecutive points, so fewer than two points give an empty list.
		int i = 0, len = components.size() - 1;

		ArrayList<ArrayList<Point>> aux = new ArrayList<ArrayList<Point>>();

		if (len > 0) {
			ArrayList<ArrayList<Point>> segments = new ArrayList<ArrayList<Point>>(
					len);
			ArrayList<Point> auxSg;

			for (i = 0; i < len; ++i) {
				Point pnt0 = (Point) components.get(i);
				Point pnt1 = (Point) components.get(i + 1);

				auxSg = new ArrayList<Point>();

				// When both x values are equal, pnt1 is put first.
				if (pnt0.getX() < pnt1.getX()) {
					auxSg.add(pnt0);
					auxSg.add(pnt1);

				} else {
					auxSg.add(pnt1);
					auxSg.add(pnt0);
				}

				segments.add(auxSg);
			}

			aux = new ArrayList<ArrayList<Point>>(len);

			len = segments.size();
			// Selection sort: repeatedly removes the segment with the smallest first x. The strict
			// < keeps the earlier segment on ties. For first x values 5, 1, 3 the output order is
			// 1, 3, 5.
			while (len > 0) {
				int key = 0;
				for (i = 1; i < len; ++i) {
					ArrayList<Point> segment0 = segments.get(i);
					ArrayList<Point> _segment = segments.get(key);
					if (segment0.get(0).getX() < _segment.get(0).getX())
						key = i;

				}
				aux.add(segments.remove(key));
				len = segments.size();
			}
		}

		return aux;
	}

	/**
	 * Clone the Curve geometry.
	 * 
	 * @return the clone Curve object.
	 */
	@Override
	public Curve clone() {

		String proj = null;
		// A curve without a projection is cloned as EPSG:4326; the segment settings are copied
		// along.
		proj = (projection != null ? new String(projection) : "EPSG:4326");

		return new Curve(cloneComponents(components), proj, drawSegments,
				segmentStyle);
	}

	/**
	 * Check if the Point geometry is contained in this geometry.
	 * 
	 * @param geom
	 *            - a Geometry, which has to be a Point type
	 * @return boolean - true if input geometry is contained at this geometry,
	 *         false otherwise
	 */
	@Override
	public boolean contains(Geometry geom) {
		boolean in = false;

		// Matches only by class simple name "Point", so other geometry types always give false; a
		// null geom throws.
		if (geom.getClass().getSimpleName().compareTo("Point") == 0) {
			if (geom.getProjection() != null && getProjection() != null
					&& geom.getProjection().compareTo(getProjection()) != 0) {
				// A reprojected clone is tested so the caller's point keeps its projection.
				Point pnt = (Point) geom.clone();
				pnt.changeProjection(getProjection());
				in = containsPoint(pnt, 0.0);
			} else {
				in = containsPoint((Point) geom, 0.0);
			}
		}

		return in;
	}

	/**
	 * Check if the Point geometry is contained in this geometry.
	 * 
	 * @param geom
	 *            - a Geometry, which has to be a Point type
	 * @param tolerance
	 *            - double value as the maximum distance to consider an
	 *            intersection or containing other geometry
	 * @return boolean - true if input geometry is contained at this geometry,
	 *         false otherwise
	 */
	@Override
	public boolean contains(Geometry geom, double tolerance) {
		boolean in = false;

		if (geom.getClass().getSimpleName().compareTo("Point") == 0) {
			if (geom.getProjection() != null && getProjection() != null
					&& geom.getProjection().compareTo(getProjection()) != 0) {
				Point pnt = (Point) geom.clone();
				pnt.changeProjection(getProjection());
				in = containsPoint(pnt, tolerance);
			} else {
				in = containsPoint((Point) geom, tolerance);
			}
		}

		return in;
	}

	/**
	 * Check if the geometry contains the point geometry.
	 * 
	 * @param pnt
	 *            - a Point Geometry
	 * @return boolean - true if contains the point geometry; false otherwise.
	 */
	public boolean containsPoint(Point pnt) {
		boolean in;

		if (pnt.getProjection() != null && getProjection() != null
				&& pnt.getProjection().compareTo(getProjection()) != 0) {
			Point pnt1 = pnt.clone();
			pnt1.changeProjection(getProjection());
			in = containsPoint(pnt1, 0.0);
		} else {
			in = this.contains((Geometry) pnt, 0.0);
		}

		return in;
	}

	/**
	 * Check if the geometry contains the point geometry, with a given maximum
	 * tolerance distance.
	 * 
	 * @param pnt
	 *            - a Point Geometry
	 * @param tolerance
	 *            - Maximum distance to detect containing
	 * @return boolean - true if contains the point geometry; false otherwise.
	 */
	public boolean containsPoint(Point pnt, double tolerance) {
		// A null point is never contained.
		boolean in = pnt != null ? true : false;

		if (in) {
			if (pnt.getProjection() != null && getProjection() != null
					&& pnt.getProjection().compareTo(getProjection()) != 0) {
				Point pnt1 = pnt.clone();
				pnt1.changeProjection(getProjection());
				in = distanceTo(pnt1) <= tolerance;
			} else {
				in = distanceTo(pnt) <= tolerance;
			}
		}

		return in;
	}

	/**
	 * Draw the geometry on the map canvas.
	 * 
	 * @param c
	 *            - Canvas to draw the geometry
	 * @param m
	 *            - Map object
	 * @param p
	 *            - Paint object to apply style
	 * @param padx
	 *            - offset on the x axis
	 * @param pady
	 *            - offset on the y axis
	 */
	@Override
	public void draw(android.graphics.Canvas c, Map m, Paint p, int padx, int pady) {

		int i, l;

		if (drawSegments) {

			for (i = 0, l = components.size(); i < l; ++i) {
				// ALL marks every vertex, JOINTS_ONLY the inner ones, BEGIN the first, END the
				// last, BEGIN_END_ONLY the first and last.
				if (segmentStyle == GeometrySegmentStyle.ALL
						|| ((i != 0 && i != l - 1) && segmentStyle == GeometrySegmentStyle.JOINTS_ONLY)
						|| ((i == 0) && (segmentStyle == GeometrySegmentStyle.BEGIN || segmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						|| (i == l - 1 && (segmentStyle == GeometrySegmentStyle.END || segmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)))

					components.get(i).draw(c, m, p, padx, pady);

				// Segment i to i+1 is drawn right after vertex i, so it lies over that vertex and
				// under the next one.
				if (i + 1 < l) {
					drawSegment(c, (Point) components.get(i),
							(Point) components.get(i + 1), p, m, padx, pady);
				}
			}

		} else {

			for (i = 0, l = components.size(); i < l; ++i) {
				if (segmentStyle == GeometrySegmentStyle.ALL
						|| ((i != 0 && i != l - 1) && segmentStyle == GeometrySegmentStyle.JOINTS_ONLY)
						|| ((i == 0) && (segmentStyle == GeometrySegmentStyle.BEGIN || segmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						|| (i == l - 1 && (segmentStyle == GeometrySegmentStyle.END || segmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)))

					components.get(i).draw(c, m, p, padx, pady);
			}

			// The path is drawn after the vertices, so the line lies on top of them.
			drawPath(c, m, p, padx, pady);
		}
	}

	/**
	 * Draw the geometry on the map canvas.
	 * 
	 * @param c
	 *            - Canvas to draw the geometry
	 * @param m
	 *            - Map object
	 * @param p
	 *            - Paint object to apply style
	 * @param transformation
	 *            - AffineTransform matrix
	 */
	@Override
	public void draw(android.graphics.Canvas c, Map m, Paint p, Matrix transformation) {

		int i, l;

		if (drawSegments) {

			for (i = 0, l = components.size(); i < l; ++i) {
				if (segmentStyle == GeometrySegmentStyle.ALL
						|| ((i != 0 && i != l - 1) && segmentStyle == GeometrySegmentStyle.JOINTS_ONLY)
						|| ((i == 0) && (segmentStyle == GeometrySegmentStyle.BEGIN || segmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						|| (i == l - 1 && (segmentStyle == GeometrySegmentStyle.END || segmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)))

					components.get(i).draw(c, m, p, transformation);

				if (i + 1 < l) {
					drawTransformedSegment(c, (Point) components.get(i),
							(Point) components.get(i + 1), p, m, transformation);
				}
			}

		} else {

			for (i = 0, l = components.size(); i < l; ++i) {
				if (segmentStyle == GeometrySegmentStyle.ALL
						|| ((i != 0 && i != l - 1) && segmentStyle == GeometrySegmentStyle.JOINTS_ONLY)
						|| ((i == 0) && (segmentStyle == GeometrySegmentStyle.BEGIN || segmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY))
						|| (i == l - 1 && (segmentStyle == GeometrySegmentStyle.END || segmentStyle == GeometrySegmentStyle.BEGIN_END_ONLY)))

					components.get(i).draw(c, m, p, transformation);
			}

			drawTransformedPath(c, m, p, transformation);
		}

	}

	/**
	 * Draw the geometry on the map canvas.
	 * 
	 * @param c
	 *            - Canvas to draw the geometry
	 * @param m
	 *            - Map object
	 * @param p
	 *            - Paint object to apply style
	 * @param mk
	 *            - Marker object to apply image
	 * @param padx
	 *            - offset on the x axis
	 * @param pady
	 *            - offset on the y axis
	 */
	@Override
	public void draw(android.graphics.Canvas c, Map m, Paint p, Marker mk,
			int padx, int pady) {
		int i, l;

		if (drawSegments) {

			for (i = 0, l = components.size(); i < l; ++i) {

				// With a marker, every vertex is drawn whatever segmentStyle says.
				components.get(i).draw(c, m, p, mk, padx, pady);

				if (i + 1 < l) {
					drawSegment(c, (Point) components.get(i),
							(Point) components.get(i + 1), p, m, padx, pady);
				}
			}

		} else {

			for (i = 0, l = components.size(); i < l; ++i) {

				components.get(i).draw(c, m, p, mk, padx, pady);
			}

			drawPath(c, m, p, padx, pady);
		}
	}

	/**
	 * Draw the geometry on the map canvas.
	 * 
	 * @param c
	 *            - Canvas to draw the geometry
	 * @param m
	 *            - Map object
	 * @param p
	 *            - Paint object to apply style
	 * @param mk
	 *            - Marker object to apply image
	 * @param transformation
	 *            - AffineTransform matrix
	 */
	@Override
	public void draw(android.graphics.Canvas c, Map m, Paint p, Marker mk,
			Matrix transformation) {

		int i, l;

		if (drawSegments) {

			for (i = 0, l = components.size(); i < l; ++i) {

				components.get(i).draw(c, m, p, mk, transformation);

				if (i + 1 < l) {
					drawTransformedSegment(c, (Point) components.get(i),
							(Point) components.get(i + 1), p, m, transformation);
				}
			}

		} else {

			for (i = 0, l = components.size(); i < l; ++i) {

				components.get(i).draw(c, m, p, mk, transformation);
			}

			drawTransformedPath(c, m, p, transformation);
		}
	}

	/**
	 * Find approximated middle point and not the centroid.
	 * 
	 * @return a Point geometry corresponding to the middle of the geometry,
	 *         made by a vertices rectangle center.
	 */
	@Override
	public Point getMiddlePoint() {
		Point pnt0 = null, aux;

		Double maxY = null, minY = null, minX = null, maxX = null;

		// Needs at least two points, otherwise null. The result is the centre of the vertices'
		// bounding box: for points (0,0) and (4,2) it is (2,1). No projection is set on the
		// returned point.
		if (components != null && components.size() > 1) {

			for (int i = 0, len = components.size(); i < len; ++i) {
				aux = (Point) components.get(i);

				if (minX == null || minX > aux.getX())
					minX = aux.getX();

				if (minY == null || minY > aux.getY())
					minY = aux.getY();

				if (maxX == null || maxX < aux.getX())
					maxX = aux.getX();

				if (maxY == null || maxY < aux.getY())
					maxY = aux.getY();

			}
			double radius0 = (maxX - minX) / 2.0;
			double radius1 = (maxY - minY) / 2.0;

			pnt0 = new Point(minX + radius0, minY + radius1);

		}

		return pnt0;
	}

	/**
	 * Returns the projection point of a geometry reference point over this
	 * geometry.
	 * 
	 * @param ref
	 *            A reference geometry.
	 * @return the projected Point, or null if ref is null
	 */
	@Override
	public Point pointGeometryProjection(Point ref) {
		Point p = null;
		if (ref != null) {
			ArrayList<Point> anchor = new ArrayList<Point>();
			Double min = null;
			int min_index = -1;
			// get the segment to work on
			for (int i = 0, len = getNumComponents() - 1; i < len; ++i) {
				anchor.clear();
				anchor.add((Point) getComponents().get(i));
				anchor.add((Point) getComponents().get(i + 1));
				double dist = distanceToSegment(ref, anchor);
				if (min == null || min > dist) {
					min = dist;
					min_index = i;

				}
			}
			// the anchor still holds the last segment when it is the nearest one
			if (min_index != getNumComponents() - 2) {
				anchor.clear();
				anchor.add((Point) getComponents().get(min_index));
				anchor.add((Point) getComponents().get(min_index + 1));
			}
			p = pointSegmentProjection(anchor, ref);

		}
		return p;
	}
}
