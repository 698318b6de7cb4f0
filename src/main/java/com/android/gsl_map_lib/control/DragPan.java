package com.android.gsl_map_lib.control;

import android.graphics.Bitmap;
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

/** <b>Class Description:</b>
 * Contrôle permettant de déplacer la carte par glissement.
 */

public class DragPan extends Control {
  private boolean dragEnabled = true; /** Indique si les images peuvent être déplacées ou non lors du clic */
  private boolean dragging    = false;
  private double minDragDistance = 2; /** Distance minimum, en pixels, à parcourir pendant le déplacement pour que celui-ci soit effectué */
  private double minMoveStep = 25; /** Pas minimum, en pixels, pour effectuer le déplacement */
  private ViewGroup parentView;
  private Pixel dragLast; /** Dernière position pour laquelle l'image a été déplacée */
  private Pixel dragStart; /** Position au début du déplacement de la carte */
  private boolean touchingFeaturesWereEnabled;
  private ImageViewPanel screenCaptureView = null;   /** Panneau utilisé pour afficher une copie de la carte et déplacer*/
  private View.OnTouchListener touchListener = new View.OnTouchListener() {
    public boolean onTouch(View v, MotionEvent event) {
      if (activated) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) { //Début du déplacement
          if (parentView != null) {
            parentView.requestDisallowInterceptTouchEvent(true);
          }

          dragging = true;
          dragStart = new Pixel((int)event.getX(), (int)event.getY());
          dragLast = new Pixel((int)event.getX(), (int)event.getY());

          // On press the map panel stops drawing and the screen capture panel takes over, so the
          // drag moves a static copy of the map instead of redrawing it.
          screenCaptureView = map.getScreenCaptureView();
          if(!map.googleMapsViewVisible()){
            if(screenCaptureView != null){
              map.getMainPanel().disableDrawing();
              screenCaptureView.updateView();
              screenCaptureView.requestFocus();
            }

          }else{
            // With the Google view shown, its drawing cache is copied into a new bitmap so the
            // capture panel can show it; the cache is switched off right after the copy.
            if (screenCaptureView != null) {
              map.getGoogleView().getGoogleMapObject().setDrawingCacheEnabled(true);
              Bitmap bitmap = Bitmap.createBitmap(map.getGoogleView().getGoogleMapObject().getDrawingCache());
              map.getGoogleView().getGoogleMapObject().setDrawingCacheEnabled(false);

              screenCaptureView.setScreenBitmap(bitmap);
              screenCaptureView.updateView();
              screenCaptureView.requestFocus();
            }
          }

          // The prior value is stored so that release can put back what the map had; feature
          // touching stays off for the whole drag.
          touchingFeaturesWereEnabled = map.isTouchingFeaturesEnabled();
          if (touchingFeaturesWereEnabled) {
            map.setTouchingFeaturesEnabledValue(false);
          }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){ //Fin du déplacement
          if (parentView != null) {
            parentView.requestDisallowInterceptTouchEvent(true);
          }

          if (dragging) {
            Pixel dragEnd = new Pixel((int)event.getX(), (int)event.getY());

            // The distance is taken from dragLast, the last position accepted during the move, not
            // from the release point, so the map only pans as far as the image was actually moved.
            double disX = dragLast.getX() - dragStart.getX();
            double disY = dragLast.getY() - dragStart.getY();

            // Both tests must pass: the accepted movement exceeds minDragDistance on one axis (2
            // px by default), and the finger did not come back exactly to the start.
            if ((Math.abs(disX) > minDragDistance) || (Math.abs(disY) > minDragDistance)) { //On déplace la carte seulement si on dépasse une certaine distance
              if ((dragEnd.getX() != dragStart.getX()) || (dragEnd.getY() != dragStart.getY())) {  //Si le fin du déplacement est différent du début, on envoie la position
                panToPixel(dragLast);
              }
            }

            getMap().setDragging(false);

            if (map.googleMapsViewVisible()) {
              map.getGoogleView().redrawOverlay();
            }
            map.getEvents().trigger(new Event("mapdragend"));

            map.setTouchingFeaturesEnabledValue(touchingFeaturesWereEnabled);
            dragging = false;
          }
          // This cleanup runs on every release or cancel, even when no drag was started, so the
          // bitmap panel and main panel drawing are always put back.
          map.deactivateBitmapPanel();

          if(map.googleMapsViewVisible()){
            if(screenCaptureView != null){
              screenCaptureView.setVisible(false);
              map.getGoogleView().invalidate();
            }

          }else{
            // Off the Google view the capture reference is dropped and normal drawing is turned
            // back on, undoing the disableDrawing call made on press.
            screenCaptureView = null;
            map.getMainPanel().enableDrawing();
            map.getMainPanel().invalidate();
          }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE){ //Déplacement en cours
          if (dragEnabled && dragging) {
            if (parentView != null) {
              parentView.requestDisallowInterceptTouchEvent(true);
            }

            map.getEvents().trigger(new Event("mapdragging"));
            getMap().setDragging(true);

            // delta is measured from the press point and drives the image offset; dis is measured
            // from the last accepted point and limits how often the offset changes.
            double deltaX = (int) event.getX() - dragStart.getX();
            double deltaY = (int) event.getY() - dragStart.getY();

            double disX = (int) event.getX() - dragLast.getX();
            double disY = (int) event.getY() - dragLast.getY();

            // The image moves only once the drag is past minDragDistance from the start and past
            // minMoveStep (25 px by default) from the last step, so small jitters cause no redraw.
            if (((Math.abs(deltaX) > minDragDistance) || (Math.abs(deltaY) > minDragDistance)) && ((Math.abs(disX) > minMoveStep) || (Math.abs(disY) > minMoveStep))) {
              //Recalcul de la position d'origine : on suppose que le centre de la carte na est plus a la même position par rapport a l'origine
              Pixel refMapPixel = new Pixel(Math.round(map.getWidth() / 2), Math.round(map.getHeight() / 2));
              // Moving the finger by (dx, dy) puts the origin at the centre minus that delta; e.g.
              // a 400x300 map dragged by (50, -20) gives origin (150, 170).
              Pixel originPixel = new Pixel(refMapPixel.getX() - (int) deltaX, refMapPixel.getY() - (int) deltaY);

              //Vérifie si l'emprise est incluse totalement dans l'emprise maximale de la carte
              if ((map.getMaxExtent() == null) || (map.getMaxExtent().contains(computeDragExtent(new Pixel((int) event.getX(), (int) event.getY())), true)) && ((map.getMaxExtent() == null) || (map.getMaxExtent().contains(map.getCoordFromPixel(originPixel, false))))) {

                // dragLast is updated only when the new extent stays inside the max extent, so a
                // drag that would leave it stops the image at the last valid position.
                dragLast.setX((int) event.getX());
                dragLast.setY((int) event.getY());

                if (screenCaptureView != null) {
                  screenCaptureView.displaceImage(deltaX, deltaY);
                }
              }
            }
          }
        }
      }

