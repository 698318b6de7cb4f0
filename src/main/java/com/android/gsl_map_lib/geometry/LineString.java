package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * Polyline geometry made of Point components; initialize() marks it visible and line-typed after
 * each constructor runs.
 */
public class LineString extends Curve  {
    
    
    /**
     * 	Constructs an empty Geometry
     */
    public LineString() {
	super();
	
	// Called after super() so the flags set here replace whatever the parent constructor left.
	this.initialize();
	
    }


    /**
     * Constructor with geometry components passed by reference
     * @param components		List of geometry components
     */
    public LineString(ArrayList<Geometry> components){
	super(components);
	
	this.initialize();
	
    }

    /**
     * Constructor with geometry components passed by reference and
     * 			projection code in string format
     * @param components		List of geometry components
     * @param projection		Projection code
     */
    public LineString(ArrayList<Geometry> components, String projection){
	super(components, projection);
	
	this.initialize();    
    }

    /**
     * Constructor with geometry components passed by reference and
     * 			projection code in string format
     * @param components		List of geometry components
     * @param projection		Projection code
     * @param drawSegments	Segment drawing flag
     * @param segmentStyle 	The style of the line segments
     */
    public LineString(ArrayList<Geometry> components, String projection,
		boolean drawSegments, GeometrySegmentStyle segmentStyle) {
    	super(components, projection, drawSegments, segmentStyle);
    
    	this.initialize();
    
    }
    
    /**
     * Subclasses override this; LinearRing's version does not set lineType.
     */
    @Override
    protected void initialize() {

	super.visible = true;
	super.lineType = true;
    
    }	

    @Override
    public LineString clone() {
		String projToClone;
		if(this.projection != null) {
			projToClone = new String(this.projection);
			
		} else {
			// A geometry with no projection is cloned as "EPSG:4326", so the clone may differ from
			// the source in its projection field.
			projToClone = "EPSG:4326";
		}
	
		// Components go through cloneComponents, and drawSegments and segmentStyle are carried
		// over.
		LineString clone = new LineString(this.cloneComponents(this.components),
				projToClone, this.drawSegments, this.segmentStyle);
	
		return clone;
    
    }
    
