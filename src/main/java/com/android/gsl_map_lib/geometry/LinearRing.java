package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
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
 * Closed ring treated as a polygon for area, centroid and containment; the last component is
 * expected to repeat the first.
 */
public class LinearRing extends LineString {
    

    /**
     * 	Constructs an empty Geometry
     */
    public LinearRing() {
	    super();
	
	    this.initialize();
	
    }


    /**
     * Constructor with geometry components passed by reference
     * @param components		List of geometry components
     */
    public LinearRing(ArrayList<Geometry> components){
	super(components);
	
	this.initialize();
	
    }

    /**
     * Constructor with geometry components passed by reference and
     * 			projection code in string format
     * @param components		List of geometry components
     * @param projection		Projection code
     */
    public LinearRing(ArrayList<Geometry> components, String projection){
	super(components, projection);
	
	this.initialize();    
    }

    @Override
    protected void initialize() {

	super.visible = true;
	// Both diagonal searches compare all pairs, O(n²), each time a ring is built.
	this.calculateMaxDiagonal();
	this.calculateMinDiagonal();
    
    }
    
    /**
     * 	Draws the geometry on the canvas passed as paramter
     * @param canvas		Canvas for drawing
     * @param map			The map onto which the object will be drawn
     * @param stroke  Paint object with the properties of the stroke to be drawn
     */
    @Override
    protected void drawPath(Canvas canvas, Map map, Paint stroke, int dx, int dy) {
	
		Path path = new Path();
		
		int numCmp = this.components.size();
		
		for(int c=0; c<numCmp; c++){
	
		    Point point = (Point)this.components.get(c);
		    Pixel pixel = map.getPixelFromCoord(new Coordinates(point.getX(),
			    			point.getY(), point.getProjection()));
	
		    if(c==0) {
		    	path.moveTo(pixel.getX() + dx, pixel.getY() + dy);
		    }
		    else {
		    	path.lineTo(pixel.getX() + dx, pixel.getY() + dy);
		    }
		}
	
		canvas.drawPath(path, stroke);
	    
    }
    
    /**
     * 	Draws the geometry on the canvas passed as paramter
     * @param canvas		Canvas for drawing
     * @param map			The map onto which the object will be drawn
     * @param stroke  Paint object with the properties of the stroke to be drawn
     */
    @Override
    protected void drawTransformedPath(Canvas canvas, Map map, Paint stroke, Matrix transformation) {

		Path path = new Path();
	
		Point point;
		Pixel pixel;
		float[] vertixes = new float[2],
			transformedVertixes = new float[2];
		int numCmp = this.components.size();
	
		for(int c=0; c<numCmp; c++){
	
		    point = (Point)this.components.get(c);
		    pixel = map.getPixelFromCoord(new Coordinates(point.getX(),
			    			point.getY(), point.getProjection()));
	
		    vertixes[0] = pixel.getX();
		    vertixes[1] = pixel.getY();
		    
		    transformation.mapPoints(transformedVertixes, vertixes);
		    
		    if(c==0) {
		    	// transformedVertixes is a fixed array and is never null, so this check always
		    	// passes.
		    	if(transformedVertixes != null) {
		    		// Pixel coordinates are rounded to whole values after the matrix is applied.
		    		path.moveTo(Math.round(transformedVertixes[0]),
		    		Math.round(transformedVertixes[1]));
		    	}
		    }
		    else {
		    	if(transformedVertixes != null) {
		    		path.lineTo(Math.round(transformedVertixes[0]),
		    				Math.round(transformedVertixes[1]));
		    	}
		    }
		}
	
		canvas.drawPath(path, stroke);
	    
    }
    
    /**
     * Stores in indices the pair of vertex positions that are farthest apart; with fewer than two
     * components, indices is left unchanged.
     */
    @Override
    public void calculateMaxDiagonal() {

	int l = -1,
	k = -1;
	
	if(this.components != null) {
	    if(this.components.size() > 1) {
		Point vertex;
		Double lengthDiagonal = null;
		
			int numCmp1 = this.components.size();
			int numCmp2;
			
			double partialLengthDiagonal = 0.0;
			
			for(int r_m=0; r_m<numCmp1; r_m++){
			    vertex = (Point)this.components.get(r_m);
			    numCmp2 = this.components.size();
			    for(int t_m=0; t_m<numCmp2; t_m++){
	
					// if it's not the same vertex
					if(t_m != r_m) {
				    	
						partialLengthDiagonal = vertex.distanceTo((Point)this.components.get(t_m));
				    	// Strict comparison keeps the first pair found on ties, so indices[0] <
				    	// indices[1] for that pair.
				    	if(lengthDiagonal == null || lengthDiagonal < partialLengthDiagonal){
				    		lengthDiagonal = partialLengthDiagonal;
				    		l = r_m;
				    		k = t_m;
				    	}
					}
			    }
			}
	
			this.indices = new int[2];
			this.indices[0] = l;
			this.indices[1] = k;
	    }
	}
    
    }
    
