package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;

/**  <b>Class Description:</b>
 *  Contrôle effectuant un zoom avant d'un niveau.
 */
public class ZoomIn extends Control {
  protected boolean busy = false;
  protected boolean queued = false;

  private void zoomInOneLevel() {
    if (map != null)
      map.zoomTo(map.getZoomLvl() + 1);
  }

  /** Active le contrôle et effectue le zoom avant */
  @Override
  public void activate(){
    super.activate();

    // unlockcanvas is in a finally block so the canvas is always unlocked, even when the zoom
    // throws; endzooming is not sent in that case.
    map.getEvents().trigger(new Event("lockcanvas")); //verrouiller la carte
    try {
      zoomInOneLevel();
    } finally {
      map.getEvents().trigger(new Event("unlockcanvas")); //déverouiller la carte
    }
    map.getEvents().trigger(new Event("endzooming"));
  }

  /** Action avant l'activation de l'objet */
  @Override
  public void onBeforeActivate() {
    // These events fire before activation, so listeners see beginzooming before the canvas is
    // locked.
    map.getEvents().trigger(new Event("beginzooming"));
    map.getEvents().trigger(new Event("tapzooming"));
  }
}
