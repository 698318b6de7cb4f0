package com.android.gsl_map_lib.graphicobject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.EventsManager;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Pixel;

/**
 * Marker is a special GraphicObject derived class that is able to handle onTouch events. 
 * 
 * 
 *@see GraphicObject
 *
 */
public class Marker extends GraphicObject implements View.OnTouchListener{	
	
	/**
	 * This variable contains gravity point to draw the graphic object
	 * 
	 * @see setGravityPoint
	 * @see draw(Canvas canvas)
	 * @see draw(Canvas canvas,int toolX, int toolY)
	 * 
	 */
	private Pixel gravityPoint = null;
	/**
	 *	Manager used to notify the touch events on the marker
	 * 
	 */
	private EventsManager eventsManager = new EventsManager();
		
	/**
	 * This is the constructor method of the Marker class. 
	 * 
	 * The parent constructor is called and the gravity point is set to the centre of the graphic object.
	 * 
	 * @param graphic The graphic object
	 */
	public Marker(Bitmap graphic) {
		super(graphic);
		
		// This is integer division, so Math.round gets an already truncated value; a width of 25
		// gives 12.
		int halfWidth = Math.round((this.graphic.getWidth()/2));
		int halfHeight = Math.round((this.graphic.getHeight()/2));
		this.gravityPoint = new Pixel(halfWidth, halfHeight);
	}	
	
	/**
	 * This method is used to draw the graphicObject on the canvas;
	 * 
	 * The drawing of the graphicObject on the canvas is only done if the graphicObject is "visible" and "!clearing"
	 * 
	 * @see GraphicObject #draw(Canvas canvas,int lastX, int lastY);
	 * 
	 * @param canvas The canvas on which is to draw
	 * 
	 */
	@Override
	public void draw(Canvas canvas) {
		
		// The drawing flag is set around the whole body, but an exception during drawing would
		// leave it true.
		drawing = true;
		if(visible && !clearing) {
			Bitmap graphic = this.getGraphic();
			Pixel pixel = this.getPixel();
			
			// Recycled bitmaps are skipped because drawing them throws.
			if(graphic != null && !graphic.isRecycled()) {
				synchronized (canvas) {
					synchronized (graphic) {
					
						/** The graphic object is drawn on the canvas taking the drawing coordinates to the position of the gravity centre */
						canvas.drawBitmap( graphic, (pixel.getX() -  gravityPoint.getX()), (pixel.getY() -  gravityPoint.getY()), null);
					}
				}
			}
		}	
		drawing = false;
	}	
	
	/**
	 * This method is used to draw the graphicObject in a specific point on the canvas;
	 * 
	 * The drawing of the graphicObject on the canvas is only done if the graphicObject is not deleted, so if you have  "visible" and "!clearing"
	 * 
	 * @see GraphicObject #draw(Canvas canvas,int toolX, int toolY);
	 * 
	 * @param lastX the last x coordinate when the current graphic object has been draw
	 * @param lastY the last y coordinate when the current graphic object has been draw
	 * @param canvas The canvas on which is to draw
	 */
	@Override
	public void draw(Canvas canvas, int lastX, int lastY) 
	{
		this.drawing = true;
		
		if(this.visible && !this.clearing) {
			
			Bitmap graphic = this.getGraphic();
			Pixel pixel = this.getPixel();
			
			if(graphic != null && !graphic.isRecycled()) {
				synchronized (canvas) {
					synchronized (graphic) {
						/** The graphic object is drawn on the canvas taking the drawing coordinates to the position of the gravity centre */
						canvas.drawBitmap( graphic, (pixel.getX() -  gravityPoint.getX() + lastX ), ( pixel.getY() -  gravityPoint.getY()+ lastY  ), null);
					}
				}
			}
		}	
		drawing = false;
	}	

	
	/**
	 * This method is used to get the gravity point of Marker
	 * @see gravityPoint
	 * @return gravityPoint of Marker
	 */
	public Pixel getGravityPoint() {
		return gravityPoint;
	}
	
	
	/**
	 * This method handles onTouch type events. 
	 * 
	 * Managed this type of event with the object contains the details of the event.
	 * 
	 * @param event the event that has occurred
	 * @param view  view/widget upon which the event has occurred
	 * 
	 */ 
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		/** The method arguments contain details of an occurred touch event */
		