    /**
     * Same as calculateMaxDiagonal, but for the closest pair; the result goes in extraIndices and
     * the repeated closing vertex can give a distance of zero.
     */
    @Override
    public void calculateMinDiagonal() {

	int l = -1,
	k = -1;
	
	if(this.components != null) {
	if(this.components.size() > 1) {
	    Point vertex;
	    Double lengthDiagonal = null;
	    
	    	int numCmp1 = this.components.size();
			int numCmp2;
			
			double partialLengthDiagonal = 0.0;
			
			for(int r_m=0; r_m<numCmp1; r_m++){
			    vertex = (Point)this.components.get(r_m);
			    numCmp2 = this.components.size();
			    for(int t_m=0; t_m<numCmp2; t_m++){
	    
				// if it's not the same vertex
				if(t_m != r_m) {
				    
					partialLengthDiagonal = vertex.distanceTo((Point)this.components.get(t_m));
				    if(lengthDiagonal == null || lengthDiagonal > partialLengthDiagonal){
				    	lengthDiagonal = partialLengthDiagonal;
				    	l = r_m;
				    	k = t_m;
				    }
				}
			    }
			}
	
			this.extraIndices = new int[2];
			this.extraIndices[0] = l;
			this.extraIndices[1] = k;
	    }
	}
    
    }
    
    @Override
    public LinearRing clone() {
		String projToClone;
		if(this.projection != null) {
			projToClone = new String(this.projection);
			
		} else {
			projToClone = "EPSG:4326";
		}
	
	    // drawSegments and segmentStyle are not carried over, unlike LineString.clone.
	    LinearRing clone = new LinearRing(this.cloneComponents(this.components),
				projToClone);
	
	    return clone;
    
    }
    
    @Override
    public boolean contains(Geometry geom){
    
    	return this.contains(geom, 0.0);
    
    }
    
    @Override
    public boolean contains(Geometry geom, double delta){
		
		boolean result = true;
		
		// Gets the other geometry's vertexes
		ArrayList<Point> otherGeometryPoints = geom.getVertices(false);
		
		// Cycles on all the other geometry's vertexes to test if they 
		// are contained in the polygon
		Point point = null;
		
		int numCmp = otherGeometryPoints.size();
		for(int a=0; result && a<numCmp; a++){
	    
		    // access the i-th points
		    point = otherGeometryPoints.get(a);
	
		    result = this.containsPoint(point, delta);
		}
	
		return result;
	
	    
    }
    
    @Override
    public boolean containsPoint(Point point){
    
    	return this.containsPoint(point, 0.0);
    
    }
    
