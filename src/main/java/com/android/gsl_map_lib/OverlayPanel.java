package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.gsl_map_lib.tool.KeyListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

/**
 * Panel drawn over the map. It turns taps into map events, sends key events to its key listeners,
 * and passes touches to its touch listeners.
 */
public class OverlayPanel extends LinearLayout implements View.OnKeyListener {
	protected Map map;
	protected int dragStartX=0;
	protected int dragStartY=0;
	protected ArrayList<KeyListener> keyListeners = new ArrayList<KeyListener>();
	protected int displacementX = 0;
	protected int displacementY = 0;
	protected ArrayList<OnTouchListener> touchListeners = new ArrayList<OnTouchListener>();
	protected boolean drawingDisabled = false;
	protected boolean tapCandidate = false;
	protected boolean touchDisabled = false;
	protected boolean triggerMapClick = false;
	protected boolean consumeTouchEvent = false;
	protected Date touchDownTime = null;
	protected boolean singleTapped = false;
	protected boolean doubleTapped = false;
	protected boolean singleTapConfirmed = false;
	protected boolean panelClicked = false;
	protected boolean featureClicked = false;
	protected boolean backgroundTiled = false;
	
	protected GestureListenerExtended gestureListener = null;
	protected GestureDetector gestureDetector = null;
	protected float alpha = 0;
	protected Matrix updateMatrix = new Matrix();
	protected int offsetX = 0;
	protected int offsetY = 0;
	protected Integer backgroundResourceId = null;
	
