package com.android.gsl_map_lib;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.graphicobject.TextGraphicObject;
import com.android.gsl_map_lib.layer.Image;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.overlaypanel.MapOverlayPanel;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The Map is the central object to control useful map properties like position, zoom levels or layers.
 */
public class Map {
	/** The main view */
	private MyRelativeLayout mainView;
	/** Bidimensional preferred width */
	private int containerWidth = 30;
	/** Bidimensional preferred height */
	private int containerHeight = 30;
	/** The coordinates in the middle of the map */
	public Coordinates _center = null;											// Center point of the map
	/** The projections available to this Map. */
	private ArrayList<String> projections = new ArrayList<String>();			// Projections available of the map
	/** The projection index that this Map is using at the moment */
	private int projectionIndex = -1;											// Index in the previous array of the projection being used
	/** The list of the resolutions available to this Map */
	private ArrayList<Double> resolutions = new ArrayList<Double>();				// The resolutions available to this map
	/** The initial resolution of the map when it is created */
	private double initialResolution = 360.0 / 256;								// Initial resolution of the map
	/** The index of the current resolution */
	public int zoomLvl = -1;													// Current zoom level of the map
	/** The number of resolution or zoom levels available to this map */
	private int numZoomLevels = 20;												// Total resolutions available
	/** The maximum extent of the map */
	private Extent maxExtent = new Extent(-180,-90,180,90,"EPSG:4326");
	/** The list of the layers available to this map */
	private ArrayList<Layer> layers = new ArrayList<Layer>(); 				// The list of Layer objects contained in the map
	/** The list of the controls available to this map */
	private ArrayList<Control> controls = new ArrayList<Control>();			// The list of Control objects contained in the map
	/** Determines if the requests to the layers will be executed */
	private boolean requestsEnabled = true;										// Should requests to the different layers actually be sent? 
	/** Determines if the next zoom level will be set to a resolution nearest to the current resolution. */
	private boolean nearestZoomEnabled = true;
	/** The EventsManager is used to manage all the events */
	private EventsManager events = new EventsManager();						// The new events manager
	private ArrayList<GraphicObject> graphicObjects = new ArrayList<GraphicObject>();
	/** The activity context */
	private Context context;
	/** The maximum time that the map will wait for the requests to the layers to be completed. */
	private int timeoutMillis = 15000;											// Timeout for the layers of the map, default 15s
	/** This thread watches the timeout of the layer requests. */
	private TimeoutThread timeoutThread = null;
	/** The message displayed when a time out occurs */
	private TextGraphicObject messageGraphic = null;							// TextGraphic object used to show messages in the map
	/** The duration of the message that appears on the map when a time out happened. */
	private int messageDuration = 10000;										// The time that the map message will be visible
	/** Indicates if we want to show a map message to the user when a time out occurs. Error message declared in {@link Map#errorLoadingLayersMsg} */
	protected boolean showLayerErrors = false;									// Should we show an error message to the user when there is a timeout?
	/** Indicates the message to show */
	protected String errorLoadingLayersMsg = "These layers can't be loaded:";	// The error message to show when showLayerErrors is activated
	/** Indicates if the elements of the map are able to register any touch event by the user. */
	protected boolean touchingFeaturesEnabled = true;
	/** The Google Maps layer */
	protected GooglePanel googleView = null;									// Reference to the GooglePanel object
	/** Indicates if the user is dragging the map */
	private boolean dragging = false;											// Controls when the user is dragging the map with the tap
	/** Indicates if the map is loading. */
	private boolean mapLoading = false;
	/** Indicates if the load of tiles is paused or not */
	private boolean tileLoadingPaused = false;
	/** Counter of the pending requests. It is increased each time a new request is requested and decreased each time on is executed. */
	private int pendingLayerRequests = 0;
	/** The number of OverlayedElements elements which are being overlayed to the map at the moment. */
	private int overlayedElements = 0;
	/** The MapTips that should be visible. */ 
	private ArrayList<MapTip> mapTips = new ArrayList<MapTip>();
	/** The list of resolutions which will be restored */
	private ArrayList<Double> resolutionsToRestore = null;
	/** The projection to restore */
	private String projectionToRestore = null;
	/** The base layer of the map */
	private Layer baseLayer = null;
	/** The previous {@link Map#baseLayer} */
	private Layer baseLayerToRestore = null;
	/** The maximum extent which will be restored */
	private Extent maxExtentToRestore = null;
	/** Layers with a scale limit, and which of them are hidden because the scale limit is exceeded */
	private ArrayList<String> scaleLimitLayerNames = new ArrayList<String>();	// layer where a scale limit is established
	private ArrayList<Double> scaleLimits = new ArrayList<Double>();		// list of scale limits
	private ArrayList<Boolean> scaleLimitHidden = new ArrayList<Boolean>();	// indicates which layers should be hidden or shown
	/** Informs whether the user has changed the zoom level recently */
	private boolean zoomChanged = false;
	/** The minimum time between touch move events */
	private long touchMoveDelayMinTime = 600;
	// Fields that must be activated if we use a DragPan or a GestureControl
	/** Indicates if a DragPan Control has been added to the map */
	private boolean dragPanActive = false;
	/** Indicates if a GestureControl has been added to the map */
	private boolean gestureControlActive = false;
	/** Indicates whether the map should clear its content before redrawing. */
	private boolean clearOnRedraw = true;
	/** The Overlay panel Manager of this Map */
	private MapOverlayPanel overlayPanel = null;
	/** The main panel where the layer images are drawn */
	private ImageViewPanel mainScreenCaptureView = null;
	/** The bitmap panel of the map */
	private BitmapPanel bitmapPanel = null;
	/** The zoom level to restore */
	private Integer zoomLvlToRestore = null;
	/** Indicates if the layers should be reloaded */
	private boolean reloadLayers = false;
	/** Indicates if the map is being destroyed */
	private boolean destroying = false;
	/** Indicates if the debug mode is on. */
	private boolean debugMode = false;							// Is the debug mode on?
	/** Indicates if the Map timeout is enabled */
	private boolean timeoutEnabled = false;	// whether the timeout of the whole map is enabled or not
	
	/** Informs which image needs to be displayed when the map isn't drawn. */
	private Integer mapBackgroundResource = null;
	/** Informs if the map background resource is tiled or not */
	private boolean tiledMapBackground = false;
	/** Name of the drawable displayed when the map isn't drawn. */
	private String backgroundResourceName = "google_grid_tile";
	/** Indicates whether the map background should be tiled or not. */
	private boolean tiledBackgroundDefault = true;
	/** Indicates whether the {@link Map#mainScreenCaptureView} should be updated as soon as any tile is received. */
	private boolean updateTilesOnScreenCaptureView = true;
	
	/** Indicates if the features are discriminated by their geometry when touched. */
	private boolean discriminateFeaturesByGeometryOnTouch = false;
	/** Indicates if the features are discriminated by their geometry when drawn. */
	private boolean discriminateFeaturesByGeometryOnDraw = false;
	
    /** Types of definitions of the nearest zoom level to current resolution. */
	public enum NearestZoomDefinitionType {
		ALWAYS_PRIOR,
		ALWAYS_POSTERIOR,
		LESS_DIFFERENCE
	}
    /** Chooses in which situation {@link Map#findNearestZoomIndex(Double)} set next zoom level as the zoom level of the previous, the posterior
     * or the nearest of them. 
     * <p>By default {@link NearestZoomDefinitionType#LESS_DIFFERENCE}.
     */
	private NearestZoomDefinitionType nearestZoomDefinition = NearestZoomDefinitionType.LESS_DIFFERENCE;
	
    /**
     * Default constructor. Creates a new Map using the attributes of the Context 
     * and the specified container width and container height.
     * @param context Activity Context.
     * @param containerWidth Width of the Container View Context.
     * @param containerHeight Height of the Container View Context.
     */
	public Map(Context context, int containerWidth, int containerHeight) {
		this.context = context;
    	this.containerWidth = containerWidth;
    	this.containerHeight = containerHeight;
		
		init(context);
		
		// Set the map projection index to the first projection
		projections.add("EPSG:4326");
		projectionIndex = 0;
		initResolutions(initialResolution, 0);
	}
	
    /**
     * It gives the nearest zoom level to the given resolution. To get the nearest to {@link Map}'s resolution, pass
     * the current resolution given by {@link Map#getResolution()}.
     * @param resolution The resolution to look for.
     * @return The index of the nearest zoom level.
     */
	private int findNearestZoomIndex(Double resolution) {
		int nearestZoomIndex = -1;
		
		boolean toQuit = false;
		int resolutionsSize = resolutions.size();
		// Resolutions are expected in descending order, so a value coarser than the first entry
		// clamps to zoom 0. This throws if the list is empty.
		if (resolution > resolutions.get(0)) return 0;
		
		// The loop looks for the interval where resolutions[i-1] >= resolution >= resolutions[i]
		// and stops at the first match.
		for (int i=1; i<resolutionsSize && !toQuit; i++) {
			if (resolution >= resolutions.get(i) && resolution <= resolutions.get(i-1)){
				nearestZoomIndex = i;
				
				// An exact match on either bound returns that bound. Only a value strictly between
				// two levels is decided by the nearest-zoom definition.
				if (resolution != resolutions.get(i)) {
	
					if (resolution == resolutions.get(i-1)) 
						nearestZoomIndex = i - 1;
					else {
						
						// ALWAYS_POSTERIOR keeps index i, the finer level. ALWAYS_PRIOR takes i-1,
						// the coarser level. LESS_DIFFERENCE picks the closer one, and a tie goes
						// to the finer level.
						if (!getNearestZoomDefinition().equals(NearestZoomDefinitionType.ALWAYS_POSTERIOR)){
	
							if (getNearestZoomDefinition().equals(NearestZoomDefinitionType.ALWAYS_PRIOR))
								nearestZoomIndex = i - 1;
							else {
								
								// With levels 1.0 and 0.5 and a resolution of 0.7, prior is 0.3
								// and posterior is 0.2, so the finer level i is kept.
								double prior = resolutions.get(i-1) - resolution,
									   posterior = resolution - resolutions.get(i);
								
								if (prior < posterior) nearestZoomIndex = i - 1;
							}
							
						} 
					}

				}
				toQuit = true;
			}
		}
		// No interval matched, which means the resolution is finer than the last level, so it
		// clamps to the deepest zoom.
		if (nearestZoomIndex == -1) nearestZoomIndex = resolutions.size()-1;
		
		return nearestZoomIndex;
		
	}
	
