package com.android.gsl_map_lib.overlaypanel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.OverlayPanel;

/**
 * Overlay panel that draws only non-base layers and graphic objects; asyncTaskCount is read by
 * MapOverlayPanel, which skips drawing while it is non-zero.
 */
public class VectorOverlayPanel extends OverlayPanel {
	
	/**
	 * Flag for indicating whether the map has been moved before repainting it
	 * true:  The map is in movement or it was moved just before it is repainted
	 * false: The map has not been moved or it has finished moving
	 */
	protected boolean moved = false;
	
	/**
	 * Number of asynchronous tasks currently running
	 */
	protected int asyncTaskCount = 0;
	
	
	/**
	 * Constructor for VectorOverlayPanel instances.
	 *
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 */
	public VectorOverlayPanel(Context context) {
		super(context);
	}
	
	/**
	 * Constructor for VectorOverlayPanel instances. It cannot be called from the application.
	 * It is used by Android to instantiate views.
	 *
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public VectorOverlayPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	// GETTERS and SETTERS
	private boolean getMoved() {
		return this.moved;
	}
	
	private void setMoved(boolean moved) {
		this.moved = moved;
	}
	
	public int getAsyncTaskCount() {
		return asyncTaskCount;
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		// With drawing disabled, the frame is still drawn when graphic objects exist; with no map
		// it returns here, but the later branches assume map is non-null.
		if ( isDrawingDisabled() && ((map != null) ? map.getNumGraphicObjects() < 1 : true) ) {
			return;
		}
		
		// After a move, updateMatrix keeps its current transform, and the layers drawn are Vector
		// layers and non-base Image layers.
		if ( getMoved() ) {
			if (!isDrawingDisabled()){
				
				int nLayers = map.getNumLayers();
				
				for(int h = 0; h < nLayers; h++){	
					try {
						if ( ((Layer) map.getLayers().get(h)).getVisibility() && 
							(((Layer) map.getLayers().get(h)).getType().compareTo("Vector") == 0 || 
							((((Layer) map.getLayers().get(h)).getType().compareTo("Image") == 0) && !((Layer) map.getLayers().get(h)).getIsBaseLayer())) ) {
							((Layer) map.getLayers().get(h)).draw(canvas, displacementX, displacementY, updateMatrix);
						}
					} catch(Exception ex) {
						Log.e("[VectorOverlayPanel]", "Exception (onDraw): " + ex.getMessage());
					}
				}
				
			}
			
			int nObjects = map.getNumGraphicObjects();
			
			for(int h = 0; h < nObjects; h++) {
				// Delegate the __Android__ map object on this layer for drawing itself on Android's canvas
				map.getGraphicObject(h).draw(canvas);
			}
			
			// The movement has been processed, reset the moved flag
			setMoved(false);
		} else {
			// Without a move, the matrix is reset to identity and every visible non-base layer is
			// drawn, whatever its type.
			updateMatrix.reset();
			if (!isDrawingDisabled()){
				
				int nLayers = map.getNumLayers();
				
				for(int h = 0; h < nLayers; h++){	
					try {
						if ( ((Layer) map.getLayers().get(h)).getVisibility() && !((Layer) map.getLayers().get(h)).getIsBaseLayer() ) {
							((Layer) map.getLayers().get(h)).draw(canvas, displacementX, displacementY, updateMatrix);
						}
					} catch(Exception ex) {
						Log.e("[VectorOverlayPanel]", "Exception (onDraw): " + ex.getMessage());
					}
				}
				
			}
			
			int nObjects = map.getNumGraphicObjects();
			
			for(int h = 0; h < nObjects; h++) {
				// Delegate the __Android__ map object on this layer for drawing itself on Android's canvas
				map.getGraphicObject(h).draw(canvas);
			}
			
			// The movement has been processed, reset the moved flag
			setMoved(false);
		}
	}

}
