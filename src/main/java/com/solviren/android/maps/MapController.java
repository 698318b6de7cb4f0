package com.solviren.android.maps;

import android.graphics.Point;

import java.util.List;

/**
 * The {@code MapController} starts zoom and pan animations on a {@link MapView}
 * and passes taps to its tap overlays.
 */
class MapController {

    /** The {@link MapView} this controller operates on. */
    private MapView mapView;

    /**
     * The {@code MapAnimator} used for panning the map.
     */
    MapAnimator mapAnimator;

    /**
     * Constructs a new {@code MapController}.
     * 
     * @param mapView
     *            the {@link MapView} to perform user interaction operations on.
     */
    public MapController(MapView mapView) {
        this.mapView = mapView; 
        // One animator serves every pan, so a lock set through setLocked stays in force across
        // later panTo calls.
        this.mapAnimator = new MapAnimator(mapView);
    }

    /**
     * Disptaches a tap event to the overlays, stopping at the first tap
     * overlay that handles it.
     *
     * @param x
     *            the x pixel location of the tap. 
     * @param y
     *            the y pixel location of the tap.
     * @param point
     *            the tapped point.
     */
    private void dispatchTap(int x, int y, Point point) { 

        List<Overlay> list = mapView.getOverlays();

        // Overlays are asked in list order, and the first one whose onTap returns true keeps the
        // tap from the rest.
        for (Overlay o : list) {
            if (o instanceof Overlay.TapOverlay) {
                Overlay.TapOverlay tappedOverlay = (Overlay.TapOverlay)o;
                if (tappedOverlay.onTap(x, y, point, mapView)){
                    break;
                }
            }
        }
    }

    /**
     * Starts a zoom animation on the map view. When <code>dispatchTap</code>
     * is set and <code>zoom_level</code> is less than <code>stepNumber</code>,
     * a tap at <code>scrollToPoint</code> is dispatched to the overlays first.
     *
     * @param zoom_level
     * @param stepNumber
     * @param ease
     * @param scrollToPoint
     * @param dispatchTap
     */
    public void scrollMapTo(int zoom_level, int stepNumber, float ease, Point scrollToPoint, boolean dispatchTap){
        // The tap goes out before the zoom animation starts, so overlays see the map as it was
        // before zooming. scrollToPoint must be non-null whenever this branch runs.
        if (dispatchTap && zoom_level < stepNumber) {
            dispatchTap(scrollToPoint.x, scrollToPoint.y, scrollToPoint);
        }
        mapView.startAnimation(new ZoomAnimation(mapView, zoom_level, stepNumber, ease, scrollToPoint));
    }

    /**
     * Animates the map towards the given <code>point</code>. Does nothing when
     * <code>point</code> is null.
     *
     * @param point
     *            the point to pan to.
     * @param deltaX
     *            the movement in the x direction.
     * @param deltaY
     *            the movement in the y direction.
     */
    public void panTo(Point point, float deltaX, float deltaY) {
        if (point != null) {
            // The shared animator is retargeted first and then restarted, so a pan already running
            // is replaced rather than queued.
            mapAnimator.animateTo(point, deltaX, deltaY);
            mapView.startAnimation(mapAnimator);
        }
    }

    /**
     * Passes the lock state on to the map animator.
     *
     * @param lock {@code true} means lock the map; {@code false} means unlock the map.
     */
    public void setLocked(boolean lock) {
        mapAnimator.setLocked(lock);
    }
}
