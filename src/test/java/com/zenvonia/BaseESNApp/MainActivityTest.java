/*
 * Covers MainActivity, the app's tab host. Launching it makes it the singleton instance, starts
 * P2PCommSev and registers tab intents for the list, records and snapshots. The list tab is built
 * from its intent by openTab and checked against the manager's camera count. It must also set the
 * clock of a camera that comes online with a year-2000 time. The second test sends Back to the
 * list tab: declining the dialog keeps everything running, while accepting finishes the host,
 * empties the manager and stops the service.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TabHost;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.P2PTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

/**
 * Robolectric's TabHost keeps the tabs' intents but starts no tab screen: a test starts the tab's
 * screen from its intent, as the tab host does on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends P2PTestBase {

	private MainActivity launch() {
		Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(ctx, MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, it).setup().get();
	}

	static Intent tab(MainActivity act, String tag) {
		// The shadow TabHost keeps each TabSpec, and the spec's shadow holds the content intent it
		// was given.
		TabHost.TabSpec spec = shadowOf(act.getTabHost()).getSpecByTag(tag);
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
	}

	static <T extends Activity> T openTab(MainActivity act, String tag, Class<T> screen) {
		Intent it = tab(act, tag);
		// The intent must name the expected screen before it is built, so a tab bound to another
		// class fails here with a clear message.
		assertEquals(screen.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(screen, it).setup().get();
	}

	@Test
	public void launchStartsTheP2PLayerAndTheListTabShowsTheSavedCameras() {
		save(PTZ);
		// The latch is released only after the list's adapter has been checked, so that check runs
		// while the camera is still offline.
		CountDownLatch link = holdLibrary(); // the tab host creates the list before the link is up
		MainActivity act = launch();
		assertSame(act, MainActivity.getInstance());
		assertEquals(P2PCommSev.class.getName(),
				shadowOf(act).getNextStartedService().getComponent().getClassName());
		P2PCam cam = mgr.findDevice(PTZ); // the saved camera, connecting
		assertFalse(cam.isOnline());
		assertEquals(CamRecordView.class.getName(), tab(act, "cam_records").getComponent().getClassName());
		assertEquals(CamSnapshotView.class.getName(), tab(act, "cam_snapshots").getComponent().getClassName());

		CamListActivity list = openTab(act, "cam_list", CamListActivity.class);
		// One row per camera in the manager.
		assertEquals(mgr.getCamCount(), ((ListView) list.findViewById(R.id.lstFun)).getAdapter().getCount());
		link.countDown();
		// the list sets the clock of a camera that comes online with an unset one (year 2000)
		online(PTZ);
		// Each round runs the looper, rereads the time config and turns TimeV seconds into
		// milliseconds; a year of 2010 or later means a clock was sent in place of the year-2000
		// one.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			cam.readTimeCfg();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(cam.timeCfg.TimeV * 1000L);
			return c.get(Calendar.YEAR) >= 2010;
		});
		// The time zone goes to the device as a GMT-based string.
		assertTrue(cam.timeCfg.TimeZone.startsWith("GMT"));
	}

	@Test
	public void backInATabAsksAndLeavingStopsTheP2PLayer() {
		save(PTZ);
		MainActivity act = launch();
		CamListActivity list = openTab(act, "cam_list", CamListActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// True means the tab took Back and showed the confirm dialog instead of closing.
		assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// Declining keeps the host open and the saved camera in the manager.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(act.isFinishing());
		assertTrue(mgr.getCamCount() >= 1);

		list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Confirming, once the looper has run, finishes the host, removes every camera from the
		// manager and stops P2PCommSev.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.isFinishing());
		assertEquals(0, mgr.getCamCount());
		assertEquals(P2PCommSev.class.getName(),
				shadowOf(act).getNextStoppedService().getComponent().getClassName());
	}
}
