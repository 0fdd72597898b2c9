/*
 * Exercises the iMiniCam camera list under Robolectric against the simulated cameras that
 * P2PTestBase provides. It checks rows, status text, taps, row menus, top buttons, received UIDs
 * and the back key. Each test calls open first: it stores the UIDs, builds the activity and only
 * then starts the manager, and every later helper reads the list through the act field it set.
 * row, status, tap and menu find a camera's row by comparing adapter items by identity with the
 * P2PCam object the manager returns. click and started read the latest dialog and the next
 * started-for-result intent left by the step before them, so their calls must follow that step.
 */
package com.zenvonia.iMiniCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.BaseESNApp.CAmCfgSetAccPwdActivity;
import com.zenvonia.BaseESNApp.CamAddSelectAvtivity;
import com.zenvonia.BaseESNApp.CamConfigFunActivity;
import com.zenvonia.BaseESNApp.CamDetailActivity;
import com.zenvonia.BaseESNApp.CamSehActivity;
import com.zenvonia.BaseESNApp.CamShow4Activity;
import com.zenvonia.BaseESNApp.MainActivity;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PTestBase;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** iMiniCam's own camera list, started directly (it has no route). */
@RunWith(RobolectricTestRunner.class)
public class CamListActivityTest extends P2PTestBase {

	/**
	 * The list built by the last call to open; every helper reads its views, so open must run
	 * before any of them.
	 */
	private CamListActivity act;

	/** The list first, then the P2P layer, so that the list gets the first pictures too. */
	private P2PCam open(String... uids) {
		// Stored before the activity is built, so the list already holds these cameras when it is
		// created.
		save(uids);
		act = Robolectric.buildActivity(CamListActivity.class).setup().get();
		mgr.start(ctx);
		// With no UIDs, as in the back-key test, there is no camera to return and null comes back.
		return uids.length > 0 ? mgr.findDevice(uids[0]) : null;
	}

	/** The row the list shows for cam. */
	private View row(P2PCam cam) {
		ListView lv = (ListView) act.findViewById(R.id.lstFun);
		// Only the visible children are scanned, and position i is taken to be child i, which
		// holds while the list is unscrolled; null means the camera has no row yet, which tap and
		// menu wait out.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getItemAtPosition(i) == cam)
				return lv.getChildAt(i);
		return null;
	}

	private String status(P2PCam cam) {
		View row = row(cam);
		// A missing row reads as the empty string, so a waitFor on a status text stays false until
		// the row is drawn.
		return row == null ? "" : ((TextView) row.findViewById(R.id.lbCamStatus)).getText().toString();
	}

	private void tap(P2PCam cam) {
		// The row may not be drawn yet when this is called, so it waits instead of failing on a
		// null row.
		waitFor(() -> row(cam) != null);
		ListView lv = (ListView) act.findViewById(R.id.lstFun);
		// The index is used as both position and id, relying on the same unscrolled-list match
		// between child and position as row.
		int i = lv.indexOfChild(row(cam));
		lv.performItemClick(lv.getChildAt(i), i, i);
	}

	/** Opens the camera's menu from its row and taps item which (none if -1); returns the items. */
	private String[] menu(P2PCam cam, int which) {
		waitFor(() -> row(cam) != null);
		row(cam).findViewById(R.id.btnCamMenu).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The labels are read before any item is clicked, so the returned array is what the menu
		// showed before the chosen item ran.
		CharSequence[] items = shadowOf(dlg).getItems();
		// With -1 the menu is only listed, as the counts in
		// menuItemsFollowTheDeviceAndEachDoesItsJob need; each call builds a new dialog, which is
		// how a changed relay label is seen.
		if (which >= 0)
			shadowOf(dlg).clickOnItem(which);
		String[] s = new String[items.length];
		for (int i = 0; i < s.length; i++)
			s[i] = items[i].toString();
		return s;
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs whatever the button posted, such as starting the next
		// activity, before the test inspects it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private IntentForResult started() {
		// Each call takes one recorded start, so tests must read them in the order the activity
		// made them.
		return shadowOf(act).getNextStartedActivityForResult();
	}

	@Test
	public void listShowsTheCamerasAndTheirStatus() {
		// PLUG is expected to come online and PWDCAM to be refused its password, so the two rows
		// end on different status texts.
		P2PCam plug = open(PLUG, PWDCAM);
		P2PCam pwd = mgr.findDevice(PWDCAM);
		assertEquals(2, ((ListView) act.findViewById(R.id.lstFun)).getAdapter().getCount());
		waitFor(() -> status(plug).equals("Online") && status(pwd).equals("Wrong password"));
	}

