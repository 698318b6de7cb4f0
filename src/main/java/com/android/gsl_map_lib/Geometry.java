package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
 * <p>Generic geometry class (vector based)</p>
 */
public class Geometry {

    /**
     * 
     * @var segmentStyle Lines segment drawing style
     * @var bounds Extent of the geometry
     * @var collection Collection that this geometry belongs to
     * @var extraIndices
     * @var instanceId
     * @var indices
     * @var lineType Indicates if geometry is of the line type
     * @var projection
     * @var visible Indicates whether the geometry is drawn on screen
     */
	protected GeometrySegmentStyle segmentStyle;
	/**
	 * Stays null until a subclass computes it or expandBounds/setBounds fills it; changeProjection
	 * and destroy drop it again so getBounds recalculates.
	 */
	protected Extent bounds;
	protected Collection collection;
	protected int[] extraIndices;
	/**
	 * Random value in the range 0 to 9999999, used only as a label in toString; two geometries can
	 * get the same id.
	 */
	protected Integer instanceId;
	protected int[] indices;
	protected boolean lineType;
	protected String projection;
	protected boolean visible;
	protected boolean drawSegments;
	
	
	public enum GeometrySegmentStyle {BEGIN, END, BEGIN_END_ONLY, NONE, ALL, JOINTS_ONLY}
	
   /**
    * Every field is reset before initialize() runs, so a subclass hook sees defaults and the
    * random instance id, never null fields.
    */
   public Geometry() {
	   // initialize
	   instanceId = null;
	   collection = null;
	   projection = "EPSG:4326";
	   bounds = null;
	   visible = false;
	   drawSegments = true;
	   segmentStyle = GeometrySegmentStyle.NONE;
	   indices = null;
	   extraIndices = null;
	   lineType = false;
	   
	   // instance id
	   instanceId = Double.valueOf(Math.random() * 10000000.0).intValue();
	   initialize();
   }
   
   /**
    * The projection passed in replaces the default only after the defaults are set; a null
    * argument leaves projection null, and later string comparisons on it would throw.
    */
   public Geometry(String projection) {
	   // initialize
	   instanceId = null;
	   collection = null;
	   this.projection = "EPSG:4326";
	   bounds = null;
	   visible = false;
	   drawSegments = true;
	   segmentStyle = GeometrySegmentStyle.NONE;
	   indices = null;
	   extraIndices = null;
	   lineType = false;
	   
	   // instance id
	   instanceId = Double.valueOf(Math.random() * 10000000.0).intValue();
	   // projection
	   this.projection = projection;
	   initialize();
   }
   
   protected void initialize() {
	   // hook for subclasses
   }
   
   /**
    * Grows the stored extent to also cover the given one. The incoming extent is reprojected in
    * place into this geometry's projection, so the caller's object is changed.
    */
   protected void expandBounds(Extent bounds) {
       // On first use the extent is cloned, not shared, so later growth never alters the caller's
       // extent.
       if (this.bounds == null) {
           this.setBounds(bounds);
       } else {
    	   if (bounds.getProjection().compareTo(this.bounds.getProjection()) != 0)
    		   bounds.changeProjection(this.bounds.getProjection());
           if (bounds.getMinX() < this.bounds.getMinX()) this.bounds.setMinX(bounds.getMinX());
           if (bounds.getMinY() < this.bounds.getMinY()) this.bounds.setMinY(bounds.getMinY());
           if (bounds.getMaxX() > this.bounds.getMaxX()) this.bounds.setMaxX(bounds.getMaxX());
           if (bounds.getMaxY() > this.bounds.getMaxY()) this.bounds.setMaxY(bounds.getMaxY());
       }
   }
   
   public void calculateBounds() {
   }
   
   public void calculateMaxDiagonal() {
   }
   
   public void calculateMinDiagonal() {
   }
   
   /**
    * Coordinates are not converted here; only the label changes and the cached bounds are dropped
    * so they are rebuilt in the new projection.
    */
   public void changeProjection(String projection) {
	   this.projection = projection;
	   if (bounds != null) bounds = null;
   }
   
   @Override
   public Geometry clone() {
	   // Copies only the projection; a fresh random id is drawn and bounds, style and flags return
	   // to their defaults.
	   return new Geometry(new String(this.projection));
   }
   
   public boolean contains(Geometry g) {
	   // is g inside this geometry?...
       boolean result = false;
       return result;
   }
   
   public boolean contains(Geometry g, double tolerance) {
	   // is g inside this geometry with given tolerance?...
       boolean result = false;
       return result;
   }
   
   public void destroy() {
	   instanceId = null;
	   bounds = null;
   }
   