    @Override
    public boolean containsPoint(Point point, double delta){
		
		// Algorithm: Even-Odd rule
		
		double p_X = point.getX();
		double p_Y = point.getY();
		boolean exactBoundaryPoint = false;
		
		// Converts point to this geometry's projection 
		int c_vsz = this.components.size();
		Point clonedPoint;
		// The point is converted to the ring's projection only when both projections are set and
		// differ; the caller's point is left as it is.
		if(point.getProjection() != null &&
				this.getProjection() != null &&
				point.getProjection().compareTo(this.getProjection()) != 0) {
		    clonedPoint = point.clone();
		    clonedPoint.changeProjection(this.getProjection());
		    
		    p_X = clonedPoint.getX();
		    p_Y = clonedPoint.getY();
		}
		
		int numIntersections = 0;
		Point vertex1;
		Point vertex2;
		double x1, y1, x2, y2;
		ArrayList<Point> segment;
		double xInt, yMinus, yPlus;
		// Walks consecutive pairs only; the ring is not closed from last to first here, so an
		// unclosed ring loses its closing edge.
		for(int a=0; a<c_vsz-1; a++){
	    
		    vertex1 = (Point)components.get(a);
		    x1 = vertex1.getX();
		    y1 = vertex1.getY();
		    
		    vertex2 = (Point)components.get(a+1);
		    x2 = vertex2.getX();
		    y2 = vertex2.getY();
		    
		    // If segment is horizontal...
		    if(y1 == y2) {
	
		    	// Tests the point on that line 
		    	if(!((p_Y - delta) <= y1 && (p_Y + delta) >= y1)) {
		    		continue;
		    	}
			
		    	// if point is on the segment, it is a boundary point
			if((x1 <= x2 && (p_X - delta) >= x1 &&
				(p_X + delta) <= x2) ||
				(x1 >= x2 && (p_X + delta) <= x1 &&
						(p_X - delta) >= x2)) {
			    exactBoundaryPoint = true;
			    break;
			}
			else {
				continue;
			}
			
		    }
		    else {
			    // 	Intersection of the segment on which lies the examined point
				// with a segment parallel to X axis that passes through the y ordinate of the point                                         
			    xInt = ((x1-x2)*p_Y + (x2*y1-x1*y2))/(y1-y2);
	    
			    // If the point is on the boundary
			    if(xInt == p_X) {
	
			   		// if the point lies within the segment's y range
			    	if((y1 < y2 && (p_Y - delta) >= y1 && (p_Y + delta) <= y2) ||
			    		(y1 > y2 && (p_Y + delta) <= y1 && (p_Y - delta) >= y2)) {
			    		exactBoundaryPoint = true;
					    break;
			    	}
				
			    }
			    
			    
			    // There could be an intersection or a boundary hit only if xInt is
			    // greater than xMouse less delta
			    if(xInt <= (p_X - delta)) {
					continue;
			    }
			    
			    // else, there can be an intersection, so special cases have to be
				// examined
				else {
	
					// intersection is discarded if it doesn't lie inside the segment 
					// rectangular area
					yMinus = p_Y - delta;
					yPlus = p_Y + delta;
					if(((x1 != x2) &&
					((xInt + delta) <= Math.min(x1, x2) ||
							(xInt - delta) >= Math.max(x1, x2)))) {
					    continue;
					}
					
					// else the segment is examined, discarding additional 
					// cases when the segment is tangent 
					// to the ray from the point/
					else {
						// Ordinates are examined only in one case to avoid 
						// counting segments two times
					    if((y1 < y2 && p_Y >= y1 && p_Y < y2) ||
					    (y1 > y2 && p_Y < y1 && p_Y >= y2)) {
					    	
					    	segment = new ArrayList<Point>();
					    	segment.add(new Point(x1, y1));
					    	segment.add(new Point(x2, y2));
							// A point within delta of this edge is treated as touching it, a
							// boundary point.
							if(this.distanceToSegment(point, segment)
									<= delta) {
							    exactBoundaryPoint = true;
							    break;
							}
					    	segment.clear();
					    }
	    
					    // Upwards-directed and downwards-directed segments 
						// are tested at the same time
					    // So that each segment is counted only one time
					    if((y1 < y2 && yPlus >= y1 && yMinus < y2) ||
						(y1 > y2 && yMinus < y1 && yPlus >= y2)) {
							numIntersections++;
					    }
					}
	
					continue;
					
			    }
		    }
		}
	
		// result is true if the point is positioned exactly on the 
		// polygon boundary or if the
		// number of intersections is odd
		boolean result = exactBoundaryPoint || ((numIntersections%2)!=0);
	
	    return result;
    
    }
    
    @Override
    public void draw(Canvas canvas, Map map, Paint stroke, 
	    		int dX, int dY) {
	
	this.drawPath(canvas, map, stroke, dX, dY);
    	
    }
    
    @Override
    public void draw(Canvas canvas, Map map, Paint stroke, 
    	Matrix transformation) {
    	
    	this.drawTransformedPath(canvas, map, stroke, transformation);
    	
    }
    
    @Override
    public void draw(Canvas canvas, Map map, Paint stroke,
			Marker marker, int dX, int dY) {

	this.drawPath(canvas, map, stroke, dX, dY);
    	
    }
    
    @Override
    public void draw(Canvas canvas, Map map, Paint stroke,
    	Marker marker, Matrix transformation) {
    	
    	this.drawTransformedPath(canvas, map, stroke, transformation);
	
    }
    
