package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
 * The {@link Polygon} is a specialized version of a {@link Collection} geometry.
 * It is used to represent areas delimited by one or more closed lines
 * (LinearRing) containing internal areas (holes - delimited by other closed
 * lines (LinearRing)). The outer boundary of a polygon is represented by a
 * LinearRing which must be found at the first position into the components
 * array. In addition, holes must be sorted after the outer boundary of the
 * polygon.
 * 
 * @class Polygon
 */
public class Polygon extends Collection
{
    /**
     * Polygon constructor.
     * 
     * @constructor
     * @param components the array of components
     * @param projection the name of the used projection system
     */
    public Polygon(ArrayList<Geometry> components, String projection)
    {
        super(components, projection);
        initialize();
    }

    /**
     * Polygon constructor.
     * 
     * @constructor
     * @param components the array of components
     */
    public Polygon(ArrayList<Geometry> components)
    {
        super(components);
        initialize();
    }

    /**
     * Polygon constructor.
     * 
     * @constructor
     */
    public Polygon()
    {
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
        visible = true;
    }

    /**
     * Checks if a given point is contained by this polygon.
     * 
     * @param point the point to test
     * @return true if the point is contained, false otherwise
     */
    public boolean containsPoint(Point point)
    {
        // Every component is cast to LinearRing, so the components must all be LinearRings.
        int len = components.size();
        boolean result = false;

        for(int i = 0 ; i < len ; i++)
        {
            // A point must be inside the outer ring, the first, and inside none of the hole rings.
            result = ((LinearRing)components.get(i)).containsPoint(point);
            if(result != (i == 0))
            {
                return false;
            }
        }

        return len > 0;
    }

    /**
     * Returns the distance between this geometry and a given one.
     * 
     * @method distanceTo
     * @param geometry the target geometry
     * @return the distance to given geometry
     */
    @Override
    public Double distanceTo(Geometry geometry)
    {
        // Intersecting geometries have distance 0. Otherwise the collection distance is used.
        return (!intersects(geometry)) ? super.distanceTo(geometry) : 0;
    }

    /**
     * Renders current Polygon geometry on given Canvas object.
     * 
     * @method draw
     * @param canvas the Canvas object on which to draw
     * @param map the map object in which this geometry is containing
     * @param paint the Paint object used for drawing
     * @param offsetX the X offset to take into account
     * @param offsetY the Y offset to take into account
     */
    @Override
    public void draw(Canvas canvas, Map map, Paint paint, int offsetX, int offsetY)
    {
        draw(canvas, map, paint, null, offsetX, offsetY);
    }

    /**
     * Renders current Polygon geometry on given Canvas object.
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
        draw(canvas, map, paint, null, matrix);
    }

    /**
     * Renders current Polygon geometry on given Canvas object with a defined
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
        // The outer ring is drawn first with the caller's paint. Holes are then drawn over it.
        if(components.size() > 0)
        {
            ((LinearRing)components.get(0)).draw(canvas, map, paint, appearance, offsetX, offsetY);
        }
        // Holes are drawn with a black hairline paint. A stroke width of 0 is a hairline in
        // Android.
        Paint holePaint = new Paint();
        holePaint.setStrokeWidth(0);
        holePaint.setColor(Color.parseColor("#000000"));
        for(int i = 1; i < components.size(); i++)
        {
            components.get(i).draw(canvas, map, holePaint, appearance, offsetX, offsetY);
        }
    }

    /**
     * Renders current Polygon geometry on given Canvas object with a defined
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
        if(components.size() > 0)
        {
            ((LinearRing)components.get(0)).draw(canvas, map, paint, appearance, matrix);
            
        }
        Paint holePaint = new Paint();
        holePaint.setStrokeWidth(0);
        holePaint.setColor(Color.parseColor("#000000"));
        for(int i = 1; i < components.size(); i++)
        {
            components.get(i).draw(canvas, map, holePaint, appearance, matrix);
            
        }
    }

    /**
     * Returns the sum of the area of each ring, considering internal polygons
     * as holes.
     * 
     * @method getArea
     * @return the area of current Polygon
     */
    @Override
    public double getArea()
    {
        double area = 0.0;
        // The outer ring area minus each hole area. For example, 100 - 20 - 5 = 75. abs() makes
        // the result independent of ring orientation.
        if((components != null) && (components.size() > 0))
        {
            // Get the area of the outer ring.
            area = area + Math.abs(components.get(0).getArea());
            int inRingsNum = components.size();
            for(int i = 1; i < inRingsNum; i++)
            {
                area = area - Math.abs(components.get(i).getArea());
            }
        }
        return area;
    }

    /**
     * Tests if current geometry intersects the given one.
     * 
     * @method intersects
     * @param geometry the geometry to test for intersection
     * @return true if current geometry intersects the given one, otherwise
     *         false
     */
    @Override
    public boolean intersects(Geometry geometry)
    {
        boolean result = false;
        if(geometry instanceof Point)
        {
            result = containsPoint((Point)geometry);
        }
        else
        {
            if((geometry instanceof LineString) || (geometry instanceof LinearRing))
            {
                int len = components.size();
                for(int i = 0 ; i < len ; i++)
                {
                    // First, any edge crossing between the line or ring and one of this polygon's
                    // rings is checked.
                    result = geometry.intersects(components.get(i));
                    if(result)
                    {
                        break;
                    }
                }

                if(!result)
                {
                    // With no crossing, a line lying fully inside still intersects if any of its
                    // vertices is inside. Every component must be a Point.
                    int collectionLen = ((Collection)geometry).getComponents().size();
                    for(int i = 0 ; i < collectionLen ; i++)
                    {
                        result = containsPoint((Point)((Collection)geometry).getComponent(i));
                        if(result)
                        {
                            break;
                        }
                    }
                }
            }
            else
            {
                // Any other geometry is assumed to be a Collection and is tested one component at
                // a time. A non-Collection argument throws ClassCastException.
                int clLen = ((Collection)geometry).getComponents().size();
                for(int i = 0 ; i < clLen ; i++)
                {
                    result = intersects((((Collection)geometry).getComponent(i)));
                    if(result)
                    {
                        break;
                    }
                }
            }
        }

        // Check for possible geometry contained into polygon.
        if(!result)
        {
            if(geometry instanceof Polygon)
            {
                // This catches the case where this polygon lies fully inside the other one, with
                // no edge crossing. Component 0 must be the outer LinearRing.
                LinearRing outer = (LinearRing)getComponent(0);
                int outerNumPts = outer.getNumComponents();
                for(int i = 0 ; i < outerNumPts ; i++)
                {
                    result = ((Polygon)geometry).containsPoint((Point)outer.getComponent(i));
                    if(result)
                    {
                        break;
                    }
                }
            }
        }

        return result;
    }
}