	private void initResolutions(double initialResolution, int zoomAdjust) {
		resolutions.clear();
		// Each level halves the previous one. An initial resolution of 1.40625 with zoomAdjust 1
		// gives 2.8125, 1.40625, 0.703125 and so on, with numZoomLevels entries in all.
		double resolution = initialResolution * Math.pow(2,zoomAdjust);
		for(int i=0;i<numZoomLevels;i++) {
			resolutions.add(resolution);
			resolution /= 2;
		}
	}
	/**
	 * This method sets new limits to the zoom level filtering
	 * the values that are not possible, because for instance
	 * it is higher than the maximum available level or lower than
	 * zero.
	 * It also switches the zoom level of the Google Maps view 
	 * if it is currently visible.
	 * 
	 * @param newZoomLevel
	 */
	private void applyZoomLevel(int newZoomLevel){
		// Out-of-range requests are clamped into [0, resolutions.size()-1] rather than rejected.
		if (newZoomLevel < 0)			zoomLvl = 0;
		else if (newZoomLevel >= resolutions.size())	zoomLvl = resolutions.size() - 1;
		else							zoomLvl = newZoomLevel; // this should be the normal case
		
		if(this.googleMapsViewVisible()){
			// When the Google view is shown, the map zoom is driven by what Google can display.
			// The Google zoom is one higher than the map index.
			int googleNewZoomLevel = getGoogleView().getGoogleZoomForResolution(resolutions.get(zoomLvl));
			
			int maxGoogleZoomAvailable;
			if (this.getGoogleView().getGoogleLayer().getMaxZoomLevel() != null)
				maxGoogleZoomAvailable = this.getGoogleView().getGoogleLayer().getMaxZoomLevel();
			else
				maxGoogleZoomAvailable = getGoogleView().getMaxZoomLevelAvailable();
			
			if (googleNewZoomLevel != -1) {
				
				// If the Google zoom that matches the map's resolution exceeds what the Google
				// layer allows, Google is capped at its maximum. zoomLvl is then pulled back to
				// the resolution index for that maximum and clamped again.
				if (googleNewZoomLevel + 1 > maxGoogleZoomAvailable) {
					getGoogleView().setZoom(maxGoogleZoomAvailable);
					
					zoomLvl = getGoogleView().getResolutionIndexForGoogleZoom(maxGoogleZoomAvailable);
					if (zoomLvl < 0)				zoomLvl = 0;
					else if (zoomLvl >= resolutions.size())	zoomLvl = resolutions.size() - 1;
					
				} else {
					// Add an unit because of the different views
					getGoogleView().setZoom(googleNewZoomLevel + 1);
				}
			}
			else {
				// No Google zoom matches the resolution, so the map index plus one is used
				// directly.
				getGoogleView().setZoom(zoomLvl + 1);
			}
			
		}
	}
	/**
	 * Returns the distance between two locations using the WGS84 ellipsoid
	 * (Vincenty's formula) and returns it in kilometers.
	 * 
	 * @param n Coordinates of the starting position
	 * @param e Coordinates of the ending position
	 * 
	 * @return The distance between two coordinates expressed in kilometers, -1 if the formula does not converge
	 */
	protected double getEllipsoidDistanceKm(Coordinates n, Coordinates e)
	{
		double deg2rad = (Math.PI / 180);
		// constants for WGS84 ellipsoid
		double a = 6378137,
			   b = 6356752.3142,
			   f = 1/298.257223563;
		// Inputs are degrees, with X as longitude and Y as latitude. U1 and U2 are reduced
		// latitudes on the WGS84 ellipsoid.
		double L = (e.getX() - n.getX()) * deg2rad; // L=difference in longitude in radians
		double U1 = Math.atan((1-f) * Math.tan(n.getY() * deg2rad));
		double U2 = Math.atan((1-f) * Math.tan(e.getY() * deg2rad));
		double sinU1 = Math.sin(U1),
			   cosU1 = Math.cos(U1);
		double sinU2 = Math.sin(U2),
			   cosU2 = Math.cos(U2);
		double s = 0;
		double lambda = L,
			   lambdaP = Math.PI * 2;
		long iterLimit = 20;
		double sinLambda = 0, cosLambda = 0,
			   sinSigma = 0, cosSigma = 0, sigma = 0, 
			   sinAlpha = 0, cosSqAlpha = 0,
			   cos2SigmaM = 0, C = 0;
		
		// Lambda is iterated until it changes by no more than 1e-12 radians, or until the
		// iteration limit runs out.
		while (Math.abs(lambda - lambdaP) > 1e-12) {
			iterLimit--;
			// The counter is decremented before the check, so at most 19 iterations run. Leaving
			// through this break leaves iterLimit at 0, which the later test reports as a failure
			// by returning -1.
			if (!(iterLimit > 0)) break;
		  sinLambda = Math.sin(lambda); 
		  cosLambda = Math.cos(lambda);
		  sinSigma = Math.sqrt((cosU2*sinLambda) * (cosU2*sinLambda) + 
			(cosU1*sinU2-sinU1*cosU2*cosLambda) * (cosU1*sinU2-sinU1*cosU2*cosLambda));
		  // Coincident points make sinSigma 0, and the division on the next lines would then be
		  // undefined, so 0 km is returned early.
		  if (sinSigma==0) return 0;  // coincident points
		  cosSigma = sinU1*sinU2 + cosU1*cosU2*cosLambda;
		  sigma = Math.atan2(sinSigma, cosSigma);
		  sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
		  cosSqAlpha = Math.cos(Math.asin(sinAlpha)) * Math.cos(Math.asin(sinAlpha));
		  cos2SigmaM = cosSigma - 2*sinU1*sinU2/cosSqAlpha;
		  C = f/16*cosSqAlpha*(4+f*(4-3*cosSqAlpha));
		  lambdaP = lambda;
		  lambda = L + (1-C) * f * Math.sin(Math.asin(sinAlpha)) *
			(sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));
		}
		if (iterLimit==0) return -1;  // formula failed to converge

