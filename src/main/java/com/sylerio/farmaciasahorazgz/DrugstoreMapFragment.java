/*
 * The map page of Main's pager. It embeds MapActivity through a LocalActivityManager and passes
 * each fragment lifecycle step on to it.
 */
package com.sylerio.farmaciasahorazgz;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The map page of Main's pager: hosts MapActivity.
 */
public class DrugstoreMapFragment extends Fragment {
	private LocalActivityManager activityManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved state is passed to dispatchCreate so the embedded activity can restore itself.
		activityManager = new LocalActivityManager(getActivity(), true);
		activityManager.dispatchCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = activityManager.startActivity("map", new Intent(getActivity(), MapActivity.class)).getDecorView();
		// The decor view may still hang in a previous container when the view is recreated; it
		// must be detached before it can be returned.
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		activityManager.dispatchResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// isFinishing tells the manager whether the embedded activity should end as well.
		activityManager.dispatchPause(getActivity().isFinishing());
	}

	@Override
	public void onStop() {
		super.onStop();
		activityManager.dispatchStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activityManager.dispatchDestroy(getActivity().isFinishing());
	}
}
