/*
 * Selects a touched feature while unselecting features in the Vector layers this strategy holds.
 * setLayer registers the strategy for the map's "featuretouched" events. actionPerformed passes a
 * touched feature whose layer is one of the held layers to selectExclusively. removeLayer
 * unregisters the strategy when the last layer goes.
 */
package com.android.gsl_map_lib.strategy;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Strategy;
import com.android.gsl_map_lib.layer.Vector;

public class SelectExcludingFeatures
    extends Strategy {
  protected boolean unselectAll = false;
  /**
   * When true, each selected feature in the held Vector layers is unselected one by one, so
   * touching a feature that is already selected toggles it off.
   */
  protected boolean unselectOthers = false;

  public SelectExcludingFeatures() {
    super();
  }

  public SelectExcludingFeatures(boolean autoActivate, boolean unselectAll,
                                 boolean unselectOthers) {
    super();

    this.autoActivate = autoActivate;
    this.unselectAll = unselectAll;
    this.unselectOthers = unselectOthers;
  }

  protected void selectExclusively(Feature feature) {
    String fId = feature.getId();
    int fCount = 0;
    int lCount = layers.size();
    Layer layer;
    for (int lInd = 0; lInd < lCount; lInd++) {
      layer = layers.get(lInd);
      // The match is on the simple class name "Vector", so subclasses of Vector are skipped.
      if (layer.getClass().getSimpleName().compareTo("Vector") == 0) {
        if (!unselectOthers) {
          if (!unselectAll) {
            ( (Vector) layer).unselectFeatures(fId);
          }
          else {
            ( (Vector) layer).unselectFeatures();
          }
        }
        else {
          // fCount counts selected features that share the touched id. If feature A was selected,
          // it is unselected here and fCount becomes 1, so A is not selected again and ends
          // unselected.
          int fc = ( (Vector) layer).getNumFeatures();
          for (int fInd = 0; fInd < fc; fInd++) {
            Feature f = ( (Vector) layer).getFeature(fInd);
            if (f.isSelected()) {
              if (f.getId().compareTo(fId) == 0) {
                fCount++;
              }
              f.unselect();
            }
          }
        }
      }
    }
    // In the branches where unselectOthers is false, fCount stays 0, so the touched feature is
    // always selected after them.
    if (fCount == 0) {
      feature.select();
    }
  }

  public boolean actionPerformed(Event event) {
    if (active && event.getType().compareTo("featuretouched") == 0) {
      if (event.getObject() != null) {
        Vector layer = (Vector) ( (Feature) event.getObject()).getLayer();
        if (layer == null) {
          return false;
        }
        if (layers.contains(layer)) {
          selectExclusively( (Feature) event.getObject());
        }

      }
    }
    return false;
  }

  public void removeLayer(Layer layer) {
    // The size is checked before the layer is removed, so the listener is unregistered when the
    // last layer goes.
    if (layers.size() == 1 && layers.contains(layer)) {
      if (layer.getMap() != null) {
        layer.getMap().getEvents().unregister(this, "featuretouched");
      }
    }
    super.removeLayer(layer);
  }

  public void setLayer(Layer layer) {
    super.setLayer(layer);
    if (layer.getMap() != null &&
        layer.getClass().getSimpleName().compareTo("Vector") == 0) {
      // Registers for "featuretouched" once, whichever Vector layer comes first; an earlier
      // registration is dropped so that later layers cause no duplicates.
      layer.getMap().getEvents().unregister(this, "featuretouched");
      layer.getMap().getEvents().register(this, "featuretouched");
    }
  }
}
