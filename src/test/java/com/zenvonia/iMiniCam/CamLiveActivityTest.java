/*
 * Drives the live-view screen under Robolectric with the simulated cameras from P2PTestBase.
 * open(String) starts a camera, brings it online, waits for data, prepares and requests media,
 * begins monitoring, and then builds the screen with the camera's bean under the cam extra.
 * open(Intent) keeps the controller, activity and GL view in fields and waits for a first frame,
 * so click, slide and swipe all act on that screen; close tears it down and resets the static
 * debugMode after each test. Timed behaviour is tested by calling onTimerTick directly, each call
 * standing for one timer tick, instead of waiting for the activity's own timer.
 */
package com.zenvonia.iMiniCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.LightMainActivity;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.P2PTestBase;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CamLiveActivityTest extends P2PTestBase {

	/**
	 * UID of the simulated camera that has a dimmable LED and the light button, used by the LED
	 * panel and light screen tests.
	 */
	static final String LEDCAM = "ZVNCAM-000000000009-LEDCAM";

	/**
	 * Kept so close can finish the lifecycle of whichever screen the last open built.
	 */
	ActivityController<CamLiveActivity> ctl;
	CamLiveActivity act;
	GLESMyCamView view;

	/** Opens the live screen as the camera list does (CamListActivity.handleCamClick). */
	CamLiveActivity open(String uid) {
		P2PCam cam = start(uid);
		online(uid);
		waitFor(() -> cam.getDataRecvCount() > 0);
		// requestMedia must succeed here or the screen would get no frames, and its audio flag
		// follows the bean's audio setting.
		cam.prepareMedia();
		assertTrue(cam.requestMedia(true, cam.beanCam.isDevAudioRecEnabled()));
		cam.beginMonitor();
		return open(new Intent(ctx, CamLiveActivity.class).putExtra("cam", cam.getCamBean()));
	}

	CamLiveActivity open(Intent it) {
		ctl = Robolectric.buildActivity(CamLiveActivity.class, it).setup();
		act = ctl.get();
		// isFrameReady on this view gates every test on a first decoded picture.
		view = (GLESMyCamView) act.findViewById(R.id.liveImgView);
		waitFor(() -> view.isFrameReady());
		// click asserts isShown, so the tool bar has to be up before any tool button is pressed.
		view.performClick(); // a tap shows the tool bar
		return act;
	}

	/** A tap on a view the user sees. */
	void click(int id) {
		View v = act.findViewById(id);
		// Fails when the view is hidden, so a test cannot press a control the user could not
		// reach.
		assertTrue(v.isShown());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A slider dragged to the value and let go. */
	void slide(int id, int value) {
		SeekBar bar = (SeekBar) act.findViewById(id);
		bar.setProgress(value);
		// The release is delivered by calling the activity's listener method directly with the
		// bar.
		act.onStopTrackingTouch(bar);
	}

	@After
	public void close() {
		// debugMode is static, so it is reset here even when a test failed after setting it.
		CamLiveActivity.debugMode = false;
		// Screens a test already destroyed, or none at all, are skipped.
		if (ctl != null && !act.isDestroyed())
			ctl.pause().stop().destroy();
	}

	@Test
	public void openedFromTheListShowsFramesAndBackSavesTheLogo() throws Exception {
		save(PTZ);
		mgr.start(ctx);
		// The camera is online and sending before the list is built, so the list can hand it
		// straight to live view.
		P2PCam cam = online(PTZ);
		waitFor(() -> cam.getDataRecvCount() > 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<CamListActivity> lc = Robolectric.buildActivity(CamListActivity.class).setup();
		ListView lv = (ListView) lc.get().findViewById(R.id.lstFun);
		int row = 0;
		// The row is found by identity with the manager's camera object.
		while (lv.getAdapter().getItem(row) != cam)
			row++;
		// A null view is enough here; the position is what selects the camera.
		lv.performItemClick(null, row, row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // skip
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult live = shadowOf(lc.get()).getNextStartedActivityForResult();
		open(live.intent);
		// The latest dialog after opening is taken as the loading dialog, which must close once
		// frames arrive.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());

		// Both down and up are sent, as for a real key press, before checking that the screen
		// finishes.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());
		ctl.pause().stop().destroy();
		// Leaving the screen saves the current picture as the camera's snapshot, named logo.jpg.
		File logo = new File(cam.getSnapshotPath());
		assertTrue(logo.length() > 0 && logo.getName().equals("logo.jpg"));
		// Once the list receives the live screen's result, the camera's data count must stop
		// growing across 300 ms.
		shadowOf(lc.get()).receiveResult(live.intent, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		int stopped = cam.getDataRecvCount();
		Thread.sleep(300);
		assertEquals(stopped, cam.getDataRecvCount());
		shadowOf(Looper.getMainLooper()).idle();
		// Over a second passes, so a tick would be queued if the timer had outlived destroy.
		Thread.sleep(1100);
		// messageHandler is private and is read by reflection.
		Field handler = CamLiveActivity.class.getDeclaredField("messageHandler");
		handler.setAccessible(true);
		assertFalse(((Handler) handler.get(act)).hasMessages(3)); // no timer tick after destroy
	}

	@Test
	public void anEntryWithNoSessionClosesTheScreen() {
		// A bare BeanCam has no camera session behind it, and create alone is enough for the
		// screen to finish.
		Intent it = new Intent(ctx, CamLiveActivity.class).putExtra("cam", new BeanCam());
		ActivityController<CamLiveActivity> c = Robolectric.buildActivity(CamLiveActivity.class, it).create();
		assertTrue(c.get().isFinishing());
		// Destroyed here because ctl was not set, so close would not reach this screen.
		c.destroy();
	}

	@Test
	public void aRecordStartedBeforeAnyRateIsMeasuredTakes20Fps() {
		open(PTZ);
		// Right after a reset no rate has been measured, and computeFps falls back to 20.
		act.resetStats();
		assertEquals(20, act.computeFps());
	}

	@Test
	public void debugModeShowsTheFpsLabel() {
		CamLiveActivity.debugMode = true;
		open(PTZ);
		TextView fps = (TextView) act.findViewById(R.id.lbLiveFps);
		assertEquals(View.VISIBLE, fps.getVisibility());
		// Three ticks give the label a measured rate to show with fps.
		for (int i = 0; i < 3; i++)
			act.onTimerTick();
		assertTrue(fps.getText().toString(), fps.getText().toString().contains("fps"));
	}

	@Test
	public void snapshotWritesAFileAndAMediaRecord() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(PTZ);
		P2PCam cam = mgr.findDevice(PTZ);
		click(R.id.imgLiveSnapshot);
		// Kind 0 is asked for here and kind 1 in the recording test, each by this camera's id.
		Cursor c = DBCamStore.getInstance(ctx).queryMediaRecs(0, cam.getCamId());
		assertEquals(1, c.getCount());
		c.close();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(ctx.getString(R.string.strinfo_SnapshotSave)));
	}

	@Test
	public void recordStartStopWritesAFileAndAMediaRecord() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(PTZ);
		P2PCam cam = mgr.findDevice(PTZ);
		View timer = act.findViewById(R.id.rdRecing);
		click(R.id.imgLiveRec);
		// The timer view follows recording: shown when it starts, gone when it stops.
		assertTrue(cam.isRecording);
		assertEquals(View.VISIBLE, timer.getVisibility());
		int at = cam.getDataRecvCount();
		// At least two more pieces of data arrive while recording, since the read-back below needs
		// two frames.
		waitFor(() -> cam.getDataRecvCount() >= at + 2);
		click(R.id.imgLiveRec);
		assertFalse(cam.isRecording);
		assertEquals(View.GONE, timer.getVisibility());
		assertEquals(ctx.getString(R.string.strinfo_RecStop), ShadowToast.getTextOfLatestToast());
		Cursor c = DBCamStore.getInstance(ctx).queryMediaRecs(1, cam.getCamId());
		assertTrue(c.moveToFirst());
		String path = c.getString(c.getColumnIndex("path"));
		c.close();
		assertTrue(path.endsWith(".avi"));
		// The .avi is opened with the native record reader; two successful frame reads show frames
		// were written.
		int h = nvcP2PComm.OpenRecFile(path);
		assertTrue(nvcP2PComm.ReadRecFrame(h) != null && nvcP2PComm.ReadRecFrame(h) != null);
		nvcP2PComm.CloseRecFile(h);
	}

	static String ptz(P2PCam cam, int cmd) {
		// Sends a ptz command with the given Cmd over the camera's link and returns the trimmed
		// reply; the swipe test reads PtzX with 4 and PtzY with 3.
		return nvcP2PComm.SendCmd(cam.getLinkHandle(), "ptz", "Cmd=" + cmd + "\nSpeed=0").trim();
	}

	void swipe(int x0, int y0, int x1, int y1) {
		// All three events share one down time, so the view sees a single gesture lasting 100 ms.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void swipesSendPtzCommands() {
		open(PTZ);
		P2PCam cam = mgr.findDevice(PTZ);
		swipe(300, 200, 100, 210); // left, 200 px: speed 10
		// The speeds match one step per 20 px: 200 / 20 = 10, negative for leftward, and 60 / 20 =
		// 3; each reply names only the swipe's main axis.
		assertEquals("PtzX=-10", ptz(cam, 4));
		swipe(100, 100, 110, 160); // down, 60 px: speed 3
		assertEquals("PtzY=3", ptz(cam, 3));
	}

	@Test
	public void speakerTurnsTheSoundOnAndOff() {
		open(PTZ);
		P2PCam cam = mgr.findDevice(PTZ);
		// The state before is read rather than assumed, so two taps must flip it and return it.
		boolean before = cam.isAudioOn();
		click(R.id.imgLiveSpk);
		assertEquals(!before, cam.isAudioOn());
		click(R.id.imgLiveSpk);
		assertEquals(before, cam.isAudioOn());
	}

	@Test
	public void talkWhileTheButtonIsHeld() {
		// Created before the screen so it runs during talk, and destroyed in finally even when an
		// assertion fails.
		ServiceController<P2PCommSev> sev = Robolectric.buildService(P2PCommSev.class).create();
		try {
			open(PTZ);
			P2PCam cam = mgr.findDevice(PTZ);
			click(R.id.imgLiveTalk);
			View talk = act.findViewById(R.id.btnChat);
			assertEquals(View.VISIBLE, talk.getVisibility());
			long t = SystemClock.uptimeMillis();
			talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			// Talk is on while the button is held: the down event turns it on both in the camera
			// and in the native link.
			assertTrue(cam.isTalking() && nvcP2PComm.GetTalkMode(cam.getLinkHandle()));
			talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
			// After release the off state is checked once 1.6 s of main-looper time has passed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
			assertFalse(cam.isTalking() || nvcP2PComm.GetTalkMode(cam.getLinkHandle()));
		} finally {
			sev.destroy();
		}
	}

	@Test
	public void irLedAllLedAndSmgButtonsSwitchTheDevice() {
		open(PTZ);
		P2PCam cam = mgr.findDevice(PTZ);
		click(R.id.imgLed);
		// Each button's effect is read from the camera's device status after click has idled the
		// looper.
		assertEquals(1, cam.devStatus.IRLED_Opened);
		click(R.id.imgLedToolCtl);
		assertTrue(cam.devStatus.LEDAllSwitchIsClosed());
		click(R.id.imgSMG);
		assertTrue(cam.devStatus.ISSMGClosed());
	}

	@Test
	public void ledPanelSwitchesAndDimsTheLed() {
		open(LEDCAM);
		P2PCam cam = mgr.findDevice(LEDCAM);
		click(R.id.imgLedToolCtl);
		assertEquals(View.VISIBLE, act.findViewById(R.id.layLedCtl).getVisibility());
		// The panel's switch turns PWM0 on at 90, and releasing the slider at 30 sets that value.
		click(R.id.imgLedCtl);
		assertTrue(cam.devStatus.isLedPwm0Opened());
		assertEquals(90, cam.devStatus.LedPwm0Value);
		slide(R.id.sekLed, 30);
		assertEquals(30, cam.devStatus.LedPwm0Value);
	}

	@Test
	public void brightnessAndContrastPanels() {
		open(PTZ);
		P2PCam cam = mgr.findDevice(PTZ);
		click(R.id.imgLiveToolBrt);
		assertEquals(View.VISIBLE, act.findViewById(R.id.layToolBrt).getVisibility());
		slide(R.id.sekLiveBrt, 80);
		// Releasing the slider sets the camera's brightness to the slider value.
		assertEquals(80, cam.devInfo.vdFrame_Brightness);
		click(R.id.imgLiveToolCst);
		// Opening the contrast panel hides the brightness panel.
		assertEquals(View.GONE, act.findViewById(R.id.layToolBrt).getVisibility());
		slide(R.id.sekLiveCst, 20);
		assertEquals(20, cam.devInfo.vdFrame_Contrast);
	}

	@Test
	public void flipButtonsTurnThePicture() {
		open(PTZ);
		P2PCam cam = mgr.findDevice(PTZ);
		click(R.id.imgLiveFlipH);
		// Horizontal flip leaves vdFrame_Flip at 2, and vertical on top of it at 3.
		assertEquals(2, cam.devInfo.vdFrame_Flip);
		click(R.id.imgLiveFlipV);
		assertEquals(3, cam.devInfo.vdFrame_Flip);
	}

	@Test
	public void resolutionSpinnerSetsTheVideoSize() {
		open(PTZ);
		P2PCam cam = mgr.findDevice(PTZ);
		Spinner sp = (Spinner) act.findViewById(R.id.selLiveResolution);
		// Four sizes, from 1280 wide at position 0 to 320 wide at position 3.
		assertEquals(4, sp.getCount());
		sp.setSelection(3);
		// The selection listener runs through the main looper, so it is idled before the width is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(320, cam.devInfo.vdFrame_Width);
		sp.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1280, cam.devInfo.vdFrame_Width);
	}

	@Test
	public void decoderDialogSavesTheGpuChoiceOnOk() {
		open(PTZ);
		click(R.id.imgDecode);
		Dialog d = ShadowDialog.getLatestDialog();
		android.widget.CheckBox gpu = (android.widget.CheckBox) d.findViewById(R.id.chkGPU);
		// GPU decoding starts unchecked; checking the box changes its label at once.
		assertFalse(gpu.isChecked());
		gpu.performClick();
		assertEquals(ctx.getString(R.string.strfun_gpu_on), ((TextView) d.findViewById(R.id.tvGPU)).getText().toString());
		d.findViewById(R.id.btnOK).performClick();
		// OK stores H under h264dec_type and shows the hardware-decode tip.
		assertEquals("H", DBCamStore.getInstance(ctx).getSysCfg("h264dec_type").m_strValue);
		assertEquals(ctx.getString(R.string.str_tip_harddecode_on), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void vrCameraOffersItsMountModes() {
		open(VRCAM);
		// A VR camera starts in mount mode 1 with the PTZ button hidden; wall mount switches to
		// mode 2 with zoom 1.5.
		assertEquals(1, view.getMotionParam().mountMode);
		assertEquals(View.GONE, act.findViewById(R.id.imgLivePTZRH).getVisibility());
		click(R.id.imgLiveWallMount);
		assertEquals(2, view.getMotionParam().mountMode);
		assertEquals(1.5f, view.getMotionParam().zoom, 0.01f);
	}

	@Test
	public void lightButtonOpensTheLightScreen() {
		open(LEDCAM);
		assertEquals(View.VISIBLE, act.findViewById(R.id.imgWRGBLed).getVisibility());
		click(R.id.imgWRGBLed);
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(LightMainActivity.class.getName(), it.getComponent().getClassName());
		// The light screen receives this camera's bean under the same cam extra.
		assertEquals(LEDCAM, ((com.zenvonia.p2pComm.bean.BeanCam) it.getSerializableExtra("cam")).getUID());
	}

	@Test
	public void lostLinkSwitchesToRelayThenReconnectsAndFramesReturn() throws Exception {
		open(PTZ);
		P2PCam cam = mgr.findDevice(PTZ);
		int h = cam.getLinkHandle();
		nvcP2PComm.Disconnect(h); // the link is lost
		// Ticks counted only after this pause see no data from the old link.
		Thread.sleep(200); // a picture on its way may still arrive
		// Fifteen ticks without data switch the camera to the relay link and show the connecting
		// progress dialog.
		for (int i = 0; i < 15; i++)
			act.onTimerTick();
		assertTrue(cam.useRelayLink);
		assertEquals(ctx.getString(R.string.str_Cnnting), shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// Ten more ticks, up to 25, bring a new link handle.
		for (int i = 15; i < 25; i++)
			act.onTimerTick();
		assertTrue(h != cam.getLinkHandle());
		// Rendering is stopped before the wait, so the frame must come after the reconnect.
		view.stopRender();
		waitFor(() -> view.isFrameReady());
		assertEquals(nvcP2PComm.MODE_RELAY, cam.getLinkMode());
	}

	@Test
	public void noDataFor70SecondsGivesUp() throws Exception {
		open(PTZ);
		P2PCam cam = mgr.findDevice(PTZ);
		cam.beanCam.setPwd("changed"); // the device no longer lets the app in
		nvcP2PComm.Disconnect(cam.getLinkHandle());
		Thread.sleep(200);
		// 71 ticks pass the 70 seconds in the test's name; the screen then finishes with the
		// network timeout toast.
		for (int i = 0; i < 71; i++)
			act.onTimerTick();
		assertTrue(act.isFinishing());
		assertEquals(ctx.getString(R.string.stralm_network_timeout), ShadowToast.getTextOfLatestToast());
		assertFalse(cam.useRelayLink); // the link mode it opened with
	}
}
