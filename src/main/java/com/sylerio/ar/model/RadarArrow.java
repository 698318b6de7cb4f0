/*
 * Draws an arrow near the lower middle of the screen that turns toward the radar dot of the
 * selected marker. All state is static, so the latest constructor call sets the paint, the tracked
 * dot, the bitmap and its position. The static draw method then uses these values on every frame.
 */
package com.sylerio.ar.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sylerio.ar.OverlayView;
import com.sylerio.ar.R2;
import com.sylerio.ar.config.LayoutConstants;
import com.sylerio.ar.dialog.ProgressHelper;

/**
 * Clase para pintar una flecha en la pantalla cuando hay
 * un objeto del radar seleccionado
 */
public class RadarArrow {

	private static Paint paint = new Paint();
	private static boolean visible;
	private float textSize = ProgressHelper.dpToPx(30, OverlayView.context);
	private static RadarView radar;
	private static float arrowX, arrowY;
	private static Bitmap arrowBitmap;
	
	public RadarArrow(Context context, RadarView radarObj) {
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(200, 50, 60, 193));
		paint.setTextSize(textSize);
		radar = radarObj;
		arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R2.drawable.ic_arrow);
		arrowY = LayoutConstants.threeQuarterHeight;
		arrowX = LayoutConstants.halfWidth-(arrowBitmap.getWidth()/2);
	}
	
	public static void draw(Canvas canvas) {
		if (isRadarTargeted() && (radar!=null)) {
			canvas.save();
			// Rotates by the dot's heading, its deviation from the view direction, around the
			// bitmap centre, so a heading of 0 leaves the arrow as drawn.
			canvas.rotate((float) radar.getHeading(),  arrowX+(arrowBitmap.getWidth()/2), arrowY+(arrowBitmap.getHeight()/2));
			canvas.drawBitmap(arrowBitmap, arrowX, arrowY, paint);
			canvas.restore();			
		} else {
			arrowBitmap = null;
		}
	}

	public static boolean isRadarTargeted() {
		// Targeted only when a marker is selected and the overlay's selected radar dot is the same
		// object this arrow was built with.
		visible = (OverlayView.getGraphicObj()!=null && (OverlayView.getRadarObj()==radar));
		return visible;
	}
	
	public void activate() {
		visible = true;
	}


}
