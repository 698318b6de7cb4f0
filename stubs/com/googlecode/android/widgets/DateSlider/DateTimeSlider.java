package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

/**
 * Replacement for the DateSlider library's date and time slider.
 */
public class DateTimeSlider extends DateSlider {

	public DateTimeSlider(Context context, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime,
			int minuteInterval) {
		super(context, listener, initialTime, minTime, maxTime, minuteInterval);
	}
}
