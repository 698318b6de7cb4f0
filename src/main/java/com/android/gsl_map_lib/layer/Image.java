package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.tile.ImageTile;

import java.util.ArrayList;

/**
 * The Image class extends the base layer class (Layer) to add functionalities
 * for managing images as layers on the map.
 * Most of the functions and properties that have this class are related to
 * the calculation and display of the image in the map using an extension (called extent)
 * that specifies its coordinates in the map and its height and width
 * in pixel and world units.
 */

public class Image extends Layer
{
    //----------------------------------------------
    //    ATTRIBUTE DECLARATIONS
    //----------------------------------------------

    /**Image content associated to the layer. */
    protected Bitmap     bitmap = null;
    /** Geographic limits of the layer. */
    protected Extent	imageExtent = null;
    /** Height of the image in pixels. <b>Note:</b> the value is always converted to Integer.*/
    protected Integer	imageHeight = null;
    /** Width of the image in pixels. <br><b>Note:</b> the value is always converted to Integer.*/
    protected Integer	imageWidth = null;
    /** Tile that draws the image. */
    protected ImageTile imageTile = null;
    /** Aspect ratio between the image extent and its size in pixels. */
    protected Double    aspectRatio = null;
    /** Last zoom level of the container and the layer. */
    protected int       lastZoomLevel = 0;
    /** Resource id of the image. */
    private Integer     resourceId = null;
    /** Resolutions of the zoom levels of the layer. */
    private ArrayList<Double> resolutions = null;
    /** Number of zoom levels of the layer. */
    private Integer     zoomLevelCount = null;
    /** Offset applied to the first resolution of the zoom levels. */
    private Integer     zoomOffset = null;

