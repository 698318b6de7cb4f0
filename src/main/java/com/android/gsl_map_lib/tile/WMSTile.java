/*
 * Fetches the image for one WMS or WMSC map tile on a background RequesterThread and holds it in a
 * GraphicObject. update stops the previous request, builds a new request string from the layer and
 * drops the old image. It then starts a thread whose "loadingsuccess" and "loadingerror" events
 * come back through actionPerformed. If the layer has a default tile image, it is shown on error,
 * on a success without an image, or when the map fires "timeout" while the request still runs.
 * defaultImageShown records that the layer's bitmap is in use.
 */
package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.RequesterThread;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.layer.WMSC;
import com.android.gsl_map_lib.requesterthread.HTTPRequesterThread;
import com.android.gsl_map_lib.requesterthread.TileProviderRequesterThread;

public class WMSTile extends Tile {
  protected GraphicObject graphicObject = null;
  protected String request = null;
  /**
   * When true, update does not recycle the bitmap, and clear and setBitmap on the GraphicObject
   * receive false instead of true.
   */
  protected boolean defaultImageShown;
  /**
   * The thread of the latest request, kept after it ends so that update can recycle the image it
   * fetched.
   */
  private RequesterThread requesterThread;
  /**
   * Set only when the layer has a map and showDefaultTileOnLoadingFail is on; otherwise it stays
   * null.
   */
  private ActionListener timeoutListener;

  public WMSTile(int width, int height, Pixel pixel, WMS layer) {
    super(width, height, pixel, layer);

    this.defaultImageShown = false;
    this.timeoutListener = null;

    this.registerTimeoutListener();
  }

  private void registerTimeoutListener() {
    // Register to timeout event
    if (this.getLayer() != null &&
        this.getLayer().getMap() != null &&
        this.getLayer().getShowDefaultTileOnLoadingFail()) {
      timeoutListener = new ActionListener() {
        public boolean actionPerformed(Event event) {
          if (event.getType().compareTo("timeout") == 0) {
            // A thread that is done or no longer alive is left alone, so only a request still
            // running is cut short.
            if (requesterThread != null && requesterThread.isAlive() &&
                !requesterThread.isDone()) {
              if ( ( (WMS) WMSTile.this.layer).getDefaultTileImage() != null) {
                // The default image is set without notify, so no "tileloaded" goes out; instead
                // the map gets "tilerequestederror" and "tileloadingerror" below.
                defaultImageShown = true;
                setGraphicObject( ( (WMS) WMSTile.this.layer).getDefaultTileImage(),
                                 false);
              }

              // Stopping after the default image is set marks the thread's later response as
              // ignored, so that response does not replace the image.
              stopRequest();
              if (WMSTile.this.layer != null && WMSTile.this.layer.getMap() != null) {
                WMSTile.this.layer.getMap().getEvents().trigger(new Event(
                    "tilerequestederror"));
                WMSTile.this.layer.getMap().getEvents().trigger(new Event(
                    "tileloadingerror"));
              }
            }
          }
          return false;
        }
      };

      this.getLayer().getMap().getEvents().register(timeoutListener,
          "timeout");
    }
  }

  protected void onLoadingSuccess(Event event) {
    // A successful request with no image is treated like a failure and shows the default image, if
    // there is one. setGraphicObject tells the map itself, so the map is told here only when no
    // image was set.
    if ( ( (RequesterThread) event.getObject()).getImg() != null) {
      this.defaultImageShown = false;
      this.setGraphicObject( ( (RequesterThread) event.getObject()).getImg());
    }
    else if ( ( (WMS) this.layer).getDefaultTileImage() != null) {
      this.defaultImageShown = true;
      this.setGraphicObject( ( (WMS) this.layer).getDefaultTileImage());
    }
    else if (this.layer != null && this.layer.getMap() != null) {
      this.layer.getMap().getEvents().trigger(new Event("tileloaded"));
    }
  }

  public boolean actionPerformed(Event event) {
    // Both event types come from the requester thread registered in update; the method returns
    // false in every case.
    if (event.getType().compareTo("loadingerror") == 0) {
      this.onLoadingError(event);
    }
    else if (event.getType().compareTo("loadingsuccess") == 0) {
      this.onLoadingSuccess(event);
    }
    return false;
  }

