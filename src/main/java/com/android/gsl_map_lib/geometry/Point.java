package com.android.gsl_map_lib.geometry;

import geo.projection.CrsRegistry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
 * A Point geometry is a particular type of geometry representing a single
 * coordinate.
 * 
 * @class Point
 */
public class Point extends Geometry {

    /**
     * The X coordinate of the point.
     * 
     * @property coordX
     * @type Double
     */
    protected Double coordX = null;

    /**
     * The Y coordinate of the point.
     * 
     * @property coordY
     * @type Double
     */
    protected Double coordY = null;

    /**
     * The Z coordinate of the point. Optional.
     * 
     * @property coordZ
     * @type Double
     */
    protected Double coordZ = null;

    /**
     * A List of Coordinates objects containing all projections for which
     * coordinates updates was required.
     * 
     * @property projectedCoords
     * @type NameValueList
     */
    protected NameValueList projectedCoords;

    /**
     * Point constructor.
     * 
     * @constructor
     * @param x the X coordinate of the point
     * @param y the Y coordinate of the point
     * @param z the Z coordinate of the point
     * @param projection the name of the used projection system
     */
    public Point(double x, double y, double z, String projection) {
        super(projection);
        coordX = x;
        coordY = y;
        coordZ = z;
        // initialize() runs after the coordinates are set, so the starting projection is recorded
        // in the projected coordinates cache. The Z value is not stored in that cache.
        initialize();
    }

    /**
     * Point constructor.
     * 
     * @param x the X coordinate of the point
     * @param y the Y coordinate of the point
     * @param projection the name of the used projection system
     */
    public Point(double x, double y, String projection) {
        super(projection);
        coordX = x;
        coordY = y;
        // The Z coordinate stays null here, which makes clone() use the two-coordinate
        // constructor.
        initialize();
    }

    /**
     * Point constructor.
     * 
     * @param x the X coordinate of the point
     * @param y the Y coordinate of the point
     */
    public Point(double x, double y) {
        // No projection is set here, so initialize() creates no projected coordinates cache. A
        // later changeProjection() does nothing until a projection is set.
        coordX = x;
        coordY = y;
        initialize();
    }

    /**
     * The initialize method is used to set class properties to their default
     * values.
     * 
     * @method initialize
     */
    @Override
    protected void initialize() {
        // A Point starts hidden. Rectangle overrides this to visible.
        visible = false;

        // The cache is only built when the projection and both coordinates are known. Otherwise
        // projectedCoords stays null.
        if ((projection != null) && (coordX != null) && (coordY != null)) {
            Coordinates tmpCoords = new Coordinates(coordX, coordY, projection);
            projectedCoords = new NameValueList();
            // The list is new, so clearing it has no effect. The first entry it receives is the
            // starting projection.
            projectedCoords.clear();
            projectedCoords.addValue(projection, tmpCoords);
        }
    }

    /**
     * This method calculates the bounds containing the current geometry.
     * 
     * @method calculateBounds
     */
    @Override
    public void calculateBounds() {
        // A point has a zero-area extent whose minimum and maximum corners are the same
        // coordinate.
        bounds = new Extent(coordX, coordY, coordX, coordY, projection);
    }

    /**
     * This method updates the coordinates of the geometry from current
     * projection to a given one.
     * 
     * @method changeProjection
     * @param newProjection the name of the required projection system
     */
    @Override
    public void changeProjection(String newProjection) {
        try {
            if (projection != null) {
                Coordinates tmpCoords = null;
                // A projection already in the cache is restored from the stored values instead of
                // being transformed again. This keeps repeated round trips from drifting. For
                // example, going A→B→A gives back the exact starting values in A.
                if ((projectedCoords != null) && (projectedCoords.getSize() != 0)) {
                    if (projectedCoords.getValue(newProjection) != null) {
                        // The cached entry is cloned, so later changes to it cannot reach the
                        // stored values.
                        tmpCoords = (((Coordinates)projectedCoords.getValue(newProjection)).clone());
                    }
                }
                if (tmpCoords != null) {
                    coordX = new Double(tmpCoords.getX());
                    coordY = new Double(tmpCoords.getY());
                }
                else {
                    // If the transform returns null, the coordinates are left as they were but are
                    // still cached under the new projection.
                    ArrayList<Double> dCoordsArray = CrsRegistry.transformCoordinates(projection , newProjection, coordX, coordY);
                    if (dCoordsArray!= null) {
                        coordX = dCoordsArray.get(0);
                        coordY = dCoordsArray.get(1);
                    }

                    // The result is cached under the target projection name, so the next switch to
                    // it skips the transform.
                    tmpCoords = new Coordinates(coordX, coordY, newProjection);
                    // projectedCoords is null when the point was built without a projection, and
                    // an exception here is caught and only logged. In that case the projection
                    // name is not changed.
                    projectedCoords.addValue(newProjection, tmpCoords);
                }
                // The parent projection is updated only after the coordinates, so the stored
                // values and the projection name always match on success.
                super.changeProjection(newProjection);
            }
        }
        catch (Exception e) {
            // Every failure is swallowed here, so callers get no signal and the point keeps its
            // previous projection.
            Log.e("[Point]", "Exception (changeProjection): " + e.getMessage());
        }
    }

