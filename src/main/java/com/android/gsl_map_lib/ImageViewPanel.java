/*
 * Keeps a bitmap snapshot of the rendered map and repaints it while the map is panned or zoomed,
 * so that every layer need not be redrawn on each frame. updateView fills screenBitmap by raising
 * updatePanel and reading the drawing cache, which runs onDraw's live-drawing branch.
 * displaceImage and updateScale build a translated or scaled matrix on a background task, set
 * clearAndDrawImage, and post an invalidate, so onDraw paints the snapshot through that matrix
 * with overlay layers on top. Map events subscribed in setMap move the view on resize, drop the
 * snapshot on zoom taps and replace it with tile-load screenshots.
 */
package com.android.gsl_map_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 *
 * Extends the Android's ImageView class. This class is in the internal
 * structure of a Map. The object handles the main (bitmap) screen, offering
 * many operations for the developers.
 */

public class ImageViewPanel extends ImageView{

    /**
     * Supplies layers and view state to onDraw and updateView; assigned in setMap, which also
     * subscribes this panel to the map's events.
     */
    Map map = null;
    /**
     * When true, onDraw draws layers live instead of the stored snapshot; updateView raises it
     * only around its drawing-cache read.
     */
    boolean updatePanel = false;
    /**
     * One-shot flag raised by displaceImage and updateScale; onDraw consumes it by painting the
     * transformed snapshot once and then lowering it.
     */
    boolean clearAndDrawImage = false;
    /**
     * Snapshot painted by onDraw; setScreenBitmap recycles the bitmap it replaces.
     */
    protected Bitmap screenBitmap = null;
    /**
     * Current left and top margins of this view inside its RelativeLayout, kept in step by
     * setViewDisplacement and added into the matrices that displaceImage, updateScale and onDraw
     * build.
     */
    protected int displacementX = 0, displacementY = 0;
    float scale = 0.0f;
    /**
     * Background tasks replace this reference with a fully built Matrix, and volatile makes the
     * new reference visible to the UI thread that draws with it.
     */
    protected volatile Matrix matrix = new Matrix();
    /**
     * Displacement plus the latest pan or zoom shift, rounded; passed to overlay layers during a
     * transformed draw so that their scope check uses the moved centre.
     */
    protected int imageOffsetX = 0, imageOffsetY = 0;
    /**
     * When true, mapviewresized events leave the view where it is.
     */
    protected boolean ignoreMapSizeChanges = false;
    protected boolean drawPending = false;
    /**
     * Gates whether updatescreenshotview events may replace the snapshot.
     */
    protected boolean updateOnTileLoad = false;
    /**
     * Once raised by clear, onDraw paints nothing until setOnClear(false) is called.
     */
    protected boolean onClear = false;
    /**
     * Raised while updateView captures the view; it blocks the transformed-draw branch of onDraw
     * until the live-drawing branch has run and lowered it.
     */
    protected boolean screenshotPending = false;
    /**
     * Raised and lowered around each background matrix build, so a non-zero value read through
     * getAsyncTaskCount means a transform is still being prepared.
     */
    protected int asyncTaskCount = 0;

    public ImageViewPanel(Context context) {
        super(context);
        init();
    }

    public ImageViewPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Counts visible layers that are not base layers and whose type is neither "Vector" nor
     * "Image", returning 0 without a map; for example, a visible raster overlay, a visible vector
     * layer and a hidden raster overlay give 1. updateView uses a count above 0 to decide whether
     * to repaint this view over a Google capture.
     */
    private int getNonBaseNonVectorialLayersNumber(){

        int res = 0;

        if(this.map != null){

            int n = this.map.getNumLayers();

            for(int i=0; i<n; i++){

                if(this.map.getLayer(i).getVisibility()
                        && this.map.getLayer(i).getType().compareTo("Vector") != 0
                        && this.map.getLayer(i).getType().compareTo("Image") != 0
                        && !this.map.getLayer(i).getIsBaseLayer())
                    res++;

            }

        }

        return res;

    }

    /**
     * Hook run by every constructor; empty here.
     */
    protected void init(){

    }

    /**
     * Clears the current screen.
     */
    public void clear(){

        // The flag is raised before the visibility change, so any draw that this change triggers
        // paints nothing.
        setOnClear(true);
        setVisibility(INVISIBLE);
        clearCurrentScreen();

    }

