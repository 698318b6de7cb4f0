package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;

/** <b>Class Description:</b>
 *  Contrôle effectuant un zoom arrière d'un niveau.
 */
public class ZoomOut extends Control {
  protected boolean busy = false;
  protected boolean queued = false;

  private void zoomOutOneLevel() {
    if (map != null)
      map.zoomTo(map.getZoomLvl() - 1);
  }

  /** Effectue le zoom arrière */
  @Override
  public void activate(){
    // Unlike ZoomIn, super.activate is not called here; the canvas is still always unlocked
    // through finally.
    map.getEvents().trigger(new Event("lockcanvas")); //verrouiller la carte
    try {
      zoomOutOneLevel();
    } finally {
      map.getEvents().trigger(new Event("unlockcanvas")); //déverouiller la carte
    }
    map.getEvents().trigger(new Event("endzooming"));
  }

  /** Action avant l'activation de l'objet */
  @Override
  public void onBeforeActivate() {
    // This sends the same events as ZoomIn, so listeners cannot tell zoom in from zoom out at this
    // point.
    map.getEvents().trigger(new Event("beginzooming"));
    map.getEvents().trigger(new Event("tapzooming"));
  }

}