    /**
     * Returns a copy of current geometry.
     * 
     * @method clone
     * @return the cloned geometry
     */
    @Override
    public Point clone() {
        Point tmpPoint;
        if (coordZ != null) {
            // With no projection, the copy falls back to "EPSG:4326". A copy of a projection-less
            // point therefore gains a projection and a coordinate cache.
            tmpPoint = new Point(new Double(coordX).doubleValue(), new Double(coordY).doubleValue(),
                    new Double(coordZ).doubleValue(), (projection != null) ? new String(projection)
                            : new String("EPSG:4326"));
        }
        else {
            tmpPoint = new Point(new Double(coordX).doubleValue(), new Double(coordY).doubleValue(),
                    (projection != null) ? new String(projection) : new String("EPSG:4326"));
        }
        return tmpPoint;
    }

    /**
     * Checks if a geometry is contained into the current one.
     * 
     * @method contains
     * @param geometry the geometry to test for containment
     * @return true if the current geometry contains the given one, otherwise
     *         false
     */
    @Override
    public boolean contains(Geometry geometry) {
        boolean result = false;

        // Rectangle extends Point, so it is excluded here. Otherwise a rectangle would be tested
        // as a single corner point.
        if (geometry instanceof Point && (!(geometry instanceof Rectangle))) {
            result = this.equals(geometry);
        }
        
        return result;
    }

    /**
     * Calls the parent method and destroys this object.
     * 
     * @method destroy
     */
    @Override
    public void destroy() {
        super.destroy();
        if (projectedCoords != null) {
            projectedCoords.clear();
            projectedCoords = null;
        }
    }

    /**
     * Returns the distance between current geometry and the given one.
     * 
     * @method distanceTo
     * @param geometry the geometry for which to evaluate distance
     * @return the distance between the current geometry and the given one
     */
    @Override
    public Double distanceTo(Geometry geometry) {
        Double distance;
        if (geometry instanceof Point) {
            double x1, y1, x2, y2;
            x1 = coordX;
            y1 = coordY;
            x2 = ((Point)geometry).getX();
            y2 = ((Point)geometry).getY();
            // This is the planar Euclidean distance in projection units. For example, (0,0) to
            // (3,4) gives 5. Both points are assumed to share the same projection.
            distance = new Double(Math.sqrt(Math.pow((x1 - x2), 2) + Math.pow((y1 - y2), 2)));
        }
        else {
            // Non-point geometries compute the distance themselves, with this point as the
            // argument.
            distance = geometry.distanceTo(this);
        }

        return distance;
    }

    /**
     * Draws this geometry (child of Point) on given Canvas.
     * 
     * @method draw
     * @param canvas the Canvas object on which to draw
     * @param paint the Paint object used for drawing
     */
    @Override
    public void draw(Canvas canvas, Map map, Paint paint, int offsetX, int offsetY) {
        Coordinates coords = new Coordinates(coordX, coordY, projection);
        Pixel pixel = map.getPixelFromCoord(coords);
        canvas.drawPoint(pixel.getX() + offsetX, pixel.getY() + offsetY, paint);
    }

    /**
     * Draws this geometry (child of Point) on given Canvas.
     * 
     * @method draw
     * @param canvas the Canvas object on which to draw
     * @param paint the Paint object used for drawing
     */
    @Override
    public void draw(Canvas canvas, Map map, Paint paint, Matrix matrix) {

        Coordinates coords = new Coordinates(coordX, coordY, projection);
        Pixel pixel = map.getPixelFromCoord(coords);
        float pts[] = {
                pixel.getX(), pixel.getY()
        };
        float dst_pts[] = new float[2];
        matrix.mapPoints(dst_pts, pts);
        if (dst_pts != null) {
            // The mapped pixel is rounded to whole pixels. For example, 10.5 becomes 11.
            canvas.drawPoint(Math.round( dst_pts[0]), Math.round( dst_pts[1]), paint);
        }
    }

    /**
     * Draws current Point geometry on given Canvas object with a defined
     * markerStyle.
     * 
     * @method draw
     * @param canvas the Canvas object on which to draw
     * @param map the map object in which this geometry is containing
     * @param paint the Paint object used for drawing
     * @param markerStyle the style used to render this point
     */
    @Override
    public void draw(Canvas canvas, Map map, Paint paint, Marker markerStyle, int offsetX, int offsetY) {
        Coordinates coords = new Coordinates(coordX, coordY, projection);
        Pixel pixel = map.getPixelFromCoord(coords);
        markerStyle.setPixel(pixel);
        markerStyle.draw(canvas, offsetX, offsetY);

    }
    
