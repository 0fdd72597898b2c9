/*
 * Base for the device screens. A subclass calls setDeviceContent from onCreate and implements
 * onRefresh. The handler reposts MSG_REFRESH after each onRefresh while polling is true. onResume
 * starts that loop and onPause stops it. polling must be set before onResume: a subclass that sets
 * it false gets refreshes only when it sends MSG_REFRESH itself, and each such message runs
 * onRefresh once.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * What the device screens (plug, light, schedule, time) share: the P2PCam of the "cam" extra, the
 * title and Back button, and a Handler timer that calls onRefresh every REFRESH_MS while the screen
 * is shown (a screen that does not poll gets MSG_REFRESH only when it is sent one).
 */
public abstract class DeviceActivity extends Activity {

	static final int MSG_REFRESH = 1;
	static final int REFRESH_MS = 500;

	/**
	 * The bean from the "cam" extra; null when the extra is missing, and then the title is not set
	 * either.
	 */
	protected BeanCam cam = null;
	/** Null when the bean's id is 0 or no camera has it; the screen's actions then do nothing. */
	protected P2PCam camera = null;
	/**
	 * Read by onResume, by onPause and after each refresh, so changing it later changes whether
	 * the loop continues.
	 */
	protected boolean polling = true;

	protected final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REFRESH) {
				onRefresh();
				// Reposting after the refresh keeps at most one MSG_REFRESH pending, 500 ms apart.
				if (polling)
					sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_MS);
			}
		}
	};

	/**
	 * Shows layoutId without a title bar and finds the camera; titleId shows its name (after the
	 * string prefixId as "prefix[name]" when prefixId is not 0); backId closes the screen.
	 */
	void setDeviceContent(int layoutId, int titleId, int prefixId, int backId) {
		// Has to run before setContentView, so setDeviceContent must be called before any view is
		// used.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		cam = (BeanCam) getIntent().getSerializableExtra("cam");
		// Id 0 is never looked up, so camera stays null.
		if (cam != null && cam.getID() != 0)
			camera = P2PCamManager.getInstance().getCamera(cam.getID());
		// With a prefix string "P" and a camera named "N", the title reads "P[N]"; with prefixId 0
		// it is just "N".
		if (cam != null)
			((TextView) findViewById(titleId)).setText(prefixId == 0 ? cam.getName()
					: String.format("%s[%s]", getString(prefixId), cam.getName()));
		findViewById(backId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** Shows the camera's state again, on the main thread. */
	abstract void onRefresh();

	@Override
	protected void onResume() {
		super.onResume();
		if (polling)
			handler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_MS);
	}

	@Override
	protected void onPause() {
		if (polling)
			handler.removeMessages(MSG_REFRESH);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Always removes the message, which also covers screens that poll manually.
		handler.removeMessages(MSG_REFRESH);
		super.onDestroy();
	}
}