	public OverlayPanel(Context context) {
		super(context);
		// LinearLayout skips onDraw by default. Clearing this flag lets the panel draw its own
		// content.
		setWillNotDraw(false);
		init();
		this.setFocusable(true);
		this.setOnKeyListener(this);
		this.setOnTouchListener(touchListener);
	}
	public OverlayPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		init();
		this.setFocusable(true);
		this.setOnKeyListener(this);
		this.setOnTouchListener(touchListener);
	}
	
	/* Initialization hook for subclasses, called from the constructors */
	protected void init(){
		
	}
    
	/**
	 * Add a new key event listener to the panel.
	 * 
	 * @param kl
	 *            a KeyListener object
	 */
	public void addKeyListener(KeyListener kl){
		this.keyListeners.add(kl);
	}
	public void addTouchListener(OnTouchListener tl){
		if (this.touchListeners.indexOf(tl) < 0){
			this.touchListeners.add(tl);
		}
	}
	/**
	 * Moves a listener that is already registered to the given index instead of adding it twice.
	 * The index must be within 0 and the size after removal.
	 */
	public void addTouchListener(OnTouchListener tl, int index){
		if (this.touchListeners.indexOf(tl) >= 0){
			this.touchListeners.remove(tl);
		}
		this.touchListeners.add(index, tl);
	}
	
	/**
	 * Disable panel drawing.
	 * 
	 * Marks drawing as disabled and removes the background resource, if any.
	 */
	public void disableDrawing(){
		this.drawingDisabled = true; 
		// Only a background set through the resource id is removed, so enableDrawing can restore
		// it later.
		if (this.backgroundResourceId != null){
			this.setBackgroundResource(0);
		}
	}
	
	/**
	 * Enable panel drawing.
	 * 
	 * Marks drawing as enabled and restores the background resource, if any.
	 */
	public void enableDrawing(){
		this.drawingDisabled = false;
		if (this.backgroundResourceId != null){
			this.setBackgroundResource(backgroundResourceId);
			// A newly set resource gives a new drawable, so the repeat tile mode has to be applied
			// again.
			if (this.backgroundTiled){
				this.setBackgroundRepeat();
			}
		}
	}
	
	/**
	 * Enable/disable the panel's touch events.
	 * 
	 * While touch is disabled, a tap does not trigger the map click event;
	 * instead it enables touch again.
	 * 
	 * @param touchEnabled True for enabling, false for disabling the panel's touch events 
	 */
	public void enableTouch(boolean touchEnabled){
		this.touchDisabled = ! touchEnabled;
	}
	protected Integer getBackgroundResourceId(){
		return this.backgroundResourceId;
	}
	
	/**
	 * Return the amount of pixels by which the panel was displaced in the
	 * horizontal axis.
	 * 
	 * @return the amount of pixels by which the panel was displaced in the
	 *         horizontal axis.
	 */
	public int getDisplacementX() {
		return displacementX;
	}

	/**
	 * Return the amount of pixels by which the panel was displaced in the
	 * vertical axis.
	 * 
	 * @return the amount of pixels by which the panel was displaced in the
	 *         vertical axis
	 */
	public int getDisplacementY() {
		return displacementY;
	}
	
	/**
	 * Returns true if the panel has been double-tapped.
	 * 
	 * @return True is the panel has been double-tapped, False otherwise.
	 */	
	public boolean getDoubleTapped()
	{
		return doubleTapped;
	}
	
	/**
	 * Returns true if this a panel has been tagged as currently having a click.
	 * 
	 * @return True if this a panel has been tagged as currently having a click.
	 */	
	public boolean getFeatureClicked(){
		return this.featureClicked;
	}
	
    public Map getMap (){
    	return this.map;
    }
    
	/**
	 * Return the number of registered key event listeners of the panel.
	 * 
	 * @return the number of registered key event listeners of the panel.
	 */
	public int getNumKeyListeners(){
		return this.keyListeners.size();
	}
	
	public boolean getPanelClicked()
	{
		return this.panelClicked;
	}

	/**
	 * Returns true if the panel has been tagged as being single-tap confirmed,
	 * false otherwise.
	 * 
	 * @return True if the panel has been tagged as being single-tap 
	 * 		   confirmed, false otherwise.
	 */	
	public boolean getSingleTapConfirmed() {
		return singleTapConfirmed;
	}
	
	/**
	 * Returns true if the panel has been single-tapped.
	 * 
	 * @return True is the panel has been single-tapped, False otherwise.
	 */	
	public boolean getSingleTapped(){
		return this.singleTapped;
	}
	
	/**
	 * Return a boolean indicating if the drawing operations are disabled.
	 * 
	 * @return a boolean indicating if the drawing operations are disabled.
	 */
	public boolean isDrawingDisabled(){
		return this.drawingDisabled;
	}
	
	/**
	 * Every key listener is notified. Returning false leaves the key event unconsumed for other
	 * handlers.
	 */
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		for (int i = 0; i < this.keyListeners.size(); i++) {
			this.keyListeners.get(i).onKey(keyCode, event);
		}
		return false;
	}

	  @Override
	  public boolean onTouchEvent(MotionEvent e) {
		  if (this.triggerMapClick){
			  if (e.getAction() == MotionEvent.ACTION_DOWN){
				  this.tapCandidate = true;
				  this.touchDownTime = new Date();
			  }
			  else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				  Date now = new Date();
				  // A move cancels the tap only after the map's minimum delay has passed since the
				  // down event, so small early jitter still counts as a tap. With no recorded down
				  // time, any move cancels the tap.
				  boolean checkTime = ((this.touchDownTime != null) 
						  			  && (now.getTime() - this.touchDownTime.getTime() > this.getMap().getTouchMoveDelayMinTime()))
						  			  || (this.touchDownTime == null);
				  if (checkTime){				    				  
					  this.tapCandidate = false;
				  }
			  }
			  else if (e.getAction() == MotionEvent.ACTION_UP){
				  // While touch is disabled, a confirmed tap only re-enables touch and does not
				  // fire "mapclicked".
				  if (this.tapCandidate){
					  if (! this.touchDisabled){
						  //  confirmed tap
						  if (this.getPanelClicked()){
							  // Trigger the map click event
						      this.map.getEvents().trigger(new Event("mapclicked"));
						  }
					  }
					  else
						  this.enableTouch(true);
				  }
				  // Reset the featureClicked flag
				  this.setFeatureClicked(false);
				  this.touchDownTime = null;
			  }
		  }
	      // With consumeTouchEvent false, touches fall through to the views below the panel.
	      return this.consumeTouchEvent;
	  }

	
	public void refreshPanel(){
		// Posted to the view's queue, so the panel can be refreshed from a non-UI thread.
		this.post(new Runnable(){
			public void run(){
				invalidate();
			}
		});		
	}

	
	public void removeTouchListener(OnTouchListener tl){
		if (this.touchListeners.indexOf(tl) >= 0){
			this.touchListeners.remove(this.touchListeners.indexOf(tl));
		}
	}	
		
	/**
	 * Set the panel background to repeat in both the horizontal and vertical
	 * 
	 * This property repeats the background horiziontally and vertically
	 */	
	public void setBackgroundRepeat()
	{
		Drawable bkImage = this.getBackground();
		if (bkImage != null){
			if (bkImage instanceof BitmapDrawable){
				BitmapDrawable bipBgImg = (BitmapDrawable)bkImage;
				// mutate() keeps the tile mode change on this drawable instead of a state that
				// other drawables may share.
				bipBgImg.mutate();
				bipBgImg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
		}
	}
	protected void setBackgroundResourceId(Integer id){
		this.backgroundResourceId = id;		
	}
	
	public void setBackgroundTiled(boolean backgroundTiled)
	{
		// Turning tiling off only clears the flag. The current drawable keeps its repeat mode
		// until it is replaced.
		if (backgroundTiled != this.backgroundTiled)
		{
			if (backgroundTiled) 
			{
				setBackgroundRepeat();
			} 
			
			this.backgroundTiled = backgroundTiled;
		}
	}
	
	public void setConsumeTouchEvent(boolean consumeTouchEvent) {
		this.consumeTouchEvent = consumeTouchEvent;
	}
	
	protected void setDoubleTapped(boolean tapped){
		this.doubleTapped = tapped;
	}
		
	protected void setFeatureClicked(boolean clicked){
		this.featureClicked = clicked;
	}

	public void setMap (Map map)
	{
		this.map = map;

		// register an event listener with the map so the panel knows when a feature was clicked
		ActionListener al = new ActionListener() 
		{
      	public boolean actionPerformed(Event event) {
      		if (getVisibility() == LinearLayout.VISIBLE) 
      		{
      			// This compares string references, not contents. It matches only when the event
      			// type is the same String instance as this literal.
      			if (event.getType() == "featureclicked")
      			{
      				setFeatureClicked(true);
      			}
      		}
			return false;
		}
		};	
		// Feature clicks are recorded only while the panel is visible.
		map.getEvents().register(al, "featureclicked");

		((Activity)getContext()).runOnUiThread(new Runnable() 
		{
		      public void run() 
		      {
				  gestureListener = new GestureListenerExtended();
				  gestureDetector = new GestureDetector(map.getContext(), gestureListener);
				  gestureListener.setEventDispatcher(map);
		      }
		});
	}
	protected void setPanelClicked(boolean clicked){
		this.panelClicked = clicked;
	}
	protected void setSingleTapConfirmed(boolean confirmed){
		this.singleTapConfirmed = confirmed;
	}
	protected void setSingleTapped(boolean singleTapped){
		this.singleTapped = singleTapped;
	}
	
	/*
	 * Touch listener of the panel: detects single and double taps, marks the
	 * panel as clicked and passes the event to the registered touch listeners,
	 * last registered first, until one of them handles it.
	 */
	protected OnTouchListener touchListener = new OnTouchListener() {

		// Touches are handled only while the panel is visible, and the method always returns false
		// so the view's onTouchEvent still runs.
		public boolean onTouch(View view, MotionEvent event) {
			if (getVisibility() == LinearLayout.VISIBLE)
			{
				// Reset the panel clicked flag for the panel
				setPanelClicked(false);
				
				// Capture double-tap events
		        gestureDetector.onTouchEvent(event);

		        // Double taps are taken on ACTION_DOWN and single taps on ACTION_UP, matching when
		        // GestureDetector reports each one.
		        if ((gestureListener.getDoubleTapped()) && (event.getAction() == MotionEvent.ACTION_DOWN))
		        {
		        	if (map != null)
		        	{
			        	setDoubleTapped(true);
						setPanelClicked(true);
		        	}
      		}

				// Capture single-tap events
				else if ((gestureListener.getSingleTapped()) && (event.getAction() == MotionEvent.ACTION_UP))
				{
					if (map != null)
					{
						setSingleTapped(true);
						setPanelClicked(true);
					}
				}
				
				

				// Execute first previously defined touch listeners.
				view.setTag(map.getExtent());
				// Iterates from the end, so the most recently added listener runs first and the
				// first one to return true stops the chain.
				ListIterator<OnTouchListener> iter = touchListeners.listIterator(touchListeners.size());
				boolean touchListenerProcessed = false;
				while (iter.hasPrevious() && !touchListenerProcessed) 
				{
		    	OnTouchListener tl = iter.previous();
		    		if (tl.onTouch(view, event))
				        touchListenerProcessed = true;
		        }

				// Reset the tap flags once a touch listener has handled the event
		        if (touchListenerProcessed)
		        {
		        	gestureListener.setSingleTapped(false);
		        	gestureListener.setDoubleTapped(false);
		        	gestureListener.setSingleTapConfirmed(false);
		        	
		        	if (map != null)
		        	{
				    	setSingleTapped(false);
				    	setDoubleTapped(false);
				    	setSingleTapConfirmed(false);
		        	}
		        }
		        
      			view.setTag(null);
      			
      			// Reset the tap flags for the next touch event
      			
      			gestureListener.setSingleTapped(false);
	        	gestureListener.setDoubleTapped(false);
	        	gestureListener.setSingleTapConfirmed(false);
	        	
	        	if (map != null)
	        	{
			        setSingleTapped(false);
			    	setDoubleTapped(false);
			    	setSingleTapConfirmed(false);
	        	}
				
				return false;
			}
			else
			{
				return false;
			}
		}
	};

	/**
	 * Sets the update matrix for the panel, as a copy of the given matrix.
	 */	
	public void setUpdateMatrix(Matrix matrix)
	{
		// Copied so later changes to the caller's matrix do not affect the panel.
		this.updateMatrix = new Matrix(matrix);
	}

	/**
	 * Set the panel to trigger map click events.
	 * 
	 * When enabled, a tap on the panel triggers the map's "mapclicked" event.
	 */
	public void setTriggerMapClick(boolean capture){
		this.triggerMapClick = capture;
	}

	/* Gesture listener that records single and double taps and forwards
	 * confirmed single taps to the map's events.
	 */

	class GestureListenerExtended extends GestureDetector.SimpleOnGestureListener 
	{
		private boolean singleTapped = false;
		private boolean doubleTapped = false;
		private boolean singleTapConfirmed = false;
		private Map eventDispatcher = null;

	    public boolean getDoubleTapped() {
			return this.doubleTapped;
		}
		
	    public boolean getSingleTapped() {
			return this.singleTapped;
		}
		
	    /**
	     * Returns false so GestureDetector does not treat the gesture as consumed.
	     */
	    public boolean onDoubleTap(MotionEvent e) 
	    {
	    	setDoubleTapped(true);
			return false;
		}
		
	    public boolean onSingleTapConfirmed(MotionEvent e)
	    {
			if (this.eventDispatcher != null)
				this.eventDispatcher.getEvents().trigger(new Event("singletapconfirmed", e));
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e){
	    	setSingleTapped(true);
			return false;
		}
		
		public void setDoubleTapped(boolean doubleTapped) {
			this.doubleTapped = doubleTapped;
		}
		
		public void setEventDispatcher(Map eventDispatcher) {
			this.eventDispatcher = eventDispatcher;
		}
	    
		public void setSingleTapConfirmed(boolean singleTapConfirmed) {
			this.singleTapConfirmed = singleTapConfirmed;
		}
		
		public void setSingleTapped(boolean singleTapped) {
			this.singleTapped = singleTapped;
		}
	} 
	
	
}
