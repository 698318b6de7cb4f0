package com.android.gsl_map_lib.layer;

import android.view.View;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.tile.WMSTile;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

/**
 * This class is only a layer wrapper for GSLMapView.
 *
 */
public class Google extends Grid implements com.android.gsl_map_lib.ActionListener {


	/** Android Google Map View */
	private GSLMapView googleMapView;
	
	/** check if closest resolution need to be searche */
	public boolean _closestResolution;
	
	/** Google API Map key. */
	private String apiKey;
	
	/** library resolutions list */
	private ArrayList<Double> resolutions;
	
	/** Layer minimum zoom level */
	private Integer minZoomLevel;
	
	/** Layer maximum zoom level */
	private Integer maxZoomLevel;
	
	/** Use Spherical Mercator to draw geographic coordinates */
	private boolean sphericalMercator;
	
	/** Layer Spherical Mercator resolutions */
	private ArrayList<Double> mercatorResolutions;
	
	protected Google() {
		super(null);
	}
	
	
	@Override
	public boolean actionPerformed(Event event) {
		return false;
	}
	
	 
	/**
	 * The projection changes due to app need to comunicate with google. All positions are store att WGS84 (4326).
	 * 
	 * @param newProjection String - The new projection.
	 */
	@Override
	public void changeProjection(String newProjection) {
		// The layer projection is always forced to EPSG:4326, whatever value is passed in.
		projection = "EPSG:4326";
		// The extent is only converted when its projection differs from EPSG:4326.
		if ((extent != null) && (extent.getProjection().compareTo(projection) != 0 )) {
			extent.changeProjection(projection);
		}
	}
	

	@Override
	public WMSTile createTile(int row, int col, Pixel position) {
		return null;
	}
	
	
	public GeoPoint getCenter() {
		return (getGoogleMapObject() != null) ?  getGoogleMapObject().getMapCenter() : null;
	}
	
	
	/**
	 * The Layer has its own map view. This method returns the Google MapView object.
	 * 
	 * @return MapView Google Map View object. 
	 */
	public GSLMapView getGoogleMapObject() {
		return googleMapView;
	}
	
	
	/**
	 * Get Google zoom level using a given resolution. 
	 *  
	 * Resolutions come from a list that define the allowed reolutions to be displayed on zoom level.
	 * 
	 * @param resolution double - The resolution.
	 * 
	 * @return int - The resolution corresponding zoom level.
	 */
	public int getGoogleZoomForResolution(double resolution) {
		// The method returns -1 when no resolutions are set.
		int zoomResolution = -1;
		// use resolutions to find out closest Google zoom level
		double lastRes = 0;
		int lastIndex = -1;
		double towRes = 0;
		if (resolutions == null || resolutions.size() == 0) {
			return zoomResolution;
		}
		// The loop stops at the first resolution not greater than the requested one, which assumes
		// the list is sorted from largest to smallest.
		for (int i = 0; i < this.resolutions.size() && lastRes == 0 ; i++) {
			if (this.resolutions.get(i) > resolution) {
				towRes = this.resolutions.get(i);
				lastIndex = i;
			}
			else {
				lastRes = this.resolutions.get(i);
				zoomResolution = i;
			}
		}
		// If every resolution is coarser than the requested one, the last index, the finest, is
		// returned.
		if (lastRes == 0) {
			zoomResolution = resolutions.size() - 1;
		}
		else if (lastIndex == -1) {
			zoomResolution = 0;
		}
		else if (resolution != lastRes && _closestResolution && !(resolution - lastRes <= towRes - resolution)) {
			zoomResolution = lastIndex;
		}
		return zoomResolution;
	}
	
	
	public Integer getMaxZoomLevel() {
		return maxZoomLevel;
	}

	
	/**
	 * @return int - The maximum zoom level of the Google map view, or -1 if there is no map view.
	 */
	public int getMaxZoomLevelAvailable() {
		return (getGoogleMapObject() != null) ? getGoogleMapObject().getMaxZoomLevel() : -1;
	}
	
