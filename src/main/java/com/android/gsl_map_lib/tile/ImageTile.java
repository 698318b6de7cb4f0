/*
 * A map tile that stretches its bitmap to the tile's size at draw time instead of rescaling the
 * bitmap itself. setGraphicObject and setSize store the tile-to-bitmap width and height ratios in
 * scaleX and scaleY. Both draw methods build a Matrix from those ratios and the graphic's pixel
 * position. show, hide, setPixel and clear pass the same changes on to the wrapped GraphicObject.
 */
package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;

public class ImageTile extends Tile {
  protected GraphicObject graphicObject = null;
  /**
   * Null until a bitmap is set; while either ratio is null, the draw methods apply no scaling.
   */
  protected Float scaleX = null;
  protected Float scaleY = null;

  public ImageTile(int width, int height, Pixel pixel, Layer layer) {
    super(width, height, pixel, layer);
  }

  public void clear() {
    super.clear();
    if (this.graphicObject != null && this.graphicObject.getGraphic() != null) {
      this.graphicObject.clear(false);
    }
  }

  public void draw(Canvas canvas, int offsetX, int offsetY) {
    super.draw(canvas, offsetX, offsetY);
    GraphicObject graphic = this.getGraphicObject();
    if (graphic != null) {
      Matrix matrix = new Matrix();
      matrix.reset();
      if (this.scaleX != null && this.scaleY != null) {
        // Scaling comes before translating, so the offset stays in screen pixels and is not
        // multiplied by the scale. For example, a 128-pixel bitmap on a 256-pixel tile is scaled
        // by 2, then moved to the graphic's pixel plus the offset.
        matrix.postScale(this.scaleX, this.scaleY);
      }
      matrix.postTranslate(graphic.getPixel().getX() + offsetX,
                           graphic.getPixel().getY() + offsetY);

      Paint extendedPaint = new Paint();
      extendedPaint.setDither(true);
      extendedPaint.setAntiAlias(true);
      graphic.draw(canvas, matrix, extendedPaint);
    }
  }

  public void draw(Canvas canvas, int offsetX, int offsetY, Matrix matrix) {
    super.draw(canvas, offsetX, offsetY);
    GraphicObject graphic = this.getGraphicObject();
    if (graphic != null) {
      Matrix tileMatrix = new Matrix();
      tileMatrix.reset();
      if (this.scaleX != null && this.scaleY != null) {
        tileMatrix.postScale(this.scaleX, this.scaleY);
      }
      // With no caller matrix, the offsets place the tile. With a caller matrix, the offsets are
      // ignored and that matrix is applied after the tile's own scale and position.
      if (matrix == null || matrix.isIdentity()) {
        tileMatrix.postTranslate(graphic.getPixel().getX() + offsetX,
                                 graphic.getPixel().getY() + offsetY);
      }
      else {
        tileMatrix.postTranslate(graphic.getPixel().getX(),
                                 graphic.getPixel().getY());
        tileMatrix.postConcat(matrix);
      }
      graphic.draw(canvas, tileMatrix);
    }
  }

  public GraphicObject getGraphicObject() {
    return graphicObject;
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
    if (graphic != null) {
      if (this.graphicObject != null) {
        this.graphicObject.setBitmap(graphic, false);

        if (this.pixel != null) {
          this.graphicObject.setPixel(this.pixel);
        }
      }
      else {
        // The first bitmap needs a non-null pixel, since its x and y give the new GraphicObject's
        // position.
        this.graphicObject = new GraphicObject(graphic, this.pixel.getX(),
                                               this.pixel.getY());
      }
      // The float cast keeps the fraction: a 256x256 tile holding a 512x512 bitmap gets scaleX and
      // scaleY of 0.5, not integer 0.
      this.scaleX = (float) this.getWidth() /
          this.graphicObject.getGraphic().getWidth();
      this.scaleY = (float) this.getHeight() /
          this.graphicObject.getGraphic().getHeight();
      this.loaded = true;

      // The tile's own listeners are told first, then the map's, each with this tile as the event
      // object.
      if (notify) {
        this.getEvents().trigger(new Event("tileloaded", this));
        if (this.layer != null && this.layer.getMap() != null) {
          this.layer.getMap().getEvents().trigger(new Event("tileloaded",
              this));
        }
      }
      // Visibility is set last, so a tile hidden before its image arrived stays hidden.
      this.graphicObject.setVisibility(this.visible);
    }
    else {
      // Image was not retrieved
      if (this.graphicObject != null) {
        this.graphicObject.clear(false);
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

  /**
   * Only the ratios change and the bitmap keeps its own size; with no bitmap, just the new width
   * and height are stored.
   */
  public void setSize(int width, int height) {
    this.setWidth(width);
    this.setHeight(height);

    if (this.graphicObject == null || this.graphicObject.getGraphic() == null) {
      return;
    }

    try {
      Bitmap bitmap = this.graphicObject.getGraphic();
      this.scaleX = (float) width / bitmap.getWidth();
      this.scaleY = (float) height / bitmap.getHeight();
    }
    catch (Exception ex) {
      Log.e("[ImageTile]", "Error setting new tile size");
    }
  }

  public void show() {
    super.show();
    if (this.graphicObject != null) {
      this.graphicObject.setVisibility(true);
    }
  }

  public void update() {
    super.update();

  }

}
