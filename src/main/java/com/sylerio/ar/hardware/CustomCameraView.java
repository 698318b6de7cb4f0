/*
 * Shows the camera preview in a surface view, opening the camera when the surface is created and
 * releasing it when the surface is destroyed.
 */
package com.sylerio.ar.hardware;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera preview; without a camera it stays dark.
 */
public class CustomCameraView extends SurfaceView implements SurfaceHolder.Callback {
	public static int screenWidth;
	public static int screenHeight;

	private Camera camera;

	public CustomCameraView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// The black background stays if opening or binding fails; it is cleared only once the
			// preview display is set.
			setBackgroundColor(Color.TRANSPARENT);
		} catch (Exception e) {
			Log.d(getClass().getName(), "No camera", e);
			// A camera that opened but could not bind is released so the device is not held.
			if (camera != null)
				camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			// A surface taller than wide, such as 480 by 800, is portrait, so the preview is
			// rotated 90 degrees.
			if (height > width)
				camera.setDisplayOrientation(90);
			camera.startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			// With the field set to null, a later surfaceChanged does nothing.
			camera = null;
		}
	}
}