  protected void onLoadingError(Event event) {
    // Error events are raised only when the error names the tile's current request string, so an
    // error from an earlier, replaced request raises none. The default image is still set in
    // either case.
    if (this.request != null &&
        this.request.compareTo( (String) event.getObject()) == 0) {
      this.layer.getEvents().trigger(new Event("loadingerror", this));
      if (this.layer != null && this.layer.getMap() != null) {
        this.layer.getMap().getEvents().trigger(new Event(
            "tileloadingerror"));
      }
    }

    if ( ( (WMS) this.layer).getDefaultTileImage() != null) {
      this.defaultImageShown = true;
      this.setGraphicObject( ( (WMS) this.layer).getDefaultTileImage(), false);

      // Set the default tile as successful loaded
      if (this.layer != null && this.layer.getMap() != null) {
        this.layer.getMap().getEvents().trigger(new Event("tileloaded"));
      }
    }
  }

  public void clear() {
    super.clear();
    // Clearing always cancels the running request as well, so a later clear from update or a
    // transition also stops loading.
    this.stopRequest();
    if (this.graphicObject != null && this.graphicObject.getGraphic() != null) {
      this.graphicObject.clear(this.defaultImageShown ? false : true);
    }
  }

  public void destroyTile() {
    super.destroyTile();

    if (this.getGraphicObject() != null) {
      this.getGraphicObject().clear();
    }

    // If an event listener was registered to the map, de-register it
    if (this.getLayer() != null &&
        this.getLayer().getMap() != null &&
        this.getLayer().getShowDefaultTileOnLoadingFail())
    {
      // The condition matches the one in registerTimeoutListener, so unregistering happens only
      // where registration could have.
      this.getLayer().getMap().getEvents().unregister(timeoutListener,
          "timeout");
    }
  }

  public void draw(Canvas canvas, int offsetX, int offsetY) {
    super.draw(canvas, offsetX, offsetY);
    GraphicObject graphic = this.getGraphicObject();
    if (graphic != null) {
      graphic.draw(canvas, this.offsetX, this.offsetY);
    }
  }

  public GraphicObject getGraphicObject() {
    return graphicObject;
  }

  public String getRequest() {

    // The layer builds the request string from the tile's current size and extent; update stores
    // it in request, which onLoadingError compares against.
    return ( (WMS) this.getLayer()).getRequest(this.getWidth(),
                                               this.getHeight(),
                                               this.getExtent());
  }

  public void hide() {
    super.hide();
    if (this.graphicObject != null) {
      this.graphicObject.setVisibility(false);
    }
  }

  public void setGraphicObject(Bitmap graphic) {
    this.setGraphicObject(graphic, true);
  }

  public void setGraphicObject(Bitmap graphic, boolean notify) {
    // Unlike ImageTile, no scale ratios are kept; a size change goes through setSize, which
    // rescales the bitmap itself.
    if (graphic != null) {
      if (this.graphicObject != null) {
        this.graphicObject.setBitmap(graphic,
                                     this.defaultImageShown ? false : true);

        if (this.pixel != null) {
          this.graphicObject.setPixel(this.pixel);
        }
      }
      else {
        // The first bitmap needs a non-null pixel, since its x and y give the GraphicObject's
        // position.
        this.graphicObject = new GraphicObject(graphic, this.pixel.getX(),
                                               this.pixel.getY());
      }
      this.loaded = true;

      if (notify) {
        this.getEvents().trigger(new Event("tileloaded", this));
        if (this.layer != null && this.layer.getMap() != null) {
          this.layer.getMap().getEvents().trigger(new Event("tileloaded",
              this));
        }
      }
      this.graphicObject.setVisibility(this.visible);
    }
    else {
      // Image was not set
      if (this.graphicObject != null) {
        this.graphicObject.clear(this.defaultImageShown ? false : true);
        this.graphicObject = null;
      }
    }
  }

  public void setPixel(Pixel pixel) {
    super.setPixel(pixel);
    if (this.graphicObject != null) {
      this.graphicObject.setPixel(pixel);
    }
  }