   /**
    * <p>Distance to another geometry</p>
    * @param g The geometry
    * @return Distance in map units, null if distance cannot be calculated
    */
   public Double distanceTo(Geometry g) {
	   Double dist = null;
       return dist;
   }
   
   /**
    * <p>Distance from point (x, y) to segment (p0, p1)</p>
    * @param point The point coordinates
    * @param vertices Array with two endpoints
    * @return Distance to segment
    */
   public double distanceToSegment(Point point, ArrayList<Point> vertices) {
       double dist = Double.MAX_VALUE;
       
       double px = point.getX();
       double py = point.getY();
       String pproj = point.getProjection();
              
       String p0proj = vertices.get(0).getProjection();
       String p1proj = vertices.get(1).getProjection();

       // p0
       double p0x = vertices.get(0).getX();
       double p0y = vertices.get(0).getY();
       if (pproj.compareTo(p0proj) != 0) {
           Point p0 = vertices.get(0).clone();
           p0.changeProjection(pproj);
           p0x = p0.getX();
           p0y = p0.getY();
       }
       
       // p1
       double p1x = vertices.get(1).getX();
       double p1y = vertices.get(1).getY();
       if (pproj.compareTo(p1proj) != 0) {
           Point p1 = vertices.get(1).clone();
           p1.changeProjection(pproj);
           p1x = p1.getX();
           p1y = p1.getY();
       }
       
       double dx = p1x - p0x;
       double dy = p1y - p0y;
       double t = 0d;
       
       // A zero-length segment would divide by zero; t stays 0 and the distance falls back to the
       // distance to p0.
       if (dx != 0 || dy != 0) {
           // t is the projection parameter along p0->p1. Example: p0=(0,0), p1=(10,0), point=(4,3)
           // gives t=40/100=0.4, foot (4,0), distance 3.
           t = ((px - p0x) * dx + (py - p0y) * dy) / (Math.pow(dx, 2d) + Math.pow(dy, 2d));
       }
       
       double xx = 0d;
       double yy = 0d;
       // Clamping t to [0,1] measures to the nearest endpoint when the foot falls outside the
       // segment.
       if (t <= 0) {           
           xx = p0x;
           yy = p0y;
       } else if (t >= 1) {
           xx = p1x;
           yy = p1y;
       } else {
           xx = p0x + t * dx;
           yy = p0y + t * dy;
       }
       
       dx = xx - px;
       dy = yy - py;
       dist = Math.sqrt(Math.pow(dx, 2d) + Math.pow(dy, 2d));
       
       return dist;
   }
   
   /**
    * <p>Draws the canvas</p>
    * @param canvas The canvas to be drawn
    * @param m The geographic map object
    * @param paint The bitmap paint
    * @param screenWidth Screen width
    * @param screenHeight Screen height
    */
   public void draw(Canvas canvas, Map m, Paint paint, int screenWidth, int screenHeight) {
   }
   
   /**
    * <p>Draws the canvas</p>
    * @param canvas The canvas to be drawn
    * @param m The geographic map object
    * @param paint The bitmap paint
    * @param transformationMatrix Transformation matrix
    */
   public void draw(Canvas canvas, Map m, Paint paint, Matrix transformationMatrix) {
   }

   /**
    * <p>Draws the canvas</p>
    * @param canvas The canvas to be drawn
    * @param m The geographic map object
    * @param paint The bitmap paint
    * @param marker The map marker
    * @param mapWidth Map display width
    * @param mapHeight Map display height
    */
   public void draw(Canvas canvas, Map m, Paint paint, Marker marker, int mapWidth, int mapHeight) {
   }
   
   /**
    * <p>Draws the canvas</p>
    * @param canvas The canvas to be drawn
    * @param m The geographic map object
    * @param paint The bitmap paint
    * @param marker The map marker
    * @param transformationMatrix Transformation matrix
    */
   public void draw(Canvas canvas, Map m, Paint paint, Marker marker, Matrix transformationMatrix) {
   }
   
   /**
    * <p>Gets the area of the geometry</p>
    * @return
    */
   public double getArea() {
	   double area = 0d;
       return area;
   }
   
   /**
    * <p>Gets the bounds (extent) of the geometry</p>
    * @return
    */
   public Extent getBounds() {
       // Lazily computed. The base calculateBounds does nothing, so this returns null unless a
       // subclass or setBounds filled it.
       if (bounds == null) {
           this.calculateBounds();
       }
       return bounds;
   }
   
