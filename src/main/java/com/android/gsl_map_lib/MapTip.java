/*
 * Shows a popup bubble tied to a map coordinate, drawn as an overlay inside the map's main view
 * and kept in place as the map moves. setMap builds the FrameLayout container, wraps the content,
 * adds this view to the map and registers one listener for drag, zoom, gesture, view-change and
 * resize events. It reads content, feature, closeOnClick and drawOnTop, so those must be set
 * before it runs. The listener only flips flags and requests frames; dispatchDraw runs
 * updateContent on each frame to finish the first layout, recentre the map when the bubble would
 * be clipped, and step through delayed view changes. show, hide and destroy post their work to the
 * view's queue and keep the map's overlay and visible-tip counts balanced.
 */
package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.graphicobject.Marker;

public class MapTip extends RelativeLayout {
	/**
	 * Params for this whole view inside the main view. The constructor creates them at
	 * wrap-content and 0,0, and setMap and the resize event size them to the map.
	 */
	private LayoutParams mapTipLayoutParams = null;
	private Coordinates anchor = null;
	private Map map = null;
	private boolean drawContent = true;
	/**
	 * Measured size of the container, null until the first initialization pass. redraw subtracts
	 * these to lift the bubble above the anchor and centre it.
	 */
	private Integer contentWidth = null;
	private Integer contentHeight = null;
	/**
	 * Any offset may be null through setOffsetValues, and redraw then skips it.
	 */
	private Integer offsetTop = null;
	private Integer offsetBottom = null;
	private Integer offsetLeft = null;
	private Integer offsetRight = null;
	/**
	 * The margins redraw last wrote. updateContent compares them with the applied params to know
	 * when layout has caught up.
	 */
	private Integer lastTopMargin = null;
	private Integer lastLeftMargin = null;
	/**
	 * Set by redraw in container mode when the anchor leaves the view extent. While it is set,
	 * updateContent's main branch and the drag handling do nothing.
	 */
	private boolean outOfExtent = false;
	private boolean drawOnTop = true;
	private boolean closeOnClick = false;
	private boolean closeOnMapClick = true;
	/**
	 * True from setMap until the container reports a stable size. While it is set and the size is
	 * unknown, redraw places the bubble at pixel 0,0.
	 */
	private boolean pendingInit = false;
	private boolean needsRelayout = false;
	private Feature feature = null;
	private View container = null;
	private View content = null;
	private boolean hidden = false;
	/**
	 * Asks the next frame to make the container visible. In the recentre path it instead marks
	 * that the map move is done and the final redraw is due.
	 */
	private boolean needsRefresh = false;
	/**
	 * Stops zoom and extent events from redrawing while the map is being moved for a recentre or a
	 * delayed view change.
	 */
	private boolean changingView = false;
	/**
	 * Id carried by delayedchangeview. It is passed back in continueviewchange once the map's
	 * overlay count reaches zero.
	 */
	private String continueViewId = null;
	private boolean viewChanging = false;
	private ActionListener eventListener = null;
	/**
	 * When true, setMap and show fire forceclosemaptip before this tip is added.
	 */
	private boolean exclusive = true;
	private boolean adjustToGeometry = false;
	/**
	 * Set for drawOnTop tips when they are shown; the next full redraw checks whether the map must
	 * be moved so the bubble fits.
	 */
	private boolean pendingCenter = false;
	/**
	 * Map centre chosen by redraw for a recentre. updateContent moves the map there while
	 * drawContent is false.
	 */
	private Coordinates pendingCoordinates = null;
	/**
	 * Gesture code set by the listener: 1 begin, 2 moving, 3 end, 4 delayed view change, 5 view
	 * changed. getStatus and getLastStatus map these to names, and 0 means none.
	 */
	private int status = 0;
	private int lastStatus = 0;
	private Context context;

	public MapTip(Context context, Coordinates anchor, int offsetTop, int offsetLeft, int offsetBottom, int offsetRight) {
		super(context);
		this.context = context;
		this.anchor = anchor;
		this.offsetTop = offsetTop;
		this.offsetBottom = offsetBottom;
		this.offsetLeft = offsetLeft;
		this.offsetRight = offsetRight;
		// Nothing is attached here; the tip appears only after setMap.
		this.setLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}

