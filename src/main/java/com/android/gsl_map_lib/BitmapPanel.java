/*
 * Renders the map's visible non-vector layers into an image view and hands that image to the map's
 * screen capture view once a tile has loaded. setMap registers a listener on the map's events:
 * "mapviewresized" moves the panel by its layout margins, and "tileloaded" marks a tile as loaded
 * and shows the panel, which leads to onDraw. onDraw runs in two passes keyed on updatePanel: the
 * capture pass builds the drawing cache, and the render pass draws the layers into it. The
 * tileListenerActive flag gates all of this and is only set when the map asks for tile updates on
 * its screen capture view.
 */
package com.android.gsl_map_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class BitmapPanel extends ImageView {
	
	/**
	 * Stays null until setMap; onDraw only reads it once tileLoaded is set, which only the
	 * listener registered in setMap can do.
	 */
	Map map = null;
	/**
	 * Chooses the onDraw branch: false means capture the screen, true means draw the layers.
	 */
	boolean updatePanel = false;
	
	protected int displacementX = 0;
	protected int displacementY = 0;
	protected Matrix matrix = new Matrix();
	
	protected int tileOffsetX = 0;
	protected int tileOffsetY = 0;
	
	/**
	 * When true, "mapviewresized" events leave the panel where it is.
	 */
	protected boolean ignoreMapSizeChanges = false;
	protected boolean tileListenerActive = false;
	
	/**
	 * Set on the UI thread by the posted "tileloaded" runnable and cleared after each capture, so
	 * one loaded tile yields one capture.
	 */
	boolean tileLoaded = false;
	
	public BitmapPanel(Context context) {
		super(context);
		init();
	}
	
	public BitmapPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BitmapPanel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    protected void init() {
	}
	
	public void activateTileListener() {
		// Stays inactive when no map is set or the map does not ask for tile updates on its screen
		// capture view.
		if (map != null && map.getUpdateTilesOnScreenCaptureView()) {
			tileListenerActive = true;
		}
	}
	
	public void clear() {
		setUpdatePanel(false);
		setVisibility(View.INVISIBLE);
	}
	
	public void deactivateTileListener() {
		tileListenerActive = false;
	}
	
	public boolean getTileListenerActive() {
		return tileListenerActive;
	}
	
	public boolean getUpdatePanel() {
		return updatePanel;
	}
	
	public boolean ignoreMapSizeChanges() {
		return ignoreMapSizeChanges;
	}
	
	public void onDraw (Canvas canvas) {
		// Draws nothing until the listener is active and a tile has loaded since the last capture.
		if (getTileListenerActive() && tileLoaded) {
			if (getUpdatePanel()) {
				matrix.reset();
				// While the map's Google Maps view is visible the layers are skipped and the
				// matrix keeps no translation.
				if (!map.googleMapsViewVisible()) {
					int numLayers = map.getNumLayers();
					for (int i = 0; i < numLayers; i ++) {
						try {		
							// Layers whose type is exactly "Vector" are left out; each layer draws
							// at offset 0,0 with its max-extent limits lifted and then restored.
							if (map.getLayers().get(i).getVisibility() && map.getLayers().get(i).getType().compareTo("Vector") != 0) {
								map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
								map.getLayers().get(i).draw(canvas, 0, 0);
								map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
							}
						}
						catch (Exception ex) {
							Log.e("[BitmapPanel]", "Exception (onDraw): " + ex.getMessage());
						}
					}
					matrix.postTranslate(displacementX,  displacementY);
				}
				setUpdatePanel(false);
			}
			else {
				// getDrawingCache builds the cache by drawing the view, which re-enters onDraw;
				// updatePanel is set to true first so that nested draw takes the layer-drawing
				// branch.
				setDrawingCacheEnabled(true);
				setUpdatePanel(true);
				Bitmap cache = getDrawingCache();
				if (cache != null && map != null && map.getMainScreenCaptureView() != null) {
					map.getMainScreenCaptureView().clearCurrentScreen();
					Bitmap newCache = Bitmap.createBitmap(cache);
					map.getMainScreenCaptureView().setScreenBitmap(newCache);
	            }
				// Once the bitmap is handed over, the cache is turned off, tileLoaded is reset and
				// the panel is hidden until the next tile loads.
				setDrawingCacheEnabled(false);
				tileLoaded = false;
				setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void setBackgroundRepeat() {
		Drawable background = getBackground();
		// mutate keeps the repeat tile mode on this drawable alone and off other drawables that
		// share its state.
		if (background != null && background instanceof BitmapDrawable) {
			((BitmapDrawable) background).mutate();
			((BitmapDrawable) background).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}
	
	public void setIgnoreMapSizeChanges(boolean ignore) {
		ignoreMapSizeChanges = ignore;
	}
	
	public void setMap(Map map) {
		this.map = map;
		
		ActionListener listener = new ActionListener () {

			@Override
			public boolean actionPerformed(Event event) {
				if (event.getType().compareTo("mapviewresized") == 0 && !ignoreMapSizeChanges()) { 
					// Expects the event payload to be the map view's RelativeLayout params; their
					// left and top margins become this panel's displacement.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) event.getObject();
					setViewDisplacement(params.leftMargin, params.topMargin);
				}
				if (event.getType().compareTo("tileloaded") == 0 && getTileListenerActive()) {
					try {
						// post runs the runnable on the UI thread, so tileLoaded and visibility
						// change there; making the panel visible is what leads to the next onDraw.
						post(new Runnable() {

							public void run() {
								try {
									tileLoaded = true;
									setVisibility(View.VISIBLE);
								}
								catch (Exception ex) {
									setVisibility(View.INVISIBLE);
									tileLoaded = false;
									setUpdatePanel(false);
								}
							}
						});
					}
					catch (Exception ex) {
						Log.e("[BitmapPanel]", "Exception (listening to 'tileloaded'): " + ex.getMessage());
					}
				}
				// Always returns false, for both event types.
				return false;
			}
			
		};
		this.map.getEvents().register(listener, "tileloaded");
		this.map.getEvents().register(listener, "mapviewresized");
	}
	
	public void setUpdatePanel(boolean update) {
		updatePanel = update;
	}
	
	public void setViewDisplacement(int x, int y) {
		// Either offset differing updates the layout; the stored displacement is updated
		// regardless.
		if(x != displacementX || y != displacementY) {
			// Assumes the parent is a RelativeLayout; any other params type fails this cast.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
			params.leftMargin = x;
			params.topMargin = y;
			
			setLayoutParams(params);
		}
		displacementX = x;
		displacementY = y;
	}
	
	public void setVisible(boolean visible) {
		if (visible) {
			setVisibility(View.VISIBLE);
		}
		else {
			setVisibility(View.INVISIBLE);
		}
		// Forces a redraw even when the visibility is unchanged.
		invalidate();
	}
	
}
