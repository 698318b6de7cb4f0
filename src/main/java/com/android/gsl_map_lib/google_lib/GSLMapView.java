package com.android.gsl_map_lib.google_lib;

import android.content.Context;
import android.graphics.Canvas;

import com.android.gsl_map_lib.overlaypanel.VectorOverlayPanel;
import com.google.android.maps.MapView;

public class GSLMapView extends MapView {
	/* overlayPanel VectorOverlayPanel object used to drawn overlays. */
	private VectorOverlayPanel overlayPanel = null;
	
	/**
	 * Class constructor.
	 * 
	 * @param context Context - The application context in which the the GSLMapView is running. 
	 * @param apiKey String - Google API Map key.
	 */
	public GSLMapView(Context context, String apiKey) {
		super(context, apiKey);
	}
	
	/**
	 * Disable original dispatchDraw method.
	 * 
	 * @param canvas Canvas - The Canvas to which the the GSLMapView will render.
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {
	}
	
	/**
	 * Method used to redraw the Google View panel. 
	 */
	public void redrawOverlay() {
		// Calling this before setOverlayPanel does nothing, because the panel is still null.
		if(overlayPanel != null) {
			overlayPanel.refreshPanel();
		}
	}
	
	/**
	 * Configure the overlay panel used by the GSLMapView.
	 * 
	 * @param overlayPanel VectorOverlayPanel object.
	 */
	public void setOverlayPanel(VectorOverlayPanel overlayPanel) {
		this.overlayPanel = overlayPanel;
	}
}
