/*
 * A single delayed task on the main thread finishes the activity: the constructor starts the
 * countdown, each onActivity call pushes it back, and shutdown cancels it.
 */
package com.zenvonia.p2pComm.scan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanning activity after INACTIVITY_DELAY_MS without a scan: onActivity() starts the
 * wait again, shutdown() ends it.
 */
public final class InactivityTimer {

	/**
	 * Five minutes: 5 × 60 × 1000 = 300000 ms.
	 */
	static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Activity activity;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			activity.finish();
		}
	};

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	public void onActivity() {
		// Removing first keeps at most one finish task pending, so repeated calls restart the wait
		// rather than stack.
		handler.removeCallbacks(finishTask);
		handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finishTask);
	}
}
