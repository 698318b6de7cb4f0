package com.android.gsl_map_lib;

import android.util.Log;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.overlaypanel.VectorOverlayPanel;
import com.google.android.maps.GeoPoint;

/**
 * <p>Panel for Google maps</p>
 * <p>It joins the <code>Google</code> layer and both overlaypane and screencapture
 * panels, so drawing is possible over Google maps.</p>
 */
public class GooglePanel extends RelativeLayout {
	
	/**
	 * Vector overlay panel (drawing)
	 */
	private VectorOverlayPanel overlayPanel = null;
	/**
	 * The Google layer
	 */
	private Google googleLayer = null;
	/**
	 * Reference to the <code>Map</code> instance that owns this Google layer 
	 */
	private Map map;
	/**
	 * Screen capture mask
	 */
	private ImageViewPanel screenCaptureView = null;
	/**
	 * Base layers hidden when the Google map was shown
	 */
	private ArrayList<Layer> hiddenBaseLayers = new ArrayList<Layer>();

	/**
	 * getContext() is called on map before init, so map must not be null.
	 */
	public GooglePanel(Map map) {
		super(map.getContext());
		this.init(map);
	}
	
	/**
	 * Disables drawing
	 */
	public void disableDrawing() {
		if (overlayPanel != null) overlayPanel.disableDrawing();
	}
	
	/**
	 * Enables drawing
	 */
	public void enableDrawing() {
		if (overlayPanel != null) overlayPanel.enableDrawing();
	}
	
	/**
	 * Returns the Google layer center as a geographic point expressed in WGS84 (EPSG:4326)
	 * @return The geographic point
	 */
	public GeoPoint getCenter() {
		return this.getGoogleLayer() != null ? this.getGoogleLayer().getCenter() : null;
	}
	
	/**
	 * Returns the Google layer
	 * @return The Google layer
	 */
	public Google getGoogleLayer() {
		return googleLayer;
	}
	
	/**
	 * Returns the Google layer projection
	 * @return The projection
	 */
	public String getGoogleLayerProjection() {
		// Unlike the other getters, this has no null check and throws if setGoogleLayer has not
		// been called.
		return this.getGoogleLayer().getProjection();
	}
	
	/**
	 * Returns the Google Map object
	 * @return The Google Map object
	 */
	public GSLMapView getGoogleMapObject() {
		return googleLayer != null ? googleLayer.getGoogleMapObject() : null;
	}
	
	/**
	 * Returns the Google zoom for a given resolution scale
	 * @param mapResolution Resolution scale
	 * @return Google zoom
	 */
	public int getGoogleZoomForResolution(double mapResolution) {
		return this.getGoogleLayer() != null ? this.getGoogleLayer().getGoogleZoomForResolution(mapResolution) : -1;
	}
	
	/**
	 * Returns the maximum zoom level available on Google Maps
	 * @return The maximum zoom level
	 */
	public int getMaxZoomLevelAvailable() {
		return this.getGoogleLayer() != null ? this.getGoogleLayer().getMaxZoomLevelAvailable() : -1;
	}
	
	/**
	 * Returns the overlay panel
	 * @return The overlay panel
	 */
	public VectorOverlayPanel getOverlayPanel() {
		return overlayPanel;
	}
	
	/**
	 * Returns the index of the resolution that corresponds to a given zoom level
	 * @param googleZoom The Google zoom level
	 * @return The index of the resolution level
	 */
	public int getResolutionIndexForGoogleZoom(int googleZoom) {
		return this.getGoogleLayer() != null ? this.getGoogleLayer().getResolutionIndexForGoogleZoom(googleZoom) : -1;
	}
	
	public ImageViewPanel getScreenCaptureView() {
		return screenCaptureView;
	}
	