      // The value returned is the dirty flag, which init sets to false.
      return dirty;
    }
  };

  /** Calcule l'emprise pour le déplacement pour vérifier si elle ne déborde pas de l'emprise maximale de la carte
   *
   * @param currentPixel Pixel à partir du quel on veut déterminer l'emprise en fonction du début du déplacement
   * @return Emprise calculée
   */
  private Extent computeDragExtent(Pixel currentPixel) {
    // The pixel offset is turned into a map-unit offset, and the new centre moves the opposite
    // way, because dragging the image right shows the area to the left.
    Coordinates dragPointStart = map.getCoordFromPixel(dragStart, false);
    Coordinates dragPointEnd = map.getCoordFromPixel(currentPixel, false);

    double deltaX = dragPointEnd.getX() - dragPointStart.getX();
    double deltaY = dragPointEnd.getY() - dragPointStart.getY();

    double newX = map.getCenter().getX() - deltaX;
    double newY = map.getCenter().getY() - deltaY;
    Coordinates newCen     = new Coordinates(newX, newY, dragPointEnd.getProjection());

    return map.calculateExtent(newCen);
  }

  public DragPan() {
    super();
    init();
  }

  /**
   * init runs after the super constructor in both constructors, so its defaults replace whatever
   * the parent set.
   */
  public DragPan(boolean b) {
    super(b);
    init();
  }

  /**
   * Permet d'activer ce contrôle
   */
  @Override
  public void activate(){
    super.activate();
    if ((map != null) && (map.getPanel() != null)) {
      // The listener is added to the main panel and also to the Google overlay when there is one,
      // so dragging works whichever view is on top.
      map.getPanel().addTouchListener(touchListener, 0);

      if ((map.getGoogleView() != null) && (map.getGoogleView().getOverlayPanel() != null)) {
        map.getGoogleView().getOverlayPanel().addTouchListener(touchListener, 0);
      }
    }
  }

  /**
   * Permet de désactiver ce contrôle
   */
  @Override
  public void deactivate() {
    if ((map != null) && (map.getPanel() != null)) {
      map.getPanel().removeTouchListener(touchListener);
      if ((map.getGoogleView() != null) && (map.getGoogleView().getOverlayPanel() != null)) {
        map.getGoogleView().getOverlayPanel().removeTouchListener(touchListener);
      }
    }

    // The listeners are removed before the parent deactivation runs, which is the reverse of the
    // order used in activate.
    super.deactivate();
  }

  /** Initialisation des propriétés par défaut du contrôle
   */
  public void init() {
    toggle = true;
    excluder = true;
    dirty = false;
  }

  /** Permet de définir la carte pour cet objet
   *
   * @param map Carte associée à l'objet
   */
  public void setMap(Map map) {
    super.setMap(map);

    // When an action is processed or a feature is touched, the same view restore as on release is
    // done, so the map is not left showing the frozen capture.
    ActionListener actionListener = new ActionListener() {
      public boolean actionPerformed(Event e) {
        if ((e.getType().compareTo("actionprocessed") == 0) || (e.getType().compareTo("featuretouched") == 0)) {
          if (DragPan.this.map.googleMapsViewVisible()) {
            if (screenCaptureView != null)
              screenCaptureView.setVisible(false);
            DragPan.this.map.getGoogleView().invalidate();
          } else {
            DragPan.this.map.deactivateBitmapPanel();
            DragPan.this.map.getMainPanel().enableDrawing();
            DragPan.this.map.getMainView().invalidate();
          }
        }
        return false;
      }
    };

    // A new listener is registered each time setMap is called.
    this.map.getEvents().register(actionListener, "actionprocessed");
    this.map.getEvents().register(actionListener, "featuretouched");
  }



  public void setMinDisplacement(double minDisplacement) {
    minDragDistance = minDisplacement;
  }

  /** Déplace l'image vers le pixel spécifié
   *
   * @param currentPixel Pixel à partir du quel on veut générer le déplacement
   */
  private void panToPixel(Pixel currentPixel) {
    Coordinates dragPointStart = map.getCoordFromPixel(dragStart, false);
    Coordinates dragPointEnd = map.getCoordFromPixel(currentPixel, false);

    double deltaX = dragPointEnd.getX() - dragPointStart.getX();
    double deltaY = dragPointEnd.getY() - dragPointStart.getY();

    double newX = map.getCenter().getX() - deltaX;
    double newY = map.getCenter().getY() - deltaY;

    Coordinates newCen = new Coordinates(newX, newY, dragPointEnd.getProjection());

    map.moveTo(newCen);
  }
}