		boolean result = false;
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		// The hit box is the bitmap rectangle placed with the gravity point at the object's pixel,
		// the same placement used by draw.
		int minX = this.getPixel().getX() - this.gravityPoint.getX();
		int minY = this.getPixel().getY() - this.gravityPoint.getY();
		// Both edges count as inside, so the box is one pixel wider and taller than the bitmap.
		int maxX = minX + this.graphic.getWidth();
		int maxY = minY + this.graphic.getHeight();			
	
		/** The method checks if the event occurred at a point within the graphic object of the marker */
		if(minX <= x && maxX >= x && minY <= y && maxY >= y) {
						
			/** Notify the event */
			eventsManager.trigger(new Event("ontouch", new Pixel(x, y)));
			// Returning true consumes the touch only when it falls inside the marker.
			result = true;
		}
	return result;
	}
	
	
	/**
	 * This method sets gravity point of Marker
	 * 
	 * @see gravityPoint 
	 */
	public void setBottomGravityPoint(){
		// A y of 0 anchors the top edge at the position, so the image hangs below the point
		// despite the name.
		int halfWidth = Math.round((this.graphic.getWidth()/2));
		this.gravityPoint = new Pixel(halfWidth, 0);		
	}
	
	/**
	 * This method sets gravity point of Marker
	 * 
	 * @see gravityPoint 
	 */
	public void setCenterGravityPoint(){
		// Calculate x, y position of center
		int halfWidth = Math.round((this.graphic.getWidth()/2));
		int halfHeight = Math.round((this.graphic.getHeight()/2));
		
		this.gravityPoint = new Pixel(halfWidth, halfHeight);		
	}
	
	/**
	 * This method sets gravity point of Marker
	 * 
	 * @see gravityPoint 
	 * @param newPixel the new gravityPoint
	 */
	public void setGravityPoint(Pixel newPixel){
		this.gravityPoint = newPixel;
	}
	
	/**
	 * This method sets gravity point of Marker
	 * 
	 * @see gravityPoint 
	 */
	public void setLeftGravityPoint(){
		int halfHeight = Math.round((this.graphic.getHeight()/2));
		this.gravityPoint = new Pixel(0, halfHeight);		
	}
	
	/**
	 * This method sets gravity point of Marker
	 * 
	 * @see gravityPoint 
	 * @param position position of Marker
	 */
	public void setMarkerPosition(String position){
		
		// Matching ignores case, and any other value falls back to the centre. A null position
		// throws.
		if(position.toUpperCase().compareTo("RIGHT") == 0){
			this.setRightGravityPoint();
		}
		else if(position.toUpperCase().compareTo("LEFT") == 0){
			this.setLeftGravityPoint();
		}
		else if(position.toUpperCase().compareTo("TOP") == 0){
			this.setTopGravityPoint();
		}
		else if(position.toUpperCase().compareTo("BOTTOM") == 0){
			this.setBottomGravityPoint();
		}
		else {
			this.setCenterGravityPoint();
		}
	}
	
	/**
	 * This method sets gravity point of Marker
	 * 
	 * @see gravityPoint 
	 */
	public void setRightGravityPoint(){
		// An x equal to the full width places the image to the left of the position.
		int width = this.graphic.getWidth();
		int halfHeight = Math.round((this.graphic.getHeight()/2));
		this.gravityPoint = new Pixel(width, halfHeight);		
	}
	
	/**
	 * This method sets gravity point of Marker
	 * 
	 * @see gravityPoint 
	 */
	public void setTopGravityPoint(){
		int halfWidth = Math.round((this.graphic.getWidth()/2));
		// A y equal to the full height places the image above the position.
		int height = this.graphic.getHeight();
		this.gravityPoint = new Pixel(halfWidth, height);		
	}
}