    //----------------------------------------------
    //    METHODS
    //----------------------------------------------
    //----------------------------------------------
    //    CONSTRUCTOR
    //----------------------------------------------
    /**Class constructor. No parameters are needed and all properties are then set by the
     * different setters fucntions provided.*/
    public Image()
    {
       this.init(null, null, null);
    }
    /**Class constructor. Layer is initiated with the provided properties.
     * <br><code>maxResolution</code> is calculated from the parameters passed.
     * @param name	        Layer name.
     * @param imageBitmap   Bitmap to load into the layer.
     * @param imageExtent	Extent of the layer in world coordinates.
     * @param imageWidth	Width of the image in pixels.
     * @param imageHeight   Height of the image in pixels.
     **/
    public Image(String name, Bitmap imageBitmap, Extent imageExtent, int imageWidth, int imageHeight){
         super(name);
         this.init(imageExtent, imageWidth, imageHeight);
         this.setImageBitmap(imageBitmap);
    }
    //----------------------------------------------
    //    FUNCTIONS
    //----------------------------------------------
    /**Updates the aspect ratio when the image extent and size values
    * are changed. */
    private void updateAspectRatio(){
        if( this.imageExtent != null && this.imageHeight != null && this.imageHeight != 0 &&
            this.imageWidth != null && this.imageWidth != 0 ) {
            // This is the ratio of vertical to horizontal world units per pixel; 1 means square
            // pixels. Both sizes must be non-zero, otherwise the old ratio is kept.
            this.aspectRatio = (this.imageExtent.getHeight() / this.imageHeight) / (this.imageExtent.getWidth() / this.imageWidth);
            // Equals the height-per-pixel resolution: ratio times width/pixels reduces to
            // imageExtent height / imageHeight.
            this.maxResolution = this.aspectRatio * this.imageExtent.getWidth() / this.imageWidth;
        }
    }
    /**Calculates the resolutions of the layer according to the number of zoom
     * levels provided.*/
    private void computeResolutions(double start, int offset) {

        if (this.resolutions == null)
            this.resolutions = new ArrayList<Double>();
        this.resolutions.clear();
        // A positive offset starts that many halvings coarser. Example: start 8, offset 1, three
        // levels give 16, 8, 4.
        double resol = start * Math.pow(2, offset);

        for (int i = 0; i < this.zoomLevelCount; i++) {
            this.resolutions.add(resol);
            resol /= 2;
        }
    }
    /**
     * Changes the projection of the layer and of its image extent.
     * @param projCode New projection code.
     *
     **/
    @Override
    public void changeProjection(String projCode){
        imageExtent.changeProjection(projCode);
        setImageExtent(imageExtent, true);

            super.changeProjection(projCode);
            // -1 never matches a zoom level, so the next refresh rebuilds the tile position and
            // size.
            this.lastZoomLevel = -1;
    }
    /**
     * Clones the layer and its properties into a new set
     * Element.
     * @return Layer
     **/
    @Override
    public Image clone(){
        // Width and height are passed to the constructor in swapped order here; setImageBitmap
        // then resets the size from the bitmap. The clone draws its own copy of the bitmap, since
        // each layer recycles its bitmap when it is removed.
        Image image = new Image(new String(name), this.bitmap.copy(this.bitmap.getConfig(), false), this.imageExtent.clone(), this.imageHeight, this.imageWidth);
        image.maxExtent = this.maxExtent.clone();
        return image;
    }
    /** Draws the layer in the provided canvas.
     * This function is executed automatically by the Map class
     * to render the visible tiles.
     * */
    @Override
    public void draw(Canvas g, int x, int y){
    	super.draw(g, x, y);
    	//Validamos las dependencias antes de renderizar...
		if ( this.visibility && this.inRange && this.imageTile != null ) {
			this.imageTile.draw(g, x, y);
		}
    }
    /** Draws the layer in the provided canvas.
     * This function is executed automatically by the Map class
     * to render the visible tiles.
     * */
    @Override
    public void draw(Canvas g, int x, int y, Matrix transf){
    	super.draw(g, x, y);
    	//Validamos las dependencias antes de renderizar...
		if ( this.visibility && this.inRange && this.imageTile != null ) {
			this.imageTile.draw(g, x, y, transf);
		}
    }
    /**Gets the image of the layer*/
    public Bitmap getImage(){
    	return this.bitmap;
    }
    /**
     * Init all the attributes of the class.
     * @param  imExt Image extent (optional)
     * @param  w Image width (optional)
     * @param  h Image height (optional)
     */
    public void init(Extent imExt, Integer w, Integer h)
    {
            this.setType("Image");
            this.setIsBaseLayer(true);

            if (imExt != null)
                    this.imageExtent = imExt;
            if (h != null)
                    this.imageHeight = h;
            if (w != null)
                    this.imageWidth = w;
            this.updateAspectRatio();
    }
    /**Performs needed clean up operations before the layer is removed from the map.

     * */
    @Override
    public void onBeforeRemove(){
        super.onBeforeRemove();
        this.imageExtent = null;
        if(this.imageTile != null){
            this.imageTile.destroyTile();
            this.imageTile = null;
        }

        if(this.bitmap != null){
            // The bitmap is recycled, so it must not be shared with another layer still drawing
            // it.
            this.bitmap.recycle();
        }
        this.bitmap = null;
        this.resourceId = null;

        this.aspectRatio = null;
        this.imageHeight = null;
        this.imageWidth = null;

        if(this.resolutions != null){
               this.resolutions.clear();
           this.resolutions = null;
        }
        this.zoomLevelCount = null;
    }
    /** Refresh the content of the layer to reflect the context current state.
     * Creates or updates the image tile to place the image at the current
     * position and zoom level of the map.
     * */
    @Override
    public void refresh(){
        if( this.imageExtent != null && this.imageHeight != null && this.imageWidth != null && this.map != null)
        {
            boolean addTile = this.imageTile == null;
            int zoomLvl = this.getMap().getZoomLvl();
            // Size and position are only recalculated on a zoom change or first creation;
            // otherwise only the position follows the map.
            if( this.lastZoomLevel != zoomLvl || addTile ) {

                // The pixel size is taken from the extent and current resolution, replacing the
                // bitmap's own size.
                this.setTileSize();
                //Calculate the current position of the on the map and place
                Coordinates coords = new Coordinates(this.imageExtent.getMinX(), this.imageExtent.getMaxY(), this.imageExtent.getProjection());
                Pixel npixel = this.map.getPixelFromCoord(coords);

                if (addTile) {
                    this.imageTile = new ImageTile(this.imageWidth, this.imageHeight, npixel, this);
                        if (this.bitmap != null && this.imageTile.getGraphicObject() == null){
                            this.imageTile.setGraphicObject(this.bitmap);
                        this.imageTile.setPixel(npixel.clone());
                    }
                } else {
                        if (this.bitmap != null && this.imageTile.getGraphicObject() == null){
                            this.imageTile.setGraphicObject(this.bitmap);
                    }
                    this.imageTile.setPixel(npixel.clone());
                    this.imageTile.setSize(this.imageWidth, this.imageHeight);
                }

                this.lastZoomLevel = zoomLvl;
            }else{
                if(this.bitmap != null && this.imageTile.getGraphicObject() == null){
                    this.imageTile.setGraphicObject(this.bitmap);
                }
                Coordinates coords = new Coordinates(this.imageExtent.getMinX(), this.imageExtent.getMaxY(), this.imageExtent.getProjection());
                Pixel npixel = this.map.getPixelFromCoord(coords);
                this.imageTile.setPixel(npixel.clone());
            }
        }
    }
    /** Sets the content of the image to be used by the layer.
     * @param bitmap	Content of the image.
     * */
    public void setImageBitmap(Bitmap bitmap){
    	this.bitmap = bitmap;
        if(this.imageTile != null){
                this.imageTile.destroyTile();
                this.imageTile = null;
            }
        // bitmap must not be null; its size is read here before refresh.
        this.setImageSize(bitmap.getWidth(), bitmap.getHeight());
        this.refresh();
    }
    /** Sets the extent that covers the layer image in the map.
        @param imageExtent Image Extent in Geographic coordinates.
        @param force Forces the image to be assigned even if the values must not change in the update.
    */
	public void setImageExtent(Extent imageExtent, boolean force){
		// Compared by reference, so passing the same object with changed values needs force to
		// update.
		if(this.imageExtent != imageExtent || force == true){
			this.imageExtent = imageExtent;
			this.updateAspectRatio();

            if(this.zoomLevelCount != null && this.zoomLevelCount != 0)
                this.setZoomLevels(this.zoomLevelCount);
		}
	}
    /** Sets the image resource to be used by the layer.
     * @param resourceId Resource id to get the image.
     * */
    public void setImageResource(int resourceId){
            setImageResource(resourceId, null);
    }
    /** Sets the image resource to be used by the layer, decoded with the given options.
     * @param resourceId Resource id to get the image.
     * @param opt        Decoding options or null.
     * */
    public void setImageResource(int resourceId, BitmapFactory.Options opt){
            if(opt == null){
                if(this.getMap() != null && this.getMap().getContext() != null)
                {
                    if(this.resourceId == null || this.resourceId != resourceId) this.resourceId = resourceId;
                    this.setImageBitmap(BitmapFactory.decodeResource(this.getMap().getContext().getResources(), resourceId));
                }else
                    Log.e("[Layer.Image]", "No existe el mapa o el contexto no est\ufffd definido");
            }else{
                if(this.getMap() != null && this.getMap().getContext() != null)
                {
                    if(this.resourceId == null || this.resourceId != resourceId) this.resourceId = resourceId;
                    this.setImageBitmap(BitmapFactory.decodeResource(this.getMap().getContext().getResources(), resourceId, opt));
                }else
                    Log.e("[Layer.Image]", "No existe el mapa o el contexto no est\ufffd definido");
            }
    }
    /**Sets the size of the image in pixels to be used by the layer.
     *@param width  Image width in pixels.
     *@param height Image height in pixels.
     * */
	public void setImageSize(int width, int height){
        boolean change = false;
            if(this.imageHeight == null || (this.imageHeight != null && this.imageHeight != height)){
			this.imageHeight = height;
                    change = true;
            }
            if(this.imageWidth == null  || (this.imageWidth != null && this.imageWidth != width)){
                    this.imageWidth = width;
                    change = true;
            }

        //Actualiza los valores de dependencia
        if(change){
                this.updateAspectRatio();

                if(this.zoomLevelCount != null && this.zoomLevelCount != 0)
                this.setZoomLevels(this.zoomLevelCount);
        }
        if(this.imageTile != null)
            this.imageTile.setSize(this.imageWidth, this.imageHeight);
        }
    /**Sets the map to be used by the layer.*/
    @Override
    public void setMap(Map map){
        if(this.maxResolution == null && this.aspectRatio != null &&
           this.imageExtent != null && this.imageWidth != null){
            this.maxResolution = this.aspectRatio * this.imageExtent.getWidth() / this.imageWidth;
            if(this.zoomLevelCount != null && this.zoomLevelCount != 0)
                this.setZoomLevels(this.zoomLevelCount);
        }
        super.setMap(map);
        // getMap() is read after super.setMap, so map must not be null here.
        this.lastZoomLevel = getMap().getZoomLvl();
        if(this.resourceId != null){
            this.setImageResource(this.resourceId);
        }
    }
    /**
     * Sets the size of the image in screen units (pixels).
     */
    public void setTileSize()
    {
            if(this.imageExtent != null && this.map != null){
                    // Rounded up so the image never draws smaller than its extent. Example: width
                    // 1000 at resolution 3 gives 334 pixels.
                    this.imageWidth = (int) Math.ceil( this.imageExtent.getWidth() / this.map.getResolution() );
                    this.imageHeight = (int) Math.ceil( this.imageExtent.getHeight() / this.map.getResolution() );
                    this.updateAspectRatio();
            }
    }
    /** Sets the number of zoom levels to be used for the layer and the resolution
    * range. <br>The resolution sequence is used to recreate the same zooming sequence of
    * a layer using tiles.
    * */
    public void setZoomLevels(int levels){
            this.zoomLevelCount = levels;
        if(this.zoomLevelCount != 0) {
                if(this.maxResolution != null){
                    this.computeResolutions(this.maxResolution, this.zoomOffset != null ? this.zoomOffset : 0);
                    // The last, finest resolution becomes the minimum.
                    this.setMinResolution(this.resolutions.get(this.resolutions.size() - 1));
                    this.resolutionUnset = true;
                    //Update base resolutions;
                    Map map = this.getMap();
                    // Only the base layer's resolutions are pushed to the map; this assumes the
                    // map has a base layer.
                    if(map != null && map.getBaseLayer().getName().compareTo(this.getName()) == 0) {
                        map.changeResolutions(this.resolutions);
                    }
                }
        } else {
            this.resolutionUnset = true;
                this.setMinResolution(null);
            if (this.resolutions != null) {
                    this.resolutions.clear();
                this.resolutions = null;
            }
        }
    }
}