    /**
     * Returns null when the other geometry is a Point and this line has no segments, and for a
     * LineString the result can be zero on the first intersecting segment pair.
     */
    @Override
    public Double distanceTo (Geometry otherGeometry){
	
		Double distance = null,
			bestDistance = null;
		
		
		// if the other geometry is a single point
		if(otherGeometry != null && otherGeometry instanceof Point) {
	
		    // All the segments of the polygon are sorted by their starting points
		    // (from xMin to xMax)
		    ArrayList<ArrayList<Point>> sortedSegments = this.getSortedSegments();
		    
		    double xMouse = ((Point)otherGeometry).getX();
		    double yMouse = ((Point)otherGeometry).getY();
		    ArrayList<Point> segment = new ArrayList<Point>();
		    
		    int numSegs = sortedSegments.size();
		    for(int i=0; i<numSegs; i++) {
			// Segments come sorted by start x, which the early exit in the else branch below
			// relies on.
			segment = sortedSegments.get(i);
			
			distance = this.distanceToSegment((Point)otherGeometry, segment);
			
			if(bestDistance == null || distance < bestDistance){
			    bestDistance = distance;
	
			    // Computational optimization:
			    // if distance is zero no further search is required
			    if(bestDistance == 0.0) {
				return bestDistance;
			    }
	
			}
			else {
	
			    // Computational optimization
			    // if we have already tested a segment, whose x-coordinates
			    // are under the mouse's ones, and another one is found,
			    // whose x-coordinates are higher than the relative value
			    // (see sorted segments), further
			    // search is not necessary
			    if(segment.get(0).getX() > xMouse) {
	
				// if segment x coordinates are in ascending order
				if(yMouse > segment.get(0).getY() &&
					yMouse < segment.get(1).getY()) {
				    return bestDistance;
				}
				// if segment x coordinates are in descending order
				else if(yMouse < segment.get(0).getY() &&
					yMouse > segment.get(1).getY()) {
				    return bestDistance;
	
				}
			    }
			}
		    }
	
		    if(bestDistance != null) {
		    	distance = bestDistance;
		    }
		}
	
		// if other geometry is a linestring
		else if(otherGeometry instanceof LineString) {
	
		    double xNear, yNear;
	        String projection;
	        
		    // All the segments of the polygon are sorted by their starting points
		    // (from xMin to xMax)
		    ArrayList<ArrayList<Point>> sortedSegmentsBase = this.getSortedSegments();
		    ArrayList<ArrayList<Point>> sortedSegmentsRef = ((LineString)otherGeometry).getSortedSegments();
		    ArrayList<Point> segmentBase = null,
		    	segmentRef = null;
		    
		    // Every base segment is tested against every reference segment, so cost is the product
		    // of the two segment counts.
		    int numSegs = sortedSegmentsRef.size();
		    int numPoly = sortedSegmentsBase.size();
	
		    // for each base lineStrings segments
		    baseSegments:
		    for(int i=0; i<numPoly; i++){
		    	
				segmentBase = sortedSegmentsBase.get(i);
				
				xNear = segmentBase.get(0).getX();
				yNear = segmentBase.get(0).getY();
				projection = segmentBase.get(0).getProjection();
				
				// for each lineString's segment
				for(int a=0; a<numSegs; a++){
		    
				    segmentRef = sortedSegmentsRef.get(a);
				    
				    // if segments intersect, distance is zero
				    if(this.segmentsIntersectPoint(segmentBase,segmentRef,0.0) != null) {
				    	bestDistance = 0.0;
				    	distance = 0.0;
				    	// Leaves both loops, because any intersection makes the distance zero.
				    	break baseSegments;
				    }
			    	// else find the nearest point and test the distance from 
					// lineString segment
			    	else {
			    		// The nearest points of two segments that do not cross include one
			    		// of their four vertices, so each is measured against the other segment.
			    		distance = this.distanceToSegment(
							new Point(xNear, yNear, projection),
							segmentRef);
			    		distance = Math.min(distance, this.distanceToSegment(segmentBase.get(1), segmentRef));
			    		distance = Math.min(distance, this.distanceToSegment(segmentRef.get(0), segmentBase));
			    		distance = Math.min(distance, this.distanceToSegment(segmentRef.get(1), segmentBase));
						
						if(bestDistance == null || distance < bestDistance) {
			    			bestDistance = distance;
			    		}
			    	}
				}
		    }
		    
		    // Every vertex of both lines was measured above. bestDistance stays null, and so the
		    // result, if either line had no segments.
		    distance = bestDistance;
	   
		}
	
		// other geometries
		else {
	
		    // the computation is delegated to the other geometry
		    distance = otherGeometry.distanceTo(this);
		}
	
		return distance;
    
    }
    
    @Override
    public ArrayList<Point> getVertices (Boolean nodes){
    	
    	ArrayList<Point> vertices = new ArrayList<Point>();
    	int i, numCmp;
    	if (nodes == null) {
		    // Both real vertexes and nodes
		    
		    numCmp = this.components.size();
		    for (i = 0; i < numCmp; i++) {
		    	vertices.add((Point)this.components.get(i));
		    }
		    
		}
		else {
		    // true returns only the first and last components; this throws on an empty line.
		    if (nodes == true) {
		    	// Only ending points
		    	vertices.add((Point)this.components.get(0));
			    vertices.add((Point)this.components.get(this.components.size() - 1));
		    }
		    else {
		    	// All points
			    numCmp = this.components.size();
			    for (i = 0; i < numCmp; i++) {
			    	vertices.add((Point)this.components.get(i));
			    }
		    }
		}
		return vertices;
    
    }
    
