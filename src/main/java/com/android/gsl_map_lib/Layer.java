/*
 * Holds the state shared by map layers: name, type, projection, extents, visibility, resolution
 * range, scale limit, strategies and an event manager. setMap binds the layer to a Map, copying
 * its projection and, if unset, its max extent, then applies the scale limit and computes inRange.
 * draw only keeps scope visibility: when the map centre leaves maxExtent the layer hides itself
 * and remembers its prior visibility, restoring it when the centre returns. setVisibility
 * refreshes the map and fires "visibilitychanged" only on a real change.
 */
package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.android.gsl_map_lib.layer.Google;

import java.util.ArrayList;

/**
 * The <code>Layer</code> class defines a base layer,
 * that will be inherited by each kind of layer (vector, raster, etc).
 */
public class Layer{

    protected String name = "";
    protected String type = "";
    protected Map map = null;
    /**
     * hiddenByScope and visibilityBeforeScope let draw hide the layer out of scope and restore the
     * exact prior visibility afterwards.
     */
    protected boolean visibility = true, hiddenByScope = false, visibilityBeforeScope = true;
    protected String projection = "EPSG:4326";
    protected Extent extent = null;
    protected Extent maxExtent;
    protected boolean loadAlwaysAllTiles = false;
    protected EventsManager events = new EventsManager();
    protected String transitionEffect = null;
    public boolean _activeLoadingIconControl = true;
    protected ArrayList<Strategy> strategies = new ArrayList<Strategy>();
    /**
     * scaleLimitHidden and visibilityBeforeScaleHide play the same role for hideLayer.
     */
    protected boolean ignored = false, hasScaleLimit = false, scaleLimitHidden = false, visibilityBeforeScaleHide = false, ignoreExtentConstraints = false;
    /**
     * Stays true until a non-null minimum resolution is set, and while true calculateInRange
     * returns true.
     */
    protected Boolean resolutionUnset = true;
    protected Double minResolution = null;
    protected Double maxResolution = null;
    protected boolean inRange = false, displayed = false, showDefaultTileOnLoadingFail = false, hideLayerIfOutScope = true;
    protected boolean isBaseLayer = false;
    protected double scaleLimit;

    /**
     * Default constructor.
     */
    public Layer(){}

    /**
     * Main constructor
     *
     *@param name - layer name
     */
    public Layer(String name){
        this.name = name;
    }

    /**
     * Adds a strategy that controls the layer behaviour.
     */
    public void addStrategy(Strategy strategy){

        this.strategies.add(strategy);
        strategy.setLayer(this);

    }

    /**
     * Checks the current resolution against the inclusive bounds, where a null bound is open; with
     * no map it returns false. For example, with min 10, max null and resolution 5, the result is
     * false. When the base layer's class is named "Google" and uses spherical Mercator, that
     * layer's resolution for the zoom level is used instead of the map's.
     */
    public boolean calculateInRange() {

        boolean res = true;

        if(!this.resolutionUnset){

            boolean googleResolutionSet = false;
            double googleResolution = 0.0;

            if (this.getMap() != null){

                if (this.getMap().getBaseLayer().getClass().getSimpleName().compareTo("Google") == 0){

                    if (((Google)this.getMap().getBaseLayer()).usesSphericalMercator()){

                        Double resolution = ((Google)this.getMap().getBaseLayer()).getMercatorResolution(this.getMap().getZoomLvl());

                        if (resolution != null){

                            googleResolutionSet = true;
                            googleResolution = resolution.doubleValue();

                        }

                    }

                }

                double res_aux = 0.0;

                if (googleResolutionSet)
                    res_aux = googleResolution;
                else
                    res_aux = this.getMap().getResolution();

                res = ((this.minResolution == null || res_aux >= this.minResolution) && (this.maxResolution == null || res_aux <= this.maxResolution));

            }
            else
                res = false;

        }

        return res;

    }

    public void changeProjection(String newProjection){

        this.projection = newProjection;

        if(this.extent != null)
            this.extent.changeProjection(newProjection);

        if(this.maxExtent != null)
            this.maxExtent.changeProjection(newProjection);

    }

    public void display(boolean value) { this.displayed = value; }

    public void draw(Canvas canvas, int imageOffsetX, int imageOffsetY){

        int centerX = Math.round(this.map.getWidth()/2);
        int centerY = Math.round(this.map.getHeight()/2);

        // The probe pixel is the map centre minus the image offset, the point now shown at the
        // centre; for example, centre (240, 400) and offset (15, -3) probe (225, 403).
        if(!this.ignoreExtentConstraints() && this.hideLayerIfOutScope()){

            if (!this.hiddenByScope && this.maxExtent != null && !this.maxExtent.contains(this.map.getCoordFromPixel(new Pixel(centerX-imageOffsetX, centerY-imageOffsetY), false))){

                this.hiddenByScope = true;
                this.visibilityBeforeScope = this.visibility;
                this.visibility = false;

            }else if(this.hiddenByScope && this.maxExtent != null && this.maxExtent.contains(this.map.getCoordFromPixel(new Pixel(centerX-imageOffsetX, centerY-imageOffsetY), false))){

                this.hiddenByScope = false;
                this.visibility = this.visibilityBeforeScope;

            }//if

        }//if

    }

    /**
     * The matrix is ignored here; only the scope check of the three-argument draw runs.
     */
    public void draw(Canvas canvas, int imageOffsetX, int imageOffsetY, Matrix matrix){

        this.draw(canvas, imageOffsetX, imageOffsetY);

    }

    public boolean getActiveLoadingIconControl(){

        return this._activeLoadingIconControl;

    }

    public EventsManager getEvents(){ return this.events; }

