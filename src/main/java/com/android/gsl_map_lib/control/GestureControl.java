package com.android.gsl_map_lib.control;

import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.ImageViewPanel;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;

public class GestureControl extends Control {
	
	private boolean dragAllowed = true;
	private boolean touchDown = false;
	
	// Minimum x or y change in pixels during touch down in order for a
	// drag to register.
	private double minDisplacement = 2.0;
	
	// Drags will not be registered and events triggered
	// unless the x or y displacement since the last drag event
	// is longer than this amount of pixels.  Lowering this
	// value will cause more drag events and cause them to
	// be detected at more precise positions but may affect performance.
	private double displacementPrecision = 25.0;
	
	// Amount of pixels the first pointer may drift while a pinch
	// setup is still kept.
	private double fingerDriftTolerance = 5;
	
	// Amount of pixels the second pointer may drift while a pinch
	// setup is still kept.
	private double secondFingerDriftTolerance = 15;
	
	private Pixel startPixel; // last place a pointer went down
	// Records the last location of a touching pointer (position at which it was
	// last moved)
	private Pixel lastPixel;
	// Records the last location of a second pointer.
	private Pixel secondPixel;
	private float previousPinchDistance = 0;// The amount of distance between
											// the two pointers during the last
											// on touch event
	
	private float minPinchMoveDifference = 10;// minimum pixels change in
												// distance between two pointers
												// in order to change zoom
	private float minPinchDistance = 10;// minimum distance between two pointers
										// in order to zoom
	
	// Constants for the gesture states
	private static final int NONE_MODE = 0;
	private static final int DOWN_MODE = 1;
	private static final int MOVE_MODE = 2;
	private static final int PINCH_MODE = 3;
	private static final int WAIT_FOR_POINTERS_UP_MODE = 4;
	
	// Variable that holds the current TouchListener gesture 
	private int gestureState = NONE_MODE;
	
	// Variable that holds the previously used TouchListener gesture 
	private int previousGestureState = NONE_MODE;
	
	private int pointerMode = NONE_MODE;// Tracks whether or not a pinch
										// movement is occurring

	private int zoomDirection = 0; // -1 for zooming out, 0 for nothing and 1
									// for zooming in.

	private boolean movedDuringTouch = false; // set to true following a drag
												// or move that occurs during a
												// touch down.

	private int pivotX = 0; // The X screen coordinate to pinch zoom about
	private int pivotY = 0; // The Y screen coordinate to pinch zoom about
	private float initialPinchDistance = 0; // the distance between the points
											// when this pinch zoom started.
	private float scale = 0; // the scale of the image since the pinch zoom
								// started
	private double zoomFactor = 2.0; // the average ratio of the resolutions of
										// consecutive levels
	private boolean imageLimitReached = false; // Set to true if trying to
												// continue zooming when the
												// underlying bitmap
												// representation has hit the
												// largest allowable size.
	private int zoomIndex = 0;
	
	private int lastZoomLevel = 0;// This is used to track whether the zoom
									// level is decreasing or increasing.

	private Integer minZoomLevel = null;// The minimum zoom level for the google
										// maps layer
	private Integer maxZoomLevel = null;// The maximum zoom level for the google
										// maps layer

	// Parent view that is kept from intercepting touch events
	private ViewGroup parentView;

	// The screen capture view shown while a gesture is in progress
	private ImageViewPanel captureView = null;
	