    /**
     * delta widens every bounding-box test and is passed on to segmentsIntersect.
     */
    @Override
    public boolean intersects(Geometry geom, double delta) {
		boolean result = false;
	
		// If the other geometry is a rectangle, reverses the call
		if(geom instanceof Rectangle) {
		    result = geom.intersects(this, delta);
		}
		
		// If other geometry is a linestring, linear ring or a point
		else if((geom instanceof LineString) ||
			(geom instanceof LinearRing) ||
			(geom instanceof Point)) {
	
	
		    // All the segments of the linestring are sorted by their starting points
		    // (from xMin to xMax)
		    ArrayList<ArrayList<Point>> s_Segments1 = this.getSortedSegments();
		    ArrayList<ArrayList<Point>> s_Segments2;
		    
		    // A point becomes a zero-length segment, start equal to end, so the segment test can
		    // be reused.
		    if(geom instanceof Point) {
		    	s_Segments2 = new ArrayList<ArrayList<Point>>();
		    	ArrayList<Point> singlePointSeg = new ArrayList<Point>();
		    	singlePointSeg.add((Point)geom);
		    	singlePointSeg.add((Point)geom);
		    	s_Segments2.add(singlePointSeg);
		    } else if(geom instanceof LineString) {
		    	s_Segments2 = ((LineString)geom).getSortedSegments();
		    
		    } else {
		    	s_Segments2 = ((LinearRing)geom).getSortedSegments();
		    
		    }
		    ArrayList<Point> segment1 = new ArrayList<Point>(),
		    	segment2 = new ArrayList<Point>();
		    
		    double seg1_x0;
		    double seg1_x1;
		    double seg1_y0;
		    double seg1_y1;
		    
		    double seg2_x0;
		    double seg2_x1;
		    double seg2_y0;
		    double seg2_y1;
		    
		    int numSegs1 = s_Segments1.size();
		    int numSegs2;
		    
		    for(int i=0; i<numSegs1; i++){
		    	
				// Path for first chain (it can be this or geom)
				segment1 = s_Segments1.get(i);
				
				seg1_x0 = segment1.get(0).getX();
				seg1_x1 = segment1.get(1).getX();
				seg1_y0 = segment1.get(0).getY();
				seg1_y1 = segment1.get(1).getY();
				
				// Second path for the other chain
				numSegs2 = s_Segments2.size();
				for(int a=0; a<numSegs2; a++){
		    
				    segment2 = s_Segments2.get(a);
				    
				    seg2_x0 = segment2.get(0).getX();
				    seg2_x1 = segment2.get(1).getX();
				    seg2_y0 = segment2.get(0).getY();
				    seg2_y1 = segment2.get(1).getY();
				    
				    // Optimization whereupon segments2 are sorted by their
				    // minX coords. so if the first revision is not satisfied,
				    // then no other ones are possible
					if((seg2_x0 - delta) > seg1_x1) {
						break;
					}
		
				    // If the second segment is placed under the
					// first one, skip the test
					if((seg2_x1 + delta) < seg1_x0) {
						continue;
					}
				    
				    // if there is no intersection on y projection, continue
				    if((Math.min(seg2_y0,seg2_y1) - delta) > Math.max(seg1_y0,seg1_y1)) {
				    	continue;
				    }
				    if((Math.max(seg2_y0,seg2_y1) + delta) < Math.min(seg1_y0,seg1_y1)) {
				    	continue;
				    }
		    
				    // if the segments intersect, returns true
					if(this.segmentsIntersect(segment1, segment2, delta)) {
						return true;
					}
				}
		    }
		}
	
		// Other geometries: reverses the call
		else {
			// Unhandled types receive the call with this as the argument; a type that passes it
			// back here would recurse.
			result = geom.intersects(this, delta);
		}
		return result;
    
    }
   
}
