package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Format;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.MapTip;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class implementing a base features (vector layer)
 * 
 * This layer loads vector data to the application using the assigned format.
 *
 */
public class Vector extends Layer implements ActionListener {
	/**
	 * ArrayList of features of this layer
	 */
	protected ArrayList<Feature> features = new ArrayList<Feature>();
	/**
	 * Format this layer will use. If it is null, no data can be loaded.
	 */
	protected Format format = null;
	/**
	 * specifies if the layer has to center the map with the new added data
	 */
	protected boolean centerInNewAddedData = false;
	/**
	 * Default touching tolerance for the features on this layers.
	 */
	protected int touchingTolerance = 0;
	/**
	 * The layer contains a list of mapTips.
	 * When the addMapTip method is called, the mapTip is added in this list.
	 * This list maintains all the mapTips of this layers and allow to some methods
	 * perform actions over all the mapTips of the layer.
	 */
	protected ArrayList<MapTip> mapTipList = new ArrayList<MapTip>();
	/**
	 * This attribute contains the number of MapTips which are appearing actually.
	 * 
	 * It is incremented when a MapTip is launched (even AutoPan)...
	 * 
	 * and it is decremented when a MapTip is hidden or removed.
	 */
	protected int showingMapTipCount = 0;
	/**
	 * Destroy the MapTip when it is closed.
	 */
	protected boolean destroyMapTipOnClose = false;
	/**
	 * Unselect all the features contained in this layer when the map is touched
	 */
	protected boolean unselectFeaturesOnMapClick = false;
	/**
	 * Is the layer touchable??
	 */
	protected boolean touchingEnabled = true;
	/**
	 * Hash Map that will be used to load icons only the first time they are used
	 */
	protected HashMap<Integer,Bitmap> iconCache = new HashMap<Integer,Bitmap>();
	
	/**
	 * Constructor.
	 */
	public Vector() {
		super();
		
		this.init();
		// Only the no-argument constructor clears hasScaleLimit. The named constructor keeps
		// whatever the parent set.
		this.hasScaleLimit = false;
	}
	
	/**
	* Constructor.
	* 
	* @param name Name of the layer
	*/
	public Vector(String name) {
		super(name);
		
		this.init();
	}
	
	/**
	 * Applies a selectable configuration.
	 * For the use of the user configuration without having to modify the application
	 * 
	 * @param feature Feature to change the selectability configuration
	 * @param attrSelectable attribute name of the feature change the selectability
	 * 
	 */
	protected void applySelectable(Feature feature, String attrSelectable) {
		if(feature != null && attrSelectable != null) {
			// The feature is selectable only when the attribute is Boolean true or a String equal
			// to "true" in any letter case. A missing attribute or any other value sets it to not
			// selectable, never left unchanged.
			feature.setSelectable((feature.getAttributeValue(attrSelectable) instanceof Boolean && (Boolean)feature.getAttributeValue(attrSelectable))
						||
								  (feature.getAttributeValue(attrSelectable) instanceof String && ((String)feature.getAttributeValue(attrSelectable)).toLowerCase().compareTo("true") == 0));
		}
	}
	
	/**
	* Applys a label configuration.
	* For the use of the user configuration without having to modify the application
	* 
	* @param feature Feature to change the label
	* @param attrLabel Attribute name of the feature that contains the label.
	* 
	*/
	protected void applyLabel(Feature feature, String attrLabel) {
		if(feature != null && attrLabel != null && feature.getAttributeValue(attrLabel) != null) {
			// The attribute value is cast to String, so a non-String value throws a
			// ClassCastException.
			feature.setLabel( (String)feature.getAttributeValue(attrLabel));
		}
	}
	
	/**
	 * Applys a navigable configuration.
	 * For the use of the user configuration without having to modify the application
	 * 
	 * @param feature Feature to change the navigable configuration
	 * @param attrNavigable Attribute name of the feature change the navigability
	 * 
	 */
	protected void applyNavigable(Feature feature, String attrNavigable) {
		if(feature != null && attrNavigable != null) {
			// Same rule as applySelectable: only Boolean true or "true" in any case makes the
			// feature navigable. Anything else, including a missing attribute, sets it to false.
			feature.setNavigable((feature.getAttributeValue(attrNavigable) instanceof Boolean && (Boolean)feature.getAttributeValue(attrNavigable)) 
						||
								 (feature.getAttributeValue(attrNavigable) instanceof String && ((String)feature.getAttributeValue(attrNavigable)).toLowerCase().compareTo("true") == 0));
		}
	}
	
