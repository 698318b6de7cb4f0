/*
 * A WMS tile that, after a zoom, shows a stretched copy of its last image while the new image
 * loads. The copy lives in scaledTile, a second WMSTile. prepareScaledTile runs on construction
 * and on the layer's "beforetilematrixload" event; it creates or moves the copy and calls
 * startTransition. startTransition scales the copy by the ratio of the copy's stored resolution to
 * the map's. A successful load refreshes the copy's extent, size and resolution, and the layer's
 * "alltilesloaded" event hides the copy again.
 */
package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.layer.WMS;

public class ResizeTransitionWMSTile extends WMSTile {
  protected WMSTile scaledTile = null;
  protected double lastScale = 1;
  /**
   * True while the stretched copy stands in for this tile; onLoadingError then skips the default
   * image so the copy stays in view.
   */
  protected boolean resized = false;

  public ResizeTransitionWMSTile(int width, int height, Pixel pixel, WMS layer) {
    super(width, height, pixel, layer);
    this.layer.getEvents().register(this, "layerloaded");
    this.layer.getEvents().register(this, "beforetilematrixload");
    this.layer.getEvents().register(this, "alltilesloaded");

    this.prepareScaledTile();
  }

  protected void prepareScaledTile() {
    if (this.scaledTile == null) {
      // The copy starts at the map's current resolution, so the startTransition call below sees a
      // ratio of 1.
      this.scaledTile = new WMSTile(this.width, this.height, this.pixel,
                                    (WMS) this.layer);
      this.scaledTile.setResolution(this.layer.getMap().getResolution());
      if (this.extent != null) {
        this.scaledTile.setExtent(this.extent.clone());
      }

      if (this.graphicObject != null) {
        this.scaledTile.setGraphicObject(this.graphicObject.copyBitmap(), false);
      }
    }
    else {
      this.scaledTile.setPixel(this.pixel);
    }

    this.startTransition();
  }

  protected void onLoadingSuccess(Event event) {
    super.onLoadingSuccess(event);
    if (this.scaledTile != null) {
      if (this.extent != null) {
        this.scaledTile.setExtent(this.extent.clone());
      }
      // Matching the copy's size and resolution to the fresh image makes the next ratio measure
      // the zoom from this image's scale.
      this.scaledTile.setWidth(this.width);
      this.scaledTile.setHeight(this.height);
      this.scaledTile.setResolution(this.getResolution());
      this.lastScale = 1;
    }
  }

  public boolean actionPerformed(Event event) {
    if (event.getType().compareTo("alltilesloaded") == 0) {
      if (this.scaledTile != null) {
        this.scaledTile.hide();
      }
      this.resized = false;
    }
    else if (event.getType().compareTo("beforetilematrixload") == 0) {
      this.prepareScaledTile();
    }

    return super.actionPerformed(event);
  }

  protected void onLoadingError(Event event) {
    // Unlike WMSTile, the error goes only to the layer, not to the map.
    if (this.request != null &&
        this.request.compareTo( (String) event.getObject()) == 0) {
      this.layer.getEvents().trigger(new Event("loadingerror", this));
    }

    if ( ( (WMS) this.layer).getDefaultTileImage() != null && this.resized == false) {
      this.defaultImageShown = true;
      this.setGraphicObject( ( (WMS) this.layer).getDefaultTileImage());
    }
  }

  public void draw(Canvas canvas, int offsetX, int offsetY) {
    super.draw(canvas, offsetX, offsetY);
    if (this.scaledTile != null && this.scaledTile.getGraphicObject() != null) {
      if (this.scaledTile.getGraphicObject().getVisibility()) {
        this.scaledTile.draw(canvas, offsetX, offsetY);
      }

    }
  }

  public void setGraphicObject(Bitmap graphic) {
    super.setGraphicObject(graphic);

    if (this.graphicObject != null && this.graphicObject.getGraphic() != null) {
      if (this.scaledTile != null) {
        // Only this one-argument form refreshes the copy. The inherited two-argument form, used by
        // WMSTile's timeout handler and error path, leaves the copy as it was.
        this.scaledTile.setGraphicObject(this.graphicObject.copyBitmap(), false);
      }
    }
  }

  public void startTransition() {
    if (this.scaledTile != null) {
      double deltaScale = 1;
      // Example: a copy stored at resolution 4 with the map now at 2 gives deltaScale 2, so a
      // 256x256 copy is stretched to 512x512.
      if (this.scaledTile.getResolution() > 0) {
        deltaScale = this.scaledTile.getResolution() /
            this.layer.getMap().getResolution();
      }

      // With no new zoom, a single-tile layer keeps the copy shown and a tiled layer hides it.
      if (deltaScale == 1 || deltaScale == this.lastScale) {
        if ( ( (WMS) this.layer).isSingleTile() == true) {
          this.scaledTile.show();
        }
        else {
          this.scaledTile.hide();
        }
      }
      else {
        if (this.layer.getTransitionEffect().compareTo("resize") == 0) {
          Extent tileExtent = this.scaledTile.getExtent();
          Extent mapExtent = this.layer.getMap().getExtent();

          if (tileExtent != null && mapExtent != null) {
            // Filters out tiles out of map extent
            if (mapExtent.contains(tileExtent) ||
                tileExtent.contains(mapExtent) ||
                mapExtent.intersects(tileExtent)) {

              double newWidth = this.scaledTile.getWidth() * deltaScale;
              double newHeight = this.scaledTile.getHeight() * deltaScale;

              // Set max limit size
              if (newWidth * newHeight < (1024 * 1024)) {
                // The copy is placed at the pixel of its extent's top-left corner, which is
                // minimum x and maximum y.
                Coordinates coordinates = new Coordinates(tileExtent.getMinX(),
                    tileExtent.getMaxY());
                Pixel pixel = this.layer.getMap().getPixelFromCoord(coordinates);

                this.scaledTile.setPixel(pixel);
                this.scaledTile.setHeight( (int) newHeight);
                this.scaledTile.setWidth( (int) newWidth);
                this.scaledTile.setSize( (int) newWidth, (int) newHeight);
                this.scaledTile.show();
                this.resized = true;

                // WMSTile.clear also cancels this tile's running request.
                this.clear();
              }
              else {
                // Tiles above the max size are not resized
                this.resized = false;
              }
            }
            else {
              this.scaledTile.hide();
            }
          }

        }
      }
      this.lastScale = deltaScale;
    }
  }
}