   /**
    * <p>Gets the geometry centroid</p>
    * @return Centroid as a point object
    */
   public Point getCentroid() {
	   Point p = null;
	   // Centroid is the extent centre, not an area-weighted centroid; it is null when there are
	   // no bounds.
	   if (this.getBounds() != null) {
	       Coordinates c = this.getBounds().getCenter();
	       p = new Point(c.getX(), c.getY(), c.getProjection());
	   }
       return p;
   }
   
   /**
    * 
    * @return
    */
   public Point getMiddlePoint() {
	   Point p = null;
       return p;
   }
   
   public String getProjection() {
       return projection;
   }
   
   public String getType() {
       return this.getClass().getSimpleName();
   }
   
   public ArrayList<Point> getVertices(Boolean coordinateSequence) {
       return new ArrayList<Point>();
   }
   
   public boolean intersects(Geometry g) {
       return this.intersects(g, 0d);
   }
   
   public boolean intersects(Geometry g, double tolerance) {
	   boolean result = false;
       return result;
   }
   
   public boolean isLineType() {
	   return lineType;
   }

   /**
    * <p>Generic method for point projection operation</p>
    * @param point The point to be projected
    * @return Projected point
    */
   public Point pointGeometryProjection(Point point) {
	   Point p = null;
	   return p;
   }
   
   /**
    * <p>Generic method for point projection operation</p>
    * @param segment The segment to be projected on
    * @param point The point to be projected
    * @return Projected point
    */
   public Point pointSegmentProjection(ArrayList<Point> segment, Point point) {
	   Point p = null;
	   if (segment != null && point != null) {
		   double x0 = segment.get(0).getX();
		   double y0 = segment.get(0).getY();
		   double x1 = segment.get(segment.size() - 1).getX();
		   double y1 = segment.get(segment.size() - 1).getY();
		   double dx = x1 - x0;
		   double dy = y1 - y0;
		   double x = point.getX();
		   double y = point.getY();
		   
		   if (dx == 0 && dy == 0) {
			   // For a degenerate segment the point is created without a projection, unlike the
			   // other branch.
			   p = new Point(x0, y0);
		   } else {
			   double r = ((x - x0) * dx + (y - y0) * dy) / (dx * dx + dy * dy);
			   double xx = x0 + r * dx;
			   double yy = y0 + r * dy;
			   p = new Point(xx, yy, point.getProjection());
		   }
	   }
	   return p;
   }
   
   /**
    * <p>Check if two segments intersect</p>
    * @param segment1 First segment (two endpoints)
    * @param segment2 Second segment (two endpoints)
    * @param tolerance Tolerance
    * @return True if segments intersect within tolerance, false otherwise
    */
   public boolean segmentsIntersect(ArrayList<Point> segment1, ArrayList<Point> segment2, double tolerance) {
	   boolean result = false;
	   double x12, y12, y1, x1, y3, x3, s, t;
	   x12 = segment1.get(0).getX() - segment2.get(0).getX();
	   y12 = segment1.get(0).getY() - segment2.get(0).getY();
	   x1 = segment1.get(1).getX() - segment1.get(0).getX();
	   y1 = segment1.get(1).getY() - segment1.get(0).getY();
	   y3 = segment2.get(1).getY() - segment2.get(0).getY();
	   x3 = segment2.get(1).getX() - segment2.get(0).getX();
	   double denom = y3 * x1 - x3 * y1;
	   double numera = x3 * y12 - y3 * x12;
	   double numerb = x1 * y12 - y1 * x12;
	   if (denom == 0) {
		   if (numera == 0 && numerb == 0) result = true; // segments coincides
	   } else {
		   s = numera / denom;
		   t = numerb / denom;
		   if (s >= 0 && s <= 1 && t >= 0 && t <= 1) result = true;
	   }
	   // The tolerance only widens a miss into a hit: any endpoint closer than the tolerance to
	   // the other segment counts.
	   if (tolerance > 0) {
		   // check tolerance
		   if (!result) {
			   // check distance from each vertex to other segment
			   ArrayList<ArrayList<Point>> segments = new ArrayList<ArrayList<Point>>();
			   segments.add(segment1);
			   segments.add(segment2);
			   Point vertex;
			   int nseg = segments.size();
			   for (int i=0; i<nseg; i++) {
				   ArrayList<Point> segment = segments.get(i);
				   // (i+1)%2 pairs each segment with the other one.
				   ArrayList<Point> refSegment = segments.get((i+1) % 2);
				   for (int j=0; j<2; j++) {
					   vertex = new Point(segment.get(j).getX(), segment.get(j).getY(), segment.get(j).getProjection());
					   double dist = this.distanceToSegment(vertex, refSegment);
					   if (dist < tolerance) {
						   result = true;
						   // The break leaves only the inner loop; the outer loop goes on but the
						   // result stays true.
						   break;
					   }
				   }
			   }
		   }
	   }
       return result;
   }
   
