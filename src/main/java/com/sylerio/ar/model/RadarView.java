/*
 * Holds one radar dot with its distance, angle and heading, and draws it as a small circle within
 * a radar area at the top left. The sizes and centre are static and are set only by the first draw
 * call. Any position computed before that uses a zero radius and a zero centre, which puts the dot
 * at the origin.
 */
package com.sylerio.ar.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sylerio.ar.OverlayView;
import com.sylerio.ar.config.LayoutConstants;
import com.sylerio.ar.dialog.ProgressHelper;

/**
 * Clase que determina la vista del "punto / objeto / POI" del RADAR
 *
 */
public class RadarView {

	//Dimensiones del punto en el radar
	private static float radius;
	private static float dotRadius;
	private static float textSize;
	private static boolean needsInit = true;
	
	private Paint paint = new Paint();
	private float distance;
	private double heading;
	private float dotX;
	private float dotY;
	private boolean visible;
	private static float centerX;
	private static float centerY;
	private double angle;

	public RadarView() {
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(200, 50, 60, 193));
		paint.setTextSize(textSize);
	}

	/*Calculamos la nueva posición del punto en el radar,
	 * tomando como referencia la distancia y el ángulo
	 * respecto al norte*/
	public void updateDotPosition() {
		// Scales distance so that the maximum distance reaches half the radius, then places the
		// dot at that angle from the centre: with a 240px radius, a maximum of 1000 and a distance
		// of 500, the dot is 60px out, and at angle 0 it lies straight right of the centre.
		dotX = (float) (((distance*radius/2)/OverlayView.getMax_distancia()) * Math.cos(Math.toRadians(angle)) + centerX);
		dotY = (float) (((distance*radius/2)/OverlayView.getMax_distancia()) * Math.sin(Math.toRadians(angle)) + centerY);
		visible = true;
	}



	public void setHeading(double h) {
		heading = h;
	}

	public void setDistance(float d) {
		distance = d;
	}

	public void draw(Canvas canvas) {
		if (needsInit) {
			textSize = ProgressHelper.dpToPx(30, OverlayView.context);
			radius = ProgressHelper.dpToPx(120, OverlayView.context);
			dotRadius = ProgressHelper.dpToPx(3, OverlayView.context);
			// The centre sits half a radius in from the left edge and half a radius below the item
			// height offset.
			centerX = 0 + radius/2;
			centerY = LayoutConstants.itemHeight + radius/2;
			needsInit = false;
		}
		
		if (isVisible()) {
			canvas.save();
			canvas.drawCircle(dotX, dotY, dotRadius, paint);
			canvas.restore();
		}
		
	}

	public void setVisible(boolean b) {
		visible = b;
		if (visible) {
			updateDotPosition();
		}
	}

	public double getHeading() {
		return heading;
	}

	public void setAngle(double d) {
		angle = d;
	}

	public void hide() {
		visible = false;
	}

	public boolean isVisible() {
		return visible;
	}

	public float getDistance() {
		return distance;
	}

	public void highlight() {
		paint.setARGB(231, 213, 52, 152);
	}

	public void resetColor() {
		paint.setColor(Color.argb(200, 50, 60, 193));
	}

}