	/**
	 * Initializes the panel
	 * @param map Reference to the parent <code>Map</code> instance
	 */
	public void init(Map map) {
		// remember map
		this.map = map;
		
		// create and add overlay panel
		overlayPanel = new VectorOverlayPanel(map.getContext());
		// The overlay takes touches and forwards them as map clicks, so it has to be on top of the
		// Google view.
		overlayPanel.setConsumeTouchEvent(true);
		overlayPanel.setTriggerMapClick(true);
		RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
																		  RelativeLayout.LayoutParams.MATCH_PARENT);
		vlp.leftMargin = 0;
		vlp.topMargin = 0;
		overlayPanel.setLayoutParams(vlp);
		overlayPanel.setMap(map);
		this.addView(overlayPanel);
		
		// event listeners
		ActionListener listener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event evt) {
				// Resizing the map view resizes the Google view with the same layout params, which
				// are expected to be RelativeLayout params.
				if (evt.getType().compareTo("mapviewresized") == 0) {
					// resize this view as well
					GooglePanel.this.map.getGoogleView().setLayoutParams((RelativeLayout.LayoutParams)evt.getObject());
				} 
				// Returning false leaves the event to other listeners.
				return false;
			}
		};
		this.map.getEvents().register(listener, "mapviewresized");    	
	}

	/**
	 * Redraws the overlay
	 */
	public void redrawOverlay() {
		if (overlayPanel != null) overlayPanel.refreshPanel();
		if (this.getGoogleMapObject() != null) this.getGoogleMapObject().redrawOverlay();
	}
	
	/**
	 * Centers the Google layer at a given point (<code>GeoPoint</code>)
	 * @param center The point at which to center the layer
	 */
	public void setCenter(GeoPoint center) {
		if (this.getGoogleLayer() != null) 
			this.getGoogleLayer().setCenter(center);
	}
	
	/**
	 * Defines the Google layer
	 * @param layer The Google layer
	 */
	public void setGoogleLayer(Google layer) {
		
		// new Google layer
		googleLayer = layer;
		
		// add Google Maps object to view (bottom)
		this.addView(googleLayer.getGoogleMapObject());
		// The Google view was just added on top, so the overlay is raised again to keep drawing
		// and touches above it.
		overlayPanel.bringToFront();
		// add rendered elements again...
		map.getEvents().trigger(new Event("addoverlayedelement"));
		
		// add screen capture view (shots and animation)
		screenCaptureView = new ImageViewPanel(this.getContext());
		// layout
		RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
																		  RelativeLayout.LayoutParams.MATCH_PARENT);
		vlp.leftMargin = ((RelativeLayout.LayoutParams)this.getLayoutParams()).leftMargin;
		vlp.topMargin = ((RelativeLayout.LayoutParams)this.getLayoutParams()).topMargin;
		screenCaptureView.setLayoutParams(vlp);
		// Only the horizontal margin is passed as the displacement; the vertical offset is 0.
		screenCaptureView.setViewDisplacement(vlp.leftMargin, 0);
		screenCaptureView.setIgnoreMapSizeChanges(true);
		screenCaptureView.setMap(map);
		this.addView(screenCaptureView);
		// screen capture view starts invisible
		screenCaptureView.setVisibility(INVISIBLE);
		// need to add same background image
		screenCaptureView.setBackgroundResource(googleLayer.getMap().getMapBackgroundResource());
		if (googleLayer.getMap().isTiledMapBackgroundResource())
			// background images are repeated
			screenCaptureView.setBackgroundRepeat();
		screenCaptureView.setFocusable(true);
		screenCaptureView.invalidate();
	}
	
	/**
	 * Redefines the Google layer projection
	 * @param projection The projection
	 */
	public void setGoogleLayerProjection(String projection) {
		// change layer projection
		this.getGoogleLayer().changeProjection(projection);
	}
	
	/**
	 * Sets the visibility of Google Maps
	 * @param visibility Visibility
	 */
    @Override
    public void setVisibility(int visibility) {
    	// Calling the Google layer, map or panel methods before setGoogleLayer throws, because
    	// googleLayer is null.
    	super.setVisibility(visibility);
    	
    	// control map loading state
    	boolean loading = this.map.isMapLoading();
    	
    	if (visibility == VISIBLE) {
    		// hide this panel
    		if (!loading) this.map.setMapLoading(true);
    		map.getPanel().setVisibility(INVISIBLE);
    		
    		// hide base layer and fire event
    		for (int i=0, ni=this.map.getNumLayers(); i<ni; i++) {
    			// Each layer is handled on its own try, so a failing layer is logged and the loop
    			// goes on.
    			try {
    				// Only visible WMS/WMSC base layers are hidden, so the Google map takes the
    				// place of the base map.
    				if (((Layer) this.map.getLayers().get(i)).getVisibility() && 
    					(((Layer) this.map.getLayers().get(i)).getType().compareTo("WMS") == 0 ||
    					 ((Layer) this.map.getLayers().get(i)).getType().compareTo("WMSC") == 0 ) && 
    					(((Layer) this.map.getLayers().get(i)).getIsBaseLayer())) {
    					// stop requests
                        ((WMS)this.map.getLayers().get(i)).stopRequests();
                        // need to trigger loaded event
                        ((Layer) this.map.getLayers().get(i)).getEvents().trigger(new Event("layerloaded"));
                        // now hide layer
    					((Layer) this.map.getLayers().get(i)).setVisibility(false, false);
    					hiddenBaseLayers.add(this.map.getLayers().get(i));
    				}
    			} catch (Exception ex) {
					Log.e("[GooglePanel]", "Exception (setVisibility): " + ex.getMessage());
    			}
    		}
    		// make Google Maps visible
    		googleLayer.setVisibility(true);
    		
    		/* remember original resolutions and make them share 
    		 * the same values as Google will have... */
    		this.map.changeMapPropertiesForGoogle();
    		
    		// enable drawing
    		this.enableDrawing();
    		
    		// reset map loading state
	    	if (!loading) this.map.setMapLoading(false);
	    	
            // request re-layout
            this.requestLayout();
    		
    	} else {
    		// show this panel
    		if (!loading) this.map.setMapLoading(true);
    		// disable drawing
    		this.disableDrawing();
    		
    		// show base layer and DOM panel and fire event
  			for (int i=0, ni=this.map.getNumLayers(); i<ni; i++) {
    			try {
    				// The reverse of the hiding loop: only the WMS/WMSC base layers that it hid are
    				// shown again.
    				if (!((Layer) this.map.getLayers().get(i)).getVisibility() && 
    					(((Layer) this.map.getLayers().get(i)).getType().compareTo("WMS") == 0 ||
    					 ((Layer) this.map.getLayers().get(i)).getType().compareTo("WMSC") == 0 ) && 
    					(((Layer) this.map.getLayers().get(i)).getIsBaseLayer()) &&
    					hiddenBaseLayers.remove(this.map.getLayers().get(i))) {
    					// now show layer
    					((Layer) this.map.getLayers().get(i)).setVisibility(true, false);
    				}
    			} catch (Exception ex) {
					Log.e("[GooglePanel]", "Exception (setVisibility): " + ex.getMessage());
    			}
    		}
    		// show this panel
    		this.map.getPanel().setVisibility(VISIBLE);
    		// make Google Maps invisible
    		googleLayer.setVisibility(false);
    		
    		/* recover original resolutions */
    		this.map.restoreMapPropertiesFromGoogle();
    		
    		// reset map loading state
	    	if (!loading) this.map.setMapLoading(false);
    	}
    }
    
    /**
     * Sets the Google Map zoom level, the lower the value the wider the view
     * @param zoomLevel The zoom level to be shown
     */
    public void setZoom(int zoomLevel) {
    	if (this.getGoogleLayer() != null) this.getGoogleLayer().setZoom(zoomLevel);
    }

}
