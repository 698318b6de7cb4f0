package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
 * The Rectangle class represents an axis-aligned rectangular area, defined by
 * its minimum corner, its width and its height within the specified projection
 * system.
 * 
 * @class Rectangle
 */
public class Rectangle extends Point
{
    /**
     * The width of the rectangle.
     * 
     * @property width
     * @type Double
     */
    protected Double width = null;

    /**
     * The height of the rectangle.
     * 
     * @property height
     * @type Double
     */
    protected Double height = null;
    
    /**
     * Rectangle constructor.
     * 
     * @constructor
     * @param minX the minimum X coordinate of current rectangle
     * @param minY the minimum Y coordinate of current rectangle
     * @param width the width of current rectangle
     * @param height the height of current rectangle
     * @param projection the name of the used projection system
     */
    public Rectangle(double minX, double minY, double width, double height, String projection)
    {
        // The minimum corner is stored in the inherited point coordinates, so getX() and getY()
        // return minX and minY.
        super(minX, minY, projection);
        this.width = width;
        this.height = height;
        initialize();
    }

    /**
     * The initialize method is used to set class properties to their default
     * values.
     * 
     * @method initialize
     */
    @Override
    protected void initialize()
    {
        // Rectangles are visible by default, unlike Point. This is also set by Point's constructor
        // through dynamic dispatch.
        visible = true;
    }

    /**
     * This method calculates the bounds containing the current rectangle.
     * 
     * @method calculateBounds
     */
    @Override
    public void calculateBounds()
    {
        // The maximum corner is the minimum corner plus the size. For example, minX 2 with width 3
        // gives maxX 5. width and height are expected to be non-negative.
        bounds = new Extent(coordX, coordY, coordX + width , coordY + height, projection);
    }

