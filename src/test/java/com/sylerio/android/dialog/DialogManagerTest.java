/*
 * Checks how DialogManager shares a single progress dialog among stacked message requests. Each
 * showMessage returns an id that removeRequest takes back. The dialog shows the newest open
 * request's message and falls back to the older one when that is removed. Cancelling the dialog
 * notifies the cancel listeners of the requests still open. The dialog is hidden once no request
 * is left.
 */
package com.sylerio.android.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

	@Test
	public void stackedRequestsShowNewestMessageAndCancelNotifiesAll() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogManager manager = new DialogManager(new DialogManager.ActivityProvider() {
			public Activity getActivity() {
				return activity;
			}
		});
		final List<String> cancelled = new ArrayList<String>();
		// The returned id is the handle used later to remove this request.
		int first = manager.showMessage(android.R.string.ok, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelled.add("first");
			}
		});
		int second = manager.showMessage(android.R.string.cancel, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelled.add("second");
			}
		});
		// The test reads the manager's dialog field directly so it can inspect the single
		// ProgressDialog behind every request.
		ProgressDialog progress = ((ProgressDialogHandler) manager.dialog).progressDialog;
		assertTrue(progress.isShowing());
		assertEquals(activity.getString(android.R.string.cancel), shadowOf(progress).getMessage().toString());

		// Removing the newest request keeps the dialog on screen and brings back the older
		// message.
		manager.removeRequest(second);
		assertTrue(progress.isShowing());
		assertEquals(activity.getString(android.R.string.ok), shadowOf(progress).getMessage().toString());

		// A third request with a null listener lets the cancel check show that a request without a
		// listener is skipped rather than failing.
		manager.showMessage(android.R.string.cancel, null);
		progress.cancel();
		// The cancel listeners run through the main looper, so it is drained before the list is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		// Only "first" is notified: "second" was already removed and the third request has no
		// listener.
		assertEquals("[first]", cancelled.toString());
		manager.removeRequest(first);
		// openCount reaches 0 once the first request is removed, after the cancel.
		assertEquals(0, manager.openCount);

		int third = manager.showMessage(android.R.string.ok, null);
		manager.removeRequest(third);
		// A request added and removed after that leaves the dialog hidden, so an empty stack
		// closes it again.
		assertFalse(progress.isShowing());
	}
}