	/**
	 * The context is cast to Activity, so the tip needs an Activity context. The invalidation
	 * leads to dispatchDraw and then updateContent, which is how every later step is scheduled.
	 */
	private void invalidateOnUiThread() {
		((Activity) this.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MapTip.this.invalidate();
			}
		});
	}

	/**
	 * The per-frame step. invalidate is true when called from drawing and false from
	 * delayedchangeview; it decides whether releasing the last overlay element requests another
	 * frame or fires continueviewchange at once.
	 */
	private void updateContent(boolean invalidate) {
		if (this.getDrawContent() && !this.outOfExtent) {

			if (!this.viewChanging) {

				if (this.container != null) {

					if (this.pendingInit) {
						
						// The previous size is kept so the layout counts as settled only once the
						// measured size stops changing between frames.
						final Integer previousWidth = this.contentWidth;
						final Integer previousHeight = this.contentHeight;
						this.contentWidth = this.container.getWidth();
						this.contentHeight = this.container.getHeight();

						RelativeLayout.LayoutParams layoutParams;

						// In drawOnTop mode the whole view is moved, so its own params hold the
						// margins; otherwise only the container is placed.
						if (!this.drawOnTop) {
							layoutParams = (RelativeLayout.LayoutParams) this.container.getLayoutParams();
						}
						else {
							layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
						}

						final int topMargin = layoutParams.topMargin;
						final int leftMargin = layoutParams.leftMargin;

						// Relayout while the size is zero, on the first measure (previous null),
						// when both dimensions changed since the last frame, or while a relayout
						// is still owed. Example: frame one has previous null and redraws; a later
						// frame measuring 200x100 again, with nothing owed, takes the branch
						// below.
						if (((this.contentWidth == 0) && (this.contentHeight == 0)) ||
								previousWidth == null || previousHeight == null || (previousWidth != null && this.contentWidth.intValue() != previousWidth.intValue() && previousHeight != null && this.contentHeight.intValue() != previousHeight.intValue()) ||
								this.needsRelayout) {
							redraw();
							invalidateOnUiThread();
							// Cleared only once the margins read back equal what redraw last
							// wrote, meaning the layout pass has caught up; until then another
							// frame is requested. A redraw that wrote none leaves nothing to wait for.
							this.needsRelayout = this.lastTopMargin != null && !(topMargin == this.lastTopMargin && leftMargin == this.lastLeftMargin);
						}
						else if (this.pendingInit) {
							// pendingInit is cleared first so this redraw uses the anchor's real
							// pixel and may recentre and show the container.
							this.pendingInit = false;
							redraw();
						}
					}
					else {
						// While the feature's layer is ignored, frames keep being requested and
						// the container is not shown.
						if ((this.getFeature() != null) && (this.getFeature().getLayer() != null) && this.getFeature().getLayer().isIgnored()) {
							invalidateOnUiThread();
						}
						else {
							if((this.getFeature() != null) && (this.getFeature().getLayer() != null) && !this.getFeature().getLayer().isIgnored()) {
								if(this.needsRefresh) {
									if(!this.hidden) this.container.setVisibility(View.VISIBLE);
									this.needsRefresh = false;
								}
							}
						}
					}
				}
			}
			else {
				
				// During a delayed view change each pass calls removeOverlayedElement once. When
				// the count reaches zero, the saved id goes out in continueviewchange, either
				// directly or, when called from drawing, one frame later through the else branch.
				if(this.map.getOverlayedElements() > 0) {
				
					this.map.removeOverlayedElement();
					
					if(this.map.getOverlayedElements() == 0) {
						if(invalidate) invalidateOnUiThread();
						else if(this.continueViewId != null && this.map.getEvents() != null) this.map.getEvents().trigger(new Event("continueviewchange", this.continueViewId));
					}
				}
				else if(this.continueViewId != null && this.map.getEvents() != null) this.map.getEvents().trigger(new Event("continueviewchange", this.continueViewId));
			}
		}
		else if(!this.getDrawContent()){
			// Recentring takes two frames. The first moves the map to pendingCoordinates and sets
			// needsRefresh; the second redraws at the new pixel, clears the target, re-enables
			// drawing and requests the frame that shows the container.
			if(this.pendingCoordinates != null) {
				if(!this.needsRefresh) {
					this.map.moveTo(this.pendingCoordinates);
					this.needsRefresh = true;
					invalidateOnUiThread();
					
					if(this.map.getEvents() != null) this.map.getEvents().trigger(new Event("movedfrommaptip"));
				} 
				else {
					this.redraw();
					this.pendingCoordinates = null;
					this.setDrawContent(true);
					this.changingView = false;
					this.needsRefresh = true;
					invalidateOnUiThread();
				}
			}				
		}
	}

	/**
	 * Posted so it runs on the UI thread after queued work. If the tip is still shown, it first
	 * undoes the counts added by setMap or show. It then detaches the content, container, this
	 * view and the listener; map is used unconditionally, so setMap must have run.
	 */
	public void destroy() {

		final MapTip tip = this;

		this.post(new Runnable() {
			public void run() {
				if(!MapTip.this.hidden){
					MapTip.this.map.removeOverlayedElement();
					if(MapTip.this.feature != null && MapTip.this.feature.getLayer() != null) MapTip.this.feature.getLayer().removeShowingMapTip();
					MapTip.this.map.removeMapTipVisible(tip);
				}
				
				if (MapTip.this.container != null && MapTip.this.content != null) {
					((FrameLayout) MapTip.this.container).removeView(MapTip.this.content);
					MapTip.this.content = null;
				}

				if (MapTip.this.map != null && MapTip.this.container != null) {
					MapTip.this.map.getMainView().removeView(MapTip.this.container);
					MapTip.this.container = null;
				}

				MapTip.this.map.getMainView().removeView(tip);
				
				if(MapTip.this.eventListener != null && MapTip.this.map.getEvents() != null) MapTip.this.map.getEvents().unregister(MapTip.this.eventListener);
			}
		});

	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		// Runs before the children draw, so each invalidation advances the tip's state once.
		this.updateContent(true);
		super.dispatchDraw(canvas);
	}

	/**
	 * @return the anchor
	 */
	public Coordinates getAnchor() {
		return anchor;
	}

	/**
	 * @return the closeOnMapClick
	 */
	public boolean getCloseOnMapClick() {
		return closeOnMapClick;
	}

	/**
	 * @return the content
	 */
	public View getContent() {
		return content;
	}

	/**
	 * @return the drawContent
	 */
	public boolean getDrawContent() {
		return drawContent;
	}

	/**
	 * @return the feature
	 */
	public Feature getFeature() {
		return feature;
	}

	/**
	 * @return the lastStatus
	 */
	public String getLastStatus() {
		// Any code other than 1 to 5 reports NONE.
		String status = "NONE";

		switch (this.lastStatus) {
		case 1:
			status = "BEGINGESTURE";
			break;
		case 2:
			status = "MOVINGGESTURE";
			break;
		case 3:
			status = "ENDGESTURE";
			break;
		case 4:
			status = "CHANGINGVIEW";
			break;
		case 5:
			status = "CHANGEDVIEW";
			break;
		default:
			break;
		}
		return status;
	}

	/**
	 * @return the mapTipLayoutParams
	 */
	public LayoutParams getMapTipLayoutParams() {
		return mapTipLayoutParams;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		// Same mapping as getLastStatus. beginzooming gives 1, while mapgesturezooming counts as
		// moving and gives 2.
		String status = "NONE";

		switch (this.status) {
		case 1:
			status = "BEGINGESTURE";
			break;
		case 2:
			status = "MOVINGGESTURE";
			break;
		case 3:
			status = "ENDGESTURE";
			break;
		case 4:
			status = "CHANGINGVIEW";
			break;
		case 5:
			status = "CHANGEDVIEW";
			break;
		default:
			break;
		}
		return status;
	}

	/**
	 * @return the viewVisibility
	 */
	public boolean getViewVisibility() {
		return this.container.getVisibility() == View.VISIBLE;
	}

	/**
	 * The hidden guard means repeated calls lower the map counts only once. The container is kept
	 * so show can reuse it.
	 */
	public void hide() {
		if (this.container != null) {

			final MapTip tip = this;
			
			this.post(new Runnable() {
				@Override
				public void run() {
					if(!MapTip.this.hidden){
						MapTip.this.hidden = true;
						MapTip.this.container.setVisibility(View.INVISIBLE);
						MapTip.this.map.removeOverlayedElement();
						MapTip.this.feature.getLayer().removeShowingMapTip();
						MapTip.this.map.removeMapTipVisible(tip);						
					}
				}
			});
		}
	}

	public boolean isInViewRange() {
		int top = this.getTop();
		int bottom = this.getBottom();
		int left = this.getLeft();
		int right = this.getRight();
		int mapHeight = this.map.getActualHeight();
		int mapWidth = this.map.getActualWidth();

		// True when the top or bottom edge lies within the map height and the left or right edge
		// lies within its width. Example: on a 480x800 map, left -50, right 150, top 100 is in
		// range through the right edge.
		return ((top >= 0 && top < mapHeight) && ((left >= 0 && left < mapWidth) || (right >= 0 && right < mapWidth)))
				|| ((bottom > 0 && bottom <= mapHeight) && ((left >= 0 && left < mapWidth) || (right >= 0 && right < mapWidth)));
	}

	public boolean isVisible() {
		return !this.hidden;
	}

	// NOTE: If this function is not redefined, the map won't
	// allow you to draw bigger MapTips that the original view.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// Only grows a dimension, forcing EXACTLY. Example: a 480 width spec with params width 600
		// becomes exactly 600.
		if (this.mapTipLayoutParams != null) {
			if (this.mapTipLayoutParams.width > width) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(mapTipLayoutParams.width, MeasureSpec.EXACTLY);
			}

			if (this.mapTipLayoutParams.height > height) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(mapTipLayoutParams.height, MeasureSpec.EXACTLY);
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void redraw() {
		// Without an anchor or map, or while hidden, the container is only made invisible (the
		// final else).
		if (this.anchor != null && this.map != null && !this.hidden) {
			if (this.container != null) {
				Pixel pixel;

				// During initialization with no usable size yet, the container is put at the
				// origin so it can be measured wherever the anchor lies.
				if (this.pendingInit && ((this.contentHeight == null && this.contentWidth == null) || (this.contentHeight != null && this.contentWidth != null && (this.contentHeight == 0 || this.contentWidth == 0)))) {
					pixel = new Pixel(0, 0);
				}
				else {
					pixel = this.map.getPixelFromCoord(this.anchor);
				}

				// The panel margins convert map pixels into main-view coordinates.
				final int mapTop = ((RelativeLayout.LayoutParams) this.map.getPanel().getLayoutParams()).topMargin;
				final int mapLeft = ((RelativeLayout.LayoutParams) this.map.getPanel().getLayoutParams()).leftMargin;
				final int mapWidth = this.map.getWidth();
				final int mapHeight = this.map.getHeight();

				if (this.drawOnTop) {
					// set MapTip position
					this.mapTipLayoutParams.topMargin = pixel.getY() + mapTop;
					// The bubble's bottom ends offsetTop below the anchor and is centred on it.
					// Example: pixel (200,300), mapTop 50, mapLeft 0, offsetTop 10, offsetLeft 0,
					// size 160x120 gives top 300+50+10-120 = 240 and left 200-80 = 120.
					if (this.offsetTop != null) this.mapTipLayoutParams.topMargin += this.offsetTop;
					if (this.contentHeight != null) this.mapTipLayoutParams.topMargin -= this.contentHeight;
					this.mapTipLayoutParams.leftMargin = pixel.getX() + mapLeft;

					if (this.offsetLeft != null) this.mapTipLayoutParams.leftMargin += this.offsetLeft;
					if (this.contentWidth != null) this.mapTipLayoutParams.leftMargin -= this.contentWidth / 2;

					// When the view's far edge passes the map, the opposite margin is set to that
					// edge's coordinate; otherwise it is zero.
					int rightPoint = this.mapTipLayoutParams.leftMargin + this.mapTipLayoutParams.width;
					int bottomPoint = this.mapTipLayoutParams.topMargin + this.mapTipLayoutParams.height;

					if (rightPoint > mapWidth) {
						this.mapTipLayoutParams.rightMargin = this.mapTipLayoutParams.leftMargin + this.mapTipLayoutParams.width;
					}
					else {
						this.mapTipLayoutParams.rightMargin = 0;
					}

					if (bottomPoint > (mapHeight + mapTop)) {
						this.mapTipLayoutParams.bottomMargin = this.mapTipLayoutParams.topMargin + this.mapTipLayoutParams.height;
					}
					else {
						this.mapTipLayoutParams.bottomMargin = 0;
					}

					// Graphic displays should put the MapTip on top of the marker
					Feature feature = this.getFeature();
					if (feature != null) {
						// For point features drawn with a graphic, the bubble is raised by the
						// gravity point's y so it sits above the symbol rather than at the anchor
						// pixel.
						if (this.adjustToGeometry && feature.getGeometry().getType().compareTo("Point") == 0) {
							Marker marker = feature.getCurrentMarker();

							if (marker != null && marker.getGraphic() != null) {
								Pixel gravityPoint = marker.getGravityPoint();
								int adjust = (gravityPoint != null) ? gravityPoint.getY() : 0;
								this.mapTipLayoutParams.topMargin -= adjust;
							}
						}
					}

					this.lastTopMargin = this.mapTipLayoutParams.topMargin;
					this.lastLeftMargin = this.mapTipLayoutParams.leftMargin;

					this.setLayoutParams(this.mapTipLayoutParams);

					// Recentring and showing happen only after initialization and while drawing is
					// allowed.
					if (this.container != null && !this.pendingInit && this.getDrawContent()) {
						if (this.pendingCenter) {

							// Deltas are how far the bubble must move to fit inside the map.
							// Example: topMargin 20 with mapTop 50 gives deltaY 30; leftMargin -40
							// gives deltaX 40.
							int deltaX = 0;
							int deltaY = 0;
							if (this.mapTipLayoutParams.topMargin < mapTop) {
								deltaY = -(this.mapTipLayoutParams.topMargin - mapTop);
							}
							else if ((this.mapTipLayoutParams.topMargin + this.contentHeight) > (this.map.getHeight() + mapTop)) {
								deltaY = (this.map.getHeight() + mapTop) - (this.mapTipLayoutParams.topMargin + this.contentHeight);
							}

							if (this.mapTipLayoutParams.leftMargin < 0) {
								deltaX = -(this.mapTipLayoutParams.leftMargin);
							}
							else if ((this.mapTipLayoutParams.leftMargin + this.contentWidth) > mapWidth) {
								deltaX = mapWidth - (this.mapTipLayoutParams.leftMargin + this.contentWidth);
							}

							this.pendingCenter = false;

							if (deltaX != 0 || deltaY != 0) {
								// Center the map
								final Pixel centerPixel = this.map.getPixelFromCoord(this.map.getCenter());
								// The new centre is the old centre pixel minus the deltas, so
								// moving the map there shifts its content by the deltas and brings
								// the bubble inside.
								final Coordinates coordOffset = this.map.getCoordFromPixel(new Pixel(centerPixel.getX() - deltaX, centerPixel.getY() - deltaY), false);

								// The container stays hidden and drawing stops while updateContent
								// carries out the move over the next two frames.
								this.setDrawContent(false);
								this.changingView = true;
								this.container.setVisibility(INVISIBLE);
								this.pendingCoordinates = coordOffset;
								this.needsRefresh = false;
								this.invalidateOnUiThread();
							}
						}
						// When a recentre is pending, updateContent's second stage shows the
						// container instead.
						if(this.pendingCoordinates == null) {
							if((this.getFeature() != null) && (this.getFeature().getLayer() != null) && this.getFeature().getLayer().isIgnored()) {
								this.needsRefresh = true;
								this.invalidateOnUiThread();
							}
							else {
								if(!this.hidden) this.container.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				else{
					// Container mode: the container is placed only while the anchor lies in the
					// view extent; otherwise it is flagged out of extent and left where it is.
					if (this.map.getViewExtent().contains(this.anchor) && pixel != null) {
						this.outOfExtent = false;

						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.container.getLayoutParams();
						if (layoutParams == null) layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.leftMargin = pixel.getX();
						layoutParams.topMargin = pixel.getY() + mapTop;
						String position = "MIDDLE";

						// Horizontal choice: centred when half the width fits on both sides,
						// starting at the anchor near the left edge, ending at it near the right.
						// Example: width 200, mapLeft 0, map width 480: x 50 is LEFT, x 300 is
						// MIDDLE with left 200, x 400 is RIGHT with left 200 plus offsetRight.
						if (this.contentWidth != null) {
							if (layoutParams.leftMargin > ((this.contentWidth / 2) + mapLeft) && layoutParams.leftMargin < (mapWidth - (this.contentWidth / 2))) {
								position = "MIDDLE";
								layoutParams.leftMargin -= this.contentWidth / 2;
							}
							else if (layoutParams.leftMargin <= ((this.contentWidth / 2) + mapLeft)) {
								position = "LEFT";
								if (this.offsetLeft != null) layoutParams.leftMargin += this.offsetLeft;
							}
							else if (layoutParams.leftMargin >= (mapWidth - (this.contentWidth / 2))) {
								position = "RIGHT";
								layoutParams.leftMargin -= this.contentWidth;
								if (this.offsetRight != null) layoutParams.leftMargin += this.offsetRight;
							}
						}

						if (this.contentHeight != null) layoutParams.topMargin -= this.contentHeight;
						if (this.offsetTop != null) layoutParams.topMargin += this.offsetTop;

						// If the bubble would rise above the map, it is flipped below the anchor
						// by offsetBottom and takes the below-anchor background for its position.
						if (layoutParams.topMargin < mapTop) {
							layoutParams.topMargin = pixel.getY() + mapTop;
							if (this.offsetBottom != null) layoutParams.topMargin += this.offsetBottom;
							if (this.content != null) {
								if (position.compareTo("MIDDLE") == 0) this.content.setBackgroundResource(this.map.getContext().getResources().getIdentifier("bub_dc", "drawable", map.getContext().getPackageName()));
								else if (position.compareTo("LEFT") == 0) this.content.setBackgroundResource(this.map.getContext().getResources().getIdentifier("bub_dl", "drawable", map.getContext().getPackageName())); 
								else this.content.setBackgroundResource(this.map.getContext().getResources().getIdentifier("bub_dr", "drawable", map.getContext().getPackageName()));
							}
						}
						else {
							// Above the anchor, the background matching the horizontal position is
							// used.
							if (this.content != null) if (position.compareTo("MIDDLE") == 0) this.content.setBackgroundResource(this.map.getContext().getResources().getIdentifier("bub_uc", "drawable", map.getContext().getPackageName())); 
							else if (position.compareTo("LEFT") == 0) this.content.setBackgroundResource(this.map.getContext().getResources().getIdentifier("bub_ul", "drawable", map.getContext().getPackageName())); 
							else this.content.setBackgroundResource(this.map.getContext().getResources().getIdentifier("bub_ur", "drawable", map.getContext().getPackageName()));
						}

						this.lastTopMargin = layoutParams.topMargin;
						this.lastLeftMargin = layoutParams.leftMargin;

						this.container.setLayoutParams(layoutParams);

						if (this.container != null && !this.pendingInit && this.getDrawContent()) {
							if((this.getFeature() != null) && (this.getFeature().getLayer() != null) && this.getFeature().getLayer().isIgnored()) {
								this.needsRefresh = true;
								this.invalidateOnUiThread();
							}
							else {
								if(!this.hidden) this.container.setVisibility(View.VISIBLE);
							}
						}
					}
					else {
						if (!this.outOfExtent) {
							this.outOfExtent = true;
						}
					}
				}
			}
		}
		else if (this.container != null) {
			this.container.setVisibility(INVISIBLE);
		}
	}

	/**
	 * @param adjustToGeometry
	 *            the adjustToGeometry to set
	 */
	public void setAdjustToGeometry(Boolean adjustToGeometry) {
		// A null argument leaves the current value; the other Boolean setters here behave the same
		// way.
		if (adjustToGeometry != null) {
			this.adjustToGeometry = adjustToGeometry;
		}
	}

	/**
	 * @param closeOnClick
	 *            the closeOnClick to set
	 */
	public void setCloseOnClick(Boolean closeOnClick) {
		// Read only when setMap builds the container, so a later change does not alter click
		// handling.
		if (closeOnClick != null) {
			this.closeOnClick = closeOnClick;
		}
	}

	/**
	 * @param closeOnMapClick
	 *            the closeOnMapClick to set
	 */
	public void setCloseOnMapClick(Boolean closeOnMapClick) {
		if (closeOnMapClick != null) {
			this.closeOnMapClick = closeOnMapClick;
		}
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(View content) {
		// Must be set before setMap to be wrapped in the container; show re-parents it if another
		// view holds it.
		this.content = content;
	}

	public void setCoordinates(Coordinates coord) {
		this.anchor = coord;
	}

	/**
	 * @param drawContent the drawContent to set
	 */
	public void setDrawContent(boolean drawContent) {
		// False suspends updateContent's main branch and enables its recentre step.
		this.drawContent = drawContent;
	}

	/**
	 * @param drawOnTop
	 *            the drawOnTop to set
	 */
	public void setDrawOnTop(Boolean drawOnTop) {
		// Chooses between moving this whole view and placing only the container. setMap also reads
		// it to request a recentre.
		if (drawOnTop != null) {
			this.drawOnTop = drawOnTop;
		}
	}

	/**
	 * @param exclusive
	 *            the exclusive to set
	 */
	public void setExclusive(Boolean exclusive) {
		if (exclusive != null) {
			this.exclusive = exclusive;
		}
	}

	/**
	 * @param feature
	 *            the feature to set
	 */
	public void setFeature(Feature feature) {
		// setMap and show call getLayer on this without a null check, so a feature with a layer is
		// needed before them.
		this.feature = feature;
	}

	public void setLayoutParams(int width, int height) {
		// Replaces the params object, which resets the margins; they are applied at the next
		// redraw.
		this.mapTipLayoutParams = new RelativeLayout.LayoutParams(width, height);
	}

	public void setLayoutParams(int width, int height, int left, int top) {
		this.setLayoutParams(width, height);
		this.setLayoutPosition(left, top);
	}

	public void setLayoutPosition(int left, int top) {
		// Ignored until params exist.
		if (this.mapTipLayoutParams != null) {
			this.mapTipLayoutParams.leftMargin = left;
			this.mapTipLayoutParams.topMargin = top;
		}
	}

	public void setMap(Map map) {
		this.map = map;

		// Fired before this tip is added to the map or registers its listener.
		if (this.exclusive && this.map.getEvents() != null) {
			this.map.getEvents().trigger(new Event("forceclosemaptip"));
		}

		this.eventListener = new ActionListener() {
			public boolean actionPerformed(Event param) {
				// Zoom and extent changes reposition the bubble unless a move is in progress or it
				// is hidden.
				if (param.getType().compareTo("zoomchanged") == 0 || param.getType().compareTo("extentchanged") == 0) {
					if (!changingView && !hidden) redraw();
				}
				else if (param.getType().compareTo("mapdragbegin") == 0 || param.getType().compareTo("mapdragging") == 0 || param.getType().compareTo("beginzooming") == 0 || param.getType().compareTo("mapgesturebegin") == 0 || param.getType().compareTo("mapgesturedragging") == 0 || param.getType().compareTo("mapgesturezooming") == 0) {
					// Motion hides the bubble and stops drawing until the matching end event.
					if(getDrawContent() && !outOfExtent && !hidden){
						setDrawContent(false);
						if (container != null) {
							container.setVisibility(INVISIBLE);
							invalidateOnUiThread();
						}
					}
					lastStatus = status;
					if(param.getType().compareTo("mapdragging") == 0 || param.getType().compareTo("mapgesturedragging") == 0 || param.getType().compareTo("mapgesturezooming") == 0) status = 2;
					else status = 1;
				}
				else if (param.getType().compareTo("mapdragend") == 0
						|| param.getType().compareTo("endzooming") == 0
						|| param.getType().compareTo("mapgestureend") == 0) {
					
					// After a drag or gesture end the container is shown at once. After
					// endzooming, showing waits for the next frame through needsRefresh.
					if(!outOfExtent && !hidden){
						setDrawContent(true);
						if(container != null){
							if((getFeature() != null) && (getFeature().getLayer() != null) && getFeature().getLayer().isIgnored()) {
								needsRefresh = true;
								invalidateOnUiThread();
							}
							else {
								if(!(param.getType().compareTo("mapdragend") == 0 || param.getType().compareTo("mapgestureend") == 0)){
									needsRefresh = true;
									invalidateOnUiThread();
								}
								else if(!hidden) container.setVisibility(View.VISIBLE);
							}
						}
					}
					lastStatus = status;
					status = 3;
				}
				else if (param.getType().compareTo("delayedchangeview") == 0) {
					// Hides the bubble and stores the id. If the tip is outside the view, the
					// overlay element is released now instead of on the next frame.
					if(!hidden) {
						container.setVisibility(INVISIBLE);
						viewChanging = true;
						continueViewId = (String)param.getObject();
						changingView = true;
						if(!isInViewRange()) updateContent(false);
						else invalidateOnUiThread();
					}
					lastStatus = status;
					status = 4;
				}
				else if (param.getType().compareTo("viewchanged") == 0) {
					if (!hidden && viewChanging) {
						viewChanging = false;
						// Re-adds the overlay element released during the delayed change, then
						// redraws for the new view.
						map.addOverlayedElement();
						if (map.getEvents() != null) map.getEvents().trigger(new Event("addoverlayedelement"));
						continueViewId = null;
						redraw();
						changingView = false;
					}
					lastStatus = status;
					status = 5;
				}
				else if (param.getType().compareTo("resize") == 0){ // Update map size
					// Both hide and show are posted, so they run in order: hide sets hidden, and
					// show then sees it and re-shows the bubble at the new size.
					mapTipLayoutParams.width = map.getWidth();
					mapTipLayoutParams.height = map.getHeight();
					
					setLayoutParams(mapTipLayoutParams);
					
					if (!hidden) {
						hide();
						show();
					}
				}

				// Always false, whatever the event.
				return false;
			}
		};

		// Without an event bus the listener is never registered, and the tip does not follow the
		// map.
		if (this.map.getEvents() != null) {
			this.map.getEvents().register(eventListener, "zoomchanged");
			this.map.getEvents().register(eventListener, "extentchanged");
			this.map.getEvents().register(eventListener, "mapdragbegin");
			this.map.getEvents().register(eventListener, "mapdragging");
			this.map.getEvents().register(eventListener, "mapdragend");
			this.map.getEvents().register(eventListener, "viewchanged");
			this.map.getEvents().register(eventListener, "delayedchangeview");
			this.map.getEvents().register(eventListener, "beginzooming");
			this.map.getEvents().register(eventListener, "endzooming");
			this.map.getEvents().register(eventListener, "mapgesturebegin");
			this.map.getEvents().register(eventListener, "mapgesturedragging");
			this.map.getEvents().register(eventListener, "mapgesturezooming");
			this.map.getEvents().register(eventListener, "mapgestureend");
			this.map.getEvents().register(eventListener, "resize");
		}

		// The container is built only on the first call.
		if (this.container == null) {
			this.container = new FrameLayout(this.context);
			this.container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			if (this.content != null) {
				RelativeLayout.LayoutParams layoutParams;

				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Starts with the above-centre background; in container mode redraw replaces it by
				// position.
				this.content.setBackgroundResource(this.map.getContext().getResources().getIdentifier("bub_uc", "drawable", map.getContext().getPackageName()));

				// A view can have only one parent, so it is detached before being added to the
				// container.
				if (this.content.getParent() != null) {
					((ViewGroup) this.content.getParent()).removeView(MapTip.this.content);
				}
				
				if(this.map.getEvents() != null) this.map.getEvents().trigger(new Event("onbeforeshowmaptip", this.getFeature()));

				((FrameLayout) container).addView(this.content, layoutParams);
			}

			// Either taps hide the tip, or a listener consumes every touch so it does not pass
			// through to the map.
			if (this.closeOnClick) {
				this.container.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						MapTip.this.hide();
					}
				});
			}
			else {
				this.container.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}

			// This view covers the whole map from 0,0; the container is placed inside it, or this
			// view is shifted in drawOnTop mode.
			this.mapTipLayoutParams.topMargin = 0;
			this.mapTipLayoutParams.leftMargin = 0;
			this.mapTipLayoutParams.width = this.map.getWidth();
			this.mapTipLayoutParams.height = this.map.getHeight();

			this.addView(this.container);
			this.map.getMainView().addView(this, this.mapTipLayoutParams);
			// Kept invisible until updateContent has measured and placed it.
			this.container.setVisibility(INVISIBLE);

			this.pendingInit = true;
			this.needsRelayout = true;

			if (this.drawOnTop) {
				this.pendingCenter = true;
			}
			
			// These counts are raised here and lowered by hide or destroy.
			this.map.addOverlayedElement();
			feature.getLayer().addShowingMapTip();
			this.map.addMapTipVisible(this);
			
			if (this.map.getEvents() != null) this.map.getEvents().trigger(new Event("addoverlayedelement"));
		}
	}

	/**
	 * Argument order is top, left, bottom, right; a null entry is skipped when placing.
	 */
	public void setOffsetValues(Integer top, Integer left, Integer bottom, Integer right) {
		this.offsetTop = top;
		this.offsetBottom = bottom;
		this.offsetLeft = left;
		this.offsetRight = right;
	}

	public void show() {

		if (this.container != null) {
			
			final MapTip tip = this;

			this.post(new Runnable() {
				public void run() {
					// Acts only when hidden, so the first display comes from setMap rather than
					// show.
					if(MapTip.this.hidden){
						if (MapTip.this.exclusive && MapTip.this.map.getEvents() != null) {
							MapTip.this.map.getEvents().trigger(new Event("forceclosemaptip"));
						}
						
						if(MapTip.this.map.getEvents() != null) MapTip.this.map.getEvents().trigger(new Event("onbeforeshowmaptip", getFeature()));
	
						if (MapTip.this.drawOnTop) {
							MapTip.this.pendingCenter = true;
						}					
						
						MapTip.this.hidden = false;
						
						// Move the content back into the container if another view holds it.
	
						ViewGroup parent = (ViewGroup) MapTip.this.content.getParent();
						if (parent != null) {
							if (MapTip.this.container != parent) {
								((ViewGroup) MapTip.this.content.getParent()).removeView(MapTip.this.content);
								((FrameLayout) MapTip.this.container).addView(MapTip.this.content);
							}
						}
	
						MapTip.this.redraw();
						
						// If redraw started a recentre, the container stays hidden until
						// updateContent's second stage.
						if(MapTip.this.pendingCoordinates == null) MapTip.this.container.setVisibility(View.VISIBLE);
	
						MapTip.this.map.addOverlayedElement();
						feature.getLayer().addShowingMapTip();
						MapTip.this.map.addMapTipVisible(tip);
						
						if (MapTip.this.map.getEvents() != null) MapTip.this.map.getEvents().trigger(new Event("addoverlayedelement"));
					}
				}
			});
		}
	}
}