    /**
     * Returns a copy of current rectangle.
     * 
     * @method clone
     * @return the cloned rectangle
     */
    @Override
    public Rectangle clone()
    {
    	Rectangle tmpRect;
    	// A null field unboxes to a primitive parameter and throws NullPointerException. The null
    	// branches do not prevent this.
    	tmpRect = new Rectangle((coordX != null) ? new Double(coordX):null, 
                (coordY != null) ? new Double(coordY):null, 
                (width != null) ? new Double(width):null,
                (height != null) ? new Double(height):null ,
                (projection != null) ? new String(projection) : new String("EPSG:4326"));
        return tmpRect;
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
    public boolean contains(Geometry geometry)
    {
        double xm = coordX + width;
        double ym = coordY + height;

        // The geometry is contained only when every vertex lies inside the closed box, including
        // its edges. An empty vertex list returns true.
        ArrayList<Point> vertices = geometry.getVertices(false);

        int vLen = vertices.size();
        Point point;
        boolean resultBool = true;
        for(int i = 0 ; resultBool && (i < vLen) ; i++)
        {
            point = vertices.get(i);
            resultBool = ((coordX <= point.getX()) && (point.getX() <= xm) && (coordY <= point.getY()) && (point.getY() <= ym));
        }

        return resultBool;
    }

    /**
     * Renders current Rectangle geometry on given Canvas object.
     * 
     * @method draw
     * @param canvas the Canvas object on which to draw
     * @param map the map object in which this geometry is containing
     * @param paint the Paint object used for drawing
     */
    @Override
    public void draw(Canvas canvas, Map map, Paint paint, int offsetX, int offsetY)
    {
        Coordinates minCoords = new Coordinates(coordX, coordY, projection);
        // The opposite corner is projected separately, so after a y-flip in screen space y1 can be
        // greater than y2. drawLine does not depend on that order.
        Coordinates maxCoords = new Coordinates(coordX + width, coordY + height, projection);
        Pixel minPixel = map.getPixelFromCoord(minCoords);
        Pixel maxPixel = map.getPixelFromCoord(maxCoords);
        int x1 = minPixel.getX() + offsetX;
        int y1 = minPixel.getY() + offsetY;
        int x2 = maxPixel.getX() + offsetX;
        int y2 = maxPixel.getY() + offsetY;
        // up
        canvas.drawLine(x1, y1, x2, y1, paint);
        // bottom
        canvas.drawLine(x1, y2, x2, y2, paint);
        // left
        canvas.drawLine(x1, y1, x1, y2, paint);
        // right
        canvas.drawLine(x2, y1, x2, y2, paint);
    }

    /**
     * Renders current Rectangle geometry on given Canvas object.
     * 
     * @method draw
     * @param canvas the Canvas object on which to draw
     * @param map the map object in which this geometry is containing
     * @param paint the Paint object used for drawing
     * @param matrix the transformation matrix to take into account 
     */
    @Override
    public void draw(Canvas canvas, Map map, Paint paint, Matrix matrix)
    {
        Coordinates minCoords = new Coordinates(coordX, coordY, projection);
        Coordinates maxCoords = new Coordinates(coordX + width, coordY + height, projection);
        Pixel minPixel = map.getPixelFromCoord(minCoords);
        Pixel maxPixel = map.getPixelFromCoord(maxCoords);
        float src_pts[] = {minPixel.getX(), minPixel.getY(), maxPixel.getX(), maxPixel.getY()};
        float dst_pts[] = new float[4];
        matrix.mapPoints(dst_pts, src_pts);
        if (dst_pts != null) {
            int x1 = Math.round(dst_pts[0]);
            int y1 = Math.round(dst_pts[1]);
            int x2 = Math.round(dst_pts[2]);
            int y2 = Math.round(dst_pts[3]);
            // up
            canvas.drawLine(x1, y1, x2, y1, paint);
            // bottom
            canvas.drawLine(x1, y2, x2, y2, paint);
            // left
            canvas.drawLine(x1, y1, x1, y2, paint);
            // right
            canvas.drawLine(x2, y1, x2, y2, paint);
        }
    }
    
    /**
     * Renders current Rectangle geometry on given Canvas object with a defined
     * appearance.
     * 
     * @method draw
     * @param canvas the Canvas object on which to draw
     * @param map the map object in which this geometry is containing
     * @param paint the Paint object used for drawing
     * @param appearance the Marker object containing rendering parameters
     * @param offsetX the X offset to take into account
     * @param offsetY the Y offset to take into account
     */
    @Override
    public void draw(Canvas canvas, Map map, Paint paint, Marker appearance, int offsetX, int offsetY)
    {
        // The appearance is ignored, and the rectangle is always drawn as an outline.
        draw(canvas, map, paint, offsetX, offsetY);
    }

    /**
     * Renders current Rectangle geometry on given Canvas object with a defined
     * appearance.
     * 
     * @method draw
     * @param canvas the Canvas object on which to draw
     * @param map the map object in which this geometry is containing
     * @param paint the Paint object used for drawing
     * @param appearance the Marker object containing rendering parameters
     * @param matrix the transformation to take into account
     */
    @Override
    public void draw(Canvas canvas, Map map, Paint paint, Marker appearance, Matrix matrix)
    {
        draw(canvas, map, paint, matrix);
    }
    
    /**
     * Returns the area of the geometry.
     * 
     * @method getArea
     * @return the area of the current rectangle
     */
    @Override
    public double getArea()
    {
        return width * height;
    }

    /**
     * Return the maximum X coordinate of the rectangle.
     * 
     * @method getMaxX
     * @return the maximum X coordinate
     */
    public double getMaxX()
    {
        return coordX + width;
    }

    /**
     * Return the maximum Y coordinate of the rectangle.
     * 
     * @method getMaxY
     * @return the maximum Y coordinate
     */
    public double getMaxY()
    {
        return coordY + height;
    }

    /**
     * Return the minimum X coordinate of the rectangle.
     * 
     * @method getMinX
     * @return the minimum X coordinate
     */
    public double getMinX()
    {
        return coordX;
    }

    /**
     * Return the minimum Y coordinate of the rectangle.
     * 
     * @method getMinY
     * @return the minimum Y coordinate
     */
    public double getMinY()
    {
        return coordY;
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
    public boolean intersects(Geometry geometry, double farNear)
    {
        boolean result;
        if(geometry instanceof Point)
        {
            
            double minX = ((Point)geometry).getX() - farNear;
            double maxX = ((Point)geometry).getX() + farNear;
            double minY = ((Point)geometry).getY() - farNear;
            double maxY = ((Point)geometry).getY() + farNear;
            // The point is expanded into a box of half-width farNear, and the overlap is tested on
            // both axes.
            result = ((getMinX() <= maxX) && (minX <= getMaxX())
                    && (getMinY() <= maxY) && (minY <= getMaxY()));
        }
        else
        {
            if((geometry instanceof LineString) || (geometry instanceof LinearRing))
            {
            	// The rectangle is turned into a four-corner ring, in the same projection, so the
            	// line handles the test.
            	ArrayList<Geometry> components = new ArrayList<Geometry>();
                components.add(new Point(coordX, coordY, projection));
                components.add(new Point(getMaxX(), coordY, projection));
                components.add(new Point(getMaxX(), getMaxY(), projection));
                components.add(new Point(coordX, getMaxY(), projection));

                LinearRing linearRing = new LinearRing(components);
                result = geometry.intersects(linearRing, farNear);
            }
            else
            {
                // A Collection
                int clLen = ((Collection)geometry).components.size();
                result = false;
                for(int i = 0 ; i < clLen ; i++)
                {
                    // This path does not apply farNear. Each component is tested with the default
                    // intersects().
                    result = (((Collection)geometry)).components.get(i).intersects(this);
                    if(result)
                    {
                        break;
                    }
                }
            }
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
    public String toString()
    {
        // super.toString() already adds the min corner and the projection, so they appear twice.
        return super.toString() + " [" + getX() + ", " + getY() + ", "
                + (getX() + width) + ", " + (getY() + height) + "]"
                + getProjection();
    }

}