	public Double getMercatorResolution(int index){
		Double resolution = null;
		if(mercatorResolutions != null) {
			int layerMinZoom = minZoomLevel != null ? minZoomLevel.intValue() : 0;
			// Index 0 after the offset and the last entry are both excluded, so this returns null
			// at the ends.
			if(index + layerMinZoom > 0 && index + layerMinZoom < mercatorResolutions.size() - 1){
				resolution = mercatorResolutions.get(layerMinZoom + index);
			}
		}
		return resolution;
	}
	
	
	public Integer getMinZoomLevel() {
		return minZoomLevel;
	}
	
	
	public int getResolutionIndexForGoogleZoom(int zoom) {
		// The index is the Google zoom minus 1, and it is also shifted by minZoomLevel when both
		// zoom limits are set. For example, zoom 5 with min 2 gives index 2.
		int resIndex = zoom - 1;
		if (minZoomLevel != null && maxZoomLevel != null) {
			resIndex = resIndex - minZoomLevel.intValue();
		}
		return resIndex;
	}
	
	
	/**
	 * @return ArrayList<Double> - The resolutions list.
	 */
	public ArrayList<Double> getResolutions() {
		return resolutions;
	}
	
	
	@Override
	public void initTileMatrix() {
		
	}
	
	@Override
	public void refresh() {

	}
	
	/**
	 * Set map center.
	*  @param point The GeoPoint on which center the map.
	 */
	public void setCenter(GeoPoint point){
		if(getGoogleMapObject() != null) {
			getGoogleMapObject().getController().setCenter(point);
		}
	}
	
	/**
	 * Attach the layer to the map and create its Google map view.
	 * 
	 * @param map Map to draw.
	 */
	@Override
	public void setMap(Map map) {
		this.map = map;

		// The map's max extent is cloned, so changing its projection does not change the map's
		// copy.
		if (maxExtent == null && this.map.getMaxExtent() != null) {
			maxExtent = this.map.getMaxExtent().clone();
			if ((maxExtent.getProjection().compareTo(projection) != 0 )) {
				maxExtent.changeProjection(projection);
			}
		}
		
		// Create the Google view and associate it with this layer.
		map.addGoogleView();
		googleMapView = new GSLMapView(map.getContext(), this.apiKey);
		googleMapView.setOverlayPanel(map.getGoogleView().getOverlayPanel());
		map.getGoogleView().setGoogleLayer(this);
		// The container starts hidden, and display(inRange) decides whether it is shown.
		map.getGoogleView().setVisibility(View.INVISIBLE);;
		
		// Refresh the overlay panel when layers are added or removed
		ActionListener eventsManagersGoogle = new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) {
				// Panel refreshes happen only while the layer is attached and visible.
				if(Google.this.map != null && getVisibility()) {
					if(event.getType().compareTo("removelayer") == 0 || event.getType().compareTo("addlayer") == 0) {
						Google.this.map.getGoogleView().getOverlayPanel().refreshPanel();
					}
				}
				return false;
			}
		};
		map.getEvents().register(eventsManagersGoogle, "removelayer");
		map.getEvents().register(eventsManagersGoogle, "addlayer");
		
		inRange = calculateInRange();
		display(inRange);
	}
	
	/**
	 * This method change the visibility of the GSLMapView object associated with the map view.
	 * 
	 * @param visibility Boolean  - Specify if GSLMapView has to be visible or not in the map view.
	 */
	@Override
	public void setVisibility(boolean visibility) {
		this.visibility = visibility;
		// Before setMap, only the flag is stored; the view is created later.
		if(this.googleMapView != null) {
			if(visibility) {
				googleMapView.setVisibility(View.VISIBLE);
			}
			else {
				googleMapView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Set map zoom.
	 * @param zoom zoom level.
	 */
	public void setZoom(int zoom) {
		if(getGoogleMapObject() != null) {
			getGoogleMapObject().getController().setZoom(zoom);
		}
	}
	
	/**
	 * @return boolean - true if the layer uses the spherical mercator projection, otherwise false.
	 */
	public boolean usesSphericalMercator() {
		return sphericalMercator;
	}

}
