package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Replacement for the DateSlider library (not served by any registry): a dialog where the user
 * slides to a time between a minimum and a maximum, in steps of a number of minutes, and sets it.
 */
public class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	private final OnDateSetListener listener;
	private final Calendar time;
	private final Calendar minTime;
	private final int minuteInterval;
	private final int steps;
	private TextView label;
	private SeekBar slider;

	public DateSlider(Context context, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime,
			int minuteInterval) {
		super(context);
		this.listener = listener;
		this.minTime = (Calendar) minTime.clone();
		this.minuteInterval = minuteInterval;
		this.steps = (int) ((maxTime.getTimeInMillis() - minTime.getTimeInMillis()) / (minuteInterval * 60000L));
		this.time = (Calendar) initialTime.clone();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		label = new TextView(getContext());
		label.setTextSize(20);
		slider = new SeekBar(getContext());
		slider.setMax(steps);
		slider.setProgress((int) ((time.getTimeInMillis() - minTime.getTimeInMillis()) / (minuteInterval * 60000L)));
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setStep(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		Button set = new Button(getContext());
		set.setText(android.R.string.ok);
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onDateSet(DateSlider.this, (Calendar) time.clone());
			}
		});
		layout.addView(label);
		layout.addView(slider);
		layout.addView(set);
		setContentView(layout);
		setStep(slider.getProgress());
	}

	/**
	 * Picks the time the given number of steps after the minimum.
	 */
	public void setStep(int step) {
		time.setTimeInMillis(minTime.getTimeInMillis() + Math.max(0, Math.min(step, steps)) * minuteInterval * 60000L);
		label.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(time.getTime()));
	}
}
