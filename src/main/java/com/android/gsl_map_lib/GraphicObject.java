package com.android.gsl_map_lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * <p>Defines an specific bitmap <code>Graphic</code> object which is to be shown
 * at a given <code>Panel</code>-relative pixel position (top-left).</p>
 */
public class GraphicObject {
	
	/**
	 * The <code>Bitmap</code> object
	 */
	protected Bitmap graphic;
	/**
	 * Graphic position
	 */
	protected Pixel pixel;
	/**
	 * Is the graphic to be shown/hidden
	 */
	protected boolean visible = true;
	/**
	 * Is the graphic being painted at this instant?
	 */
	protected volatile boolean drawing = false;
	/**
	 * Is the object being cleared?
	 */
	protected volatile boolean clearing = false;

	/**
	 * Creates the graphic object
	 */
	public GraphicObject(Bitmap graphic) {
		this.graphic = graphic;
		pixel = new Pixel();
	}
	
	/**
	 * Creates the graphic object at the given pixel position
	 */
	public GraphicObject(Bitmap graphic, int x, int y) {
		this.graphic = graphic;
		this.pixel = new Pixel(x, y);
	}
	
	/**
	 * Destroys the object (disposes the graphic)
	 */
	public void clear() {
		this.clear(true);
	}
	
	/**
	 * Destroys the object (disposes the graphic)
	 * @param recycle True if graphic should be recycled
	 */
	public void clear(boolean recycle) {
		// clearing now
		clearing = true;
		if (graphic != null && !graphic.isRecycled()) {
			// if the graphic is being drawn
			// we must wait for it to finish
			while (drawing) {}
			if (recycle)
				// release the bitmap, locked as draw locks it
				synchronized (graphic) {
					graphic.recycle();
				}
			// bye bye image
			graphic = null;
		}
		// not clearing anymore
		clearing = false;
	}
	
	/**
	 * Makes a copy of the graphic
	 * @return Copy of the bitmap
	 */
	public Bitmap copyBitmap() {
		Bitmap bclone = null;
		if (graphic != null && !graphic.isRecycled()) {
			int w = graphic.getWidth();
			int h = graphic.getHeight();
			try {
				// The copy keeps the source config. The buffer holds w*h ints, enough for configs
				// of up to 4 bytes per pixel. Any failure returns null or a partly filled bitmap.
				bclone = Bitmap.createBitmap(w, h, graphic.getConfig());
				IntBuffer buffer = IntBuffer.wrap(new int[w * h]);
				graphic.copyPixelsToBuffer(buffer);
				((Buffer) buffer).rewind();
				bclone.copyPixelsFromBuffer(buffer);
				((Buffer) buffer).clear();
			} catch (Exception ex) {
				// nothing
			}
		}
		return bclone;
	}
	
	/**
	 * Draws the graphic
	 * @param canvas The canvas to be drawn over
	 */
	public void draw(Canvas canvas) {
		// drawing
		drawing = true;
		if (visible && !clearing) {
			Bitmap bitmap = this.getGraphic();
			Pixel position = this.getPixel();
			if (bitmap != null && !bitmap.isRecycled()) {
				// synchronize canvas as other threads
				// could be drawing on it
				synchronized (canvas) {
					// synchronize bitmap in the same way
					// so that drawBitmap method is not disturbed
					// by another thread that has call clear method
					synchronized (bitmap) {
						canvas.drawBitmap(bitmap, position.getX(), position.getY(), null);
					}
				}
			}
		}
		// stop drawing
		drawing = false;
	}
	
	/**
	 * Draws the graphic
	 * @param canvas The canvas to be drawn over
	 * @param offsetX Horizontal offset
	 * @param offsetY Vertical offset
	 */
	public void draw(Canvas canvas, int offsetX, int offsetY) {
		// drawing
		drawing = true;
		if (visible && !clearing) {
			Bitmap bitmap = this.getGraphic();
			Pixel position = this.getPixel();
			if (bitmap != null && !bitmap.isRecycled()) {
				// synchronize canvas as other threads
				// could be drawing on it
				synchronized (canvas) {
					// synchronize bitmap in the same way
					// so that drawBitmap method is not disturbed
					// by another thread that has call clear method
					synchronized (bitmap) {
						canvas.drawBitmap(bitmap, position.getX() + offsetX, position.getY() + offsetY, null);
					}
				}
			}
		}
		// stop drawing
		drawing = false;
	}

	/**
	 * Draws the graphic according to a given Matrix
	 * @param canvas The canvas to be drawn over
	 * @param matrix The transformation Matrix
	 */
	public void draw(Canvas canvas, Matrix matrix) {
		draw(canvas, matrix, null);
	}
	
	/**
	 * Draws the graphic according to a given Matrix and <code>Paint</code>
	 * @param canvas The canvas to be drawn over
	 * @param matrix The transformation Matrix
	 * @param paint The bitmap paint
	 */
	public void draw(Canvas canvas, Matrix matrix, Paint paint) {
		// drawing
		drawing = true;
		if (visible && !clearing) {
			Bitmap bitmap = this.getGraphic();
			if (bitmap != null && !bitmap.isRecycled()) {
				// synchronize canvas as other threads
				// could be drawing on it
				synchronized (canvas) {
					// synchronize bitmap in the same way
					// so that drawBitmap method is not disturbed
					// by another thread that has call clear method
					synchronized (bitmap) {
						canvas.drawBitmap(bitmap, matrix, paint);
					}
				}
			}
		}
		// stop drawing
		drawing = false;
	}
	
	/**
	 * Returns the bitmap
	 * @return The bitmap
	 */
	public Bitmap getGraphic() {
		return graphic;
	}

	/**
	 * Returns the pixel position where the top-left corner of the graphic will be shown
	 * @return The pixel coordinates
	 */
	public Pixel getPixel() {
		return pixel;
	}
	
	/**
	 * Returns the visibility of the graphic
	 * @return True if the graphic is visible, false otherwise
	 */
	public boolean getVisibility() {
		return visible;
	}

	/**
	 * Sets the bitmap by specifying if recycling must be done
	 * @param bitmap
	 * @param recycle Recycle it?
	 */
	public void setBitmap(Bitmap bitmap, boolean recycle) {
		// A non-null old graphic is cleared first, and recycled when recycle is true; pass false
		// if the old bitmap is still used elsewhere.
		if (graphic != null) 
			// clear graphic specifying if need to recycle
			this.clear(recycle);
		graphic = bitmap;
	}
	
	/**
	 * Sets the pixel position (<code>Pixel</code>)
	 * @param pixel The pixel position
	 */
	public void setPixel(Pixel pixel) {
		this.pixel = pixel;
	}
	
	/**
	 * Sets the visibility of the image (which can be changed temporarily) 
	 * @param visibility Visible?
	 */
	public void setVisibility(boolean visibility) {
		visible = visibility;
	}
}