    /**
     * Recycles and drops the snapshot, and asks for a garbage collection only when a bitmap was
     * actually released.
     */
    public void clearCurrentScreen(){

        boolean force = false;

        if (screenBitmap != null){
            screenBitmap.recycle();
            force = true;
        }

        screenBitmap = null;

        if (force)
            System.gc();

    }

    /**
     * Clears panel.
     */
    public void clearPanel(){

        // Recycles the snapshot and lowers both draw flags, so the next onDraw takes the
        // stored-panel branch, which paints nothing without a bitmap.
        setScreenBitmap(null);
        matrix.reset();
        setUpdatePanel(false);
        setClearAndDrawImage(false);
        invalidate();

    }

    /**
     * Pans the snapshot by dx, dy relative to the view's current displacement; for example,
     * displacement (10, 0) with dx 5 and dy -3 gives a translation of (15, -3) and an image offset
     * of (15, -3). onPostExecute runs on the UI thread and posts the redraw.
     */
    public void displaceImage(final double dx, final double dy){

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                asyncTaskCount++;

                // The new matrix is built apart and then set, so onDraw never reads a half-built one.
                Matrix next = new Matrix();
                next.postTranslate((float)(displacementX + dx), (float)(displacementY + dy));
                matrix = next;

                // The matrix is published before the flag, so an onDraw that sees the flag already
                // has the new transform.
                setClearAndDrawImage(true);
                setImageDisplacement(dx, dy);

                asyncTaskCount--;

                return null;

            }