    @Override
    public void draw(Canvas canvas, Map map, Paint paint, Marker markerStyle, Matrix matrix) {
        Coordinates coords = new Coordinates(coordX, coordY, projection);
        Pixel pixel = map.getPixelFromCoord(coords);
        float pts[] = {
                pixel.getX(), pixel.getY()
        };
        float dst_pts[] = new float[2];
        
        matrix.mapPoints(dst_pts, pts);
        if (dst_pts != null) {
            // The transformed position is written back into the pixel object before the marker
            // uses it. The offsets are 0 because the matrix already contains the shift.
            pixel.setX(Math.round( dst_pts[0]));
            pixel.setY(Math.round( dst_pts[1]));
            markerStyle.setPixel(pixel);
            markerStyle.draw(canvas, 0, 0);
        }
    }

    /**
     * Compares current geometry and a given one.
     * 
     * @method equals
     * @param geometry the geometry to compare with
     * @return true if the geometries are equal, otherwise false
     */
    public boolean equals(Geometry geometry) {
        // A tolerance of 0 means exact coordinate equality.
        return equals(geometry , 0.0);
    }
    /**
     * Compares current geometry and a given one, with a specified tolerance
     * threshold.
     * 
     * @method equals
     * @param geometry the geometry to compare with
     * @param farNear the desired tolerance threshold
     * @return true if the geometries are equal, otherwise false
     */
    public boolean equals(Geometry geometry, double farNear) {
        boolean result = false;
        // This overload takes a Geometry, not an Object, so it does not override Object.equals.
        if ((geometry != null) && (geometry instanceof Point)) {
            Point point = (Point)geometry;

            // The argument point is reprojected in place, which means comparing two points changes
            // the other point's state. Points without a projection are compared as they are.
            if (projection != null && point.getProjection() != null && projection.compareTo(point.getProjection()) != 0) {
                // To align the given point's projection with current one.
                point.changeProjection(projection);
            }

            double minX = getX() - farNear;
            double maxX = getX() + farNear;
            double minY = getY() - farNear;
            double maxY = getY() + farNear;
            // This is a square window of half-width farNear, not a circle. For example, with
            // farNear 1, the point (1,1) matches (0,0).
            result = ((minX <= point.getX()) && (maxX >= point.getX()) && (minY <= point.getY()) && (maxY >= point
                    .getY()));
        }
        return result;
    }

    /**
     * Return the center of the geometry.
     * 
     * @method getCentroid
     * @return the center of the geometry
     */
    @Override
    public Point getCentroid() {
        // The centroid is a new Point without Z. It keeps the projection only when one is set.
        return (projection != null) ? new Point(coordX.doubleValue(), coordY.doubleValue(), projection) : new Point(
                coordX.doubleValue(), coordY.doubleValue());
    }

    /**
     * Returns the coordinates of vertices of this geometry.
     * 
     * @method getVertices
     * @param nodes boolean value which defines if the returned array will
     *            contains all vertices of geometry (incluning the internals) or
     *            just the nodes
     * @return an Array containing all vertices of current geometry
     */
    @Override
    public ArrayList<Point> getVertices(Boolean nodes) {
        ArrayList<Point> vertices = new ArrayList<Point>();
        // The list holds this same instance, not a copy, so changing an element changes this
        // point.
        vertices.add(this);
        return vertices;
    }

    /**
     * Return the X coordinate of the point.
     * 
     * @method getX
     * @return the X coordinate of the point
     */
    public double getX() {

        return coordX.doubleValue();
    }

    /**
     * Return the Y coordinate of the point.
     * 
     * @method getY
     * @return the Y coordinate of the point
     */
    public double getY() {
        return coordY.doubleValue();
    }

    /**
     * Compares current geometry and a given one, with a specified tolerance
     * threshold.
     * 
     * @method intersects
     * @param geometry the geometry to compare with
     * @param farNear the desired tolerance threshold
     * @return true if the current geometry intersects the given one, otherwise
     *         false
     */
    @Override
    public boolean intersects(Geometry geometry, double farNear) {
        boolean result;

        if (geometry instanceof Point && (!(geometry instanceof Rectangle))) {
            result = equals(geometry, farNear);
        }
        else {
            // Let the other geometry perform the test against this point.
            result = geometry.intersects(this, farNear);
        }

        return result;
    }

    /**
     * Returns a string representing the object.
     * 
     * @method toString
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        // The projection name is appended directly after the closing bracket with no separator.
        return super.toString() + " [" + getX() + ", " + getY() + "]" + getProjection();
    }

}
