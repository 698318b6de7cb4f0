/*
 * Sets up a dialog-styled base activity that installs a shared frame layout, hides the platform
 * title views and makes the close button finish the activity. Subclass layouts are inflated into
 * the frame's content parent, and titles are written into the frame's own title view. Subclasses
 * must therefore call super.onCreate before calling setContentView or setTitle.
 */
package com.sylerio.farmaciasahorazgz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * A base class for dialog-styled activities with a custom
 * title and a close button.
 */
public class Dialog extends SherlockActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The super call is needed because this class's own setContentView inflates into the frame
		// and would find no parent yet.
		super.setContentView(R.layout.dialog);
		
		// Hide default title implementations
		View defaultTitle = findViewById(android.R.id.title);
		defaultTitle.setVisibility(View.GONE);
		ViewGroup parentTitle = (ViewGroup) defaultTitle.getParent();
		// A second child of the title's parent is hidden too when present.
		if (parentTitle.getChildCount() > 1) {
			parentTitle.getChildAt(1).setVisibility(View.GONE);
		}
		
		// Close button
		ImageView close = (ImageView) findViewById(R.id.dialog_close);
		close.setClickable(true);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Match the watermark height to the dialog layout if it has no height yet
		View watermark = findViewById(R.id.dialog_watermark);
		// The height is set only while it is still 0, so later focus changes leave it alone.
		if (watermark.getHeight() == 0) {
			watermark.getLayoutParams().height = findViewById(R.id.dialog_layout).getHeight();
		}
	}
	
	@Override
	public void setContentView(int id) {
		LayoutInflater i = getLayoutInflater();
		// Inflating with a parent attaches the layout inside the frame's content area.
		i.inflate(id, (ViewGroup) findViewById(R.id.dialog_content_parent));
	}

	@Override
	public void setTitle(int id) {
		TextView title = (TextView) findViewById(R.id.dialog_title);
		title.setText(id);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		TextView titleView = (TextView) findViewById(R.id.dialog_title);
		titleView.setText(title);
	}
	
}