	/**
	 * Applies icons, styles and segment settings to a feature depending on the value of one of its attributes.
	 * 
	 * @param feature Feature to be styled.
	 * @param attrSel Attribute of the feature whose value selects the configuration.
	 * @param strList List of the attribute values; its positions match the positions of the other lists.
	 * @param iconList Resource ids of the icons.
	 * @param selIconList Resource ids of the icons used when the feature is selected.
	 * @param styleList Styles of the features.
	 * @param selStyleList Styles used when the feature is selected.
	 * @param drawSegments Whether the segments of the geometry are drawn.
	 * @param segmentStyles Styles of the segments of the geometry.
	 */
	protected void applyAttributeStyles(Feature feature,
										String attrSel,
										ArrayList<String> strList,
										ArrayList<Integer> iconList,
										ArrayList<Integer> selIconList,
										ArrayList<Paint> styleList,
										ArrayList<Paint> selStyleList,
										boolean[] drawSegments,
										Geometry.GeometrySegmentStyle[] segmentStyles) {
		if(feature.getGeometry() != null && this.map != null && strList != null) {
			String type = (String)feature.getAttributeValue(attrSel);
			if(type != null) {
				// indexOf compares with equals and gives the first match, so if strList has
				// duplicates, only the first position is used. A value that is not in the list
				// gives -1, and every block below is then skipped.
				int position = strList.indexOf(type);
				
				//Icons are loaded once and then taken from the cache
				if(iconList != null && position >= 0 && position < iconList.size() && feature.getGeometry() instanceof Point) {
					Marker mark;
					// The cache is keyed by resource id, so every feature using the same id shares
					// one decoded Bitmap, each wrapped in its own Marker.
					if(this.iconCache.containsKey(iconList.get(position))) {
						mark = new Marker(this.iconCache.get(iconList.get(position)));
					} else {
						Bitmap img = BitmapFactory.decodeResource(this.map.getContext().getResources(), iconList.get(position));
						mark = new Marker(img);
						this.iconCache.put(iconList.get(position), img);
					}
					feature.setIconImage(mark);
					
					if(selIconList != null && position >= 0 && position < selIconList.size()) {
						Marker selMark;
						if(this.iconCache.containsKey(selIconList.get(position))) {
							selMark = new Marker(this.iconCache.get(selIconList.get(position)));
						} else {
							Bitmap img = BitmapFactory.decodeResource(this.map.getContext().getResources(), selIconList.get(position));
							selMark = new Marker(img);
							this.iconCache.put(selIconList.get(position), img);
						}
						feature.setSelectedIconImage(selMark);
					}
				}
				
				if(styleList != null && position >= 0 && position < styleList.size()) {
					// The style is appended and then chosen by its index, numStyles - 1. Each call
					// adds another style to the feature rather than replacing one.
					feature.addStyle(styleList.get(position));
					feature.selectStyle(feature.getNumStyles() - 1);
					
					// The selected style is only applied when a normal style exists at the same
					// position.
					if(selStyleList != null && position >= 0 && position < selStyleList.size()) {
						feature.addStyle(selStyleList.get(position));
						feature.selectStyleWhenSelected(feature.getNumStyles() - 1);
					}
				}
				
				// The position is checked against the array length, so a shorter array leaves the
				// feature's segment setting as it was.
				if(drawSegments != null && position >= 0 && drawSegments.length > position) {
					feature.getGeometry().setDrawSegments(drawSegments[position]);
				}
				
				if(segmentStyles != null && position >= 0 && segmentStyles.length > position) {
					feature.getGeometry().setDrawSegmentsStyle(segmentStyles[position]);
				}
			}
		}
	}
	
	/**
	 * Handles the events received by the layer.
	 * 
	 * @param event Event thrown by the layer.
	 */
	@Override
	public boolean actionPerformed(com.android.gsl_map_lib.Event event) {
		// The scale and zoom level are read once, when the event arrives, and the background task
		// uses these values.
		double scale = this.getMap().getActualScale();
		int zoomLevel = this.getMap().getZoomLvl();
		
		// On either zoom event the scale and zoom-dependent styles of every feature are recomputed
		// off the UI thread. The map is refreshed on the UI thread afterwards.
		if(event.getType().compareTo("zoomchangedout") == 0 || event.getType().compareTo("zoomchangedin") == 0) {
			//Updates the active styles of every feature for the new scale and zoom level
			AsyncTask<Void, Void, Void> task1 = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					int nFeatures = Vector.this.getNumFeatures();
					for(int i = 0; i < nFeatures; i++) {
						Vector.this.getFeature(i).setStylesActives(scale,zoomLevel);
					}
				
					return null;
				}
			
				@Override
				protected void onPostExecute(Void result) {
					Vector.this.refresh();
				}
			};
			