    /**
     * Falls back to the map's extent, converting it to this layer's projection when the two
     * differ.
     */
    public Extent getExtent(){

        if (this.extent != null)
            return this.extent;
        else{

            // set map's extent if exists
            Extent extent = this.getMap().getExtent();

            if(this.getProjection().compareTo(extent.getProjection()) != 0)
                extent.changeProjection(this.getProjection());

            return extent;

        }//if else

    }

    public boolean getInRange(){ return this.inRange; }

    public boolean getIsBaseLayer(){ return this.isBaseLayer; }

    public boolean getLoadAlwaysAllTiles(){ return this.loadAlwaysAllTiles; }

    public Map getMap(){ return this.map; }

    public String getName(){ return this.name; }

    public String getProjection(){ return this.projection; }

    /**
     * Returns -1 when no scale limit is set.
     */
    public double getScaleLimit(){ return (this.hasScaleLimit?scaleLimit:-1); }

    public boolean getShowDefaultTileOnLoadingFail(){ return this.showDefaultTileOnLoadingFail; }

    /**
     * Gets layer transition effect.
     */
    public String getTransitionEffect(){ return this.transitionEffect; }

    public String getType(){ return this.type; }

    public boolean getVisibility(){ return this.visibility; }

    /**
     * Only the first hide records visibility, so hiding twice and then unhiding still restores the
     * state before the first hide.
     */
    public void hideLayer(boolean hide){

        if(hide){

            if (!this.scaleLimitHidden)
                this.visibilityBeforeScaleHide = this.getVisibility();

            this.setVisibility(false);
            this.scaleLimitHidden = true;

        }
        else{

            this.setVisibility(this.visibilityBeforeScaleHide);
            this.scaleLimitHidden = false;

        }

    }

    public boolean hideLayerIfOutScope(){ return this.hideLayerIfOutScope; }

    public boolean ignoreExtentConstraints(){ return this.ignoreExtentConstraints; }

    public boolean isIgnored(){ return this.ignored; }

    public boolean isLoaded() { return true; }

    public boolean isScaleLimitHidden(){ return this.scaleLimitHidden; }

    /**
     * Method executed before remove the layer.
     */
    public void onBeforeRemove(){

        // Strategies are detached before the list is dropped; afterwards name, type, map,
        // projection and the resolution fields read as null.
        this.inRange = false;

        this.name = null;
        this.type = null;
        this.map = null;
        this.projection = null;
        this.extent = null;
        this.maxExtent = null;
        this.transitionEffect = null;

        int numStrategies = this.strategies.size();

        for(int t = 0; t < numStrategies; t++)
            this.strategies.get(t).removeLayer(this);

        this.strategies = null;

        this.resolutionUnset = null;
        this.minResolution = null;
        this.maxResolution = null;

    }

    /**
     * Performs a refresh action in the layer (override).
     */
    public void refresh(){}

    public void setActiveLoadingIconControl(boolean value){

        this._activeLoadingIconControl = value;

    }

    public void setExtent(Extent newExtent){

        this.extent = newExtent;

        // newExtent must be non-null; it is converted in place to the layer's projection.
        if(this.getProjection().compareTo(this.extent.getProjection()) != 0)
            this.extent.changeProjection(this.getProjection());

    }

    public void setIgnoreMaxExtentConstraints(boolean value){//allow to draw image even if it is out the layer scope (layer visibility is affected by this flag)

        ignoreExtentConstraints = value;

    }

    public void setInRange(boolean value) { this.inRange = value; }

    public void setIsBaseLayer(boolean value){ this.isBaseLayer = value; }

    /**
     * Projection and max extent come from the map before the scale check and range computation
     * that depend on the map; refresh runs last, once the range is known.
     */
    public void setMap(Map m){

        this.map = m;

        // Set the layer projection to the map projection
        this.projection = this.map.getProjection();

        // Set the layer max extent to the map max extent if undefined
        if ((this.maxExtent == null))
            this.maxExtent = this.map.getMaxExtent();

        if(this.hasScaleLimit){

            // The layer starts hidden when the map's scale is already at or above the limit.
            if(this.getMap().getActualScale() >= this.getScaleLimit())
                this.hideLayer(true);

            this.getMap().addScaleLimit(this.getScaleLimit(), this.getName());

        }

        this.inRange = this.calculateInRange();
        this.display(this.inRange);
        this.refresh();

    }

    public void setMaxExtent(Extent extent){

        this.maxExtent = extent;

    }

    /**
     * Sets the min resolution of the layer.
     * @param {Double} resolution - the resolution, null if unset
     */
    public void setMinResolution(Double resolution) {

        // A null resolution leaves resolutionUnset as it was, so once a bound has been set, range
        // checking stays active.
        if (resolution != null)
            this.resolutionUnset = false;

        this.minResolution = resolution;

        boolean oldInRange = this.inRange;
        this.inRange = this.calculateInRange();
        this.display(this.inRange);

        // Refresh runs only when the range actually flips.
        if (oldInRange != this.inRange)
            this.refresh();

    }

    public void setName(String name){ this.name = name; }

    public void setType(String type){ this.type = type; }

    public void setVisibility(boolean value){

        this.setVisibility(value, true);

    }

    /**
     * The map is refreshed before the field changes, and only when doRefresh is set and the value
     * differs; the event fires on any real change, whatever doRefresh says.
     */
    public void setVisibility(boolean value, boolean doRefresh){

        if(doRefresh && this.getMap() != null){

            if(this.visibility != value)
                this.getMap().refreshMap();

        }

        if(this.visibility != value)
            this.events.trigger(new Event("visibilitychanged", value));

        this.visibility = value;

    }

}
