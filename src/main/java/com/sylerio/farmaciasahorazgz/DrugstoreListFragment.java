/*
 * The list page of Main's pager. It shows the drugstores ordered by distance from the user. Main
 * keeps a reference to the attached fragment so it can push new locations through updateLocation.
 * Each update re-sorts the repository's drugstores into the adapter's array. A tap hands the
 * chosen drugstore back to Main.
 */
package com.sylerio.farmaciasahorazgz;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gsl_map_lib.geometry.Point;
import com.sylerio.farmaciasahorazgz.DrugstoreRepository.Drugstore;

/**
 * The list page of Main's pager: drugstores sorted by distance from the user's location.
 */
public class DrugstoreListFragment extends ListFragment {
	/**
	 * Starts empty, so the adapter reports zero rows until the first update.
	 */
	private Drugstore[] drugstores = new Drugstore[0];
	private Point location;

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return drugstores.length;
		}

		@Override
		public Object getItem(int position) {
			return drugstores[position];
		}

		@Override
		public long getItemId(int position) {
			return drugstores[position].drugstoreId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one, and inflates a new row only
			// otherwise.
			View row = convertView != null ? convertView : View.inflate(getActivity(), R.layout.drugstore_list_item, null);
			Drugstore drugstore = drugstores[position];
			((ImageView) row.findViewById(R.id.list_item_icon)).setImageResource(
					DrugstoreRepository.getIconResource(getActivity(), drugstore.getDisplayType(getActivity())));
			((TextView) row.findViewById(R.id.list_item_name)).setText(drugstore.name);
			((TextView) row.findViewById(R.id.list_item_address)).setText(drugstore.address);
			((TextView) row.findViewById(R.id.list_item_distance)).setText(location == null ? getString(R.string.list_distance_unknown)
					: Math.round(drugstore.distance) + " m");
			return row;
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Main) activity).listFragment = this;
	}

	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(adapter);
		Main main = (Main) getActivity();
		// The map viewer may not exist yet; a null location then shows every distance as unknown.
		updateLocation(main.getMapViewer() != null ? main.getMapViewer().getUserLocationPoint() : null);
	}

	@Override
	public void onDetach() {
		Main main = (Main) getActivity();
		// The reference is cleared only if it still points here, so a newer fragment's
		// registration is kept.
		if (main.listFragment == this)
			main.listFragment = null;
		super.onDetach();
	}

	/**
	 * Sorts the rows again by distance from the given location; null means no location is known.
	 */
	public void updateLocation(Point location) {
		// The location is stored even without an activity; rows are re-sorted only once one is
		// attached.
		this.location = location;
		Main main = (Main) getActivity();
		if (main == null)
			return;
		// Holds the lock on the active drugstore list while the sorted array is built from it.
		synchronized (DrugstoreRepository.activeDrugstores) {
			drugstores = DrugstoreRepository.getDrugstoresSortedByDistance(main.getMapViewer(), location);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((Main) getActivity()).showDrugstore(drugstores[position]);
	}
}