			task1.execute();
		}
		
		if(this.hasScaleLimit) {
			//If the layer is visible and has arrived to his resolution limit, it will be hide.
			if(event.getType().compareTo("zoomchangedout") == 0 || event.getType().compareTo("zoomchangedin") == 0) {
				// The layer hides when the scale reaches the limit and shows again below it. For
				// example, with a limit of 50000, a scale of 50000 hides the layer and 49999 shows
				// it. The isScaleLimitHidden checks make hideLayer run only when the state
				// actually changes.
				if(!this.isScaleLimitHidden() && scale >= this.getScaleLimit()) {
					this.hideLayer(true);
				} else if(this.isScaleLimitHidden() && scale < this.getScaleLimit()) {
					this.hideLayer(false);
				}
			} else if(event.getType().compareTo("viewchanged") == 0) {
				if(!this.isScaleLimitHidden() && scale >= this.getScaleLimit()) {
					this.hideLayer(true);
				} else if(this.isScaleLimitHidden() && scale < this.getScaleLimit()) {
					this.hideLayer(false);
				}
			}
		}
		
		// Always returns false, whatever the event type.
		return false;
	}
	
	/**
	* Adds a feature to the layer
	* 
	* @param feature Adds a new feature to the features list
	* 
	*/
	public void addFeature(Feature feature) {
		//Adds to the list the new feature
		this.features.add(feature);
		// The feature is linked back to this layer before the "addfeature" event, so listeners can
		// reach the layer from the feature.
		feature.setLayer(this);
		
		//triggers addfeature event
		this.events.trigger( new Event("addfeature", feature) );
	}
	
	/**
	 * Adds a new mapTip that the layer is using.
	 * This method is used by the layer functions. It should not be executed by the developer.
	 * 
	 * @param mapTip MapTip contained in the layer.
	 * 
	 */
	public void addMapTip( MapTip mapTip ) {
		this.mapTipList.add(mapTip);
	}
	
	/**
	 * Increments the number of showing MapTips
	 * It is incremented when a MapTip is launched (even AutoPan)
	 * 
	 */
	public void addShowingMapTip() {
		this.showingMapTipCount++;
	}
	
	/**
	* Change the projection of all the features on the layer
	* 
	* @param projSRS SRS of the new projection
	* 
	*/
	@Override
	public void changeProjection(final String projSRS) {
		super.changeProjection(projSRS);
		
		//turns in all the features of the layer
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				//applies the projection change to all the features of the layer
				int nFeatures = Vector.this.features.size();
					
				for(int i = 0; i < nFeatures; i++) {
					Vector.this.features.get(i).changeProjection(projSRS);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				Vector.this.refresh();
			}
		};
			
		task.execute();
	}
	
	/**
	 * Cleans the features list from all the erased bases
	 */
	public void clearFeatureList() {
		// Only empties the list. The features are not detached from the map.
		this.features.clear();
	}
	
	/**
	* Checks if the icon is in the cache
	* 
	* @param icon Icon assigned to a feature
	* 
	* @return Return true if the icon is in the cache
	*/
	public boolean containsIcon(Bitmap icon){
		// A null icon gives false. Otherwise every cached bitmap is scanned by value.
		return (icon != null ? this.iconCache.containsValue(icon) : false);
	}
	
	/**
	* Makes the layer visible or no visible and gives the order to all the features in the layer
	* 
	* @param visible Boolean that specifies if the visibility will be set to true or false
	* 
	*/
	@Override
	public void display(boolean visible) {
		super.display(visible);
		
		if(visible == false) {
			//If there exists any mapTip showing as its associated feature belongs to this layer,
			//destroy the mapTips before unselect the features.
			if(this.mapTipList.size() > 0) {
				//Destroy the mapTips from the first position until there are no more.
				while(this.mapTipList.size() != 0) {
					// The loop only ends when the list is empty, so each destroyMapTip call must
					// take its MapTip out of mapTipList, for example through removeMapTip. If a
					// tip stays in the list, this loops forever.
					this.mapTipList.get(0).getFeature().destroyMapTip();
				}
				
				//Force to empty the list.
				this.mapTipList.clear();
			}
			
			this.unselectFeatures();
			
			// A hidden layer also stops accepting touches, and showing it turns touching back on.
			this.enableTouching(false);
		} else {
			this.enableTouching(true);
		}
	}
	
	/**
	* If the layer is visible and is being displayed in the right resolution range, it will punt the features in the canvas
	* 
	* @param canvas Hace the drawings in this canvas
	* @param Point x value of the movement on the x axis
	* @param Point y value of the movement on the y axis
	* 
	*/
	@Override
	public void draw(Canvas canvas,int pointx,int pointy) {
		//direct the call of the parent layer
		super.draw(canvas,pointx,pointy);
		
		//draws only if it should
		if(!this.visibility || !this.inRange) {
			return;
		}
		
		//Array of the selected geometries
		ArrayList<Feature> selectedFeatures = new ArrayList<Feature>();
		//Array of the selected points
		ArrayList<Feature> selectedPoints = new ArrayList<Feature>();
		//Array of the points that are not selected
		ArrayList<Feature> points = new ArrayList<Feature>();
			
		Extent maxExtent = this.map.getMaxPanExtent();
			
	    int nFeatures = this.features.size();
	    //Classify the features in lists until they are painted
	    for(int i=0; i<nFeatures; i++){
	    	// The type is matched by the simple class name, so any geometry class named "Point" is
	    	// treated as a point, and a subclass of Point with another name is not.
	    	String type = this.features.get(i).getGeometry().getClass().getSimpleName();
	    	// Drawing order, from bottom to top: unselected non-point geometries (drawn at once),
	    	// selected non-point geometries, unselected points, selected points, and finally all
	    	// labels.
	    	if(!this.features.get(i).isSelected()){
	    		if (type.compareTo("Point") == 0){
	    			points.add(this.features.get(i));
	    		}else{
	    			//Paint the not selected geometries first so the rest will appear over them
	    			this.features.get(i).draw(canvas,pointx,pointy,maxExtent);
	    		}
	    	}else{
	    		//Save the selected geometrys on an array to draw them on the end
	    		if (type.compareTo("Point") == 0){
	    			selectedPoints.add(this.features.get(i));
	    		}else{
	    			selectedFeatures.add(this.features.get(i));
	    		}
	    	}
	    }
	    
	    int nSelectedFeatures = selectedFeatures.size();
	    for(int i=0; i<nSelectedFeatures; i++){
	    	//Paint the selected geometries appear over the others
	    	selectedFeatures.get(i).draw(canvas,pointx,pointy,maxExtent);
	    }
	    
	    int nPoints = points.size();
	    for(int i=0; i<nPoints; i++){
	    	//Paint the not selected points over the rest features
	    	points.get(i).draw(canvas,pointx,pointy,maxExtent);
	    }
	    
	    int nSelectedPoints = selectedPoints.size();
	    for(int i=0; i<nSelectedPoints; i++){
	    	//Paint the selected points over the rest 
	    	selectedPoints.get(i).draw(canvas,pointx,pointy,maxExtent);
	    }
	    	    
	    // Labels are drawn in a separate final pass so that no geometry covers them.
	    int nFeature = this.features.size();
	    for(int i=0; i<nFeature; i++){
	    	//Paint the labels over all the geometries
	    	this.features.get(i).drawLabel(canvas,pointx,pointy,maxExtent);
	    }
	    
	    //Delete the list of geometries and selected geometries and the selected points of this layer
	    selectedFeatures.clear();
	    points.clear();
	    selectedPoints.clear();
	}
	
	/**
	* If the layer is visible and is being displayed in the right resolution range, it will punt the features in the canvas
	* 
	* @param canvas Hace the drawings in this canvas
	* @param Point x value of the movement on the x axis
	* @param Point y value of the movement on the y axis
	* @param Matrix matrix to apply a transformation to the bitmaps.
	* 
	*/
	@Override
	public void draw(Canvas canvas,int pointx,int pointy, Matrix matrix){
		//direct the call of the parent layer
		super.draw(canvas,pointx,pointy);
		
		//draws only if it should
		if(!this.visibility || !this.inRange) {
			return;
		}
		
		//Array of the selected geometries
		ArrayList<Feature> selectedFeatures = new ArrayList<Feature>();
		//Array of the selected points
		ArrayList<Feature> selectedPoints = new ArrayList<Feature>();
		//Array of the points that are not selected
		ArrayList<Feature> points = new ArrayList<Feature>();
			
		Extent maxExtent = this.map.getMaxPanExtent();
			
	    int nFeatures = this.features.size();
	    //Classify the features in lists until they are painted
	    for(int i=0; i<nFeatures; i++){
	    	String type = this.features.get(i).getGeometry().getClass().getSimpleName();
	    	if(!this.features.get(i).isSelected()){
	    		if (type.compareTo("Point") == 0){
	    			points.add(this.features.get(i));
	    		}else{
	    			//Paint the not selected geometries first so the rest will appear over them
	    			if(matrix != null) {
	    				this.features.get(i).draw(canvas,matrix,maxExtent);
	    			} else {
	    				this.features.get(i).draw(canvas,pointx,pointy,maxExtent);
	    			}
	    		}
	    	}else{
	    		//Save the selected geometries on an array to draw them over
	    		if (type.compareTo("Point") == 0){
	    			selectedPoints.add(this.features.get(i));
	    		}else{
	    			selectedFeatures.add(this.features.get(i));
	    		}
	    	}
	    }
	    //Paint the selected geometries over the others
	    int nSelectedFeatures = selectedFeatures.size();
	    for(int i=0; i<nSelectedFeatures; i++){
	    	if(matrix != null) {
	    		selectedFeatures.get(i).draw(canvas,matrix,maxExtent);
			} else {
				selectedFeatures.get(i).draw(canvas,pointx,pointy,maxExtent);
			}
	    }
	    
	    selectedFeatures.clear();
	    //Paint the not selected points over the geometries
	    int nPoints = points.size();
	    for(int i=0; i<nPoints; i++){
			if(matrix != null) {
				points.get(i).draw(canvas,matrix,maxExtent);
			} else {
				points.get(i).draw(canvas,pointx,pointy,maxExtent);
			}
	    }
	    
	    points.clear();
	    //Paint the selected points over the rest
	    int nSelectedPoints = selectedPoints.size();
	    for(int i=0; i<nSelectedPoints; i++){
			if(matrix != null) {
				selectedPoints.get(i).draw(canvas,matrix,maxExtent);
			} else {
				selectedPoints.get(i).draw(canvas,pointx,pointy,maxExtent);
			}
	    }
	    
	    selectedPoints.clear();
	    
	    //Paint the labels over all the geometries
	    int nFeature = this.features.size();
	    for(int i=0; i<nFeature; i++){
			// Labels always receive the matrix here, even when it is null.
			this.features.get(i).drawLabel(canvas,matrix,maxExtent);
	    }
	}

	/**
	* Enables the touching of the layer
	* 
	* @param boolean indicates if the touching is enabled
	*/
	public void enableTouching(boolean newTouching){
		this.touchingEnabled = newTouching;
	}
	
	/**
	 * Return centerInNewAddedData attribute
	 * @return centerInNewAddedData attribute
	 */
	public boolean getCenterInNewAddedData() {
		return this.centerInNewAddedData;
	}
	
	/**
	 * Returns the parameter to know if the MapTips should be destroyed when they are closed.
	 * 
	 * @return Returns true to destroy the MapTip when it is closed. False to keep the MapTip.
	 */
	public boolean getDestroyMapTipOnClose() {
		return this.destroyMapTipOnClose;
	}
	
	/**
	* Returns the feature of a position
	*
	* @param int position of the feature
	* 
	* @return Returns the feature of the position introduced as parameter. Else, return null.
	*/
	public Feature getFeature(int position) {
		// Out-of-range positions, including negative ones, give null instead of throwing.
		if(position >=0 && position < this.features.size()) {
			return this.features.get(position);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the list of mapTips that the layer is using.
	 * 
	 * @return Returns the list of mapTips that the layer is using.
	 */
	public ArrayList<MapTip> getMapTipList() {
		return this.mapTipList;
	}
	
	/**
	 * Returns the number of features in the array
	 * @return the number of features in the array
	 */
	public int getNumFeatures() {
		return this.features.size();
	}
	
	/**
	 * Retorns the number of showing MapTips
	 * 
	 * @return Returns the number of showing MapTips
	 */
	public int getShowingMapTipCount() {
		return this.showingMapTipCount;
	}
	
	/**
	* Returns touching toleranz in pixels
	* @return touching tolerance
	*/
	public int getTouchingTolerance(){
		return this.touchingTolerance;
	}
	
	/**
	 * Returns if the features of this layer are unselected when the map is touched.
	 * 
	 * @return Returns true if the features of this layer are unselected when the map is touched.
	 */
	public boolean getUnselectFeaturesOnMapClick() {
		return this.unselectFeaturesOnMapClick;
	}
	
	/**
	* Initializes the layer
	*
	*/
	public void init() {
		//Sets the type Vector by default
		this.setType("Vector");
	}
	
	/**
	* Returns if the touching is enabled in the layer
	* @return boolean indicates if the touching is enabled
	*/
	public boolean isTouchinEnabled(){
		return this.touchingEnabled;
	}
	
	/**
	 * configures the features visualization options
	 * 
	 * @param data Data or feature array to load in the layer
	 * @param attrSel Attribute of the features whose value selects the style
	 * @param styleList Visual feature and maptip configurations
	 * @param strList Names of the styles; its positions match the positions of styleList
	 * @param attrSelectable Allows to decide if the features will be selectable or not
	 * @param attrNavigable Allows to decide if the features will be navigable or not
	 * @param attrLabel Attribute that contains the label of the features
	 * @return Return true if the data has been loaded
	 */
	public boolean loadData(
			final Object data,
			final String attrSel,
			final ArrayList<FeatureTypeGraphicConf> styleList,
			final ArrayList<String> strList,
			final String attrSelectable,
			final String attrNavigable,
			final String attrLabel) {
		if(this.format != null) {
			try {
				// The Format must return an ArrayList of Feature. Any exception from the read, the
				// cast or the loop is logged and gives false. Features already added before the
				// failure stay in the layer.
				ArrayList<Feature> tempFeatures = (ArrayList<Feature>)this.format.read(data);
			
				Extent extent = null;
				
				int nFeatures = tempFeatures.size();
				
				for(int i = 0; i < nFeatures; i++) {
					Feature feature = tempFeatures.get(i);
					this.addFeature(feature);
					
					
					if(this.centerInNewAddedData && this.map != null) {
						if(feature.getGeometry() != null) {
							Extent curExtent = feature.getGeometry().getBounds();
							if(curExtent != null) {
								if(extent == null) {
									// The bounds are cloned so that widening the accumulated
									// extent does not change the first feature's own bounds.
									extent = curExtent.clone();
								} else {
									if(curExtent.getProjection().compareTo(extent.getProjection()) != 0) {
										// The bounds are cloned before reprojection so the feature
										// keeps its bounds in its own projection. They are
										// reprojected into the projection of the first extent so
										// that the min and max comparisons use one unit system.
										curExtent = curExtent.clone();
										curExtent.changeProjection(extent.getProjection());
									}
									
									if(curExtent.getMinX() < extent.getMinX())
										extent.setMinX(curExtent.getMinX());
									if(curExtent.getMinY() < extent.getMinY())
										extent.setMinY(curExtent.getMinY());
									if(curExtent.getMaxX() > extent.getMaxX())
										extent.setMaxX(curExtent.getMaxX());
									if(curExtent.getMaxY() > extent.getMaxY())
										extent.setMaxY(curExtent.getMaxY());
								}
							}
						}
					}
				}
			
				// Attribute-driven styling runs on a background thread, over every feature in the
				// layer and not only the new ones. The "dataloaded" event and the refresh happen
				// on the UI thread after it finishes, so the loadData return value does not mean
				// that styling is done.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					
					@Override
					protected Void doInBackground(Void... params) {
						int nFeatures = Vector.this.features.size();
						for(int j = 0; j < nFeatures; j++) {
							Feature feature = Vector.this.features.get(j);
							
							if(feature != null) {
								if(attrSel != null && styleList != null) {
									Vector.this.setFeatureStyle(feature, attrSel, styleList, strList);
								}
								if(attrSelectable != null) {
									Vector.this.applySelectable(feature, attrSelectable);
								}
								if(attrNavigable != null) {
									Vector.this.applyNavigable(feature, attrNavigable);
								}
								if(attrLabel != null) {
									Vector.this.applyLabel(feature, attrLabel);
								}
							}
						}
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						Vector.this.events.trigger( new com.android.gsl_map_lib.Event("dataloaded", Vector.this.name) );
						
						Vector.this.refresh();
					}
				};
				
				task.execute();
				
				if(extent != null) {
					if(!this.map.isMapLoading()) {
						// The map zooms one level out from the level that fits the extent, which
						// leaves a margin around the data. For example, if getZoomForExtent gives
						// 12, the map moves to level 11. The move is skipped while the map is
						// still loading.
						this.map.moveTo(extent.getCenter(),this.map.getZoomForExtent(extent) - 1);
					}
				}
			} catch(Exception e) {
				Log.e("[Vector]", "Exception (loadData): " + e.getMessage());
				
				return false;
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * configures the features visualization options
	 * 
	 * @param data Data or feature array to load in the layer
	 * @param attrSel Attribute of the features whose value selects the configuration
	 * @param strList Attribute values; its positions match the positions of the other lists
	 * @param attrIconNames Resource ids of the icons of the features
	 * @param attrSelIconNames Resource ids of the icons used when the features are selected
	 * @param attrStyles Styles of the features
	 * @param attrSelStyles Styles used when the features are selected
	 * @param attrSelectable Allows to decide if the features will be selectable or not
	 * @param attrNavigable Allows to decide if the features will be navigable or not
	 * @param drawSegments Whether the segments of the geometries are drawn
	 * @param styles Styles of the segments of the geometries
	 * @return Return true if the data has been loaded
	 */
	public boolean loadData(final Object data,
							final String attrSel,
							final ArrayList<String> strList,
							final ArrayList<Integer> attrIconNames,
							final ArrayList<Integer> attrSelIconNames,
							final ArrayList<Paint> attrStyles,
							final ArrayList<Paint> attrSelStyles,
							final String attrSelectable,
							final String attrNavigable,
							final boolean[] drawSegments,
							final Geometry.GeometrySegmentStyle[] styles) {
		if(this.format != null) {
			try {
				ArrayList<Feature> tempFeatures = (ArrayList<Feature>)this.format.read(data);
			
				Extent extent = null;
			
				int nFeatures = tempFeatures.size();
				for(int i = 0; i < nFeatures; i++) {
					Feature feature = tempFeatures.get(i);
					this.addFeature(feature);
					if(this.centerInNewAddedData && this.map != null) {
						if(feature.getGeometry() != null) {
							Extent curExtent = feature.getGeometry().getBounds();
							if(curExtent != null) {
								if(extent == null) {
									// The bounds are cloned so that widening the accumulated
									// extent does not change the first feature's own bounds.
									extent = curExtent.clone();
								} else {
									if(curExtent.getProjection().compareTo(extent.getProjection()) != 0) {
										// Reprojected on a clone, into the projection of the
										// first extent, as in the other loadData.
										curExtent = curExtent.clone();
										curExtent.changeProjection(extent.getProjection());
									}
									
									if(curExtent.getMinX() < extent.getMinX())
										extent.setMinX(curExtent.getMinX());
									if(curExtent.getMinY() < extent.getMinY())
										extent.setMinY(curExtent.getMinY());
									if(curExtent.getMaxX() > extent.getMaxX())
										extent.setMaxX(curExtent.getMaxX());
									if(curExtent.getMaxY() > extent.getMaxY())
										extent.setMaxY(curExtent.getMaxY());
								}
							}
						}
					}
				}
				
				if(extent != null) {
					if(!this.map.isMapLoading()) {
						this.map.moveTo(extent.getCenter(),this.map.getZoomForExtent(extent) - 1);
					}
				}
				
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						int nFeatures = Vector.this.features.size();
						for(int j = 0; j < nFeatures; j++) {
							Feature feature = Vector.this.features.get(j);
							
							if(feature != null) {
								if(attrSel != null && strList != null) {
									Vector.this.applyAttributeStyles(feature, attrSel, strList, attrIconNames, attrSelIconNames, attrStyles, attrSelStyles,drawSegments,styles);
								}
								if(attrSelectable != null) {
									Vector.this.applySelectable(feature, attrSelectable);
								}
								if(attrNavigable != null) {
									Vector.this.applyNavigable(feature, attrNavigable);
								}
							}
						}
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						Vector.this.events.trigger( new com.android.gsl_map_lib.Event("dataloaded", Vector.this.name) );
						
						Vector.this.refresh();
					}
				};
				
				task.execute();
			} catch(Exception e) {
				Log.e("[Vector]", "Exception (loadData): " + e.getMessage());
				
				return false;
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Called when the layer is removed from the Map.
	 * 
	 * Any useless object makes the link of the layer with the map should be erased in this method.
	 */
	@Override
	public void onBeforeRemove() {
		if(this.mapTipList.size() > 0) {
			//Destroy the mapTips from the first position until there are no more.
			while(this.mapTipList.size() != 0) {
				// Same rule as in display(false): destroyMapTip must remove the tip from
				// mapTipList, or this while never ends.
				this.mapTipList.get(0).getFeature().destroyMapTip();
			}
		}
		
		this.mapTipList.clear();
		// From here on mapTipList, features and iconCache are null. Any later call that uses them,
		// such as draw, addFeature or setVisibility, throws a NullPointerException.
		this.mapTipList = null;
		
		int nFeatures = this.features.size();
		
		for(int i = 0; i < nFeatures; i++) {
			// Each feature is detached from the map before the list is cleared, so the features do
			// not keep a link to the map.
			this.features.get(i).removeFromMap(this.getMap());
		}
		
		this.clearFeatureList();
		this.features = null;
		this.format = null;
		
		this.iconCache.clear();
		this.iconCache = null;
		
		super.onBeforeRemove();
	}
	
	/**
	 * Refreshes the map with the last modifications.
	 */
	@Override
	public void refresh() {
		if( this.getMap() != null ) {
			this.getMap().refreshMap();
		}
	}
	
	/**
	* Deletes a feature of the layer
	* 
	* @param feature Feature the is erased of the features list
	* 
	*/
	public void removeFeature(Feature feature) {
		this.features.remove(feature);
		
		// The feature is detached from the map even when it was not in the list.
		feature.removeFromMap(this.getMap());
		
		this.events.trigger( new Event("removefeature", feature) );
	}
	
	/**
	 * Removes a mapTip from the list.
	 * 
	 * This method can only be used by the map and by the framework. It should not be executed by the programmer.
	 * 
	 * @param mapTip MapTip to be removed.
	 */
	public void removeMapTip(MapTip mapTip) {
		this.mapTipList.remove(mapTip);
	}
	
	/**
	 * Rests one to the number of showing MapTips
	 */
	public void removeShowingMapTip() {
		// The count never goes below zero, so extra calls with no tip showing are ignored.
		if(this.showingMapTipCount > 0) {
			this.showingMapTipCount--;
		}
	}
	
	/**
	 * Sets centerInNewData attribute.
	 * 
	 * This behaviour is desable by default.
	 * If this attribute is set, when a new data is added to the layer, the map will center the data
	 * in case that it is in the new data own.
	 * 
	 * @param centerData True to center the map around the new data.
	 */
	public void setCenterInNewAddedData(boolean centerData) {
		this.centerInNewAddedData = centerData;
	}
	
	/**
	 * Sets the parameter to indicate if the MapTips should be destroyed when they are closed.
	 * 
	 * @param destroy Destroy the MapTip when the user closes it?
	 */
	public void setDestroyMapTipOnclose(boolean destroy) {
		this.destroyMapTipOnClose = destroy;
	}
	
	/**
	 * Applys an style to a feature
	 * 
	 * @param feature Feature to be styled.
	 * @param attrStyle Name of the style property added to the features.
	 * @param styleList List of style with all the possible configurations.
	 * @param strList List of names of the styles used to apply the styles to the features.
	 * 
	 */
	public void setFeatureStyle(Feature feature,
								String attrStyle,
								ArrayList<FeatureTypeGraphicConf> styleList,
								ArrayList<String> strList) {
		if(feature.getGeometry() != null && this.map != null) {
			if(styleList != null){
				//Checks if a property is selected for send the style that uses
				String type = (String)feature.getAttributeValue(attrStyle);
				if(type != null) {
					//Checks if the feature has one of the expected styles
					int position = strList.indexOf(type);
					// Values that are not found in strList are logged and the feature is left
					// unstyled.
					if(position >= 0) {
						Marker mark = null;
						
						//If it should use a particular icon, it loads this icon or gets it from the cache if it was
						//previously loaded.
						if(feature.getGeometry() instanceof com.android.gsl_map_lib.geometry.Point && styleList.get(position).getResource() != null) {
							// Icons use the same resource-id cache as applyAttributeStyles, so
							// both loaders share the decoded bitmaps.
							if(this.iconCache.containsKey(styleList.get(position).getResource())) {
								mark = new Marker(this.iconCache.get(styleList.get(position).getResource()));
							} else {
								Bitmap img = BitmapFactory.decodeResource(this.map.getContext().getResources(), styleList.get(position).getResource());
								mark = new Marker(img);
								this.iconCache.put(styleList.get(position).getResource(), img);
							}
							
							// A relative marker position takes precedence, and the pixel gravity
							// point is only used when no position is given.
							if(styleList.get(position).getResourcePosition() != null) {
								mark.setMarkerPosition(styleList.get(position).getResourcePosition());
							} else if(styleList.get(position).getResourcePixelPosition() != null) {
								mark.setGravityPoint(styleList.get(position).getResourcePixelPosition());
							}
							
							
							feature.setIconImage(mark);
						
							//A custom icon can be selected if necessary.
							if(styleList.get(position).getSelectedResource() != null) {
								if(this.iconCache.containsKey(styleList.get(position).getSelectedResource())) {
									mark = new Marker(this.iconCache.get(styleList.get(position).getSelectedResource()));
								} else {
									Bitmap img = BitmapFactory.decodeResource(this.map.getContext().getResources(), styleList.get(position).getSelectedResource());
									mark = new Marker(img);
									this.iconCache.put(styleList.get(position).getSelectedResource(), img);
								}
								
								if(styleList.get(position).getSelectedResourcePosition() != null) {
									mark.setMarkerPosition(styleList.get(position).getSelectedResourcePosition());
								} else if(styleList.get(position).getSelectedResourcePixelPosition() != null) {
									mark.setGravityPoint(styleList.get(position).getSelectedResourcePixelPosition());
								}
								
								feature.setSelectedIconImage(mark);
							}
						}
						
						//If there is a style, a paint will be added and used as the normal feature style,
						//so no scale nor zoom level associations are associated to this style.
						
						if(styleList.get(position).getStyle() != null) {
							feature.addStyle(styleList.get(position).getStyle());
							feature.selectStyle(feature.getNumStyles() - 1);
						}
						
						//Checks wether some styles are linked to an scale or to a zoom level.
						//If so this styles are added as per scale states and per zoom level states.
						if(styleList.get(position).getStylePerScaleList() != null
								|| styleList.get(position).getSelectedStylePerScaleList() != null
								|| styleList.get(position).getBorderStylePerScaleList() != null
								|| styleList.get(position).getSelectedBorderStylePerScaleList() != null
								|| styleList.get(position).getLabelStylePerScaleList() != null
								|| styleList.get(position).getSelectedLabelStylePerScaleList() != null) {
							// The current map scale is passed in so the per-scale styles start in
							// the state that matches the present view.
							double scale = this.getMap().getActualScale();
							
							if(styleList.get(position).getStylePerScaleList() != null) {
								feature.setStylePerScaleList(styleList.get(position).getStylePerScaleList(), scale);
							}
							
							if(styleList.get(position).getSelectedStylePerScaleList() != null) {
								feature.setSelectedStylePerScaleList(styleList.get(position).getSelectedStylePerScaleList(), scale);
							}
							
							if(styleList.get(position).getBorderStylePerScaleList() != null) {
								feature.setBorderStylePerScaleList(styleList.get(position).getBorderStylePerScaleList(), scale);
							}
							
							if(styleList.get(position).getSelectedBorderStylePerScaleList() != null) {
								feature.setSelectedBorderStylePerScaleList(styleList.get(position).getSelectedBorderStylePerScaleList(), scale);
							}
							
							if(styleList.get(position).getLabelStylePerScaleList() != null) {
								feature.setLabelStylePerScaleList(styleList.get(position).getLabelStylePerScaleList(), scale);
							}
							
							if(styleList.get(position).getSelectedLabelStylePerScaleList() != null) {
								feature.setSelectedLabelStylePerScaleList(styleList.get(position).getSelectedLabelStylePerScaleList(), scale);
							}
						}
						
						if(styleList.get(position).getStylePerZoomLevelList() != null
								|| styleList.get(position).getSelectedStylePerZoomLevelList() != null
								|| styleList.get(position).getBorderStylePerZoomLevelList() != null
								|| styleList.get(position).getSelectedBorderStylePerZoomLevelList() != null
								|| styleList.get(position).getLabelStylePerZoomLevelList() != null
								|| styleList.get(position).getSelectedLabelStylePerZoomLevelList() != null) {
							// The current zoom level is passed in so the per-zoom-level styles
							// start in the right state.
							int zoomLevel = this.getMap().getZoomLvl();
							
							if(styleList.get(position).getStylePerZoomLevelList() != null) {
								feature.setStylePerZoomLevelList(styleList.get(position).getStylePerZoomLevelList(), zoomLevel);
							}
							
							if(styleList.get(position).getSelectedStylePerZoomLevelList() != null) {
								feature.setSelectedStylePerZoomLevelList(styleList.get(position).getSelectedStylePerZoomLevelList(), zoomLevel);
							}
							
							if(styleList.get(position).getBorderStylePerZoomLevelList() != null) {
								feature.setBorderStylePerZoomLevelList(styleList.get(position).getBorderStylePerZoomLevelList(), zoomLevel);
							}
							
							if(styleList.get(position).getSelectedBorderStylePerZoomLevelList() != null) {
								feature.setSelectedBorderStylePerZoomLevelList(styleList.get(position).getSelectedBorderStylePerZoomLevelList(), zoomLevel);
							}
							
							if(styleList.get(position).getLabelStylePerZoomLevelList() != null) {
								feature.setLabelStylePerZoomLevelList(styleList.get(position).getLabelStylePerZoomLevelList(), zoomLevel);
							}
							
							if(styleList.get(position).getSelectedLabelStylePerZoomLevelList() != null) {
								feature.setSelectedLabelStylePerZoomLevelList(styleList.get(position).getSelectedLabelStylePerZoomLevelList(), zoomLevel);
							}
						}
						
						if(styleList.get(position).getSelectedStyle() != null) {
							feature.addStyle(styleList.get(position).getSelectedStyle());
							feature.selectStyleWhenSelected(feature.getNumStyles() - 1);
						}
						
						if(styleList.get(position).getBorderStyle() != null) {
							feature.addBorderStyle(styleList.get(position).getBorderStyle());
							feature.selectBorderStyle(feature.getNumBorderStyles() - 1);
							// Giving a border style turns border drawing on. Without one, the
							// feature's border setting is left as it was.
							feature.setDrawBorder(true);
						}
						
						if(styleList.get(position).getSelectedBorderStyle() != null) {
							feature.addBorderStyle(styleList.get(position).getSelectedBorderStyle());
							feature.selectBorderStyleWhenSelected(feature.getNumBorderStyles() - 1);
						}
						
						if(styleList.get(position).getLabelStyle() != null) {
							feature.setLabelStyle(styleList.get(position).getLabelStyle());
						}
						
						if(styleList.get(position).getLabelTextSafeMargin() != null) {
							feature.setLabelSafeMargin(styleList.get(position).getLabelTextSafeMargin());
						}
						
						if(styleList.get(position).getSelectedLabelStyle() != null) {
							feature.setLabelSelectedStyle(styleList.get(position).getSelectedLabelStyle());
						}
						
						//if it should have a mapTip
						//-If it is necessary a MapTip offset and any MapTip option, the function with the maximum parameters is called.
						//-If only a MapTip offset is necessary, this value is indicated and only any MapTip option is not necessary.
						//-If only any MapTip option is necessary, it is the only additional parameter of the function.
						//-If no additional parameter is necessary, only the content is set.
						if(styleList.get(position).getMapTipContent() != null) {
							// The widest setMapTipContent variant that has all its values present
							// is chosen, so offsets and options given as null are not passed on.
							if(styleList.get(position).getMapTipOffset() != null && styleList.get(position).getMapTipOptions() != null) {
								feature.setMapTipContent(styleList.get(position).getMapTipContent(), styleList.get(position).getMapTipOffset(), styleList.get(position).getMapTipOptions());
							} else if(styleList.get(position).getMapTipOffset() != null) {
								feature.setMapTipContent(styleList.get(position).getMapTipContent(), styleList.get(position).getMapTipOffset());
							} else if(styleList.get(position).getMapTipOptions() != null) {
								feature.setMapTipContent(styleList.get(position).getMapTipContent(), styleList.get(position).getMapTipOptions());
							} else {
								feature.setMapTipContent(styleList.get(position).getMapTipContent());
							}
						}
						
						//If the segments have to be displayed or the style of these is indicated, it is also done.
						if(styleList.get(position).getDrawGeometrySegments() != null) {
							feature.getGeometry().setDrawSegments(styleList.get(position).getDrawGeometrySegments());
						}
						
						if(styleList.get(position).getDrawGeometryStyle() != null) {
							feature.getGeometry().setDrawSegmentsStyle(styleList.get(position).getDrawGeometryStyle());
						}
						
						//Loads the settings for the touching if it is necessary.
						if(styleList.get(position).getTouchingTolerance() != null) {
							feature.setTouchingTolerance(styleList.get(position).getTouchingTolerance());
						}
						
						if(styleList.get(position).getTouchPriority() != null) {
							feature.setTouchPriority(styleList.get(position).getTouchPriority());
						}
						
						//Loads the settings for the maptip.
						if(styleList.get(position).getMaptipPositioningMode() != null) {
							feature.setMaptipPositioningMode(styleList.get(position).getMaptipPositioningMode());
						}
					} else {
						Log.e("[Vector]", "Property \"" + attrStyle + "\" not found");
					}
				}
			}
		}
	}
	
	/**
	 * Changes the format the vector layer uses to read format.
	 * 
	 * @param format New format to read the layer features
	 * 
	 */
	public void setFormat(Format format) {
		this.format = format;
	}
	
	/**
	 * Sets the Map the layer is assigned to.
	 * 
	 * Not only assigns the layer to the map but also sets the map in every feature.
	 * 
	 * @param newMap New map the layer wants to register in.
	 */
	@Override
	public void setMap(final Map newMap) {
		// This is cleared before the parent's setMap runs.
		this._activeLoadingIconControl = false;
		
		//Call the parent function
		super.setMap(newMap);
		
		//Prepares the map on the features of the layer
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Every feature is attached to the new map in the background, and the map is
				// redrawn afterwards.
				int nFeatures = Vector.this.features.size();
				for(int j = 0; j < nFeatures; j++) {
					Vector.this.features.get(j).assignToMap(newMap);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				Vector.this.refresh();
			}
		};
		
		task.execute();
	}
	
	/**
	* Sets the touching of a layer
	* 
	* @param touchingTol touching tolerance
	* 
	*/
	public void setTouchingTolerance(int touchingTol) {
		this.touchingTolerance = touchingTol;
	}
	
	/**
	 * Sets the parameter to indicate wether the features of this layer are unselected when the map is touched.
	 * 
	 * @param unselect Unselect all the features when the Map is touched?
	 */
	public void setUnselectFeaturesOnMapClick(boolean unselect) {
		// The value is copied into a final local because the anonymous task can only capture final
		// variables.
		final boolean unSelect = unselect;
		
		//Prepares the features for the layer
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The comparison and the assignment both happen on the background thread, so
				// reading unselectFeaturesOnMapClick right after this call may still give the old
				// value. Features are only updated when the value actually changes.
				if(unSelect != Vector.this.unselectFeaturesOnMapClick) {
					//If the value of the parameter changes, all the features in the layer will be changed with the new value.
					int nSize = Vector.this.getNumFeatures();
					
					for(int i = 0; i < nSize; i++) {
						Vector.this.getFeature(i).setUnselectOnMapClick(unSelect);
					}
				}
				
				Vector.this.unselectFeaturesOnMapClick = unSelect;
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				Vector.this.refresh();
			}
		};
		
		task.execute();
	}
	
	/**
	* Cambia la visibilidad a una capa
	* 
	* @param visiblityMode boolean that indicates if the layer is visible or not
	* 
	*/
	@Override
	public void setVisibility(boolean visibilityMode) {
		this.setVisibility(visibilityMode, true);
	}
	
	/**
	* Sets the layer visibility.
	* 
	* @param visibilityMode boolean that indicates if the layer is visible or not
	* @param recalculate Indicates whether the map must be refreshed when the visibility changes.
	*/
	@Override
	public void setVisibility(boolean visibilityMode, boolean recalculate) {
		//Hide the mapTips when the layer is turned off.
		if(!visibilityMode && visibilityMode != this.visibility && mapTipList.size() > 0) {
			int nSize = this.mapTipList.size();
			
			for(int i = 0; i < nSize; i++) {
				this.mapTipList.get(i).hide();
			}
		}
		
		//Refresh the whole map only in case you change the visibility of the layer and the last parameter is set so.
		//If you want to set the visibility of the layer without refreshing the map, you have to use the method
		//setVisibility(visibility, false)
		if(recalculate && this.getMap() != null && this.visibility != visibilityMode) {
			//Redraw the map
			this.getMap().refreshMap();
		}
		
		if(this.visibility != visibilityMode) {
			this.events.trigger( new Event("visibilitychanged", visibilityMode) );
		}
		
		// The field is assigned even when the value does not change, but refreshes and events only
		// happen on a change.
		this.visibility = visibilityMode;
	}
	
	/**
	* unselects the features of the layer
	* 
	*/
	public void unselectFeatures() {
		// Unselection runs on a background thread, and the refresh happens on the UI thread after
		// all features are unselected.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				int nFeatures = Vector.this.features.size();
				for(int i = 0; i < nFeatures; i++) {
					Vector.this.getFeature(i).unselect();
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				Vector.this.refresh();
			}
		};
		
		task.execute();
	}
	
	/**
	* Unselects the features in the layer except all that use the id indicated by parameter
	* 
	* @param id Identifier of the feature not wanted to be unselected
	* 
	*/
	public void unselectFeatures(final String id) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				int nFeatures = Vector.this.features.size();
				for(int i = 0; i < nFeatures; i++) {
					//compares the id with the feature
					if(id != null && Vector.this.getFeature(i).getId() != null && id.compareTo(Vector.this.getFeature(i).getId()) == 0) {
						//If the feature has this id, it should not be unselected.
						continue;
					} else {
						//If not, it will be unselected in case it was selected.
						Vector.this.getFeature(i).unselect();
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				Vector.this.refresh();
			}
		};
		
		task.execute();
	}
}
