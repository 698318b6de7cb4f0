package com.sylerio.farmaciasahorazgz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * View pager which ignores touch events on its first page.
 */
@SuppressLint("ClickableViewAccessibility")
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The view must not be scrolled while the first page is shown.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// On page 0 the pager never intercepts touches, so children on that page receive every
		// gesture.
		return getCurrentItem() == 0 ? false : super.onInterceptTouchEvent(ev);
	}
	
	/**
	 * The view must not be scrolled while the first page is shown.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false on page 0 makes swipes there unable to leave the first page.
		return getCurrentItem() == 0 ? false : super.onTouchEvent(ev);
	}
	
}