  public void setSize(int width, int height) {
    this.setWidth(width);
    this.setHeight(height);

    if (this.graphicObject == null || this.graphicObject.getGraphic() == null) {
      return;
    }

    try {
      Bitmap bitmap = this.graphicObject.getGraphic();
      // The bitmap is resized to exactly width by height without filtering, for example 256x256 to
      // 512x512 for a zoom of 2. The old bitmap is then cleared and a new GraphicObject takes its
      // place.
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height,
          false);

      this.graphicObject.clear(this.defaultImageShown ? false : true);
      this.graphicObject = new GraphicObject(scaledBitmap);
      if (this.pixel != null) {
        this.graphicObject.setPixel(this.pixel);
      }
    }
    catch (Exception ex) {
      Log.e("[WMSTile]", "Error setting new tile size");
    }
  }

  public void show() {
    super.show();
    if (this.graphicObject != null) {
      this.graphicObject.setVisibility(true);
    }
  }

  public void stopRequest() {
    if (this.requesterThread != null) {
      // Stop the loading thread.
      this.requesterThread.cancelExecution();
      // Ignore its response
      this.requesterThread.ignoreResponse();
    }
  }

  public void update() {
    // The previous request is stopped even when no new one starts, as when the layer is hidden or
    // the tile is already loaded.
    this.stopRequest();

    super.update();

    // Only a visible layer with an unloaded tile starts a request; setGraphicObject sets loaded to
    // true once an image arrives.
    if (this.getLayer().getVisibility() && !this.loaded) {
      this.request = getRequest();
      // WMS and WMSC layers clear the old image only when their clearOnRefresh is on; any other
      // layer type always clears it.
      if (layer.getType().compareTo("WMS") == 0) {
        if ( ( (WMS) layer).getClearOnRefresh()) {
          this.clear();
        }
      }
      else if (layer.getType().compareTo("WMSC") == 0) {
        if ( ( (WMSC) layer).getClearOnRefresh()) {
          this.clear();
        }
      }
      else {
        this.clear();
      }
      this.getLayer().getEvents().trigger(new Event("layerloading",
          this.getLayer()));
      // contains("WMS") matches both "WMS" and "WMSC". A tiled layer raises the map's pending
      // request count only for the first tile while isLoadingTiles is false. A single-tile layer
      // raises it on every update.
      if (this.getLayer().getType().contains("WMS")) {
        if ( ( (WMS) this.getLayer()).isSingleTile() ||
            !( (WMS) this.getLayer()).isLoadingTiles()) {
          ( (WMS) this.getLayer()).setLoadingTiles(true);
          this.getLayer().getMap().addPendingLayerRequests();
        }
      }


      this.setGraphicObject(null);

      // The previous thread's bitmap is recycled once the GraphicObject no longer holds it; it is
      // left alone while the default image is showing.
      if (this.requesterThread != null && this.requesterThread.getImg() != null) {
        if (!this.defaultImageShown) {
          this.requesterThread.getImg().recycle();
        }
      }

      // Non-WMSC layers always use type 0, a plain HTTP request. WMSC types 1, 2 and 4 each start
      // a TileProviderRequesterThread with that type. Any other value starts no thread, leaving
      // the old, stopped one in requesterThread.
      int requesterType = 0;
      if (layer instanceof WMSC) {
        requesterType = ( (WMSC) layer).getRequesterType();
      }
      boolean debug = false;
      if (this.getLayer() != null && this.getLayer().getMap() != null) {
        debug = this.getLayer().getMap().isDebugModeOn();
      }

      switch (requesterType) {
        case 0:
          this.requesterThread = new HTTPRequesterThread(this.request, debug);
          // Listeners are registered before start, so an event raised as soon as the thread runs
          // still reaches actionPerformed.
          this.requesterThread.registerEvent(this, "loadingerror");
          this.requesterThread.registerEvent(this, "loadingsuccess");
          // As a daemon thread, the request does not keep the JVM running on its own.
          this.requesterThread.setDaemon(true);
          this.requesterThread.start();
          break;
        case 1:
          this.requesterThread = new TileProviderRequesterThread(this.request,
              1, debug);
          this.requesterThread.registerEvent(this, "loadingerror");
          this.requesterThread.registerEvent(this, "loadingsuccess");
          this.requesterThread.setDaemon(true);
          this.requesterThread.start();
          break;
        case 2:
          this.requesterThread = new TileProviderRequesterThread(this.request,
              2, debug);
          this.requesterThread.registerEvent(this, "loadingerror");
          this.requesterThread.registerEvent(this, "loadingsuccess");
          this.requesterThread.setDaemon(true);
          this.requesterThread.start();
          break;
        case 4:
          this.requesterThread = new TileProviderRequesterThread(this.request,
              4, debug);
          this.requesterThread.registerEvent(this, "loadingerror");
          this.requesterThread.registerEvent(this, "loadingsuccess");
          this.requesterThread.setDaemon(true);
          this.requesterThread.start();
          break;
      }

    }
  }
}
