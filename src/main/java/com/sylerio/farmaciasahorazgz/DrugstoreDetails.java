package com.sylerio.farmaciasahorazgz;

import com.sylerio.farmaciasahorazgz.mapviewer.MapLayerController;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity to display the detail of a single drugstore.
 */
public class DrugstoreDetails extends Dialog {
	
	/**
	 * Stored as the view tag on the direction buttons, and the click handlers read it to choose
	 * their action.
	 */
	private enum ButtonState {
		DISABLED, ENABLED
	}
	
	ImageView carButton;
	ImageView footButton;
	
	/**
	 * Displays a notification about a disabled direction action
	 * for the selected destination.
	 */
	private void showDirectionsDisabled() {
		Toast notification = Toast.makeText(DrugstoreDetails.this, getString(R.string.detail_notification_directions_disabled), Toast.LENGTH_LONG);
		notification.show();
	}
	
	/**
	 * Loads the main activity and  initiates directions to
	 * the destination specified by the drugstore index.
	 * 
	 * @param id
	 * 		The index of the destination drugstore
	 * @param pedestrian
	 * 		If true, directions will be for pedestrians, 
	 * 		otherwise for cars
	 */
	private void startDirections(int id, boolean pedestrian) {
		// User current location must be available
		MapLayerController layer = ((Application) getApplication()).getMapViewer();
		// With no map viewer registered, nothing happens and no notice is shown.
		if (layer != null) {
			if (layer.isUserLocationVisible()) {
				// Start main activity and directions
				Intent i = new Intent(DrugstoreDetails.this, Main.class);
				// These flags bring an existing Main instance forward so it receives the extras,
				// instead of stacking a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("drugstoreIndex", id);
				i.putExtra("routePedestrian", pedestrian);
				startActivity(i);
				finish();
			} else {
				// Unavailable location, disable buttons and show notification
				updateDirectionButtons(false);
				showDirectionsDisabled();
			}
		}
	}
	
	/**
	 * Updates state of the direction buttons.
	 * 
	 * @param enable
	 * 		True to enable buttons, or false to disable
	 */
	private void updateDirectionButtons(boolean enable) {
		carButton.setBackgroundResource(enable ? R.drawable.btn_route_type_car : R.drawable.btn_route_type_car_disabled);
		footButton.setBackgroundResource(enable ? R.drawable.btn_route_type_foot : R.drawable.btn_route_type_foot_disabled);
		carButton.setTag(enable ? ButtonState.ENABLED : ButtonState.DISABLED);
		footButton.setTag(enable ? ButtonState.ENABLED : ButtonState.DISABLED);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Load drugstore
		final int id = getIntent().getExtras().getInt("drugstoreIndex");
		// A missing or invalid index can give null here, which is handled just below.
		final DrugstoreRepository.Drugstore drugstore = DrugstoreRepository.getDrugstoreById(id);

		// Finishes before any layout is loaded, so none of the views below are touched.
		if (drugstore == null) {
			// Drugstore not available. Finish.
			Log.e(DrugstoreDetails.class.getName(), "Null Drugstore");
			finish();
			return;
		}
		
		// Load layout
		setContentView(R.layout.drugstore_details);
		
		// Title
		setTitle(drugstore.name);
		
		// Address
		((TextView) findViewById(R.id.detail_address)).setText(drugstore.address);
		
		// Schedule (typical)
		((ImageView) findViewById(R.id.detail_opening_time_regular_icon)).setImageResource(DrugstoreRepository.getIconResource(DrugstoreDetails.this, drugstore.getBaseType(this)));
		((TextView) findViewById(R.id.detail_opening_time_regular_text)).setText(DrugstoreRepository.formatOpeningHours(this, drugstore.scheduleIntervals));
		
		// Schedule (duty guardian)
		if (drugstore.dutyGuardIntervals != null) {
			((ViewGroup) findViewById(R.id.detail_opening_time_today)).setVisibility(View.VISIBLE);
			// Label text
			((TextView) findViewById(R.id.detail_opening_time_today_field)).setText(String.format(getString(R.string.detail_field_timetable_today), DrugstoreRepository.formatReferenceDate(drugstore)));
			// Data
			((ImageView) findViewById(R.id.detail_opening_time_today_icon)).setImageResource(DrugstoreRepository.getIconResource(DrugstoreDetails.this, drugstore.getDisplayType(this)));
			((TextView) findViewById(R.id.detail_opening_time_today_text)).setText(DrugstoreRepository.formatOpeningHours(this, drugstore.dutyGuardIntervals));
		}
		
		// Call button (phone call intent)
		((ImageView) findViewById(R.id.detail_call)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + drugstore.phone));
				startActivity(i);
			}
		});
		
		// Directions by car
		this.carButton = (ImageView) findViewById(R.id.detail_directions_car);
		this.carButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is always set by updateDirectionButtons at the end of onCreate before
				// any click can arrive.
				if (v.getTag().equals(ButtonState.ENABLED)) {
					startDirections(id, false);
				} else {
					showDirectionsDisabled();
				}
			}
		});
		// Directions by foot
		this.footButton = (ImageView) findViewById(R.id.detail_directions_foot);
		this.footButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag().equals(ButtonState.ENABLED)) {
					startDirections(id, true);
				} else {
					showDirectionsDisabled();
				}
			}
		});
		
		// Directions buttons initial state
		MapLayerController layer = ((Application) getApplication()).getMapViewer();
		// Buttons start disabled when no map viewer exists or the user location is not shown.
		boolean enabled = layer != null ? layer.isUserLocationVisible() : false;
		updateDirectionButtons(enabled);
	}
	
}