    /**
     * Shoelace formula over consecutive pairs, negated, so the sign follows orientation: clockwise
     * rings give a positive result. Square (0,0),(0,1),(1,1),(1,0),(0,0) gives 1.
     */
    @Override
    public double getArea() {
    
    	double area = 0.0;
    
    	if(this.components != null && this.components.size() > 2) {
    
		    Point point1 = null;
		    Point point2 = null;
		    
		    int numPt = this.components.size();
		    for(int t=0; t<numPt - 1; t++){
	
				point1 = (Point)this.components.get(t);
				point2 = (Point)this.components.get(t+1);
				
				area += (point1.getX() + point2.getX())*(point2.getY() - point1.getY());
			
		    }
	
		    area = -area / 2.0;
	
    	}
    
    	return area;
    
    }
    
    @Override
    public Point getCentroid() {
    
    	Point result = null;
    	
    	double x_Sum = 0.0,
    	y_Sum = 0.0,
    	area = 0.0,
    	centroid_X = 0.0,
    	centroid_Y = 0.0;
    	
	    if(this.components != null && this.components.size() > 2) {
	
		    Point point1 = null;
		    Point point2 = null;
		    
		    int coords = this.components.size();
		    
		    for(int t=0; t<coords - 1; t++){
	
				point1 = (Point)this.components.get(t);
				point2 = (Point)this.components.get(t+1);
				
				x_Sum += (point1.getX() + point2.getX())*
						(point1.getX()*point2.getY() - point2.getX()*point1.getY());
				y_Sum += (point1.getY() + point2.getY())*
						(point1.getX()*point2.getY() - point2.getX()*point1.getY()); 
			}
		    
		    // Undoes getArea's negation to get the signed area the centroid formula needs; a
		    // degenerate ring with zero area gives NaN or infinity.
		    area = -1.0*this.getArea();
		    
		    centroid_X = x_Sum/(6.0*area);
		    centroid_Y = y_Sum/(6.0*area);
		    
		    // uses the first vertex's projection, else the geometry's one
		    if(((Point)this.components.get(0)).getProjection() != null) {
		    	result = new Point(centroid_X, centroid_Y,
			    ((Point)this.components.get(0)).getProjection());
		    } else if(this.getProjection() != null) {
			result = new Point(centroid_X, centroid_Y, this.getProjection());
		    }
		    else {
			result = new Point(centroid_X, centroid_Y);
		    }
	    }
	
	    return result;
    
    }
    
    @Override
    public ArrayList<Point> getVertices (Boolean nodes){
    	
    	ArrayList<Point> vertices = null;
    	
    	// true returns an empty list, because a ring has no end nodes.
    	if (nodes != null) {
    	    if (nodes == true) {
    	    	// Only end points
    	    	vertices = new ArrayList<Point>();
    	    }
    	    else {
    			// Inner points
    			vertices = (ArrayList<Point>) this.components.clone();
    	    }
    	}
    	else {
    		// Both real vertexes and nodes
            vertices = (ArrayList<Point>) this.components.clone();
    	}
    	return vertices;
    
    }
    
    @Override
    public boolean intersects(Geometry geom, double delta) {
	boolean result = false;
	
	// If other geometry is a rectangle
	if(geom instanceof Rectangle) {
	    result = geom.intersects(this, delta);
	}
	
	// If other geometry is a point, uses the contains method already specified 
	// for polygons
	else if(geom instanceof Point) {
	    result = this.containsPoint((Point)geom, delta);
	}
	
	// If other geometry is a linear ring, intersection is determined computing
	// all the intersections of rings 's segments
	else if(geom instanceof LinearRing) {
	    // Ring-to-ring uses the segment-crossing test only, so one ring lying wholly inside the
	    // other gives false.
	    result = super.intersects(geom, delta);
	}
	
	// If other geometry is a linestring
	else if(geom instanceof LineString) {
	    result = geom.intersects(this, delta);
	    
	}
	
	// If other geometry is generic
	else {
		// Any other type is assumed to be a Collection; anything else throws ClassCastException.
		int numCmp = ((Collection)geom).components.size();
	    for(int a=0; a<numCmp; a++){
	    
	    	result = ((Collection)geom).components.
			    get(a).intersects(this, delta);
			if(result) {
			    break;
			}
	    }
	}
		
	return result;
   
    }
    
}