   /**
    * <p>Get intersection point of two segments</p>
    * @param segment1 First segment (two endpoints)
    * @param segment2 Second segment (two endpoints)
    * @param tolerance Tolerance
    * @return Intersection point within tolerance
    */
   public Point segmentsIntersectPoint(ArrayList<Point> segment1, ArrayList<Point> segment2, double tolerance) {
	   Point pint = null;
	   double x12, y12, y1, x1, y3, x3, s, t;
	   x12 = segment1.get(0).getX() - segment2.get(0).getX();
	   y12 = segment1.get(0).getY() - segment2.get(0).getY();
	   x1 = segment1.get(1).getX() - segment1.get(0).getX();
	   y1 = segment1.get(1).getY() - segment1.get(0).getY();
	   y3 = segment2.get(1).getY() - segment2.get(0).getY();
	   x3 = segment2.get(1).getX() - segment2.get(0).getX();
	   double denom = y3 * x1 - x3 * y1;
	   double numera = x3 * y12 - y3 * x12;
	   double numerb = x1 * y12 - y1 * x12;
	   if (denom != 0) {
		   s = numera / denom;
		   t = numerb / denom;
		   if (s >= 0 && s <= 1 && t >= 0 && t <= 1) {
			   // The point is built from segment1's parameter s and carries segment1's projection.
			   double px = segment1.get(0).getX() + s * x1;
			   double py = segment1.get(0).getY() + s * y1;
			   String proj = segment1.get(0).getProjection();
			   pint = new Point(px, py, proj);
		   }
	   }
	   if (tolerance > 0) {
		   if (pint != null) {
			   // check distance from intersection to vertices
			   ArrayList<ArrayList<Point>> segments = new ArrayList<ArrayList<Point>>();
			   segments.add(segment1);
			   segments.add(segment2);
			   double px, py;
			   String proj;
			   for (int i=0; i<2; i++) {
				   ArrayList<Point> segment = segments.get(i);
				   for (int j=0; j<2; j++) {
					   px = segment.get(j).getX();
					   py = segment.get(j).getY();
					   proj = segment.get(j).getProjection();
					   double dist = Math.sqrt(Math.pow(px - pint.getX(), 2d) + Math.pow(py - pint.getY(), 2d));
					   if (dist < tolerance) return new Point(px, py, proj);
				   }
			   }
		   } else {
			   // check distance from each to each vertices segment
			   ArrayList<ArrayList<Point>> segments = new ArrayList<ArrayList<Point>>();
			   segments.add(segment1);
			   segments.add(segment2);
			   Point vertex;
			   int nseg = segments.size();
			   for (int i=0; i<nseg; i++) {
				   ArrayList<Point> segment = segments.get(i);
				   ArrayList<Point> refSegment = segments.get((i+1) % 2);
				   for (int j=0; j<2; j++) {
					   vertex = new Point(segment.get(j).getX(), segment.get(j).getY(), segment.get(j).getProjection());
					   double dist = this.distanceToSegment(vertex, refSegment);
					   if (dist < tolerance) {
						   return vertex;
					   }
				   }
			   }
		   }
	   }
       return pint;
   }
   
   /**
    * A null extent is ignored rather than clearing bounds; the stored value is a clone.
    */
   public void setBounds(Extent b) {
	   if (b != null) bounds = b.clone();
   }
   
   public void setDrawSegments(Boolean draw) {
	   drawSegments = draw;
   }
   
   /**
    * <p>Check options BEGIN, END, BEGIN_END_ONLY, NONE, ALL, JOINTS_ONLY</p>
    * @param style
    */
   public void setDrawSegmentsStyle(GeometrySegmentStyle style) {
	   // Every enum constant passes, so only null falls to NONE.
	   if (style == GeometrySegmentStyle.ALL || 
			   style == GeometrySegmentStyle.NONE || 
			   style == GeometrySegmentStyle.JOINTS_ONLY || 
			   style == GeometrySegmentStyle.BEGIN_END_ONLY ||
			   style == GeometrySegmentStyle.BEGIN ||
			   style == GeometrySegmentStyle.END) 
		   segmentStyle = style;
	   else 
		   segmentStyle = GeometrySegmentStyle.NONE;
   }
   
   @Override
   public String toString() {
       // The id is null after destroy(), which prints as "null".
       return instanceId + ": " + this.getClass().getSimpleName();
   }

}
