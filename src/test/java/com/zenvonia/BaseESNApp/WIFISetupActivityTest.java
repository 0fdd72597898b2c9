/*
 * Walks through the Wi-Fi setup screen, WIFISetupActivity, against the P2P test layer. The screen
 * runs on a private Handler. Message 0 is its one-second step, driven here by tick. Message 1
 * belongs to the tip images and is removed after opening. phoneOn sets the phone's Wi-Fi
 * connection through the connectivity and Wi-Fi shadows, and camScan waits for the camera's list
 * of three networks. The tests cover joining a network and adding the camera, leaving early, AP
 * mode through the system settings, the timeout help pages, and input checks.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.P2PTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WIFISetupActivityTest extends P2PTestBase {

	ActivityController<WIFISetupActivity> open(boolean addAp) {
		// Starts the P2P layer with no devices saved, so any camera in the manager afterwards was
		// added by the screen.
		start();
		Intent it = new Intent(ctx, WIFISetupActivity.class);
		if (addAp)
			it.putExtra("is_add_ap", true);
		ActivityController<WIFISetupActivity> c = Robolectric.buildActivity(WIFISetupActivity.class, it).setup();
		handler(c.get()).removeMessages(1); // the tip images' thread: Robolectric's SystemClock.sleep does not wait
		return c;
	}

	static Handler handler(WIFISetupActivity act) {
		try {
			// The handler field is private, so it is read by reflection; a rename breaks every
			// test here.
			Field f = WIFISetupActivity.class.getDeclaredField("handler");
			f.setAccessible(true);
			return (Handler) f.get(act);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The phone joined the Wi-Fi network ssid. */
	void phoneOn(String ssid) {
		// Both the connected Wi-Fi network info and the WifiInfo's SSID are set, so either way of
		// asking shows the phone on ssid.
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** n one-second ticks of the screen's timer. */
	static void tick(WIFISetupActivity act, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// Message 0 is handled as one timer step; sending it directly avoids waiting a real
			// second per step.
			handler(act).sendEmptyMessage(0);
			Thread.sleep(60); // the search answers
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The camera's own scan, read 5 s after it was asked for (the phone's scan lists nothing). */
	static Spinner camScan(WIFISetupActivity act) throws Exception {
		// The real sleep lets the camera's answer arrive on its thread; 5.1 s of looper time then
		// passes the 5 s delay before the screen reads the list.
		Thread.sleep(300);
		idle(5100);
		Spinner ssids = (Spinner) act.findViewById(R.id.edSSID);
		waitFor(() -> ssids.getAdapter() != null && ssids.getAdapter().getCount() == 3);
		return ssids;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void theCameraOnItsApJoinsTheChosenNetworkAndIsAdded() throws Exception {
		WIFISetupActivity act = open(false).get();
		act.findViewById(R.id.btnCnntAPOK).performClick(); // the phone is on the camera's AP
		// Four steps take the screen from the AP check to the second page.
		tick(act, 4);
		assertEquals(View.VISIBLE, act.findViewById(R.id.layWifiSetup2).getVisibility());
		Spinner ssids = camScan(act);
		assertEquals("HomeNet", ssids.getSelectedItem());
		ssids.setSelection(1);
		idle(5000); // the poll asked for before the list came is not run again
		assertEquals("Office-5G", ssids.getSelectedItem());

		((EditText) act.findViewById(R.id.edPwd)).setText("home-pass");
		act.findViewById(R.id.btnSetupCamWIFI).performClick();
		tick(act, 4);
		// Once the camera has joined, the manager holds it under its UID and online.
		waitFor(() -> mgr.findDevice(APCAM) != null && mgr.findDevice(APCAM).isOnline());
		TextView state = (TextView) act.findViewById(R.id.lbShowProg);
		// One step per round, until the label reports that the camera took the settings and is
		// reconnecting.
		waitFor(() -> { // the camera took the settings
			tick(act, 1);
			return state.getText().toString().equals(ctx.getString(R.string.str_wificfged_waitcnnt));
		});
		// Save stays disabled until the camera is confirmed on the new network.
		assertFalse(act.findViewById(R.id.btnSave).isEnabled());
		// Forty further steps let the screen see the camera back and report success.
		tick(act, 40);
		assertEquals(ctx.getString(R.string.str_WIFI_SetupOK), state.getText().toString());
		act.findViewById(R.id.btnSave).performClick();
		idle(200);
		assertTrue(act.isFinishing());
		// Saving leaves exactly one camera in the manager.
		assertEquals(1, mgr.getCamCount());
	}

	@Test
	public void leavingRightAwayDropsTheQueuedSteps() {
		start();
		phoneOn(APCAM);
		// Built without the open helper, so message 1 is still queued when the screen is torn
		// down.
		ActivityController<WIFISetupActivity> c = Robolectric.buildActivity(WIFISetupActivity.class).setup();
		WIFISetupActivity act = c.get();
		act.findViewById(R.id.btnCnntAPOK).performClick(); // the AP is taken 1.5 s later
		// Torn down before the 1.5 s delay: both the tip-image message and the delayed AP step
		// must be dropped.
		c.pause().stop().destroy();
		assertFalse(handler(act).hasMessages(1)); // the tip images' thread never starts
		idle(1600);
		// With the delay passed and no dialog showing, the delayed step never ran.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void apModeAddsTheCameraThePhoneJoinedInTheSettings() {
		ActivityController<WIFISetupActivity> c = open(true);
		WIFISetupActivity act = c.get();
		act.findViewById(R.id.btnCnntAPDo).performClick();
		// The AP button opens the system Wi-Fi settings and stores Ap_oper, so the screen knows on
		// resume that it sent the user there.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
		assertTrue(DBCamStore.getInstance(ctx).getBoolValue("Ap_oper"));
		phoneOn(APCAM); // the camera's AP is named by its UID
		// Pause then resume, as on return from the settings; with Ap_oper set, the screen takes
		// the joined SSID as a UID, adds that camera and clears the flag.
		c.pause().resume();
		idle(1600);
		assertTrue(act.isFinishing());
		assertNotNull(mgr.findDevice(APCAM));
		assertFalse(DBCamStore.getInstance(ctx).getBoolValue("Ap_oper"));

		// A second AP run for the same UID is refused with the uid-exists toast and adds nothing.
		WIFISetupActivity again = open(true).get(); // the same camera again
		phoneOn(APCAM);
		again.findViewById(R.id.btnCnntAPOK).performClick();
		idle(1600);
		assertEquals(ctx.getString(R.string.stralm_uid_exists), ShadowToast.getTextOfLatestToast());
		assertTrue(again.isFinishing());
		assertEquals(1, mgr.getCamCount());
	}

	@Test
	public void noCameraOnAnApEndsInTheHelpPages() throws Exception {
		// A short config run before the screen opens makes the AP search that follows find no
		// camera and time out.
		nvcP2PComm.StartWIFIConfig("HomeNet", "x", APCAM, 0, 0, 1); // the camera already left its AP
		Thread.sleep(400);
		nvcP2PComm.StopWIFIConfig();
		WIFISetupActivity act = open(false).get();
		act.findViewById(R.id.btnCnntAPOK).performClick();
		// Fifteen steps let the search time out, show the timeout toast and reveal the exception
		// rows.
		tick(act, 15);
		assertEquals(ctx.getString(R.string.stralm_oper_timeout), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, act.findViewById(R.id.layApException).getVisibility());
		// Each exception row opens HelpActivity with its own page name, the pages HelpActivityTest
		// checks.
		act.findViewById(R.id.layNoAPFound).performClick();
		Intent help = shadowOf(act).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("wifisetup_ap_notfound.html", help.getStringExtra("title_help"));
		act.findViewById(R.id.layNoApChecked).performClick();
		assertEquals("wifisetup_ap_notchecked.html", shadowOf(act).getNextStartedActivity().getStringExtra("title_help"));
	}

	@Test
	public void theNetworkAndPasswordAreChecked() throws Exception {
		java.util.List<ScanResult> scan = new java.util.ArrayList<ScanResult>();
		for (String ssid : new String[] { APCAM, "HomeNet", "Office-5G" }) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			scan.add(r);
		}
		// The phone's scan lists the camera's own AP first, so the default selection is that AP
		// and is refused as a target network.
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
		WIFISetupActivity act = open(false).get();
		act.findViewById(R.id.btnCnntAPOK).performClick();
		tick(act, 4); // the phone's own scan is listed
		Spinner ssids = (Spinner) act.findViewById(R.id.edSSID);
		assertEquals(3, ssids.getAdapter().getCount());
		act.findViewById(R.id.btnSetupCamWIFI).performClick(); // the camera's own AP
		tick(act, 4);
		assertEquals(ctx.getString(R.string.stralm_invalid_ssid), ShadowToast.getTextOfLatestToast());
		ssids.setSelection(1);
		((EditText) act.findViewById(R.id.edPwd)).setText("caf\u00e9-pass");
		act.findViewById(R.id.btnSetupCamWIFI).performClick();
		tick(act, 4);
		assertEquals(ctx.getString(R.string.str_invaliddata), ShadowToast.getTextOfLatestToast());
		assertNull(mgr.findDevice(APCAM)); // nothing sent, nothing added
		assertEquals(0, nvcP2PComm.GetWIFIConfigStatus());
	}
}