		double uSq = cosSqAlpha * (a*a - b*b) / (b*b);
		double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
		double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));
		double deltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)-
		  B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)));

		// The result is in metres, because a and b are in metres. It is converted to kilometres
		// below.
		s = b*A*(sigma-deltaSigma);

		return s / 1000; // distance to kilometers
	}
	/**
	 * This method calculates a resolution set depending a zoom level given and an Extent 
	 * that occupies a maximum area in the map at that same zoom level.
	 * @param maximumExtent {@link Extent} that occupies the maximum are in the map controled 
	 * by the {@link Map} at that specific zoom level.
	 * @param currentZoomLevel the zoom level where the Extent specified above is the maximum
	 * possible to be displayed.
	 */
	protected ArrayList<Double> calculateResolutions(Extent maximumExtent, int currentZoomLevel){ 
		// Returns null for a zoom level outside [0, numZoomLevels). Callers that assign the result
		// directly end up with a null list.
		if (currentZoomLevel < 0 || currentZoomLevel >= this.getNumZoomLevels()) return null;
		ArrayList<Double> newResolutions = new ArrayList<Double>();
		
		// The base resolution is the larger of the width and height ratios, so the whole extent
		// fits in the view on both axes. For example, 360 units on 720 px by 180 units on 180 px
		// gives max(0.5, 1.0) = 1.0.
		double nResolution = Math.max(
				maximumExtent.getWidth() /
				getWidth(),
				maximumExtent.getHeight() /
				getHeight());
		
		int count = 0;
		// Coarser levels above currentZoomLevel double at each step. With nResolution 1.0 and
		// currentZoomLevel 2, the list becomes 4.0, 2.0, then 1.0 at index 2, followed by 0.5,
		// 0.25 and so on.
		for (int i = 0; i < currentZoomLevel; i++){
			double val = nResolution * Math.pow(2, currentZoomLevel - count);
			newResolutions.add(val);
			count++;
		}

		double maxExtentResolution = nResolution;
		
		newResolutions.add(maxExtentResolution);
		
		int auxNumZoomLevels = currentZoomLevel + 1;
		int lastPosList = currentZoomLevel;  
		// Levels finer than currentZoomLevel halve the previous entry until numZoomLevels entries
		// exist.
		for (int i = auxNumZoomLevels; i < this.getNumZoomLevels(); i++){
			newResolutions.add(newResolutions.get(lastPosList) / 2);
			
			lastPosList++;
		}
		
		return newResolutions; 
	}
	/**
	 * Stops the requests of the WMS layers which are not loaded yet and reports them.
	 */
	protected void handleLoadTimeout() {
		// The pending counter is reset first, and that also terminates the timeout thread.
		resetPendingLayerRequests();
		
		ArrayList<String> layersWithErrors = new ArrayList<String>();
		
		if (layers == null) return; 
		
		int layerCount = layers.size();
		for (int i=0; i<layerCount; i++) {
			Layer layer = layers.get(i);
			// Only WMS layers that have not finished loading are stopped and reported. Other layer
			// types are ignored.
			if (layer instanceof WMS && !layer.isLoaded()) {
				((WMS) layer).stopRequests();
				layersWithErrors.add(layer.getName());
				((WMS) layer).setLoadingTiles(false);
			}
		}
		// The timeout event carries the number of failed layers, which may be 0.
		events.trigger(new Event("timeout",layersWithErrors.size()));
		
		if (showLayerErrors) {
			if (layersWithErrors.size() > 0){
				String msg = this.errorLoadingLayersMsg;
				for (int i = 0; i < layersWithErrors.size(); i++) {
					msg += '\n' + layersWithErrors.get(i);
				}
				showMessage(msg);
			}
		}
	}
	protected void setReloadLayers(boolean reloadLayers) {
		this.reloadLayers = reloadLayers;
	}
	/**
	 * Activates an Image listener to show the images loaded in the {@link BitmapPanel}
	 */
	public void activateBitmapPanel(){
		bitmapPanel.activateTileListener();
	}
	/**
	 * Adds a Control to the Map.
	 * @param control Control to be added.
	 * @return Integer the number of controls contained in the Map.
	 */
	public int addControl(Control control) {
		String controlName = control.getClass().getName().toString();
		// Class names are compared as literal strings, so subclasses of DragPan or GestureControl
		// do not set these flags.
		if (controlName.compareTo("com.android.gsl_map_lib.control.DragPan")==0) {
			dragPanActive = true;
		} if (controlName.compareTo("com.android.gsl_map_lib.control.GestureControl")==0) {
			gestureControlActive = true;
		}
		
		controls.add(control);
		control.setMap(this);
		this.events.trigger(new Event("addcontrol", control));
		return controls.size();
	}
	
	public void addGoogleView() {
		// Create the new google view
		googleView = new GooglePanel(this);
		mainView.addView(googleView);
	}
	
	public void addGraphicObject(GraphicObject graphicObject) {
		graphicObjects.add(graphicObject);
	}
	
	/**
	 * Adds a Layer to the Map.
	 * @param layer Layer to be added.
	 * @return Integer the index of the added Layer in the Map.
	 */
	public int addLayer(Layer layer) {
		return addLayer(layer,true);
	}
	
	/**
	 * Adds a Layer to the Map.
	 * @param layer Layer to be added.
	 * @param doRefresh Defines if the map panel should be refreshed after adding the Layer.
	 * @return Integer the index of the added Layer in the Map.
	 */
	public int addLayer(Layer layer,boolean doRefresh) {
		if (!destroying){
		
			
			// The first WMS, WMSC or Image layer becomes the base layer. After that, only a WMSC
			// layer, or an Image layer flagged as a base layer that has an image, replaces it.
			if (baseLayer == null && (layer.getType().compareTo("WMS")==0
				|| layer.getType().compareTo("WMSC")==0 || layer.getType().compareTo("Image")==0)) {
			
				baseLayer = layer;
			}
			else if (baseLayer != null && (layer.getType().compareTo("WMSC") == 0 || (layer.getType().compareTo("Image")==0 && layer.isBaseLayer && 
					((Image)layer).getImage() != null))) {
				
				baseLayer = layer;
			}
			
			layer.setMap(this);
			
			// layers is set to null by destroy, so it is recreated here.
			if (layers == null) layers = new ArrayList<Layer>();
			layers.add(layer);
			
			events.trigger(new Event("addlayer", layer));
			
			/* Reactivate the pan controls when a Google layer is added. */
			if (layer.getType().compareTo("GOOGLE") == 0) {
				if (dragPanActive) {
					// Reactivate the DragPan control
					ArrayList<Integer> dragPanIndex = getControlsByClass("com.android.gsl_map_lib.control.DragPan");
					if (dragPanIndex!=null && dragPanIndex.size() > 0)
						if (this.getControl(dragPanIndex.get(0)).isActivated()) {
							this.getControl(dragPanIndex.get(0)).deactivate();
							this.getControl(dragPanIndex.get(0)).activate();
						}
				}
				if (gestureControlActive) {
					// Reactivate the GestureControl
					ArrayList<Integer> gestureControlIndex = getControlsByClass("com.android.gsl_map_lib.control.GestureControl");
					if (gestureControlIndex!=null && gestureControlIndex.size() > 0) 
						if (this.getControl(gestureControlIndex.get(0)).isActivated()) {
							this.getControl(gestureControlIndex.get(0)).deactivate();
							this.getControl(gestureControlIndex.get(0)).activate();
						}
				}
			}
			// Each layer is brought into the map's current projection when it is added.
			if (layer.getProjection().compareTo(getProjection())!=0) {
				layer.changeProjection(getProjection());
			}
			// This dereferences baseLayer, so it throws if no base layer has been set yet when an
			// Image layer arrives. An Image layer without an image that is not the base layer is
			// hidden instead of triggering a refresh.
			if (layer.getType().compareTo("Image") == 0 && layer.getName().compareTo(baseLayer.getName()) != 0 && ((Image)layer).getImage() == null) {
				layer.setVisibility(false);
			} else {
				if (doRefresh) refreshMap();
			}
			return layers.size() - 1;
		}
		else return 0;
	}
	
	/**
	 * Adds a List of Layers to the Map.
	 * @param layers Layer List to be added.
	 * @return Integer the index of the last Layer in the Map.
	 */
	public int addLayers(ArrayList<Layer> layers) {
		if (!destroying){
			boolean requests = this.requestsEnabled;
			// Requests are suspended while the batch is added, so a single redraw runs at the end.
			// The previous enabled state is restored afterwards.
			disableRequests();
			if (this.layers == null) this.layers = new ArrayList<Layer>();
			// The loop drains the caller's list by removing the head each time, so the list passed
			// in is left empty.
			for (int i=layers.size(); i>0; i--) {
				addLayer(layers.remove(0),false);
			}
			if (requests) 
				enableRequests();
			redraw();
			return this.layers.size() - 1;
		}
		else return 0;
	}
	public void addMapTipVisible(MapTip mapTip){
		mapTips.add(mapTip);
	}
	/**
	 * It adds a new Overlayed element to this {@link Map}.
	 */
	public void addOverlayedElement(){
		overlayedElements++;
	}
	
	public void addPendingLayerRequests() {
		if (layers == null) return;
		
		// The counter is only sanity-checked against the number of layers. An excess is logged and
		// not clamped.
		pendingLayerRequests++;
		if (pendingLayerRequests > layers.size())
			Log.e("[Map]", "Pending request number exceeds the map's layer number.");
	}
	/**
	 * Adds a new projection to the map.
	 * @param projection New projection to be added.
	 */
	public void addProjection(String projection) {
		if (projections.indexOf(projection) == -1) projections.add(projection);
	}
	/**
	 * Adds a scale limit for an specific layer in the map. The layer is
	 * hidden when the scale of the map reaches the limit.
	 * @param scaleLimit The scale limit.
	 * @param layer The name of the layer.
	 */
	public void addScaleLimit(double scaleLimit, String layer){
		int layerIndex = scaleLimitLayerNames.indexOf(layer);
		if (layerIndex == -1)	{	// This layer is currently not in the scaleLimit list
			scaleLimitLayerNames.add(layer);
			scaleLimits.add(scaleLimit);
			// A layer starts hidden if the current scale is already at or above its limit. The
			// three scale-limit lists are kept index-aligned.
			scaleLimitHidden.add(getActualScale() >= scaleLimit);
		} else {
			scaleLimits.set(layerIndex, scaleLimit);
			scaleLimitHidden.set(layerIndex, getActualScale() >= scaleLimit);
		}
	}
	/**
	 * This method assigns a {@link Tool} to this Map.
	 * 
	 * @param tool Tool you want to map to this Map.
	 */
	public void addTool(Tool tool) {
		tool.asignToMap(this);
	}
	protected void restartTimeoutThread() {
		if (this.timeoutThread != null && !this.timeoutThread.isTerminated())
			this.timeoutThread.terminateThread();
		// Any running watcher is stopped before a new one is created. The new thread is not
		// started here, and redraw starts it.
		timeoutThread = new TimeoutThread(this,this.timeoutMillis);
	}
	/**
	 * This method sets the resolutions array so that the maximumExtent
	 * provided is used as maximum extent displayed when the map has the 
	 * zoom level provided.
	 * 
	 * @param maximumExtent The maximum extent which should be displayed when 
	 * the Map has the same zoom level provided as the second parameter of this
	 * method.
	 * @param currentZoomLevel The current zoom level of the {@link Map}.
	 */
	protected void setResolutionsForExtent(Extent maximumExtent, int currentZoomLevel){ 
		if (currentZoomLevel < 0 || currentZoomLevel >= this.getNumZoomLevels()) return;
		
		// calculateResolutions returns null for an out-of-range level, and this guard stops
		// resolutions from being replaced by null.
		resolutions = calculateResolutions(maximumExtent, currentZoomLevel);
	}
	/**
	 * Calculates the Extent that the map will show around its center based on the specified resolution.
	 * @param resolution The new resolution.
	 * @return The new Extent that the Map will show.
	 */
	public Extent calculateBounds(double resolution) {
		return calculateBounds(null, resolution);
	}
	
	/**
	 * Calculates the Extent that the map will show around a location based on the specified resolution.
	 * @param position Location where the map will be centered on.
	 * @param resolution The new resolution.
	 * @return The new Extent that the Map will show.
	 */
	public Extent calculateBounds(Coordinates position, double resolution) {
		Extent bounds = null;
		// When no position is given, the map center is used, and failing that the center of
		// maxExtent. A negative resolution means the current resolution is used. The result is
		// null if neither center nor resolution is usable.
		if (position == null) {
			position = getCenter();
			if (position == null) {
				if (maxExtent != null) position = maxExtent.getCenter();
			}
		}
		if (resolution < 0)
			resolution = getResolution();
		if (position != null && resolution > 0) {
			double w = getWidth() * resolution;
			double h = getHeight() * resolution;
			bounds = new Extent(position.getX()-(w/2),
					position.getY()-(h/2),
					position.getX()+(w/2),
					position.getY()+(h/2), position.getProjection());
		}
		
		return bounds;
	}
	/**
	 * This method calculates the Extent from the center Coordinates and the current zoom level.
	 * If the position is null or there is no valid resolution, this method
	 * returns null.
	 * @param position
	 * @return
	 */
	public Extent calculateExtent(Coordinates position) {
		Extent extent = null;
		if (position != null) {
			// The passed Coordinates is reprojected in place, which changes the caller's object.
			if (getProjection().compareTo(position.getProjection())!=0)
				position.changeProjection(this.getProjection());
			if (resolutions.size() > 0 && 
					resolutions.size() > zoomLvl && zoomLvl >= 0) {
				double gResolution = resolutions.get(zoomLvl);
				double mapWidth = getWidth(),
					   mapHeight = getHeight();
				double w = mapWidth * gResolution;
				double h = mapHeight * gResolution;
				extent = new Extent(position.getX()-(w/2),
						position.getY()-(h/2),
						position.getX()+(w/2),
						position.getY()+(h/2), position.getProjection());
			}
		}
		
		return extent;
	}
	/**
	 * Calculates the Extent that the map will show around a location at the specified zoom level.
	 * @param center Location where the map will be centered on.
	 * @param zoomLevel The zoom level for which is calculated the extent.
	 * @return The new Extent that the Map will show.
	 */
	public Extent calculateExtent(Coordinates center, int zoomLevel) {
		Extent bounds = null;
		// A zoom level outside the list falls back to the current level. The caller's center may
		// be reprojected in place.
		if(zoomLevel < 0 || zoomLevel > resolutions.size() - 1){
			zoomLevel = zoomLvl;
		}
		
		if (center != null) {
			if (getProjection().compareTo(center.getProjection())!=0)
				center.changeProjection(this.getProjection());
			if (resolutions.size() > 0 && 
				resolutions.size() > zoomLevel && zoomLevel >= 0) {
				double gResolution = resolutions.get(zoomLevel);
				double mapWidth = getWidth(),
					   mapHeight = getHeight();
				double w = mapWidth * gResolution;
				double h = mapHeight * gResolution;
				bounds = new Extent(center.getX()-(w/2),
						center.getY()-(h/2),
						center.getX()+(w/2),
						center.getY()+(h/2), center.getProjection());
			}
		}
		
		return bounds;
	}
	
	
	public void changeMapPropertiesForGoogle() {
		// Avoid the change when google layer is current base one.
		if (baseLayer == null || 
				baseLayer.getName().compareTo(getGoogleView().getGoogleLayer().getName())!=0) {
			/*
			 * Store current projection so that we can restore it later
			 * and set the resolutions stored previously.
			 */
			setProjectionToRestore(getProjection());
			// The resolutions, projection and base layer are saved before being switched to
			// Google, so restoreMapPropertiesFromGoogle can put them back.
			setResolutionListToRestore(getResolutions());
			setBaseLayerToRestore(baseLayer);
			
			// Change Map properties to the Google Tile Layer
			setBaseLayer(getGoogleView().getGoogleLayer());
			
			if (getProjection().compareTo(getGoogleView().getGoogleLayerProjection())!=0) {
				if (getMaxExtent()!=null){
					maxExtentToRestore = getMaxExtent().clone();
				}
				changeProjection(getGoogleView().getGoogleLayerProjection());
			}
			changeResolutionsForGoogle();
			
			/* The current extent should fit within the maxExtent. */
			if (getCenter()!=null && getZoomLvl()!= -1) { 
				Coordinates newCenter = getCenter();
				Extent newExtent = this.calculateExtent(newCenter, getZoomLvl());
				Extent myExtent = null;
				if (getMaxExtent()!=null){
					myExtent = new Extent(getMaxExtent().getMinX(),
							getMaxExtent().getMinY(),
							getMaxExtent().getMaxX(),
							getMaxExtent().getMaxY(),
							getMaxExtent().getProjection());
				}
				
				// The zoom is saved before the Google resolutions take effect, so the restore can
				// tell whether the zoom level changed.
				zoomLvlToRestore = getZoomLvl();
				
				if (myExtent != null) {
					if (myExtent.getProjection().compareTo(newExtent.getProjection())!=0)
						myExtent.changeProjection(newExtent.getProjection());
					// The center is shifted so the view lies inside maxExtent. This assumes the
					// view is no larger than maxExtent, because opposite shifts are both applied
					// when it is.
					if (!myExtent.contains(newExtent)){
						/* Move the center to fit 
						 * the new extent with maxExtent.
						 */
						
						double x = newCenter.getX(),
							   y = newCenter.getY();
						
						if (newExtent.getMinX() < myExtent.getMinX()) {
							x += myExtent.getMinX() - newExtent.getMinX();
						}
						if (newExtent.getMinY() < myExtent.getMinY()) {
							y += myExtent.getMinY() - newExtent.getMinY();
						}
						if (newExtent.getMaxX() > myExtent.getMaxX()) {
							x -= newExtent.getMaxX() - myExtent.getMaxX();
						}
						if (newExtent.getMaxY() > myExtent.getMaxY()) {
							y -= newExtent.getMaxY() - myExtent.getMaxY();
						}
						newCenter.setX(x);
						newCenter.setY(y);
					}
				}
				moveTo(newCenter, getZoomLvl());
			}
			
		}
	}
	
	public boolean changeProjection(String projection) {
		boolean reprojected = false;
		
		if (getProjection().compareTo(projection)!=0) {
			if (this.projections.indexOf(projection)>=0) {
				// Clone the extent, which is null while the map has no center
				Extent extent = getExtent();
				if (extent != null) {
					extent = extent.clone();
					// Reproject the clone
					extent.changeProjection(projection);
				}
				
				// Set the map projection from the list
				this.projectionIndex = this.projections.indexOf(projection);
				
				// _center is reprojected in place here.
				if (_center != null)
					_center.changeProjection(this.projections.get(this.projectionIndex));
				
				if (extent != null) {
					setResolutionsForExtent(extent, getZoomLvl());
				}
				else if (maxExtent != null) {
					setResolutionsForExtent(maxExtent, 0);
				}
				
				if (layers != null) {
					int layersNumber = layers.size();
					for (int i=0; i<layersNumber; i++) {
						// WMSC layers keep their own projection and are not reprojected with the
						// map.
						if (layers.get(i).getType().compareTo("WMSC")!=0)
							layers.get(i).changeProjection(projection);
					}
				}
				
				reprojected = true;
				events.trigger(new Event("changeprojection", getProjection()));
			}
		}
		return reprojected;
	}
	public void changeResolutions(ArrayList<Double> resolutions) {
		Double actualResolution = getResolution();

		this.resolutions = new ArrayList<Double>();
		
		int length = resolutions.size();
		for(int i=0; i < length; i++) {
			this.resolutions.add(resolutions.get(i));
		}
		
		// Zoom is re-matched to the resolution displayed before the list changed, so the view
		// scale stays as close as possible.
		zoomLvl = findNearestZoomIndex(actualResolution);
		
	}
	
	public void changeResolutionsForGoogle() {
		// This method needs the layer ALWAYS set to Google previously.
		ArrayList<Double> newGoogleResolutions = getResolutions();
		int googleNumZoomLevels = newGoogleResolutions.size();
		Double actualResolution = getResolution();

		this.resolutions = new ArrayList<Double>();
		
		// Google min and max zooms are 1-based, so one is subtracted to get indices into the
		// Google layer's resolution list once both are known to be set.
		Integer minZoomLevel = getGoogleView().getGoogleLayer().getMinZoomLevel();
		Integer maxZoomLevel = getGoogleView().getGoogleLayer().getMaxZoomLevel();

		if (minZoomLevel!=null && maxZoomLevel!=null) {
			// Min 1 and max 18 give indices 0 to 17, which is 18 resolutions.
			int length = maxZoomLevel - minZoomLevel + 1;
			for(int i=0; i < length; i++) {
				this.resolutions.add((Double) getGoogleView().getGoogleLayer().getResolutions().get(minZoomLevel-1+i));
			}
		}
		else {
			for(int i=0; i < googleNumZoomLevels; i++) {
				this.resolutions.add((Double) getGoogleView().getGoogleLayer().getResolutions().get(i));
			}
		}
		
		
		zoomLvl = findNearestZoomIndex(actualResolution);
	}
	
	/**
	 * It checks the current scale against the layers' scale limits, hiding or showing those layers,
	 * and updates the active styles of the Vector layers' features.
	 */
	public void checkScaleConstraints(){
		Layer layer;
		double currentScaleOnMap = getActualScale();
		
		if (scaleLimits.size() > 0) {
			int sLSize = scaleLimits.size();
	
			for (int i = 0; i < sLSize; i++) {
				double scaleLimit = scaleLimits.get(i);
				layer = getLayerByName(scaleLimitLayerNames.get(i));
	
				// At or above the limit the layer is hidden. Events fire only when the hidden
				// state flips, not on every check.
				if (currentScaleOnMap >= scaleLimit) {
				
					// Check if layer was hidden due to scale limit
					if (!scaleLimitHidden.get(i)) {
						getEvents().trigger(new Event("scalelimithidelayer", scaleLimitLayerNames.get(i)));
						scaleLimitHidden.set(i, true);
						if (layer != null) layer.hideLayer(true);
					}
				
				} else { // currentScaleOnMap < scaleLimit
				
					// Check if layer was hidden
					if (scaleLimitHidden.get(i)) {
						getEvents().trigger(new Event("scalelimitshowlayer", scaleLimitLayerNames.get(i)));
						scaleLimitHidden.set(i, false);
						// A layer is only re-shown if it was hidden for its scale limit, so layers
						// hidden for other reasons stay hidden.
						if (layer != null && layer.isScaleLimitHidden()) layer.hideLayer(false);
					}
				
				}
			}
		}
		
		int layerNumber = layers.size();
		for (int i = 0; i < layerNumber; i++) {
			// The match is on the simple class name, so only layers whose class is named exactly
			// Vector are restyled.
			if (layers.get(i).getClass().getSimpleName().compareTo("Vector")==0) {
				Vector theVVLayer = (Vector) layers.get(i);
				int vectorNumFeatures = theVVLayer.getNumFeatures();
				for (int j = 0; j < vectorNumFeatures; j++) {
					theVVLayer.getFeature(j).setStylesActives(currentScaleOnMap,getZoomLvl());
				}
			}
		}
	}
	/**
	 * It deactivates the Image listener from {@link BitmapPanel}
	 */
	public void deactivateBitmapPanel(){
		bitmapPanel.deactivateTileListener();
	}
	/**
	 * It destroys the current Map and all of its Layers.
	 */
	public void destroy() {
		// The layout is detached first, so later size changes no longer call back into this map.
		mainView.removeMap();
		
		// The flag is set before layers are removed, so addLayer and addLayers ignore calls from
		// here on.
		destroying = true;
		
		if (layers != null) {
			// Layers are removed from the end to keep indices valid. No refresh is done per layer.
			while (layers.size() > 0) {
				removeLayer(getLayer(layers.size()-1),false);
			}
		}
		layers = null;
		events.unregisterAll();
		// events is null after this point, and later calls that trigger events will throw.
		events = null;
		
		mainScreenCaptureView.clear();
		
		bitmapPanel.clear();
		
		if (timeoutThread !=  null && !timeoutThread.isTerminated()) 
			timeoutThread.terminateThread();
	}
	public void disableRequests() {
		requestsEnabled = false;
	}
	public void enableRequests() {
		requestsEnabled = true;
	}
	/**
	 * Gets the actual height of the map overlay panel.
	 * 
	 * @return The actual height of the map overlay panel, in pixels.
	 */
	public int getActualHeight() {
		return getPanel().getHeight();
	}
	/**
	 * Returns the actual scale of the Map, horizontally, or -1 if the Map has no extent yet.
	 */
	public double getActualScale() {
		
		Extent mapExtent = this.getExtent();

		if (mapExtent == null) {
			return -1;
		} else return getActualScaleFromExtent(mapExtent);
	}
	/**
	 * Returns the scale from the extent and the number of pixels, horizontally.
	 */
	public double getActualScaleFromExtent(Extent mapExtent) {
		// The distance is measured along the top edge of the extent.
		Coordinates leftCoord = new Coordinates(mapExtent.getMinX(), mapExtent.getMaxY(), mapExtent.getProjection()),
		rightCoord = new Coordinates(mapExtent.getMaxX(), mapExtent.getMaxY(), mapExtent.getProjection());
		
		double distanceDEG = getCoordDistanceInMeters(leftCoord, rightCoord),
			   distanceCM = distanceDEG / this.getWidth() * 100;
		double pixelDimension;
		try {
			DisplayMetrics dm = new DisplayMetrics();            
			WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			manager.getDefaultDisplay().getMetrics(dm);
			// The pixel size is 1/xdpi inches, converted to metres through 0.0254 m per inch.
			// Multiplied by 100, this gives the pixel size in centimetres.
			pixelDimension = 1f / dm.xdpi * 0.0254;
			pixelDimension = pixelDimension * 100;
		} catch (Exception e) {
			// If display metrics cannot be read, a fixed fallback value is used in place of the
			// screen width.
			pixelDimension = 5d / 1024;
		}
		
        return distanceCM/pixelDimension;
	}
	/**
     * Performs the same operation as {@link Map#getActualScale()}, but using a 
     * resolution to turn it into Extent first.
     * 
     * @param resolution The resolution that should be turned into Extent first
     * for calculation of the scale.
     * @return Actual Scale that a Map will have with the resolution introduced.
     */
    public double getActualScaleFromResolution(double resolution) {
        Extent bounds = this.calculateBounds(this.getCenter(), resolution);
        return getActualScaleFromExtent(bounds);
    }
	/**
	 * Gets the actual width of the map overlay panel.
	 * 
	 * @return The actual width of the map overlay panel, in pixels.
	 */
	public int getActualWidth() {
		return getPanel().getWidth();
	}
	/**
	 * Gets the base layer of the Map.
	 * @return The base layer.
	 */
	public Layer getBaseLayer() {
		return baseLayer;
	}
	public Layer getBaseLayerToRestore() {
		return baseLayerToRestore;
	}
	/**
	 * Gets the Coordinates on the center of the Map.
	 * @return The Coordinates of the center of the Map.
	 */
	public Coordinates getCenter() {
		return _center;
	}
	
	/**
	 * Gets the container height of the Map.
	 * @return The container height of the Map.
	 */
	public int getContainerHeight() {
		return containerHeight;
	}
	
	/**
	 * Gets the container width of the Map.
	 * @return The container width of the Map.
	 */
	public int getContainerWidth() {
		return containerWidth;
	}
	/**
	 * Gets the Activity Context of the Map.
	 * @return The Activity Context of the Map.
	 */
	public Context getContext() {
		return context;
	}
	/**
	 * Gets the Controller at a given index.
	 * @param index The index of the Controller in the Controller list.
	 * @return Control which has been asked for.
	 */
	public Control getControl(int index) {
		if (index>=0 && index<controls.size()) {
			return controls.get(index);
		}
		else {
			return null;
		}
	}
	/**
	 * Gets the index of a Control.
	 * @param control The Control for which the index is returned.
	 * @return Integer. The index of the Control. If the Control has not been
	 * added to this map, then it returns -1.
	 */
	public int getControlIndex(Control control) {
		return controls.indexOf(control);
	}
	/**
	 * Returns a <code>ArrayList &lt;Integer&gt;</code> with the indexes of the controls of the given class.
	 * @param controlClass Class name that controls are supposed to have.
	 * @return Integer List. <code>ArrayList&lt;Integer&gt;</code>, null if there is none.
	 */
	public ArrayList<Integer> getControlsByClass(String controlClass) {
		ArrayList<Integer> controlsByClass = null;
		
		int controlCount = controls.size();
		for (int i = 0; i < controlCount; i++) {
			if (controls.get(i).getClass().getName().compareTo(controlClass) == 0) {
				if (controlsByClass == null) controlsByClass = new ArrayList<Integer>();
				controlsByClass.add(i);
			}
		}
		
		return controlsByClass;
	}
	
	/** 
	 * Returns the distance between coordinate1 and coordinate2.
	 * @param coord1 first coordinate
	 * @param coord2 second coordinate
	 * 
	 * @return meters of distance between two coordinates.
	 */
	public double getCoordDistanceInMeters(Coordinates coord1, Coordinates coord2) {
		String 
			mapProjection = this.getProjection(),
			coord1Projection,
			coord2Projection;
		
		Coordinates point1 = new Coordinates(coord1.getX(), coord1.getY(), coord1.getProjection());
		Coordinates point2 = new Coordinates(coord2.getX(), coord2.getY(), coord2.getProjection());
		
		double distance;

		coord1Projection = point1.getProjection();
		coord2Projection = point2.getProjection();
		
		if (coord1Projection.compareTo(mapProjection) != 0)	point1.changeProjection(mapProjection);
		if (coord2Projection.compareTo(mapProjection) != 0)	point2.changeProjection(mapProjection);
		
		// check if the map projection is a metric (EPSG:230xx or EPSG:258xx) projection
		if (mapProjection.substring(0, 8).compareTo("EPSG:230")==0 ||
				mapProjection.substring(0, 8).compareTo("EPSG:258")==0)
		{
			// do trivial distance
			distance = (point2.getX()-point1.getX()) * (point2.getX()-point1.getX());
			distance = Math.sqrt((point2.getY()-point1.getY()) * (point2.getY()-point1.getY()) + distance);
		}
		else {
			// do ellipsoidal distance
			addProjection("EPSG:4326");
			if (mapProjection.compareTo("EPSG:4326")!=0) {
				point1.changeProjection("EPSG:4326");
				point2.changeProjection("EPSG:4326");
			}
			distance = getEllipsoidDistanceKm(point1, point2);
			// A -1 km non-convergence result becomes -1000 m here.
			distance = distance * 1000;
		}
		return distance;
	}
	/**
	 * Returns the coordinates of the specified pixel in the Map, using the Android coordinate system.
	 * @param pixel The pixel for which the coordinates are calculated.
	 * @param bounds The projected bounds of the Map.
	 * @return The coordinates of the specified pixel in the Map.
	 */
	public Coordinates getCoordFromPixel(Pixel pixel, Extent bounds) {
		double x = bounds.getMinX() + (bounds.getWidth() * ((double)pixel.getX() / (double)this.getWidth()));
		// Android pixel Y grows downward and map Y grows upward, so Y is flipped. On a
		// 480-pixel-high view, pixel y 0 maps to maxY.
		double y = bounds.getMinY() + (bounds.getHeight() * ((double)(this.getHeight() - pixel.getY()) / (double)this.getHeight()));
		
		String projection = bounds.getProjection();
		return new Coordinates(x,y,projection);
	}
	/**
	 * Returns the coordinates of the specified pixel in the Map, using the Android coordinate system.
	 * This method takes into account the current GooglePanel coordinate system if it is visible, and
	 * returns the coordinates of the pixel with the projection of the Google layer.
	 * @param pixel The pixel for which the coordinates are calculated.
	 * @param forceMap Indicates if the Map extent has to be used even when GooglePanel is visible.
	 * @return The coordinates of the specified pixel in the Map.
	 */
	public Coordinates getCoordFromPixel(Pixel pixel, boolean forceMap) {
		double x,y;
		String projection;
		
		if (googleMapsViewVisible() && !forceMap) {
			
			GeoPoint googleCoord = getGoogleView().getCenter();

			
			int lonSpan = getGoogleView().getGoogleMapObject().getLongitudeSpan(),
			    latSpan = getGoogleView().getGoogleMapObject().getLatitudeSpan();
			// Google GeoPoints hold degrees times 1e6 as ints, so spans and centers are divided by
			// 1E6.
			int lonOfMapCenter = googleCoord.getLongitudeE6(),
			    latOfMapCenter = googleCoord.getLatitudeE6();
			
			int lowerLeftLon = lonOfMapCenter - (lonSpan / 2),
			    lowerLeftLat = latOfMapCenter - (latSpan / 2);
			double lonX = lonSpan * ((double)pixel.getX() / this.getWidth()) + lowerLeftLon,
			       latY = latSpan * (((double)this.getHeight() - pixel.getY()) / (double)this.getHeight()) + lowerLeftLat;
			// return in google coordinates
			x = lonX / 1E6;
			y = latY / 1E6;
			projection = getGoogleView().getGoogleLayerProjection();
		}
		else {
			Extent bounds = getExtent();
			x = bounds.getMinX() + (bounds.getWidth() * ((double)pixel.getX() / this.getWidth()));
			y = bounds.getMinY() + (bounds.getHeight() * (((double) this.getHeight() - (double) pixel.getY()) / (double)this.getHeight()));
			projection = bounds.getProjection();
		}
		return new Coordinates(x, y, projection);
	}
	public boolean getDiscriminateFeaturesByGeometryOnDraw(){
		return this.discriminateFeaturesByGeometryOnDraw;
	}
	public boolean getDiscriminateFeaturesByGeometryOnTouch(){
		return this.discriminateFeaturesByGeometryOnTouch;
	}
	public EventsManager getEvents() {
		return events;
	}
	
	/** 
	 * Obtains the Extent where this Map is now.
	 *  
	 * @return The Extent of this Map. Null if any of the componenets of the extent
	 * has not been set yet.
	 */
	public Extent getExtent() {
		Extent extent = null;
		Coordinates position = getCenter();
		
		if (position != null) {
			if (getProjection().compareTo(position.getProjection())!=0)
				position.changeProjection(this.getProjection());

			if (resolutions.size()>0 && resolutions.size()>zoomLvl && zoomLvl>=0) {
				double gResolution = resolutions.get(zoomLvl);
				double mapWidth = this.getWidth(),
					   mapHeight = this.getHeight();
				
				double w = mapWidth * gResolution;
				double h = mapHeight * gResolution;
				
				extent = new Extent(position.getX()-(w/2),
						position.getY()-(h/2),
						position.getX()+(w/2),
						position.getY()+(h/2), getProjection());
			} 
		}

		return extent;
	}
	
	public boolean getFeatureClicked() {
		if (googleMapsViewVisible()){
			return (getGoogleView().getOverlayPanel().getFeatureClicked());
		}
		else{
			return (getPanel().getFeatureClicked());
		}
	}
	public GooglePanel getGoogleView() {
		return googleView;
	}
	public GraphicObject getGraphicObject(int index) {
		return graphicObjects.get(index);
	}
	/**
	 * Gets the height of the Map: the panel height, else the main view height, else the container height.
	 * 
	 * @return The height of the map, in pixels.
	 */
	public int getHeight() {
		// The first nonzero value is used: overlay panel, then main view, then the configured
		// container size. This covers the time before layout has happened.
		return getActualHeight()!=0?getActualHeight():getMainViewHeight()!=0?getMainViewHeight():getContainerHeight();
	}
	/**
	 * Gets the Layer contained in the Map at the specified index. 
	 * @param index The index of the Layer in the Layer list.
	 * @return Layer that has been asked for.
	 */
	public Layer getLayer(int index) {
		if (layers==null) return null;
		
		if (index<layers.size() && index>=0) {
			return layers.get(index);
		}
		else {
			return null;
		}
	}
	public Layer getLayerByName(String name) {
		int layerCount;
		if (layers != null) {
			layerCount = layers.size();
		} else {
			return null;
		}
		
		for (int i=0; i<layerCount; i++) {
			Layer layer = getLayer(i);
			if (name.compareTo(layer.getName()) == 0) {
				return layer;
			}
		}
		
		return null;
	}
	/**
	 * Gets the list of Layers of the Map.
	 * @return The ArrayList of Layers of the Map.
	 */
	public ArrayList<Layer> getLayers() {
		return layers;
	}
	/**
	 * Gets the {@link MapOverlayPanel} of this Map.
	 * 
	 * @return The MapOverlayPanel of this {@link Map}.
	 */
	public MapOverlayPanel getMainPanel(){
		return overlayPanel;
	}
	/** Gets the main ImageViewPanel of the map. */
	public ImageViewPanel getMainScreenCaptureView(){
		return this.mainScreenCaptureView;
	}
	
	/**
	 * Gets the view of the Map.
	 * 
	 * @return The View.
	 */
	public ViewGroup getMainView() {
		return mainView;
	}
	public int getMainViewHeight() {
		return getMainView().getHeight();
	}
	public int getMainViewWidth() {
		return getMainView().getWidth();
	}
	/**
	 * Gets the background image of the Map.
	 * 
	 * @return The drawable resource id of the map background.
	 */
	public Integer getMapBackgroundResource() {
		return mapBackgroundResource;
	}
	/**
	 * Gets the maximum extent available to this map.
	 * @return The Extent of the Map.
	 */
	public Extent getMaxExtent() {
		return maxExtent;
	}
	
	/**
	 * Gets the maximum available pan area for this Map at the current configuration. The extent
	 * to return is the current extent extended to trebled size.
	 * 
	 * @return Extent Maximum available Extent of panning for this Map.
	 */
	public Extent getMaxPanExtent() {
		Extent extent = getExtent(),
			   maxPanExtent;
		
		// The extent is expanded by its own width and height on every side, so the pan area is
		// three times as wide and three times as high. This throws if there is no extent yet.
		maxPanExtent = new Extent(extent.getMinX()-extent.getWidth(),
									 extent.getMinY()-extent.getHeight(),
									 extent.getMaxX()+extent.getWidth(),
									 extent.getMaxY()+extent.getHeight(),
									 extent.getProjection());
		return maxPanExtent;
	}
	public NearestZoomDefinitionType getNearestZoomDefinition() {
		return nearestZoomDefinition;
	}
	/**
	 * Returns the number of controls contained in the Map.
	 * 
	 * @return Integer the number of controls contained in the Map.
	 */
	public int getNumControls()
	{
		return controls.size();
	}
	
	public int getNumGraphicObjects() {
		return graphicObjects.size();
	}
	/**
	 * Returns the number of Layers contained in the Map.
	 * 
	 * @return Integer the number of Layers contained in the Map.
	 */
	public int getNumLayers() {
		if (layers != null) {
			return layers.size();
		} else {
			return 0;
		}
	}
	/**
	 * Returns the maximum number of zoom levels allowed for this Map.
	 * @return Integer The number of zoom levels.
	 */
	public int getNumZoomLevels() {
		return numZoomLevels;
	}
	
	/**
	 * Returns the number of elements which are being overlayed currently
	 * to the map.
	 * @return {@link Integer}
	 */
	public int getOverlayedElements(){
		return overlayedElements;
	}
	/**
	 * Gets the Panel Manager of this Map.
	 * 
	 * @return The MapOverlayPanel of this {@link Map}.
	 */
	public MapOverlayPanel getPanel() {
		return overlayPanel;
	}
	/**
	 * Returns the pixel of the specified position in the Map, using the Android coordinate system.
	 * @param pos The position for which the pixels are calculated.
	 * @return The pixels of the specified position in the Map.
	 */
	public Pixel getPixelFromCoord(Coordinates pos) {
		int x;
		int y;
		
		if (googleMapsViewVisible()) {
			
			if (pos.getProjection().compareTo(getGoogleView().getGoogleLayerProjection())!=0)
				pos.changeProjection(getGoogleView().getGoogleLayerProjection());
		    
		    double xMax = pos.getX(),
		    	   yMax = pos.getY();
		    
		    GeoPoint mapCenter = getGoogleView().getGoogleMapObject().getMapCenter();
	        int spanLon = getGoogleView().getGoogleMapObject().getLongitudeSpan();
	        int spanLat = getGoogleView().getGoogleMapObject().getLatitudeSpan();
	        
	        // yMin is actually the top edge, the center latitude plus half the span, because pixel
	        // Y grows downward.
	        double xMin = (mapCenter.getLongitudeE6() - (spanLon / 2)) / 1E6,
			       yMin = (mapCenter.getLatitudeE6() + (spanLat / 2)) / 1E6;
	        
		    x = (int) Math.round(((xMax-xMin)/(spanLon/1E6))*this.getWidth());
		    y = (int) Math.round(((yMin-yMax)/(spanLat/1E6))*this.getHeight());
			
		}
		else { // General Case, non-Google.
			
			Extent extent = getExtent();
			
			if (pos.getProjection().compareTo(extent.getProjection())!=0)
				pos.changeProjection(extent.getProjection());
			
			x = (int) Math.round(((pos.getX() - extent.getMinX()) / extent.getWidth()) * this.getWidth());
			y = (int) Math.round(((extent.getMaxY() - pos.getY()) / extent.getHeight()) * this.getHeight());
			
		}
		return new Pixel(x,y);
	}
	
	/**
	 * Gets the Projection (EPSG Code) being displayed.
	 * @return The Projection.
	 */
	public String getProjection() {
		return this.projections.get(projectionIndex);
	}
	/**
	 * Gets the projection that will be set to the {@link Map}.
	 * @return Projection to restore.
	 */
	public String getProjectionToRestore() {
		return projectionToRestore;
	}
	public boolean getReloadLayers() {
		return reloadLayers;
	}
	/**
	 * Gets the current resolution of the Map.
	 * @return The resolution of the Map.
	 */
	public double getResolution() {
		// This throws when zoomLvl is -1 or the list is empty, for example before any zoom is set.
		return resolutions.get(zoomLvl);
	}
	/**
	 * Gets the list of resolutions of the Map.
	 * @return The ArrayList of resolutions of the Map.
	 */
	public ArrayList<Double> getResolutions() {
		return resolutions;
	}
	/**
	 * This method decides which ImageViewPanel returns depending if GooglePanel
	 * is visible or not.
	 * 
	 * @return The ImageViewPanel currently in use.
	 */
	public ImageViewPanel getScreenCaptureView() {
		if (!googleMapsViewVisible()) {
			return getMainScreenCaptureView();
		} else {
			return getGoogleView().getScreenCaptureView();
		}
	}
	public long getTouchMoveDelayMinTime() {
		return touchMoveDelayMinTime;
	}
	public boolean getUpdateTilesOnScreenCaptureView() {
		return updateTilesOnScreenCaptureView;
	}
	/** Returns the current extent on the map view, taken from
	 * the Google view when it is visible.
	 * 
	 * @return Extent
	 */
	public Extent getViewExtent()
	{
		Extent extent = getExtent();
		if (this.googleMapsViewVisible()) {
			GeoPoint googleCoord = getGoogleView().getCenter();

			int lonSpan = getGoogleView().getGoogleMapObject().getLongitudeSpan(),
		    latSpan = getGoogleView().getGoogleMapObject().getLatitudeSpan();
			int lonOfMapCenter = googleCoord.getLongitudeE6(),
			    latOfMapCenter = googleCoord.getLatitudeE6();
			double xMin = (double)(lonOfMapCenter - (lonSpan / 2))/1E6,
			       yMin = (double)(latOfMapCenter - (latSpan / 2)) /1E6,
			       xMax = (double)(lonOfMapCenter + (lonSpan / 2)) /1E6,
			       yMax = (double) (latOfMapCenter + (latSpan / 2)) /1E6;
			
			extent = new Extent(xMin,
					yMin,
					xMax,
					yMax,
					getGoogleView().getGoogleLayerProjection());
		}
		return extent;
	}
	/**
	 * Gets the width of the Map: the panel width, else the main view width, else the container width.
	 * 
	 * @return The width of the map, in pixels.
	 */
	public int getWidth() {
		return getActualWidth()!=0?getActualWidth():getMainViewWidth()!=0?getMainViewWidth():getContainerWidth();
	}
	public boolean getZoomChanged() {
		return zoomChanged;
	}
	/**
	 * Returns the index of the zoom level to make it matching with an extent given.
	 * @param maximumExtent The extent that we want to display in the map.
	 * @return the index of the resolutions array for the Map that matches with 
	 * the resolution needed to display the extent provided.
	 */
	public int getZoomForExtent(Extent maximumExtent) {
		if (getProjection().compareTo(maximumExtent.getProjection())!=0) {
			maximumExtent.changeProjection(getProjection());
		}
		
		double res = Math.max(
				maximumExtent.getWidth() /
				getWidth(),
				maximumExtent.getHeight() /
				getHeight());
		
		return getZoomForResolution(res);
	}
	/**
	 * Returns the index of the zoom level to make it matching with an extent given and a map size.
	 * @param maximumExtent The extent that we want to display in the map.
	 * @param mapWidth The width of the map, in pixels.
	 * @param mapHeight The height of the map, in pixels.
	 * @return the index of the resolutions array for the Map that matches with 
	 * the resolution needed to display the extent provided.
	 */
	public int getZoomForExtent(Extent maximumExtent, int mapWidth, int mapHeight) {
		if (getProjection().compareTo(maximumExtent.getProjection())!=0) {
			maximumExtent.changeProjection(getProjection());
		}
		
		double res = Math.max(
				maximumExtent.getWidth() /
				mapWidth,
				maximumExtent.getHeight() /
				mapHeight);
		
		return getZoomForResolution(res);
	}
	/**
	 * It returns the index of the resolutions list corresponding
	 * to the given resolution.
	 * @param resolution
	 * 
	 * @return int The index of the resolutions list. -1 when the resolutions list is empty.
	 */
	public int getZoomForResolution(double resolution) {
		int resolutionsSize = resolutions.size();
		if (resolutionsSize == 0) return -1;
			   
		double lowerResolution = 0,
			   higherResolution = 0;
		int index = -1;
		int higherIndex = -1;
		
		// Find the first resolution which is not higher than the requested one
		for (int i = 0; i < resolutions.size() && lowerResolution == 0; i++) {
			if (resolutions.get(i) > resolution) {
				higherResolution = resolutions.get(i);
				higherIndex = i;
			} else {
				lowerResolution = resolutions.get(i);
				index = i;
			}
		}
		
		if (lowerResolution == 0) return resolutionsSize - 1;
		
		// A higherIndex of 0 means only the first level is coarser, and the request then snaps to
		// zoom 0 instead of being compared for nearness.
		if (higherIndex == 0) return 0;
		
		if (resolution != lowerResolution && nearestZoomEnabled) {
			
			// For a request between two levels, a tie goes to the finer one. With levels 2.0 and
			// 1.0 and a request of 1.5, index i for 1.0 is returned.
			if (resolution - lowerResolution <= higherResolution - resolution) {
				
				return index;
				
			} else return higherIndex;

		}

		return index;
	}
	/**
	 * Gets the index of the resolution currently being displayed by the Map.
	 * @return Integer The index of the resolution currently being displayed by the Map.
	 */
	public int getZoomLvl() {
		return zoomLvl;
	}
	/** 
	 * @return True if google maps is currently displayed in {@link Map}
	 */
	public boolean googleMapsViewVisible() {
		if (googleView != null && googleView.getVisibility() == android.view.View.VISIBLE)	return true;
		else return false;
	}
	
    /**
     * Initializes the views of the Map.
     * @param context The Activity context.
     */
	public void init(Context context) {
		/* Initialize the number of requests to layers to 0 */
		resetPendingLayerRequests();		
		
		// Create Layout and set map
		this.mainView = new MyRelativeLayout(this.context,this);
		
		// Set the default background when the map isn't ready
		if (mapBackgroundResource == null) {
			// The ID resolves to 0 if the drawable does not exist in the app package.
			mapBackgroundResource = context.getResources()
								.getIdentifier(
											   backgroundResourceName,
											   "drawable",
											   context.getPackageName()
											   );
			tiledMapBackground = this.tiledBackgroundDefault;
		}
		
		mainScreenCaptureView = new ImageViewPanel(context);
		
		RelativeLayout.LayoutParams bitmapPanelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		bitmapPanel = new BitmapPanel(context);
		bitmapPanel.setLayoutParams(bitmapPanelLayoutParams);
		bitmapPanel.setViewDisplacement(bitmapPanelLayoutParams.leftMargin,bitmapPanelLayoutParams.topMargin);
		bitmapPanel.setMap(this);
		mainView.addView(bitmapPanel);
		// The bitmap panel is added first and hidden, so the capture view and the overlay are
		// stacked above it in this order.
		bitmapPanel.setVisibility(View.INVISIBLE);
		
		bitmapPanel.setBackgroundResource(mapBackgroundResource);
		if (this.tiledMapBackground) 
			bitmapPanel.setBackgroundRepeat();
		

		bitmapPanel.setFocusable(true);
		
		bitmapPanel.invalidate();
		
		mainScreenCaptureView.setLayoutParams(bitmapPanelLayoutParams);
		mainScreenCaptureView.setViewDisplacement(bitmapPanelLayoutParams.leftMargin,bitmapPanelLayoutParams.topMargin);
		mainScreenCaptureView.setMap(this);
		mainScreenCaptureView.setUpdateOnTileLoad(updateTilesOnScreenCaptureView);
		mainView.addView(mainScreenCaptureView);
		mainScreenCaptureView.setVisibility(ImageViewPanel.VISIBLE);
		
		mainScreenCaptureView.setBackgroundResource(mapBackgroundResource);
		if (this.tiledMapBackground) 
			mainScreenCaptureView.setBackgroundRepeat();
		
		mainScreenCaptureView.setFocusable(true);
		
		mainScreenCaptureView.invalidate();
		
		// Create new the map overlay panel
		overlayPanel = new MapOverlayPanel(this.context);
		
		RelativeLayout.LayoutParams overlayPanelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		
		overlayPanelLayoutParams.leftMargin = 0;
		overlayPanelLayoutParams.topMargin = 0;
		
		overlayPanel.setLayoutParams(overlayPanelLayoutParams);

		overlayPanel.setBackgroundResourceId(mapBackgroundResource);
		
		if (this.tiledMapBackground) 
			overlayPanel.setBackgroundTiled(true);
		
		/* Add panel to main view*/
		overlayPanel.setMap(this);
		mainView.addView(overlayPanel);

		// Map Loading mode
		setMapLoading(true);
	}
	public boolean isDebugModeOn() {
		return debugMode;
	}
	/**
	 * Informs if this Map is being destroyed or not.
	 * @return boolean If it is under destruction.
	 */
	public boolean isDestroyingMap() {
		return destroying;
	}
	/**
	 * Informs if this Map is being loaded or not.
	 * @return boolean If it is under the loading process.
	 */
	public boolean isMapLoading() {
		return mapLoading;
	}
	public boolean isTiledMapBackgroundResource() {
		return tiledMapBackground;
	}
	/**
	 * Indicates if touching the features registered by the Layers of this map is
	 * allowed or not for this Map.
     * @return {@link Boolean}
	 */
	public boolean isTouchingFeaturesEnabled() {
		return touchingFeaturesEnabled;
	}
	/**
	 * Moves the map center to the location specified.
	 * @param position Location where the map will be centered on.
	 */
	public void moveTo(Coordinates position) {
		// A clone is used so the caller's position is not changed when it is reprojected or
		// clamped.
		Coordinates mapCenter = position.clone();
		if ((maxExtent != null) && (mapCenter.getProjection() != null) && 
				(maxExtent.getProjection().compareTo(mapCenter.getProjection())!=0))
			mapCenter.changeProjection(maxExtent.getProjection());
		
		else if (mapCenter.getProjection() == null) {
			mapCenter = new Coordinates(position.getX(), position.getY(), this.getProjection());
		}
		
		if (getMaxExtent() != null) {
			// check map bounds
			Extent bbox = calculateExtent(mapCenter); 
			Extent maxExtent = getMaxExtent();
			// The view box is in the map projection, so the bounds are compared in it too.
			if (maxExtent.getProjection().compareTo(bbox.getProjection()) != 0) {
				maxExtent = maxExtent.clone();
				maxExtent.changeProjection(bbox.getProjection());
			}
			
			if (!maxExtent.contains(bbox)) {
				
				double 	x = mapCenter.getX(),
						y = mapCenter.getY();
				
				// If the view is wider or taller than maxExtent, it cannot fit, so it is centred
				// on that axis instead.
				if (maxExtent.getWidth() >= bbox.getWidth()) {
					if (bbox.getMinX() < maxExtent.getMinX()) {
						x += maxExtent.getMinX() - bbox.getMinX();
					}
					if (bbox.getMaxX() > maxExtent.getMaxX()) {
						x -= bbox.getMaxX() - maxExtent.getMaxX();
					}
				} else {
					x = maxExtent.getCenter().getX(); 
				}
				
				if (maxExtent.getHeight() >= bbox.getHeight()) {
					if (bbox.getMinY() < maxExtent.getMinY()) {
						y += maxExtent.getMinY() - bbox.getMinY();
					}
					if (bbox.getMaxY() > maxExtent.getMaxY()) {
						y -= bbox.getMaxY() - maxExtent.getMaxY();
					}
				} else {
					y = maxExtent.getCenter().getY();
				}
				mapCenter.setX(x);
				mapCenter.setY(y);
				_center = new Coordinates(x, y, mapCenter.getProjection());

			} else {
				// The extent fits within the maximum extent
				_center = mapCenter;
			}
		} else {
			// There is no established maximum extent for this map
			_center = mapCenter;
		}
		// _center is always stored in the map's projection.
		if (_center.getProjection().compareTo(this.getProjection())!=0) {
			_center.changeProjection(this.getProjection());
		}
		
		if (googleMapsViewVisible()) {
			Coordinates googleLayerCoord = new Coordinates(_center.getX(),_center.getY(),_center.getProjection());
			GeoPoint googleCoord;
			if (googleLayerCoord.getProjection().compareTo(getGoogleView().getGoogleLayerProjection()) == 0) {
				// GeoPoint takes latitude then longitude in microdegrees, so Y goes first.
				googleCoord = new GeoPoint((int)(googleLayerCoord.getY() * 1E6), (int)(googleLayerCoord.getX() * 1E6));
			} else {
				googleLayerCoord.changeProjection(getGoogleView().getGoogleLayerProjection());
				googleCoord = new GeoPoint((int)(googleLayerCoord.getY() * 1E6), (int)(googleLayerCoord.getX() * 1E6));
			}

		    getGoogleView().setCenter(googleCoord);
		    
		}
		
		redraw();
		
		events.trigger(new Event("extentchanged", getExtent()));
	}
	
	/**
	 * Moves the map center to the location specified, and sets the zoom level.
	 * @param position Location where the map will be centered on.
	 * @param newZoom The new zoom level.
	 */
	public void moveTo(Coordinates position, int newZoom) {
		int actualZoom = getZoomLvl();
		applyZoomLevel(newZoom);
		
		// Positive means a coarser level (zoom out) and negative a finer one. Scale constraints
		// are rechecked before the move redraws.
		int zoomChange = actualZoom - getZoomLvl();
		
		if (actualZoom != getZoomLvl()) {
			zoomChanged = true;
			if (zoomChange > 0) {	// Zoom out
				events.trigger(new Event("zoomchangedout"));
				checkScaleConstraints();
			}
			if (zoomChange < 0) {	// Zoom in
				events.trigger(new Event("zoomchangedin"));
				checkScaleConstraints();
			}
		}
		
		moveTo(position);
		// zoomChanged stays true only during moveTo and the redraw and events it causes.
		zoomChanged = false;
	}
	/**
	 * Perform the requests to the Layers that are visible.
	 */
	public void redraw() {	
		if (requestsEnabled && layers != null) {
			
			resetPendingLayerRequests();
			
			// The watchdog starts before the layers are refreshed, so requests issued by refresh
			// are covered by it.
			if (this.timeoutEnabled) {
				restartTimeoutThread();
				timeoutThread.setDaemon(true);
				timeoutThread.start();
			}
			
			for (int i=0; i<layers.size(); i++) {
				Layer layer = layers.get(i);
				boolean inScale = layer.calculateInRange();
				
				if (layer.getInRange() != inScale) {
					layer.setInRange(inScale);
					if (!inScale) layer.display(false); // hide layer when out of scale
				}
				if (inScale && layer.getVisibility()) layer.display(true); // draw layer when in scale and visible
				
				if (layers.get(i).getVisibility()) {
					layers.get(i).refresh();
					events.trigger(new Event("refreshlayer"));
				}
			}
			
			// If no layer registered a pending request, the watchdog is no longer needed.
			if (pendingLayerRequests == 0 && this.timeoutEnabled) {
				if (timeoutThread != null && !timeoutThread.isTerminated())
					timeoutThread.terminateThread();
			}
		}
	}
	
	/**
	 * Refresh the panel to the Map.
	 */
	public void refreshMap() {
		if (!googleMapsViewVisible() && getPanel()!=null)
			getPanel().refreshPanel();
		else if (googleMapsViewVisible() && getGoogleView()!=null)
			getGoogleView().getOverlayPanel().refreshPanel();
	}
	/**
	 * Removes a Layer from the Map.
	 * @param layer Layer to be removed.
	 * @param doRefresh Defines if the map panel should be refreshed after removing the Layer.
	 */
	public boolean removeLayer(Layer layer, boolean doRefresh) {
		if (layers != null) {
			int index = layers.indexOf(layer);
			
			if (index >= 0) {
				layer.onBeforeRemove();
				layer.getEvents().unregisterAll();
				layers.remove(index);
				
				events.trigger(new Event("removelayer", layer));
				if (doRefresh)
					this.refreshMap();
				
				return true;
			}
		}
		
		return false;
	}
	public void removeMapTipVisible(MapTip mapTip) {
		mapTips.remove(mapTip);
	}
	/**
	 * Reduces the number of overlayed elements.
	 */
	public void removeOverlayedElement() {
		overlayedElements--; 
	}
	public void removePendingLayerRequests() {
		if (layers==null) return;
		
		pendingLayerRequests--;
		// The counter never goes below 0. Reaching that floor also stops the timeout thread.
		if (pendingLayerRequests<0) {
			pendingLayerRequests=0;
			if (timeoutThread != null && !timeoutThread.isTerminated())
				timeoutThread.terminateThread();
		}
	}
	public void resetPendingLayerRequests() {
		pendingLayerRequests = 0;
		if (timeoutThread != null && !timeoutThread.isTerminated())
			timeoutThread.terminateThread();
	}
	/**
	 * Resizes the container view considering the new width and height values provided.
	 * @param width The android view width container.
	 * @param height The android view height container.
	 */
	public void resize(int width, int height) {
		if (width != containerWidth || height != containerHeight) {
			containerWidth  = width;
			containerHeight = height;
			// Set the height
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
			// The height comes from getHeight, which prefers the current panel height over the new
			// container height.
			lp.height = getHeight();
			// Set the width
			lp.width = containerWidth;
			
			mainView.setLayoutParams(lp);
			
			events.trigger(new Event("resize"));
		}
	}
	
	public void restoreMapPropertiesFromGoogle() {
		if (getCenter()!=null && getZoomLvl()!= -1) {
			GeoPoint googleCoord = getGoogleView().getCenter();
			int lonOfMapCenter = googleCoord.getLongitudeE6(),
			    latOfMapCenter = googleCoord.getLatitudeE6();
			Coordinates mapCenter = new Coordinates(lonOfMapCenter / 1E6, 
					latOfMapCenter / 1E6, getGoogleView().getGoogleLayerProjection());
			
			if (getProjectionToRestore()!=null &&
					getProjectionToRestore().compareTo(getGoogleView().getGoogleLayerProjection())!=0) {
				/*
				 * First reproject the map, then restore the resolutions
				 * and the maximum extent.
				 */
				changeProjection(getProjectionToRestore());
				restoreResolutions();
				setMaxExtent(maxExtentToRestore);
				
				if (getMaxExtent()!=null) {
					Extent newExtent = this.calculateExtent(mapCenter, getZoomLvl());
					Extent myExtent = new Extent(getMaxExtent().getMinX(),
													getMaxExtent().getMinY(),
													getMaxExtent().getMaxX(),
													getMaxExtent().getMaxY(),
													getMaxExtent().getProjection());
					if (myExtent.getProjection().compareTo(newExtent.getProjection())!=0) 
						myExtent.changeProjection(newExtent.getProjection());
					if (!myExtent.contains(newExtent)){
						/* Move the center to fit 
						 * the new extent with maxExtent.
						 */
						
						double x = mapCenter.getX(),
							   y = mapCenter.getY();
						
						if (newExtent.getMinX() < myExtent.getMinX()) {
							x += myExtent.getMinX() - newExtent.getMinX();
						}
						if (newExtent.getMinY() < myExtent.getMinY()) {
							y += myExtent.getMinY() - newExtent.getMinY();
						}
						if (newExtent.getMaxX() > myExtent.getMaxX()) {
							x -= newExtent.getMaxX() - myExtent.getMaxX();
						}
						if (newExtent.getMaxY() > myExtent.getMaxY()) {
							y -= newExtent.getMaxY() - myExtent.getMaxY();
						}
						mapCenter.setX(x);
						mapCenter.setY(y);
					}
				}
				// Layers are flagged for reload only during this move, and only when the restored
				// zoom differs from the zoom before Google.
				if (zoomLvlToRestore.intValue() != getZoomLvl()) {
					setReloadLayers(true);
				}
				moveTo(mapCenter, getZoomLvl());
				if (zoomLvlToRestore.intValue() != getZoomLvl())
					setReloadLayers(false);
				zoomLvlToRestore = null;
			}
		}
		// This throws if baseLayer is null while a base layer to restore exists.
		if (getBaseLayerToRestore()!=null && getBaseLayerToRestore().getName().compareTo(baseLayer.getName())!=0){
			setBaseLayer(getBaseLayerToRestore());
			setBaseLayerToRestore(null);
		}
	}

	/**
	 * Restores previous resolutions of the {@link Map}.
	 */
	public void restoreResolutions() {
		changeResolutions(resolutionsToRestore);
	}
	public void setBaseLayer(Layer baseLayer) {
		this.baseLayer = baseLayer;
	}
	public void setBaseLayerToRestore(Layer baseLayerToRestore) {
		this.baseLayerToRestore = baseLayerToRestore;
	}
	public void setClearOnRedraw(boolean clearOnRedraw) {
		this.clearOnRedraw = clearOnRedraw;
	}
	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}
	public void setErrorLoadingLayersMsg(String errorLoadingLayersMsg) {
		this.errorLoadingLayersMsg = errorLoadingLayersMsg;
	}
	public void setExtent(Extent extent) {
		moveTo(extent.getCenter(), this.getZoomForExtent(extent));
	}
	/**
	 * Sets whether the map is being loaded or not.
	 * 
	 * @param loading Informs if the map is being loaded or not.
	 */
	public void setMapLoading(boolean loading) {
		this.mapLoading = loading;
	}
	/**
	 * Sets the maximum extent available to this map.
	 * @param _maxExtent The maximum extent of the Map.
	 */
	public void setMaxExtent(Extent _maxExtent) {
		this.maxExtent = _maxExtent;
	}
	/**
	 * Sets the projection of the Map based on a projection from the list. Projections
	 * which are not in the list are ignored.
	 * @param projection the Android projection format. 
	 */
	public void setProjectionFromList(String projection) {
		int projectionListIndex = projections.indexOf(projection);
		
		if (projectionListIndex>=0) {
			projectionIndex = projectionListIndex;
		}
	}
	/**
	 * Saves the projection to restore.
	 * @param projection Android projection format.
	 */
	public void setProjectionToRestore(String projection) {
		projectionToRestore = projection;
	}
	/**
	 * Saves the Resolution List to restore.
	 * @param resolutionsList List of resolutions
	 */
	public void setResolutionListToRestore(ArrayList<Double> resolutionsList) {
		this.resolutionsToRestore = (ArrayList<Double>) resolutionsList.clone();
	}
	public void setResolutions(ArrayList<Double> resolutionsList) {
		Comparator<Double> comparator = Collections.reverseOrder();
		// Sort Resolutions list in descending order
		resolutions = resolutionsList;
		// The caller's list is sorted in place and kept, so later changes to it change the map's
		// resolutions.
		Collections.sort(resolutions, comparator);
		
		numZoomLevels = resolutionsList.size();
	}
	
	/**
	 * Sets whether touching features is enabled in this Map.
	 * @param value Indicates if the Layers and the Map will check the touch event.
	 */
	public void setTouchingFeaturesEnabledValue(boolean value) {
		this.touchingFeaturesEnabled = value;
	}
	
	public void showMessage(String message) {
		if (messageGraphic != null) {
			graphicObjects.remove(messageGraphic);
		}
		// Any previous message is replaced. Each call starts its own daemon timer that removes its
		// message after messageDuration.
		messageGraphic = new TextGraphicObject(message,10,getHeight()/2 - 20);
		graphicObjects.add(messageGraphic);
		
		Thread messageThread = new Thread () {
			@Override
			public void run () {
				try { 
					sleep(messageDuration);
					// messageGraphic is read when the timer fires, so the timer from an earlier
					// call can remove a newer message.
					graphicObjects.remove(messageGraphic);
				} catch (Exception e) {
					graphicObjects.remove(messageGraphic);
				}
			}
		};
		messageThread.setDaemon(true);
		messageThread.start();
	}
	
	/**
	 * Sets the new zoom level of the map. 
	 * @param zoomLevel
	 */
	public void zoomTo(int zoomLevel) {
		int actualZoom = getZoomLvl();
		applyZoomLevel(zoomLevel);
		
		int zoomChange = actualZoom - getZoomLvl();
		
		if (actualZoom != getZoomLvl()) {
			/* The new extent should fit within the maxExtent. */
			if (maxExtent != null) {
				Extent newBBOX = this.calculateExtent(_center, getZoomLvl());
				Extent myExtent = new Extent(maxExtent.getMinX(),
												maxExtent.getMinY(),
												maxExtent.getMaxX(),
												maxExtent.getMaxY(),
												maxExtent.getProjection());
				if (myExtent.getProjection().compareTo(newBBOX.getProjection())!=0)
					myExtent.changeProjection(newBBOX.getProjection());
				if (!myExtent.contains(newBBOX)){
					/* Move the center to fit 
					 * the new extent with maxExtent.
					 */
					double 	x = _center.getX(),
							y = _center.getY();
					
					if (newBBOX.getMinX() < myExtent.getMinX()) {
						x += myExtent.getMinX() - newBBOX.getMinX();
					}
					if (newBBOX.getMinY() < myExtent.getMinY()) {
						y += myExtent.getMinY() - newBBOX.getMinY();
					}
					if (newBBOX.getMaxX() > myExtent.getMaxX()) {
						x -= newBBOX.getMaxX() - myExtent.getMaxX();
					}
					if (newBBOX.getMaxY() > myExtent.getMaxY()) {
						y -= newBBOX.getMaxY() - myExtent.getMaxY();
					}
					_center.setX(x);
					_center.setY(y);
					
					// To shift the GooglePanel
					if (this.googleMapsViewVisible()) {
						Coordinates googleLayerCoord = new Coordinates(_center.getX(),_center.getY(),_center.getProjection());
						GeoPoint googleCoord;
						if (googleLayerCoord.getProjection().compareTo(getGoogleView().getGoogleLayerProjection()) == 0) {
							googleCoord = new GeoPoint((int)(googleLayerCoord.getY() * 1E6), (int)(googleLayerCoord.getX() * 1E6));
						} else {
							googleLayerCoord.changeProjection(getGoogleView().getGoogleLayerProjection());
							googleCoord = new GeoPoint((int)(googleLayerCoord.getY() * 1E6), (int)(googleLayerCoord.getX() * 1E6));
						}

						getGoogleView().setCenter(googleCoord);
					}
				}
			}
			
			zoomChanged = true;
			// Zoom-out constraints are applied before the redraw. Zoom-in constraints are applied
			// after it.
			if (zoomChange > 0) {
				events.trigger(new Event("zoomchangedout"));
				checkScaleConstraints();
			}
			
			this.redraw();
			
			if (zoomChange < 0) {
				events.trigger(new Event("zoomchangedin"));
				checkScaleConstraints();
			}
			
			events.trigger(new Event("zoomchanged"));
			events.trigger(new Event("zoomextentchanged", this.getExtent()));
			zoomChanged = false;
		}
	}
	protected static class MyRelativeLayout extends RelativeLayout
	{
		private Map map = null;
		
		MyRelativeLayout(Context context, Map map)
		{
			super(context);
			this.map = map;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			// Force the container size
			if (map!=null && (width != map.getContainerWidth() || height != map.getContainerHeight())) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(map.getContainerWidth(), MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(map.getContainerHeight(), MeasureSpec.EXACTLY);
			}
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			
			// When the view is changed
			if (oldw != 0 && oldh != 0) {
				if (map!=null) {
					map.resize(w, h);
				}
		    }
		}

		public void removeMap() {
			map=null;
		}
	}
}