	// A touch listener to receive touch events.
	private android.view.View.OnTouchListener touchListener = new android.view.View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (activated) {
				// Do not allow parent views to intercept the touch event.
				if (parentView != null) {
					// This keeps a scrolling parent from taking over the gesture midway, which
					// would stop the remaining events from arriving.
					parentView.requestDisallowInterceptTouchEvent(true);
				}
				// A double tap zooms in one level around the tapped point
				if (((!map.googleMapsViewVisible() && map.getPanel().getDoubleTapped()) 
						|| (map.googleMapsViewVisible() && map.getGoogleView().getOverlayPanel().getDoubleTapped()))) {
					map.getEvents().trigger(new Event("doubletapzooming"));
					map.getEvents().trigger(new Event("beginzooming"));
					Pixel p = new Pixel((int) event.getX(), (int) event.getY());
					int level = map.getZoomLvl() + 1;
					map.getCoordFromPixel(p, false);
					
					Coordinates pos = map.getCenter();
					
					// Find the maximum number of zoom levels
					int numLevels = map.getResolutions().size();
					
					// If google maps is showing, use the zoom level bounds from
					// google
					if (map.googleMapsViewVisible()) {
						int min = map.getGoogleView().getGoogleLayer().getMinZoomLevel();
						int max = map.getGoogleView().getMaxZoomLevelAvailable()-1;
						int layerMax = map.getGoogleView().getGoogleLayer().getMaxZoomLevel();
						// The layer's maximum is capped at the highest level the Google view
						// reports as available, minus one to make it an index.
						if (layerMax > max) {
							layerMax = max;
						}
						numLevels = layerMax - min + 1;
					}
					
					// If zooming in (not zooming out)
					if (level < numLevels) {
						
						// Where we tapped, in coordinates at the current map resolution.
						Coordinates cood1 = map.getCoordFromPixel(p, false);
						// Where that point would be in coords at the new resolution
						Coordinates cood2 = map.getCoordFromPixel(p, map.calculateBounds(map.getResolutions().get(level)));
						// x,y distance in coordinates instead of pixels
						double dx = cood2.getX() - cood1.getX();
						double dy = cood2.getY() - cood1.getY();
						// Modify the given pos by the same distance in coordinates that we need to move to map.moveTo()
						pos.setX(pos.getX() - dx);
						pos.setY(pos.getY() - dy);
						map.moveTo(pos, level);
					}

					map.getEvents().trigger(new Event("endzooming"));
				} else {
					// Wrap everything inside a try-catch so any error in
					// processing the gesture
					// will not cause the app to crash.
					try {
						// Masking with ACTION_MASK strips the pointer index, so
						// ACTION_POINTER_DOWN and ACTION_POINTER_UP match whichever finger caused
						// them.
						actionSwitch: switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:

							previousGestureState = gestureState;
							gestureState = DOWN_MODE;

							// The capture view is fetched again on every new touch, since it can
							// be null and is cleared on the main panel path at ACTION_UP.
							captureView = map.getScreenCaptureView();

							if (!map.googleMapsViewVisible()) {
								if (captureView != null) {
									// Show the captured screen instead of
									// drawing the map while the gesture lasts
									map.getMainPanel().disableDrawing();
									captureView.updateView();
									captureView.requestFocus();
								}
							} else if (captureView != null) {
								// If the google layer is being viewed, do not draw to the screen
								// but use the capture view
								map.getGoogleView().disableDrawing();
								captureView.updateView();
								captureView.requestFocus();
							}

							touchDown = true;
							startPixel = new Pixel((int) event.getX(),
									(int) event.getY());
							lastPixel = new Pixel((int) event.getX(),
									(int) event.getY());

							// Feature touching is turned off for the whole gesture. The saved
							// value is restored on ACTION_UP and when a pinch ends on
							// ACTION_POINTER_UP.
							touchingFeaturesWereEnabled = map
									.isTouchingFeaturesEnabled();
							if (touchingFeaturesWereEnabled) {
								map.setTouchingFeaturesEnabledValue(false);
							}

							pointerMode = NONE_MODE;
							movedDuringTouch = false;
							break;

						// Only a drag left in PINCH_MODE is completed here with panTo. A pinch's
						// zoom was already applied on ACTION_POINTER_UP.
						case MotionEvent.ACTION_UP:

							switch (gestureState) {
							case PINCH_MODE:
								previousGestureState = gestureState;
								double distX = lastPixel.getX() - startPixel.getX();
								double distY = lastPixel.getY() - startPixel.getY();
	
								if ((Math.abs(distX) > minDisplacement
										|| Math.abs(distY) > minDisplacement)
										&& !(lastPixel.getX() == startPixel.getX() && lastPixel.getY() == startPixel
												.getY())) {
									panTo(lastPixel);
								}
								getMap().setDragging(false);
								if (map.googleMapsViewVisible()) {
									map.getGoogleView().enableDrawing();
									map.getGoogleView().redrawOverlay();
								}
								break;
							default:
								break;
							}
							
							map.getEvents().trigger(new Event("mapgestureend"));
							map.setTouchingFeaturesEnabledValue(touchingFeaturesWereEnabled);

							pointerMode = NONE_MODE;
							gestureState = NONE_MODE;
							zoomDirection = 0;
							movedDuringTouch = false;
							touchDown = false;
							if (captureView != null) {
								// Trigger the processing of drawings (actions)
								map.getEvents().trigger(new Event("processaction"));
							}
							map.deactivateBitmapPanel();
							if (map.googleMapsViewVisible()) {
								if (captureView != null) {
									// Hide the drawn capture bitmap view
									captureView.setVisible(false);
									// redraw the google map just below the
									// transparent overlay
									map.getGoogleView().enableDrawing();
									map.getGoogleView().invalidate();
									map.getGoogleView().redrawOverlay();
								}
							} else {
								if (captureView != null) {
									// Hide the drawn capture bitmap view
									captureView.setVisible(false);
								}

								// captureView is cleared only on the main panel path. On the
								// Google path it is kept and merely hidden.
								captureView = null;
								map.getMainPanel().enableDrawing();
								map.getMainPanel().invalidate();
							}
							break;
						case MotionEvent.ACTION_MOVE:

							switch (gestureState) {
							case DOWN_MODE:
								// A finger stayed down after a pinch ended. Resetting start and
								// last to pointer 0 measures the next drag from that finger
								// instead of from the pre-pinch touch.
								if (previousGestureState == WAIT_FOR_POINTERS_UP_MODE) {
									// If the previous state was a pinch,
									// update the start and last point
									startPixel.setX((int) event.getX(0));
									startPixel.setY((int) event.getY(0));
									lastPixel.setX((int) event.getX(0));
									lastPixel.setY((int) event.getY(0));
									
									if (!map.googleMapsViewVisible()) {
		
										if (captureView != null) {
											map.getMainPanel().disableDrawing();
											captureView.updateView();
											captureView.requestFocus();
										}
									} else if (captureView != null) {
		
										map.getGoogleView().disableDrawing();
										captureView.updateView();
										captureView.requestFocus();
			
									}
								}
								
								double diffX = (int) event.getX() - lastPixel.getX();
								double diffY = (int) event.getY() - lastPixel.getY();

								// Movements within the displacement precision do not drag yet
								if (!(Math.abs(diffX) > displacementPrecision)
										&& !(Math.abs(diffY) > displacementPrecision)) {
									previousGestureState = gestureState;
									map.getEvents().trigger(new Event("mapgesturedragging"));
									break actionSwitch;
								}
								break;
							// Two pointers are down and no pinch has started yet. Each event
							// within the tolerances renews secondPixel and both pinch distances,
							// so the scale is measured from where the fingers settled, not where
							// they first landed.
							case MOVE_MODE:
								// While both pointers stay within the drift tolerances,
								// renew the pinch setup; otherwise start pinching
								int firstX = (int) event.getX(0);
								int firstY = (int) event.getY(0);
								int secondX = (int) event.getX(1);
								int secondY = (int) event.getY(1);

								if (!(Math.abs(startPixel.getX() - firstX) > fingerDriftTolerance)
										&& !(Math.abs(startPixel.getY() - firstY) > fingerDriftTolerance)
										&& !(Math.abs(secondPixel.getX() - secondX) > secondFingerDriftTolerance)
										&& !(Math.abs(secondPixel.getY() - secondY) > secondFingerDriftTolerance)) { 
									previousGestureState = gestureState;
									secondPixel = new Pixel((int) event.getX(1),
												(int) event.getY(1));
									previousPinchDistance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
									initialPinchDistance = previousPinchDistance;
									gestureState = MOVE_MODE;
									pointerMode = MOVE_MODE;
									map.getEvents().trigger(new Event("mapgesturezooming"));
									break actionSwitch;
								}
							// A MOVE_MODE event whose pointers drifted past either tolerance has
							// no break above, so it continues into this pinch handling; that drift
							// is what turns a two-finger setup into an actual pinch.
							case WAIT_FOR_POINTERS_UP_MODE:
								previousGestureState = gestureState;
								
								float currentPinchDistance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
		
								if (map.googleMapsViewVisible()) {
		
									map.getGoogleView().enableDrawing();
		
								}
		
								if (currentPinchDistance > minPinchDistance
										&& Math.abs(currentPinchDistance
												- previousPinchDistance) > minPinchMoveDifference) {
		
									map.getEvents().trigger(new Event("mapgesturezooming"));
									getMap().setDragging(true);
		
									// If second pointer is larger than first, zoom in
									if (previousPinchDistance < currentPinchDistance) {
										zoomDirection = 1;
		
									// if second pointer is smaller than first, zoom out
									} else if (previousPinchDistance > currentPinchDistance) {
										zoomDirection = -1;
									} 
		
									previousPinchDistance = currentPinchDistance;
		
									// The first scaling call of a pinch goes through the zoomLevel
									// 0 path first. It records the pivot, lastZoomLevel and the
									// Google zoom bounds that the scaling call reads.
									if (!pinchStarted) {
										updatePinchZoom(new Pixel((int) event.getX(0), (int) event.getY(0)), new Pixel((int) event.getX(1), (int) event.getY(1)), 0);
									}
	
									updatePinchZoom(new Pixel((int) event.getX(0), (int) event.getY(0)), new Pixel((int) event.getX(1), (int) event.getY(1)), zoomDirection);
								}
								
								pointerMode = MOVE_MODE;
								gestureState = WAIT_FOR_POINTERS_UP_MODE;
								break actionSwitch;
							case PINCH_MODE:
								break;
							default:
								break actionSwitch;
							}
							previousGestureState = gestureState;
							if (dragAllowed && touchDown) {

								movedDuringTouch = true;
								double distX = (int) event.getX() - startPixel.getX();
								double distY = (int) event.getY() - startPixel.getY();
								
								// Distance from last drag
								double diffX = (int) event.getX() - lastPixel.getX();
								double diffY = (int) event.getY() - lastPixel.getY();

								// Both tests must pass: total travel from startPixel over
								// minDisplacement, and travel since the last accepted drag over
								// displacementPrecision. With the defaults of 2 and 25, the first
								// event counts only once a finger has moved more than 25 pixels.
								if ((Math.abs(distX) > minDisplacement || Math.abs(distY) > minDisplacement)
										&& (Math.abs(diffX) > displacementPrecision  || Math.abs(diffY) > displacementPrecision)) {

									map.getEvents().trigger(new Event("mapgesturedragging"));
									getMap().setDragging(true);

									Pixel map_middle = new Pixel(Math.round(map.getWidth() / 2), Math.round(map.getHeight() / 2));
									// The map center shifted opposite to the drag. A 30 px drag to
									// the right puts this point 30 px left of the middle, and the
									// maxExtent test below must hold for it.
									Pixel thumb_middle = new Pixel(map_middle.getX() - (int) distX, map_middle.getY() - (int) distY);

									// VERIFY DISPLACEMENT IS NOT GREATER THAN
									// EXTENT ALLOWED
									if ((map.getMaxExtent() == null
											|| map.getMaxExtent().contains(
													computeExtent(new Pixel((int) event.getX(),
															(int) event.getY())), true))
											&& (map.getMaxExtent() == null 
													|| map.getMaxExtent().contains(map.getCoordFromPixel(thumb_middle, false)))) {
										
										// lastPixel advances only when the new view stays inside
										// maxExtent. Rejected moves keep the old reference, so the
										// next event is again compared against the last allowed
										// position.
										lastPixel.setX((int) event.getX());
										lastPixel.setY((int) event.getY());

										// Move the captured image along with the drag
										if (captureView != null) {
											// This is the total offset from startPixel, not the
											// step since the last event, so the image stays placed
											// relative to where the touch began.
											captureView.displaceImage((int) distX, (int) distY);
										}
									}
								}
							}

							// After any drag move the state becomes PINCH_MODE. ACTION_UP and
							// ACTION_POINTER_DOWN read PINCH_MODE as a drag in progress that must
							// be finished with panTo.
							pointerMode = DOWN_MODE;
							gestureState = PINCH_MODE;
							break;
						case MotionEvent.ACTION_POINTER_DOWN:

							switch (gestureState) {
							case DOWN_MODE:
								previousGestureState = gestureState;
								previousPinchDistance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
								initialPinchDistance = previousPinchDistance;
								movedDuringTouch = false;
								pointerMode = MOVE_MODE;
								startPixel.setX((int) event.getX(0));
								startPixel.setY((int) event.getY(0));
								lastPixel.setX((int) event.getX(0));
								lastPixel.setY((int) event.getY(0));
								secondPixel = new Pixel((int) event.getX(1), (int) event.getY(1));
								break;
							case PINCH_MODE:
								previousGestureState = gestureState;
								// Finish the drag that was in progress
								double distX = lastPixel.getX() - startPixel.getX();
								double distY = lastPixel.getY() - startPixel.getY();
	
								if ((Math.abs(distX) > minDisplacement
										|| Math.abs(distY) > minDisplacement)
										&& !(lastPixel.getX() == startPixel.getX() && lastPixel.getY() == startPixel
												.getY())) {
									panTo(lastPixel);
								}
								if (map.googleMapsViewVisible()) {
									map.getGoogleView().enableDrawing();
									map.getGoogleView().redrawOverlay();
								}
								startPixel.setX((int) event.getX(0));
								startPixel.setY((int) event.getY(0));
								lastPixel.setX((int) event.getX(0));
								lastPixel.setY((int) event.getY(0));
								secondPixel = new Pixel((int) event.getX(1), (int) event.getY(1));
								
								if (!map.googleMapsViewVisible()) {
									if (captureView != null) {
										map.getMainPanel().disableDrawing();
										captureView.updateView();
										captureView.requestFocus();
									}
								} else if (captureView != null) {
									map.getGoogleView().disableDrawing();
									captureView.updateView();
									captureView.requestFocus();
								}
								
								// The pinch distances are taken again after the pending drag was
								// applied with panTo. Scaling therefore starts from the fingers'
								// current spread.
								previousPinchDistance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
								initialPinchDistance = previousPinchDistance;
								if (previousPinchDistance > minPinchDistance) {
									// Dragging is flagged and the zooming event fires only when no
									// moved single-finger touch is already in progress.
									if (!touchDown || !movedDuringTouch) {
										getMap().setDragging(true);
										map.getEvents().trigger(new Event("mapgesturezooming"));
									}
									movedDuringTouch = false;
									pointerMode = MOVE_MODE;
									startPixel.setX((int) event.getX(0));
									startPixel.setY((int) event.getY(0));
									lastPixel.setX((int) event.getX(1));
									lastPixel.setY((int) event.getY(1));
									secondPixel = new Pixel((int) event.getX(1), (int) event.getY(1));
									updatePinchZoom(new Pixel((int) event.getX(0), (int) event.getY(0)), new Pixel((int) event.getX(1), (int) event.getY(1)), 0);
								}
								break;
							default:
								break;
							}
							
							gestureState = MOVE_MODE;
							break;
						case MotionEvent.ACTION_POINTER_UP:

							switch (gestureState) {
							case MOVE_MODE:
								previousGestureState = gestureState;
								gestureState = DOWN_MODE;
								break;
							case WAIT_FOR_POINTERS_UP_MODE:
								previousGestureState = gestureState;
								// The zoom level changes only here, when a finger lifts after a
								// pinch. Before that the pinch only rescales the captured image.
								if (pointerMode == MOVE_MODE && zoomDirection != 0) {
									zoomByStep(zoomDirection);
									if (captureView != null) {
										map.getEvents().trigger(new Event("processaction"));
									}
								}
								getMap().setDragging(false);
								if (map.googleMapsViewVisible()) {
									map.getGoogleView().enableDrawing();
									map.getGoogleView().redrawOverlay();
								}
								map.setTouchingFeaturesEnabledValue(touchingFeaturesWereEnabled);
								zoomDirection = 0;
								movedDuringTouch = false;
								if (map.googleMapsViewVisible() && captureView != null) {
									captureView.setVisible(false);
								}
								gestureState = DOWN_MODE;
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}
					} catch (Exception e) {
						Log.e("[GestureControl]", "Exception (onTouch): " + e.getMessage());
					}
				}
			}
			// Always false unless a subclass or Control changes dirty, since init clears it. A
			// false result lets other listeners still see the event.
			return dirty;

		}

	};

	// Used to deactivate touching of map features without altering the current
	// state of touchingFeaturesEnabled (while the user is playing with the map).
	private boolean touchingFeaturesWereEnabled;

	public GestureControl() {
		this((ViewGroup) null);
	}
	
	public GestureControl(ViewGroup parentView) {
		this.parentView = parentView;
		init();
	}

	public GestureControl(boolean activated) {
		this(activated, null);
	}

	public GestureControl(boolean activated, ViewGroup parentView) {
		super(activated);
		this.parentView = parentView;
		init();
	}
	
	private float distance(float x0, float x1, float y0, float y1) {
		float xDif = x0 - x1;
		float yDif = y0 - y1;
		return FloatMath.sqrt(xDif * xDif + yDif * yDif);
	}
	
	/**
	 * Calculates the extent the map would have if panned from the start pixel
	 * to the given pixel.
	 * 
	 * @param pix
	 *            Pixel
	 * @return Extent
	 */
	private Extent computeExtent(Pixel pix) {
		// This is the same displacement math as panTo, but it returns the extent the map would
		// have instead of moving it. The drag uses it to check maxExtent before moving the image.
		Coordinates startCoord = map.getCoordFromPixel(startPixel, false);
		Coordinates endCoord = map.getCoordFromPixel(pix, false);
		double dx = endCoord.getX() - startCoord.getX();
		double dy = endCoord.getY() - startCoord.getY();
		double centerX = map.getCenter().getX() - dx;
		double centerY = map.getCenter().getY() - dy;
		return map.calculateExtent(new Coordinates(centerX, centerY, endCoord.getProjection()));
	}
	
	private Pixel midpoint(Pixel p1, Pixel p2) {
		int x = p1.getX() + p2.getX();
		int y = p1.getY() + p2.getY();
		// x/2 is integer division, so Math.round does nothing and odd sums round down. For
		// example, x values 3 and 4 give a midpoint of 3.
		return new Pixel((int) Math.round(x/2), (int) Math.round(y/2));
	}
	
	/**
	 * Zooms in or out by the number of levels matching the pinch scale,
	 * keeping the pivot point in place.
	 * 
	 * @param zoomLevel positive to zoom in, otherwise zoom out
	 */
	private void zoomByStep(int zoomLevel) {
		int zoomDifference = 1;
		int currentZoomLevel = map.getZoomLvl();
		
		Pixel pivot = new Pixel(pivotX, pivotY);
		Coordinates initialPivot = map.getCoordFromPixel(pivot, false);
		if (map.googleMapsViewVisible()) {
			map.getGoogleView().getGoogleMapObject().getController()
					.stopAnimation(false);
			map.getGoogleView().getGoogleMapObject().getController()
					.stopPanning();
		}
		Coordinates coordOfPt;
		// scale is the pointer distance ratio stored by updatePinchZoom. Without a pinch that
		// produced a positive scale, no zoom happens, but the pinch flags are still reset.
		if (scale > 0) {
			if (zoomLevel > 0) {
				if (currentZoomLevel != map.getResolutions().size() - 1) {
					// If zooming in, subtract 1 from the scale so that
					// an unchanged scale gives no zoom levels
					zoomDifference = (int) Math.round((scale - 1)
							/ zoomFactor);

					// A small but noticeable pinch still zooms by one level
					if (zoomDifference == 0 && (scale - 1) > 0.1 && (scale - 1 < 1)) {
						zoomDifference = 1;
					}	

					if (zoomDifference > 0) {

						// The number of levels is capped against the resolution list size before
						// the resolution is looked up.
						if (currentZoomLevel + zoomDifference >= map.getResolutions().size()) {
							zoomDifference = map.getResolutions().size() - 1 - currentZoomLevel;
						}
						// The center is offset so the pivot keeps the same map coordinate after
						// the level change.
						coordOfPt = map.getCoordFromPixel(pivot, map.calculateBounds(map.getResolutions().get(currentZoomLevel + zoomDifference)));
						Coordinates pos = map.getCenter();
						pos.setX(pos.getX() - (coordOfPt.getX() - initialPivot.getX()));
						pos.setY(pos.getY() - (coordOfPt.getY() - initialPivot.getY()));
						map.moveTo(pos, currentZoomLevel + zoomDifference);
					}
				}
			} else {
				if (currentZoomLevel != 0) {
					// if zooming out
					zoomDifference = (int) Math.round((1 - scale) * zoomFactor);

					// A small but noticeable pinch still zooms out by one level
					if (zoomDifference == 0 && (1 - scale) > 0 && (1 - scale < 0.9)) {
						zoomDifference = 1;
					}
					
					if (zoomDifference > 0) {
						int newZoomLevel = currentZoomLevel - zoomDifference;
						if (newZoomLevel < 0) {
							newZoomLevel = 0;
						}
						if (newZoomLevel >= map.getResolutions().size()) {
							newZoomLevel = map.getResolutions().size();
						}
						coordOfPt = map.getCoordFromPixel(pivot, map.calculateBounds(map.getResolutions().get(newZoomLevel)));
						Coordinates pos = map.getCenter();
						pos.setX(pos.getX() - (coordOfPt.getX() - initialPivot.getX()));
						pos.setY(pos.getY() - (coordOfPt.getY() - initialPivot.getY()));
						map.moveTo(pos, newZoomLevel);
					}					
				}
			}

		}
		// The pinch flags are reset, so the next pinch starts again with a zoomLevel 0 setup call.
		pinchStarted = false;
		imageLimitReached = false;
	}
	
	private boolean pinchStarted = false;
	
	/**
	 * Updates the bitmap to match the pinch zoom, and tracks the zoom level
	 * the pinch would reach.
	 * 
	 * @param first The first pointer, in Pixels
	 * @param second The second pointer, in Pixels
	 * @param zoomLevel 1 to zoom in, -1 to zoom out, 0 to start a pinch
	 */
	private void updatePinchZoom(Pixel first, Pixel second, int zoomLevel) {
		
		int currentZoomLevel = map.getZoomLvl();
		int maxZoomIndex;
		if (map.googleMapsViewVisible() && maxZoomLevel != null
				&& minZoomLevel != null) {
			maxZoomIndex = maxZoomLevel - minZoomLevel;
		} else {
			maxZoomIndex = map.getResolutions().size() - 1;
		}
		if (zoomLevel != 0) {
			// Only scale when the pinch has a valid start and the zoom level
			// can still change in the given direction
			if (initialPinchDistance != 0
					&& previousPinchDistance != 0
					&& ((zoomLevel < 0 && currentZoomLevel >= 0) || (zoomLevel > 0
							&& currentZoomLevel < maxZoomIndex))) {

				double nextScale;

				float prevScale = scale;

				// The scale comes from the distance of the last accepted move, so it lags the
				// fingers by up to minPinchMoveDifference.
				scale = previousPinchDistance / initialPinchDistance;

				// Detect if the current distance between the pointers
				// crosses a zoom level boundary (using the expected
				// zoom factor)
				
				int zoom;
				int levelChange;

				if (zoomLevel > 0) {
					// subtract 1 from the scale so that an unchanged
					// scale gives no zoom levels
					nextScale = (scale - 1.0) / zoomFactor;
					levelChange = (int) Math.round(nextScale);
					
					// On Google Maps a small but noticeable pinch counts as one level
					if (map.googleMapsViewVisible() && levelChange == 0 && (scale - 1) > 0.1 && (scale - 1 < 1)) {
						levelChange = 1;
					}
					zoom = currentZoomLevel + levelChange;
					
				// if zooming out
				} else {
					nextScale = zoomFactor * (1.0 - scale);
					levelChange = (int) Math.round(nextScale);
					
					// On Google Maps a small but noticeable pinch counts as one level
					if (map.googleMapsViewVisible() && levelChange == 0 && (1 - scale) > 0 && (1 - scale < 0.9)) {
						levelChange = 1;
					}
					zoom = currentZoomLevel - levelChange;
				}
				// Once the bitmap hit its size limit, further growth is refused by restoring the
				// old scale. The first shrinking move clears the flag.
				if (imageLimitReached) {
					if (scale >= prevScale) {
						scale = prevScale;
						return;
					}
					imageLimitReached = false;
				}
				
				// The scale is rejected when the level would leave 0..maxZoomIndex, when zooming
				// out at level 0 or in at the top level, or when rounding already reached a bound
				// and the pinch goes beyond it.
				if (((zoom != currentZoomLevel) && (zoom < 0 || zoom > maxZoomIndex))
						|| (currentZoomLevel == 0 && previousPinchDistance < initialPinchDistance)
						|| (currentZoomLevel == maxZoomIndex && previousPinchDistance > initialPinchDistance)
						|| (zoom == 0 && levelChange > 0 && nextScale - levelChange > 0)
						|| (zoom == maxZoomIndex && levelChange > 0 && nextScale - levelChange > 0)) {
					scale = prevScale;
					return;
				}
				
				// Pivot is in relation to the given base pixel
				Pixel midPixel = midpoint(first, second);
				pivotX = midPixel.getX();
				pivotY = midPixel.getY();
				
				if (!map.googleMapsViewVisible()) {
									
					// The drawing is cleared on redraw only when the tracked level falls, and is
					// kept when it rises.
					if (zoom != lastZoomLevel) {
						if (zoom > lastZoomLevel)
							map.setClearOnRedraw(false);
						else {
							map.setClearOnRedraw(true);
						}
						lastZoomLevel = zoom;
					}
											
					if (captureView != null) {
						captureView.updateScale(pivotX, pivotY,
								previousPinchDistance
										/ initialPinchDistance);
					}
				} else {
					
					// Set the zoom level to the first
					// valid level
					if (zoom >= 0 && zoom <= maxZoomIndex) {
						// On Google Maps lastZoomLevel only moves in the pinch's direction and is
						// held to the layer's min and max levels.
						if (zoomLevel < 0
								&& zoom < lastZoomLevel) {
							if ((minZoomLevel != null)
									&& (zoom >= minZoomLevel)) {

								lastZoomLevel = minZoomLevel;

							} else {

								lastZoomLevel = zoom;
							}

						} else if (zoomLevel > 0
								&& zoom > lastZoomLevel) {

							if ((maxZoomLevel != null)
									&& (zoom > maxZoomLevel)) {

								lastZoomLevel = maxZoomLevel;

							} else {
								lastZoomLevel = zoom;
							}
						}
					}

					if (captureView != null) {
						captureView.updateScale(pivotX, pivotY,
								previousPinchDistance
										/ initialPinchDistance);
					}
				}
			}
		} else { // the start of a zoom operation
			pinchStarted = true;
			lastZoomLevel = map.getZoomLvl();
			Pixel midPixel = midpoint(first, second);
			pivotX = midPixel.getX();
			pivotY = midPixel.getY();
			// If using google maps layer as a reference, orient
			// the zoom level of the pinch by the Google map.
			if (map.googleMapsViewVisible()) {
				minZoomLevel = map.getGoogleView()
						.getGoogleLayer().getMinZoomLevel();
				int absMaxZoomLevel = map.getGoogleView()
						.getMaxZoomLevelAvailable() - 1;
				maxZoomLevel = map.getGoogleView()
						.getGoogleLayer().getMaxZoomLevel();
				
				// Clamp to the highest zoom level actually available.
				if (maxZoomLevel > absMaxZoomLevel) {
					maxZoomLevel = absMaxZoomLevel;
				}
				
			}
		}
	}

	/**
	 * Pans the map by the displacement from the start pixel to the given pixel.
	 *
	 * @param pix Pixel
	 */
	private void panTo(Pixel pix) {
		Coordinates startCoord = map.getCoordFromPixel(startPixel, false);
		Coordinates endCoord = map.getCoordFromPixel(pix, false);
		double dx = endCoord.getX() - startCoord.getX();
		double dy = endCoord.getY() - startCoord.getY();
		double centerX = map.getCenter().getX() - dx;
		double centerY = map.getCenter().getY() - dy;
		map.moveTo(new Coordinates(centerX, centerY, endCoord.getProjection()));
	}

	@Override
	public void activate() {
		super.activate();
		if (map != null && map.getPanel() != null) {
			// The listener is added at index 0 on both the main panel and the Google overlay, so
			// gestures work whichever one is visible.
			map.getPanel().addTouchListener(touchListener, 0);
			if (map.getGoogleView() != null && map.getGoogleView().getOverlayPanel() != null) {
				map.getGoogleView().getOverlayPanel().addTouchListener(touchListener, 0);
			}
		}
	}

	@Override
	public void deactivate() {
		// The listeners are removed before super.deactivate so no touch reaches the control after
		// it stops being active.
		if (map != null && map.getPanel() != null) {
			map.getPanel().removeTouchListener(touchListener);
			if (map.getGoogleView() != null && map.getGoogleView().getOverlayPanel() != null) {
				map.getGoogleView().getOverlayPanel().removeTouchListener(touchListener);
			}
		}		
		super.deactivate();
	}

	public void init() {
		toggle = true;
		excluder = true;
		dirty = false;
	}
	
	/**
	 * Set the displacement precisions for drags.
	 * 
	 * @param dispPrec minimum displacement in pixels since the last drag event
	 */
	public void setDisplacementPrecision(double dispPrec) {
		displacementPrecision = dispPrec;
	}

	@Override
	public void setMap(Map map) {
		super.setMap(map);
		
		// If zoom levels are available, set the zoomFactor to their average ratio
		// (otherwise it is set to a default constant)
		zoomFactor = 0.5;
		// zoomFactor is the mean ratio of consecutive resolutions. For resolutions 4, 2, 1 the
		// ratios are 2 and 2, so zoomFactor = 2.0. It stays 0.5 only when the list is empty.
		if (map.getResolutions().size() > 0) {
			double totalFactor = 0;
			for (int i = 0, l = map.getResolutions().size()
					- 1; i < l; i++) {
				totalFactor += map.getResolutions()
						.get(i)
						/ map.getResolutions()
								.get(i + 1);
			}

			zoomFactor = totalFactor
					/ (map.getResolutions().size() - 1);
		}

		ActionListener listener = new ActionListener() {

			@Override
			public boolean actionPerformed(Event evt) {
				boolean consumed;
				// This marks the bitmap as full so updatePinchZoom stops enlarging it. The event
				// is consumed; the other two events are not.
				if (evt.getType() == "imagelimitreached") {
					imageLimitReached = true;
					consumed = true;
				} else {
					// Once drawings were processed or a feature was touched, the capture image is
					// hidden and live drawing resumes.
					if (evt.getType().compareTo("actionprocessed") == 0 || evt.getType().compareTo("featuretouched") == 0) {
						// Hide the drawn capture bitmap view
						
						if (GestureControl.this.map.googleMapsViewVisible()) {
							if (captureView != null) {
								captureView.setVisible(false);
							}
							GestureControl.this.map.getGoogleView().enableDrawing();
							GestureControl.this.map.getGoogleView().invalidate();
							GestureControl.this.map.getGoogleView().redrawOverlay();
						} else {
							GestureControl.this.map.deactivateBitmapPanel();
							if (captureView != null) {
		
								captureView.setVisible(false);
		
							}
							GestureControl.this.map.getMainPanel().enableDrawing();
							GestureControl.this.map.getMainView().invalidate();
						}
					}
					consumed = false;
				}
				return consumed;
			}
		};
		this.map.getEvents().register(listener, "imagelimitreached");
		this.map.getEvents().register(listener, "actionprocessed");
		this.map.getEvents().register(listener, "featuretouched");
		
	}
	
	/**
	 * Sets the minimum change in pixels of the distance between two pointers
	 * in order for a pinch/zoom to take place.
	 * 
	 * @param minDiff minimum change of the pinch distance in pixels
	 */
	public void setMinDiferenceBetweenPinchMoves(float minDiff) {
		minPinchMoveDifference = minDiff;
	}
	
	/**
	 * Sets the minimum displacement in pixels from the touch start for a drag
	 * to register.
	 * 
	 * @param minDisp minimum displacement in pixels
	 */
	public void setMinDisplacement(double minDisp) {
		minDisplacement = minDisp;
	}


}
