/*
 * Layout sizes derived from CustomCameraView's screen dimensions, shared as statics.
 */
package com.sylerio.ar.config;

import com.sylerio.ar.hardware.CustomCameraView;

public class LayoutConstants {

	/**
	 * These initializers run once, when this class is first loaded, so later changes to
	 * CustomCameraView's screen size are not seen; a height of 1200 gives itemHeight 200 and
	 * threeQuarterHeight 900.
	 */
	public static final float itemHeight = CustomCameraView.screenHeight / 6;
	public static final float compassTop = itemHeight;
	public static float offsetX =0;
	public static float offsetY =0;
	public static float screenWidth = CustomCameraView.screenWidth;
	public static float itemSize = CustomCameraView.screenHeight/6;

	public static final float threeQuarterHeight = CustomCameraView.screenHeight * 3 / 4;

	public static final float halfWidth = CustomCameraView.screenWidth / 2;
	public static String defaultTitle;
	public static String defaultMessage;
}
