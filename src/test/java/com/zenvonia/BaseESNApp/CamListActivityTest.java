/*
 * Tests the camera list as it runs inside MainActivity's first tab. Each test saves cameras, opens
 * the list and waits for devices. It then drives rows, row menus, buttons and dialogs, checking
 * which screen starts next, which toast shows or what the store holds. Clicks and dialogs post
 * work to the paused main looper, so the helpers idle it before taking the latest dialog and after
 * each press. The debug switches are static and are reset after every test.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.iMiniCam.CamLiveActivity;
import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.StubDevice;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.P2PTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CamListActivityTest extends P2PTestBase {

	/** The list as MainActivity's first tab starts it. */
	private CamListActivity open(String... uids) {
		// The cameras are saved before MainActivity is built, so the list starts with them. The
		// list itself comes from the tab's intent through MainActivityTest.openTab.
		save(uids);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return MainActivityTest.openTab(main, "cam_list", CamListActivity.class);
	}

	@After
	public void restore() throws Exception {
		P2PCam.showDebugInfo = false;
		CamLiveActivity.debugMode = false;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first, so a dialog shown by posted work exists before the latest one is taken. If none
	 * was ever shown, the result is null.
	 */
	private static AlertDialog dialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles after the click, so the button's handler and whatever it posts have run before the
	 * test checks.
	 */
	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	/**
	 * Builds a fresh row from the adapter on each call, with no view to reuse. The row therefore
	 * reflects the camera's current state, not what was last drawn.
	 */
	private static View row(CamListActivity list, int i) {
		ListView lv = (ListView) list.findViewById(R.id.lstFun);
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens the camera menu of the row and taps the item. */
	private static void menu(CamListActivity list, int i, int item) {
		// The menu button opens a list dialog, and clickOnItem taps by index. Item numbers in
		// these tests follow the menu's order: 0 alarm, 1 edit, 2 delete, 3 reconnect, 4 advanced,
		// 5 light, 6 relay.
		row(list, i).findViewById(R.id.btnCamMenu).performClick();
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/**
	 * Gives position and id the same value i, and passes a null view, so the item listener must
	 * work without the row view.
	 */
	private static void tapRow(CamListActivity list, int i) {
		((ListView) list.findViewById(R.id.lstFun)).performItemClick(null, i, i);
		idle();
	}

	private static Intent next(Activity act) {
		return shadowOf(act).getNextStartedActivity();
	}

	/**
	 * Throws if nothing was started for a result, so using it also checks that the screen used
	 * startActivityForResult.
	 */
	private static Intent nextForResult(Activity act) {
		return shadowOf(act).getNextStartedActivityForResult().intent;
	}

	private static String screen(Intent it) {
		return it.getComponent().getClassName();
	}

	private static int camId(Intent it) {
		return ((BeanCam) it.getSerializableExtra("cam")).getID();
	}

	@Test
	public void listShowsTheSavedCamerasWithTheirLiveStatusAndFindsLanCameras() {
		CamListActivity list = open(PTZ, PWDCAM);
		online(PTZ);
		// The second row's status must turn into the password error, and the first row, once
		// online, shows the online text.
		waitFor(() -> text(row(list, 1), R.id.lbCamStatus).equals(ctx.getString(R.string.stralm_PwdError)));
		assertEquals(ctx.getString(R.string.p2p_status_online), text(row(list, 0), R.id.lbCamStatus));
		// this flavour adds what the LAN search finds
		waitFor(() -> mgr.findDevice(PLUG) != null);
	}

	@Test
	public void addOpensTheTipsSearchTheLanSearchAndWin4TheFourCameraView() {
		CamListActivity list = open(PTZ);
		// Add starts the tips screen plainly, while search and the four-camera view are started
		// for a result. Each is therefore read from its own queue.
		list.findViewById(R.id.btnAdd).performClick();
		assertEquals(CamAddTipsActivity.class.getName(), screen(next(list)));
		list.findViewById(R.id.btnSeh).performClick();
		assertEquals(CamSehActivity.class.getName(), screen(nextForResult(list)));
		list.findViewById(R.id.btnWin4).performClick();
		assertEquals(CamShow4Activity.class.getName(), screen(nextForResult(list)));
	}

	@Test
	public void menuEditsReconnectsOpensAdvancedAndDeletes() {
		CamListActivity list = open(PTZ, PWDCAM);
		P2PCam ptz = online(PTZ);
		// Item 1 edits. The detail screen runs on the intent the list sent, and its result is
		// handed back, so the list renames row 0.
		menu(list, 0, 1);
		Intent edit = nextForResult(list);
		CamDetailActivity detail = Robolectric.buildActivity(CamDetailActivity.class, edit).setup().get();
		((EditText) detail.findViewById(R.id.edName)).setText("Porch");
		detail.findViewById(R.id.btnSave).performClick();
		shadowOf(list).receiveResult(edit, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals("Porch", text(row(list, 0), R.id.lbCamName));

		// Item 3 reconnects. A changed link handle shows a new link was made, and the camera must
		// come online again.
		int handle = ptz.getLinkHandle();
		menu(list, 0, 3);
		assertTrue(handle != ptz.getLinkHandle());
		online(PTZ);

		// Item 4 opens the advanced screen with this camera's ID. Item 2 on row 1 then removes
		// PWDCAM from both the manager and the store.
		menu(list, 0, 4);
		Intent adv = next(list);
		assertEquals(CamConfigFunActivity.class.getName(), screen(adv));
		assertEquals(ptz.getCamId(), camId(adv));

		menu(list, 1, 2);
		assertNull(mgr.findDevice(PWDCAM));
		for (BeanCam b : DBCamStore.getInstance(ctx).loadCams())
			assertFalse(PWDCAM.equals(b.getUID()));
	}

	@Test
	public void lightAndRelayItemsOfALight() {
		CamListActivity list = open(RGBW);
		P2PCam rgbw = online(RGBW);
		// On a light, item 5 opens LightMainActivity. Item 6 switches the relay on, after which
		// the same menu position reads the relay-off text.
		menu(list, 0, 5);
		Intent light = next(list);
		assertEquals(LightMainActivity.class.getName(), screen(light));
		assertEquals(rgbw.getCamId(), camId(light));
		menu(list, 0, 6);
		assertTrue(rgbw.devStatus.isRelayON());
		row(list, 0).findViewById(R.id.btnCamMenu).performClick();
		assertEquals(ctx.getString(R.string.str_RelayOff), dialog().getListView().getAdapter().getItem(6));

		// its LED button switches the light: the label follows the light
		assertTrue(rgbw.setSwitchOn(true));
		assertEquals(ctx.getString(R.string.str_CamItem_LedOn), text(row(list, 0), R.id.btnCamLed));
		row(list, 0).findViewById(R.id.btnCamLed).performClick();
		assertFalse(rgbw.isSwitchOn());
		assertEquals(ctx.getString(R.string.str_CamItem_LedOff), text(row(list, 0), R.id.btnCamLed));
	}

	@Test
	public void lightItemOfAnEs90LampOpensTheLampScreen() {
		// For this lamp, item 5 opens LampES90Activity instead of the light screen.
		CamListActivity list = open(LAMP);
		online(LAMP);
		menu(list, 0, 5);
		assertEquals(LampES90Activity.class.getName(), screen(next(list)));
	}

	@Test
	public void wrongPasswordIsCorrectedFromTheList() {
		CamListActivity list = open(PWDCAM);
		// The tap is made only after the connection status reaches 2. It must then show the
		// password dialog. After the positive button, the camera comes online and the store holds
		// the typed password.
		waitFor(() -> mgr.findDevice(PWDCAM).getConnStatus() == 2);
		tapRow(list, 0);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.etPwd)).setText("secret77");
		press(d, DialogInterface.BUTTON_POSITIVE);
		online(PWDCAM);
		assertEquals("secret77", DBCamStore.getInstance(ctx).loadCams().get(0).getPwd());
	}

	@Test
	public void defaultPasswordPromptsAChangeAndSkipOpensTheLiveView() {
		CamListActivity list = open(PTZ);
		P2PCam ptz = online(PTZ);
		// The tap waits until data has arrived. With the password still 8888, it shows the change
		// prompt. The positive button opens the password screen with 8888 in curr_pwd; the
		// negative button opens live view for a result.
		waitFor(() -> ptz.getDataRecvCount() > 0);
		tapRow(list, 0);
		assertEquals(ctx.getString(R.string.str_ChangedPwdTips), shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent pwd = next(list);
		assertEquals(CAmCfgSetAccPwdActivity.class.getName(), screen(pwd));
		assertEquals("8888", pwd.getStringExtra("curr_pwd"));

		tapRow(list, 0);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		Intent live = nextForResult(list);
		assertEquals(CamLiveActivity.class.getName(), screen(live));
		assertEquals(ptz.getCamId(), camId(live));
	}

	@Test
	public void aTapFollowsTheCamerasStateAndKind() {
		String sensor = "ZVNSNS-000000000008-SENSRH", gone = "ZVNCAM-000000000099-NOSUCH";
		// Three rows: VRCAM, a sensor, and a UID that no device answers. The wait ends once VRCAM
		// has sent data and the unanswered one has a nonzero error code.
		CamListActivity list = open(VRCAM, sensor, gone);
		waitFor(() -> mgr.findDevice(VRCAM).getDataRecvCount() > 0 && mgr.findDevice(gone).getErrorCode() != 0);
		online(sensor);
		// an own password: no prompt, straight to live view
		tapRow(list, 0);
		assertEquals(CamLiveActivity.class.getName(), screen(nextForResult(list)));
		// not found: its status as a toast
		tapRow(list, 2);
		assertEquals(mgr.findDevice(gone).getStatusText(), ShadowToast.getTextOfLatestToast());
		// no picture and an old protocol: the menu without advanced settings
		tapRow(list, 1);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(4, dialog().getListView().getAdapter().getCount());
	}

	@Test
	public void alarmToggleShowsProgressThenTheResult() throws Exception {
		CamListActivity list = open(PTZ);
		P2PCam ptz = online(PTZ);
		// Item 0 toggles the alarm. A progress dialog shows until the reply, and two seconds of
		// looper time let it close and the success toast appear. Reading the alarm config again
		// then finds the alarm off.
		menu(list, 0, 0);
		assertTrue(dialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ctx.getString(R.string.str_TurnOffAlarm) + ctx.getString(R.string.str_Succeed),
				ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		ptz.readAlarmCfg();
		assertFalse(ptz.isAlarmOn());
	}

	@Test
	public void styleButtonSwitchesLargeAndNormalRowsAndKeepsTheChoice() throws Exception {
		CamListActivity list = open(PTZ);
		// The snapshot height marks the style. Rows start large, and each click flips the style
		// and stores it under devlist_type as Normal or Large.
		int large = row(list, 0).findViewById(R.id.imgSnapshot).getLayoutParams().height;
		list.findViewById(R.id.btnDevlistStyle).performClick();
		assertTrue(row(list, 0).findViewById(R.id.imgSnapshot).getLayoutParams().height < large);
		assertEquals("Normal", DBCamStore.getInstance(ctx).getSysCfg("devlist_type").m_strValue);
		list.findViewById(R.id.btnDevlistStyle).performClick();
		assertEquals("Large", DBCamStore.getInstance(ctx).getSysCfg("devlist_type").m_strValue);
	}

	@Test
	public void logoTapsSwitchDebugInfoAndTitleTapsTheH264Decoder() {
		CamListActivity list = open(PTZ);
		// Three taps on the logo turn both static debug switches on. Three taps on the title store
		// H under h264dec_type and show the hardware-decoder toast.
		for (int i = 0; i < 3; i++)
			list.findViewById(R.id.imgLogo).performClick();
		assertTrue(P2PCam.showDebugInfo && CamLiveActivity.debugMode);
		for (int i = 0; i < 3; i++)
			list.findViewById(R.id.lbTitle).performClick();
		assertEquals("H", DBCamStore.getInstance(ctx).getSysCfg("h264dec_type").m_strValue);
		assertEquals(ctx.getString(R.string.str_H264DecoderUserHardware), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRingingClockIsShownAndStopped() {
		open(PTZ);
		P2PCam ptz = online(PTZ);
		// StubDevice.ringClock starts the clock ringing. The list shows a dialog, and its positive
		// button stops the clock, leaving ActiveTime at 0.
		StubDevice.ringClock(PTZ);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = dialog();
		assertEquals(ctx.getString(R.string.str_ClockISRinging), shadowOf(d).getMessage().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);
		ptz.readClockCfg();
		assertEquals(0, ptz.clockCfg.ActiveTime);
	}

	@Test
	public void onTheCamerasHotspotTheNewCameraIsOfferedWifiSetup() {
		// The phone is made to look joined to a Wi-Fi network whose SSID is APCAM, and
		// StubDevice.joinHotspot places that device there. The list must then offer the new camera
		// in a dialog whose positive button opens Wi-Fi setup.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		shadowOf(info).setSSID(APCAM);
		shadowOf(wm).setConnectionInfo(info);
		StubDevice.joinHotspot(APCAM);
		CamListActivity list = open(PTZ);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = dialog();
		assertEquals(ctx.getString(R.string.str_NewCamera), shadowOf(d).getTitle().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(WIFISetupActivity.class.getName(), screen(next(list)));
	}
}