            @Override
            protected void onPostExecute(Void result) {

                refreshPanel();

            }
        }.execute();

    }

    public int getAsyncTaskCount(){ return this.asyncTaskCount; }

    /**
     * Returns a copy of this view's drawing cache, or null when the cache is unavailable or an
     * exception is logged.
     */
    public Bitmap getBackgroundImage(){

        Bitmap res = null;

        try{

            this.setDrawingCacheEnabled(true);
            Bitmap orig = this.getDrawingCache();
            if(orig != null)
                res = Bitmap.createBitmap(orig);
            this.setDrawingCacheEnabled(false);

        }catch(Exception e){
            android.util.Log.e("[ImageViewPanel]", "Exception (getBackgroundImage): " + e.getMessage());
        }

        return res;

    }

    public boolean getClearAndDrawImage(){ return this.clearAndDrawImage; }

    public boolean getOnClear(){ return this.onClear; }

    public boolean getUpdateOnTileLoad(){ return this.updateOnTileLoad; }

    public boolean getUpdatePanel(){ return this.updatePanel; }

    public boolean ignoreMapSizeChanges(){ return this.ignoreMapSizeChanges; }

    /**
     * Picks one of four modes in order: nothing while clearing; the transformed snapshot plus
     * overlays once after a pan or zoom, unless a capture is pending; live drawing of base and
     * raster layers when updatePanel is set; otherwise the stored snapshot through the matrix,
     * with overlays.
     */
    @Override
    public void onDraw(Canvas canvas) {

        if(!getOnClear()){

            /*-------------------------------------*\
             displacement without destroying screen
            \*-------------------------------------*/
            if(getClearAndDrawImage() && !this.screenshotPending){

                if (this.screenBitmap != null && this.matrix != null){

                    canvas.drawBitmap(this.screenBitmap, matrix, null);

                    // The condition reduces to: the Google view is visible, or the main panel's
                    // drawing is disabled; only then are overlays painted on top here.
                    if((!this.map.googleMapsViewVisible() && this.map.getPanel().isDrawingDisabled()) || this.map.googleMapsViewVisible()){

                        int numLayers = this.map.getNumLayers();

                        for(int t = 0; t < numLayers; t++){

                            try{

                                // Overlays are "Vector" layers and non-base "Image" layers, the
                                // exact complement of the visible layers that the live-drawing
                                // branch paints.
                                if(this.map.getLayers().get(t).getVisibility()
                                        && (this.map.getLayers().get(t).getType().compareTo("Vector") == 0 || (this.map.getLayers().get(t).getType().compareTo("Image") == 0 && !this.map.getLayers().get(t).getIsBaseLayer()))){

                                    // Lifting the constraint makes Layer.draw skip its scope
                                    // check, so painting a moved image never toggles the layer's
                                    // visibility; it is restored right after.
                                    this.map.getLayers().get(t).setIgnoreMaxExtentConstraints(true);
                                    this.map.getLayers().get(t).draw(canvas, this.imageOffsetX, this.imageOffsetY, this.matrix);
                                    this.map.getLayers().get(t).setIgnoreMaxExtentConstraints(false);

                                }

                            }catch(Exception e){
                                // Each layer has its own try, so one failing layer does not stop
                                // the rest from drawing.
                                android.util.Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
                            }

                        }//for

                    }//if

                }//if

                // Lowering the flag here sends the next invalidate back to the stored-snapshot
                // branch.
                this.setClearAndDrawImage(false);

            }//if
            /*-------------------------------------*\
             draw in the panel
            \*-------------------------------------*/
            else if (getUpdatePanel()){

                // Layers are drawn with no transform, and the matrix is then rebuilt as the view's
                // displacement so that the captured snapshot later paints at the current offset.
                this.matrix.reset();

                if(!this.map.googleMapsViewVisible()){

                    if(this.map.getMainPanel().isDrawingDisabled()){

                        int numLayers = this.map.getNumLayers();

                        for(int t = 0; t < numLayers; t++){

                            try{

                                // Draws visible layers that are not "Vector", letting "Image"
                                // through only when it is a base layer.
                                if(this.map.getLayers().get(t).getVisibility()
                                    && this.map.getLayers().get(t).getType().compareTo("Vector") != 0
                                    && (this.map.getLayers().get(t).getType().compareTo("Image") != 0 || this.map.getLayers().get(t).getIsBaseLayer())){

                                    this.map.getLayers().get(t).setIgnoreMaxExtentConstraints(true);
                                    this.map.getLayers().get(t).draw(canvas, 0, 0);
                                    this.map.getLayers().get(t).setIgnoreMaxExtentConstraints(false);

                                }

                            }catch(Exception e){
                                android.util.Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
                            }

                        }//for

                    }//if

                    this.matrix.postTranslate(this.displacementX, this.displacementY);

                }else{

                    // The Google capture that updateView has just stored is painted first and the
                    // raster layers go over it, so the drawing cache combines both.
                    this.matrix.postTranslate(this.displacementX, this.displacementY);

                    //draw over google
                    if (this.screenBitmap != null && this.matrix != null)
                        canvas.drawBitmap(this.screenBitmap, matrix, null);

                    int numLayers = this.map.getNumLayers();

                    for(int w = 0; w < numLayers; w++){

                        try{

                            if(this.map.getLayers().get(w).getVisibility()
                                    && this.map.getLayers().get(w).getType().compareTo("Vector") != 0
                                    && (this.map.getLayers().get(w).getType().compareTo("Image") != 0 || this.map.getLayers().get(w).getIsBaseLayer())){

                                this.map.getLayers().get(w).setIgnoreMaxExtentConstraints(true);
                                this.map.getLayers().get(w).draw(canvas, 0, 0);
                                this.map.getLayers().get(w).setIgnoreMaxExtentConstraints(false);
                            }

                        }catch(Exception e){
                            android.util.Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
                        }

                    }//for

                }//if
                // The capture is done, so the transformed-draw branch may run again.
                this.screenshotPending = false;
            }
            else{//draw previous stored panel

                //draw the panel
                if (this.screenBitmap != null && this.matrix != null){

                    // The stored snapshot and its overlays share the same matrix, but the overlays
                    // get zero offsets.
                    canvas.drawBitmap(this.screenBitmap, this.matrix, null);

                    //draw vector overlays
                    if(this.map != null && ((!this.map.googleMapsViewVisible() && this.map.getPanel().isDrawingDisabled()) || this.map.googleMapsViewVisible())){

                        int numLayers = this.map.getNumLayers();

                        for(int u = 0; u < numLayers; u++){

                            try{

                                if(this.map.getLayers().get(u).getVisibility()
                                        && (this.map.getLayers().get(u).getType().compareTo("Vector") == 0 || (this.map.getLayers().get(u).getType().compareTo("Image") == 0 && !this.map.getLayers().get(u).getIsBaseLayer()))){

                                    this.map.getLayers().get(u).setIgnoreMaxExtentConstraints(true);
                                    this.map.getLayers().get(u).draw(canvas, 0, 0, this.matrix);
                                    this.map.getLayers().get(u).setIgnoreMaxExtentConstraints(false);

                                }

                            }catch(Exception e){
                                android.util.Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
                            }

                        }//for

                    }//if

                }//if

            }//if

        }//if

    }

    /**
     * Posts the invalidate to the view's message queue, so it can be called from a non-UI thread.
     */
    public void refreshPanel(){

        this.post(new Runnable(){

            public void run(){
                invalidate();
            }

         });

    }

    /**
     * mutate gives this drawable its own state before it is set to tile in both directions;
     * backgrounds that are not BitmapDrawable are left unchanged.
     */
    public void setBackgroundRepeat(){

        Drawable bkImage = this.getBackground();

         if(bkImage != null && bkImage instanceof BitmapDrawable){

             BitmapDrawable bitmapDrawable = (BitmapDrawable) bkImage;
             bitmapDrawable.mutate();
             bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

         }//if

    }

    public void setClearAndDrawImage(boolean value){ this.clearAndDrawImage = value; }

    public void setIgnoreMapSizeChanges(boolean value){ this.ignoreMapSizeChanges = value; }

    /**
     * Sets displacement variables
     * @param dx - displacement in the X axis
     * @param dy - displacement in the Y axis
     */
    public void setImageDisplacement(double dx, double dy){

        // Offsets are the displacement plus the rounded shift; for example, displacement (10, 0)
        // and shift (4.6, -2.4) give (15, -2).
        this.imageOffsetX = this.displacementX + (int)Math.round(dx);
        this.imageOffsetY = this.displacementY + (int)Math.round(dy);

    }

    /**
     * Each call registers one more listener for the four event types; the listener always returns
     * false.
     */
    public void setMap(Map map){

        this.map = map;

        ActionListener a = new ActionListener() {
            public boolean actionPerformed(Event e) {

                if ((e.getType().compareTo("mapviewresized") == 0)){

                    if(!ignoreMapSizeChanges()){

                        Object obj = e.getObject();

                        // The event object is cast to RelativeLayout.LayoutParams, and its margins
                        // become the view's displacement.
                        RelativeLayout.LayoutParams aux = (RelativeLayout.LayoutParams) obj;
                        setViewDisplacement(aux.leftMargin, aux.topMargin);

                    }//if
                }
                else if(e.getType().compareTo("doubletapzooming") == 0){

                    // A double-tap zoom only drops the snapshot reference, while a single-tap zoom
                    // also requests a redraw.
                    screenBitmap = null;

                }
                else if(e.getType().compareTo("tapzooming") == 0){

                    screenBitmap = null;
                    invalidate();

                }
                else if(e.getType().compareTo("updatescreenshotview") == 0){

                    // Tile-load screenshots are accepted only when the Google view is hidden and
                    // updateOnTileLoad is set.
                    if (ImageViewPanel.this.map != null && !ImageViewPanel.this.map.googleMapsViewVisible()){

                        if(getUpdateOnTileLoad()){

                            Object obj = e.getObject();
                            Bitmap bmp = (Bitmap) obj;

                            setScreenBitmapCopy(bmp);
                            invalidate();

                        }//if

                    }//if

                }//if

                return false;

            }
        };

        this.map.getEvents().register(a, "mapviewresized");
        this.map.getEvents().register(a, "doubletapzooming");
        this.map.getEvents().register(a, "tapzooming");
        this.map.getEvents().register(a, "updatescreenshotview");

    }

    public void setOnClear(boolean value){ this.onClear = value; }

    /**
     * Sets screen bitmap.
     * @param  bm - the bitmap
     */
    public void setScreenBitmap(Bitmap bm){

        // The field is switched before the old bitmap is recycled, so screenBitmap never points at
        // a recycled bitmap.
        Bitmap memToClear = this.screenBitmap;
        this.screenBitmap = bm;

        if(memToClear != null){

            memToClear.recycle();
            System.gc();

        }

    }

    /**
     * Unlike setScreenBitmap, this leaves the previous snapshot unrecycled.
     */
    public void setScreenBitmapCopy(Bitmap bm){

        Bitmap bmp = Bitmap.createBitmap(bm);
        this.screenBitmap = bmp;

    }

    public void setUpdateOnTileLoad(boolean value){ this.updateOnTileLoad = value; }

    public void setUpdatePanel(boolean value){ this.updatePanel = value; }

    public void setViewDisplacement(int x, int y){

        // Layout params are rewritten when either coordinate changes; the stored displacement
        // is updated in every case.
        if (x != this.displacementX || y != this.displacementY){

            // Margins are only set if there is a change
            RelativeLayout.LayoutParams aux = (RelativeLayout.LayoutParams) this.getLayoutParams();

            aux.leftMargin = x;
            aux.topMargin = y;

            this.setLayoutParams(aux);

        }

        this.displacementX = x;
        this.displacementY = y;

    }

    /**
     * Hiding also clears the panel, so a later show starts without the old snapshot.
     */
    public void setVisible(boolean value){

        if(value)
            this.setVisibility(VISIBLE);
        else{

            this.setVisibility(INVISIBLE);
            this.clearPanel();

        }

        invalidate();

    }

    /**
     * Zooms the snapshot by scale about (centerX, centerY): a point p maps to (p + d) * s - (s -
     * 1) * (c + d), so the centre lands on c + d, its displaced position. For example, with s = 2,
     * c = (100, 50) and d = 0, the centre goes to (200, 100) and back to (100, 50).
     */
    public void updateScale(final int centerX, final int centerY, final float scale){

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                asyncTaskCount++;

                // The new matrix is built apart and then set, so onDraw never reads a half-built one.
                Matrix next = new Matrix();
                next.postTranslate(displacementX, displacementY);
                next.postScale(scale, scale);
                next.postTranslate(-((scale-1.0f)*(centerX+displacementX)), -((scale-1.0f)*(centerY+displacementY)));
                matrix = next;

                setClearAndDrawImage(true);
                // The image offset gets the same final shift as the matrix, so overlays probe the
                // scope at the zoomed centre.
                setImageDisplacement(-((scale-1.0f)*(centerX+displacementX)), -((scale-1.0f)*(centerY+displacementY)));

                asyncTaskCount--;

                return null;

            }

            @Override
            protected void onPostExecute(Void result) {

                refreshPanel();

            }
        }.execute();

    }

    /**
     * Rebuilds the snapshot. With Google visible, it copies the Google map's drawing cache and,
     * when raster overlays exist, captures this view on top of it; otherwise it captures this view
     * drawing its layers live. Reading the drawing cache with updatePanel raised makes onDraw run
     * its live-drawing branch.
     */
    public void updateView(){

        // The bitmap panel is activated only when the Google view is hidden.
        if(this.map != null && !this.map.googleMapsViewVisible())
            this.map.activateBitmapPanel();

        if(this.getVisibility() == INVISIBLE)
            this.setVisibility(VISIBLE);

        try{

            if(this.map.googleMapsViewVisible()){

                this.map.getGoogleView().getGoogleMapObject().setDrawingCacheEnabled(true);
                Bitmap orig = this.map.getGoogleView().getGoogleMapObject().getDrawingCache();

                // A null cache makes createBitmap throw, which is handled by the catch below.
                Bitmap bmp = Bitmap.createBitmap(orig);
                this.map.getGoogleView().getGoogleMapObject().setDrawingCacheEnabled(false);

                this.matrix.reset();
                this.setScreenBitmap(bmp);

                if(this.getNonBaseNonVectorialLayersNumber() > 0){

                    this.setDrawingCacheEnabled(true);
                    this.setUpdatePanel(true);
                    this.screenshotPending = true;

                    Bitmap drawingCache = this.getDrawingCache();

                    if(drawingCache != null){

                        // The old snapshot is released only after the new capture exists, because
                        // onDraw painted it into that capture.
                        this.clearCurrentScreen();
                        this.setScreenBitmap(Bitmap.createBitmap(drawingCache));

                    }

                    this.setUpdatePanel(false);
                    this.setDrawingCacheEnabled(false);

                }

            }else{

                this.setDrawingCacheEnabled(true);
                this.setUpdatePanel(true);
                this.screenshotPending = true;

                Bitmap orig = this.getDrawingCache();

                if(orig != null){

                    this.clearCurrentScreen();
                    this.screenBitmap = Bitmap.createBitmap(orig);

                }

                this.setUpdatePanel(false);
                this.setDrawingCacheEnabled(false);

            }//if

        }catch(Exception e){

            // Both capture flags are lowered so that a failed capture does not leave onDraw stuck
            // in live-drawing mode.
            this.screenshotPending = false;
            this.setUpdatePanel(false);
            android.util.Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());

        }

    }

}
