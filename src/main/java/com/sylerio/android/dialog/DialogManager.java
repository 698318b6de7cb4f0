package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.util.Log;

import java.util.ArrayList;

public class DialogManager {

	public static interface ActivityProvider {
		/**
		 * @return activity to which dialog will be attached
		 */
		Activity getActivity();
	}

	/**
	 * Class that will be instantiated to display progress dialogs.
	 * Default is com.sylerio.android.dialog.ProgressDialogHandler.
	 */
	Class<? extends BaseProgressHandler> dialogClass = ProgressDialogHandler.class;

	/**
	 * throbber-like dialog shared by all requests.
	 */
	BaseProgressHandler dialog;
	Activity activity;
	ActivityProvider activityProvider;

	/**
	 * How many requests for dialog displaying
	 */
	int openCount = 0;

	/**
	 ** Sequential number for request for showing dialog message
	 */
	int lastRequestId = 0;

	/**
	 * List of request IDs, one for request to show dialog message with cancel
	 * listener passed as an argument.
	 */
	ArrayList<Integer> requestIds;
	ArrayList<OnCancelListener> cancelListeners;
	ArrayList<Integer> messageIds;

	/**
	 * One shared handler: cancelling the dialog notifies every pending request in order, then
	 * drops them all.
	 */
	OnCancelListener cancelHandler = new OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			if (cancelListeners != null) {
				for (int i = 0; i < cancelListeners.size(); i++) {
					OnCancelListener onCancelList = cancelListeners.get(i);
					if (onCancelList != null) {
						onCancelList.onCancel(dialog);
					}
				}
			}
			// Cancelling clears all requests, so later removeRequest calls return early through
			// the openCount check.
			openCount = 0;
			requestIds.clear();
			cancelListeners.clear();
			messageIds.clear();
		}
	};

	public DialogManager(ActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
		initLists();
	}

	private BaseProgressHandler createDialog() {
		BaseProgressHandler baseProgressHandler = null;
		try {
			// Uses the first public constructor, which must take no arguments; on failure null is
			// returned.
			baseProgressHandler = (BaseProgressHandler) dialogClass
					.getConstructors()[0].newInstance();
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
		}
		return baseProgressHandler;
	}

	private void initLists() {
		requestIds = new ArrayList<Integer>();
		cancelListeners = new ArrayList<OnCancelListener>();
		messageIds = new ArrayList<Integer>();
	}

	public int showMessage(final int messageResId,
			OnCancelListener onCancelListener) {

		int requestId = -1;

		if (messageResId >= 0 && getActivity() != null) {
			if (dialog == null) {
				// If createDialog returned null, the next call fails with a NullPointerException.
				dialog = createDialog();
				dialog.create(getActivity());
				dialog.setOnCancelListener(cancelHandler);
			}

			// Skips resetting the text when the newest request already shows the same message.
			if (messageIds.size() == 0
					|| messageIds.get(messageIds.size() - 1) != messageResId) {
				dialog.setMessage(getActivity().getString(messageResId));
			}

			// Shows only for the first open request, and only if hide has not blocked it.
			if (dialog.isVisibleRequested() && openCount == 0) {
				dialog.show();
			}

			openCount++;
			lastRequestId++;
			// The three lists stay parallel: index i holds the id, listener and message of one
			// request.
			requestIds.add(lastRequestId);
			cancelListeners.add(onCancelListener);
			messageIds.add(messageResId);

			requestId = lastRequestId;
		}

		// Returns -1 when the message id is negative or no activity is available.
		return requestId;

	}

	public void hide() {
		if (dialog != null) {
			dialog.hide();
		}

	}

	public void removeRequest(Integer idRequest) {

		if (openCount <= 0) {
			return;
		}
		int listIndex = 0;
		// A null id removes the oldest request, at index 0.
		if (idRequest != null) {
			listIndex = requestIds.indexOf(idRequest);
		}

		if (listIndex < 0) {
			return;
		}

		openCount--;

		// whether the removed request is the most recent one
		boolean wasLastElement = (listIndex == requestIds.size() - 1);

		requestIds.remove(listIndex);
		cancelListeners.remove(listIndex);
		messageIds.remove(listIndex);

		if (dialog != null && dialog.isShowing()) {

			// no open requests remain
			if (openCount == 0) {

				dialog.dismiss();
			} else {
				// show the message of the request that is now the most recent one
				if (wasLastElement) {
					// If the newest request was removed, the message reverts to the one before it;
					// e.g. removing index 2 of 3 shows index 1.
					dialog.setMessage(getActivity().getString(
							messageIds.get(listIndex - 1)));
				}
			}
		}
	}

	public void updateVisibility() {
		if (dialog != null) {
			// With no open requests nothing is dismissed here; visibleRequested still becomes
			// true.
			dialog.setVisible(openCount > 0);
		}
	}

	public Activity getActivity() {
		// A directly set activity takes precedence over the provider.
		if (activity != null) {
			return activity;
		} else if (activityProvider != null) {
			return activityProvider.getActivity();
		} else {
			return null;
		}
	}

}