	@Test
	public void theCamerasPictureIsSavedAsItsSnapshot() {
		// External storage is set as mounted before the list opens and the first picture arrives.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		P2PCam ptz = open(PTZ);
		// A path alone is not enough: the file written there must also have content.
		waitFor(() -> ptz.getSnapshotPath() != null && new File(ptz.getSnapshotPath()).length() > 0);
	}

	@Test
	public void defaultPasswordOffersAChangeOrGoesToLiveView() {
		P2PCam ptz = open(PTZ);
		online(PTZ);
		// The tap waits until the camera has sent data, so it is fully online when the list
		// handles it.
		waitFor(() -> ptz.getDataRecvCount() > 0);
		tap(ptz);
		// The negative button of the dialog leads to the password screen, which receives the
		// camera's current password as curr_pwd.
		click(DialogInterface.BUTTON_NEGATIVE);
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(CAmCfgSetAccPwdActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("8888", it.getStringExtra("curr_pwd"));

		tap(ptz);
		// A second tap shows the dialog again; its positive button opens live view for a result,
		// with request code 1.
		click(DialogInterface.BUTTON_POSITIVE);
		IntentForResult live = started();
		assertEquals(CamLiveActivity.class.getName(), live.intent.getComponent().getClassName());
		assertEquals(1, live.requestCode);
	}

	@Test
	public void wrongPasswordIsCorrectedInItsDialog() {
		P2PCam cam = open(PWDCAM);
		waitFor(() -> status(cam).equals("Wrong password"));
		tap(cam);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.etPwd)).setText("secret77");
		// The positive button applies the typed password; the camera then gets online with it and
		// the store holds the new value.
		click(DialogInterface.BUTTON_POSITIVE);
		waitFor(cam::isOnline);
		// get(0) is this camera, since open stored PWDCAM alone.
		assertEquals("secret77", DBCamStore.getInstance(ctx).loadCams().get(0).getPwd());
	}

	@Test
	public void menuItemsFollowTheDeviceAndEachDoesItsJob() {
		// The third UID is a sensor using the older protocol, so its menu lacks the
		// advanced-settings item.
		P2PCam ptz = open(PTZ, PLUG, "ZVNSNS-000000000008-SENSRH");
		online(PTZ);
		online(PLUG);
		P2PCam sensor = online("ZVNSNS-000000000008-SENSRH");
		assertEquals(3, menu(sensor, -1).length); // old protocol: no advanced settings
		assertEquals(4, menu(mgr.findDevice(PLUG), -1).length); // no relay
		// Item 4 appears on a device with a relay, and its label names the action a tap takes, so
		// after turning the relay on it reads Relay off.
		assertEquals("Relay on", menu(ptz, 4)[4]);
		// The status is read from the device again before the relay state is checked.
		ptz.updateStatus();
		assertTrue(ptz.devStatus.isRelayON());
		assertEquals("Relay off", menu(ptz, -1)[4]);

		// Menu positions as used here: 0 edit, 1 delete, 2 reconnect, 3 advanced settings, 4
		// relay.
		menu(ptz, 3);
		assertEquals(CamConfigFunActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		menu(ptz, 0);
		IntentForResult edit = started();
		assertEquals(CamDetailActivity.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(0, edit.requestCode);
		// The handle is kept to show that reconnect opened a new link instead of reusing the old
		// one.
		int link = ptz.getLinkHandle();
		menu(ptz, 2); // reconnect: a new link
		assertTrue(link != ptz.getLinkHandle());
		online(PTZ);
		menu(sensor, 1); // delete
		// Deleting the sensor removes it from both the manager and the store, leaving PTZ and
		// PLUG.
		assertEquals(2, mgr.getCamCount());
		assertEquals(2, DBCamStore.getInstance(ctx).loadCams().size());
	}

	@Test
	public void switchAndRefreshButtonsGoToTheDevice() {
		P2PCam plug = open(PLUG);
		waitFor(() -> status(plug).equals("Online"));
		// A plug has no LED or light controls, so those row buttons are gone.
		assertEquals(View.GONE, row(plug).findViewById(R.id.btnCamLed).getVisibility());
		assertEquals(View.GONE, row(plug).findViewById(R.id.btnCamLight).getVisibility());
		row(plug).findViewById(R.id.btnCamSwitch).performClick();
		// drain lets the switch command reach the device before the local state is made stale.
		drain();
		plug.devStatus.SwitchOn = 0; // a stale view: refresh reads the device again
		row(plug).findViewById(R.id.btnCamRefresh).performClick();
		// isSwitchOn returning true shows refresh reloaded the state from the device, which kept
		// the switch on.
		assertTrue(plug.isSwitchOn());
	}

	@Test
	public void topButtonsOpenAddSearchAndTheFourCameraView() {
		open(PTZ);
		act.findViewById(R.id.btnAdd).performClick();
		assertEquals(CamAddSelectAvtivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		act.findViewById(R.id.btnWin4).performClick();
		IntentForResult four = started();
		assertEquals(CamShow4Activity.class.getName(), four.intent.getComponent().getClassName());
		// Request codes seen from this list: 0 edit, 1 live view, 2 LAN search, 3 four-camera
		// view.
		assertEquals(3, four.requestCode);
	}

	@Test
	public void lanSearchAddsTheNewValidCamerasItFinds() {
		open(PTZ);
		act.findViewById(R.id.btnSeh).performClick();
		IntentForResult seh = started();
		assertEquals(2, seh.requestCode);
		// The search screen runs with the intent the list started, and its finds reach the same
		// manager.
		Robolectric.buildActivity(CamSehActivity.class, seh.intent).setup();
		// VRCAM, LAMP, RGBW, PLUG and the sensor answer from the LAN; APCAM from its own AP
		waitFor(() -> mgr.getCamCount() == 6);
		assertNull(mgr.findDevice(APCAM));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("New device added: "));
	}

	@Test
	public void receivedUidsAreAddedOnlyWhenValidNewAndFromTheLan() {
		open(PTZ);
		// Each is expected to be refused: the first five by their form, PTZ because it is already
		// listed; all arrive with 1 as the last argument.
		String[] refused = { "ABCD_ABCDE_1234", "ZVN-000000000009-ABCDEF", "ZVNCAMX-00000000009-ABCDEF",
				"ZVNCAM-000000000009-ABCDEFG", "ZVN-000000000009-ABCDEF-XYZ", PTZ };
		for (String uid : refused)
			act.postUidReceived(uid, 0, 1);
		// This well-formed new UID is refused with 0 as the last argument, while below, with 1, it
		// is added.
		act.postUidReceived("ZVNCAM-000000000009-ABCDEF", 0, 0);
		// Idled so the received UIDs are handled before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// by UID: a LAN search left running by another list may add its own finds meanwhile
		for (String uid : refused)
			assertEquals(uid.equals(PTZ) ? 1 : 0,
					DBCamStore.getInstance(ctx).loadCams().stream().filter(b -> b.getUID().equals(uid)).count());
		assertNull(mgr.findDevice("ZVNCAM-000000000009-ABCDEF"));
		// This has the same underscore shape as the refused ABCD_ABCDE_1234 yet is accepted, so
		// the prefix decides there.
		act.postUidReceived("ZGCS_ABCDE_1234", 0, 1);
		act.postUidReceived("ZVNCAM-000000000009-ABCDEF", 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(mgr.findDevice("ZGCS_ABCDE_1234"));
		assertNotNull(mgr.findDevice("ZVNCAM-000000000009-ABCDEF"));
	}

	@Test
	public void logoAndTitleTapsSwitchDebugInfoAndTheDecoder() {
		P2PCam ptz = open(PTZ);
		// showDebugInfo is static, so it is saved first and restored after the check, leaving
		// other tests unaffected.
		boolean debug = P2PCam.showDebugInfo;
		// Three logo taps toggle the debug flag once.
		for (int i = 0; i < 3; i++)
			act.findViewById(R.id.imgLogo).performClick();
		assertEquals(!debug, P2PCam.showDebugInfo);
		P2PCam.showDebugInfo = debug;

		View title = act.findViewById(R.id.lbTitle);
		// Two title taps leave the decoder setting at S; the third sets it to H and shows the
		// hardware toast.
		title.performClick();
		title.performClick();
		assertEquals("S", DBCamStore.getInstance(ctx).getSysCfg("h264dec_type").m_strValue);
		title.performClick();
		assertEquals("H", DBCamStore.getInstance(ctx).getSysCfg("h264dec_type").m_strValue);
		assertEquals("Video is decoded by hardware.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backIsHandedToMainActivity() {
		open();
		// A MainActivity exists here, and back is handed to it: the dialog checked below is shown
		// while the list does not finish.
		Robolectric.buildActivity(MainActivity.class).setup();
		// onKeyDown returning true means the list consumed back instead of letting the default
		// handling close it.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(act.isFinishing());
	}
}
