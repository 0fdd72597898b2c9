/*
 * Checks that settings sent to a simulated device are kept by it: each test changes values through
 * P2PCam, replaces the local object with a fresh one and reads it back, so passing shows the
 * device stored them. offlineCameraTakesNothing covers the other side, where each command on a
 * camera that never gets in is refused.
 */
package com.zenvonia.p2pComm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvonia.p2pComm.tools.AlarmConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/** Settings go to the device and come back from it (a fresh object is filled from its reply). */
@RunWith(RobolectricTestRunner.class)
public class P2PCamDeviceTest extends P2PTestBase {

	@Test
	public void alarmConfigRoundTrip() {
		start(PTZ);
		final P2PCam cam = online(PTZ);
		cam.readAlarmCfg();
		// The simulated PTZ starts with motion level 4 and alarm on, supports every alarm kind
		// checked and has OSD off.
		assertEquals(4, cam.alarmCfg.MoveDetLevel);
		assertTrue(cam.isAlarmOn());
		assertTrue(cam.alarmCfg.isSupportPIR() && cam.alarmCfg.isSupportIO() && cam.alarmCfg.isSupportVOICE()
				&& cam.alarmCfg.isSupportEmail() && cam.alarmCfg.isSupportFTP());
		assertFalse(cam.alarmCfg.isOSDChecked());
		cam.alarmCfg.SupportFlags = 0; // what the device has is not the app's to set

		assertTrue(cam.setAlarmConfig(2, 90, (byte) 120, 1, true, 3, true, true, false, 5, true, false, true));
		// A copy of what was sent is kept before the local config is replaced, so isSame can
		// compare it with the device's reply.
		P2PDataAlarmConfig sent = new P2PDataAlarmConfig();
		new AlarmConfigHelper().copy(cam.alarmCfg, sent);
		cam.alarmCfg = new P2PDataAlarmConfig();
		cam.requestAlarmCfg();
		waitFor(() -> cam.alarmCfg.MoveDetLevel == 2);
		// SupportFlags comes back as the device reports it, even though it was zeroed locally
		// before sending.
		assertEquals(31, cam.alarmCfg.SupportFlags);
		assertTrue(new AlarmConfigHelper().isSame(sent, cam.alarmCfg));
		assertEquals(90, cam.alarmCfg.AlarmInterval);
		assertEquals(120, cam.alarmCfg.PIRAlmLevel);
		assertEquals(1, cam.alarmCfg.GetAlarmIOInputSet());
		assertTrue(cam.alarmCfg.isAlarmOutChecked());
		assertEquals(3, cam.alarmCfg.GetVoiceAlarmDetLevel());
		assertTrue(cam.alarmCfg.isWarnToneChecked());
		assertEquals(5, cam.alarmCfg.GetAlarmPTZPresetCall());
		assertTrue(cam.alarmCfg.isOSDChecked()); // what setOSDISChecked stored
		assertEquals(1, cam.alarmCfg.AlarmSCH);

		// the list's alarm toggle: off, then on again at the level it had
		cam.setAlarmOn(false);
		// submitAlarmCfg sends the local config; drain lets the reply be applied before the check.
		assertTrue(cam.submitAlarmCfg());
		drain();
		assertFalse(cam.isAlarmOn());
		cam.setAlarmOn(true);
		assertTrue(cam.submitAlarmCfg());
		drain();
		// Turning the alarm on again restores level 2, the level it had before being turned off.
		assertEquals(2, cam.alarmCfg.MoveDetLevel);
	}

	@Test
	public void switchRelayLedAndLampRoundTrip() {
		start(PTZ, PLUG, LAMP);
		P2PCam ptz = online(PTZ), plug = online(PLUG), lamp = online(LAMP);

		assertFalse(plug.isSwitchOn());
		assertTrue(plug.setSwitchOn(true));
		assertFalse(plug.setSwitchOn(true)); // no change: nothing to redraw
		// A fresh status object makes the switch state below come from the device.
		plug.devStatus = new P2PDataDevStatus();
		plug.updateStatus();
		assertTrue(plug.isSwitchOn());

		assertTrue(ptz.devStatus.SupportRelay());
		ptz.setRelay(1);
		ptz.setIrLed(1);
		// setLedPwm0's result is checked; the other setters are shown to work by the read-back
		// below.
		assertTrue(ptz.setLedPwm0(1, (byte) 90));
		ptz.setLedAllSwitch(1);
		ptz.setSmgOpen(false);
		ptz.devStatus = new P2PDataDevStatus();
		ptz.updateStatus();
		assertTrue(ptz.devStatus.isRelayON());
		assertEquals(1, ptz.devStatus.IRLED_Opened);
		assertTrue(ptz.devStatus.isLedPwm0Opened());
		assertEquals(90, ptz.devStatus.getLedPwm0Value());
		assertTrue(ptz.devStatus.LEDAllSwitchIsClosed());
		assertTrue(ptz.devStatus.ISSMGClosed());

		assertTrue(lamp.isLightDevice());
		assertTrue(lamp.devInfo.isDeviceES90PIR());
		lamp.updateStatus();
		assertEquals(0x501E, lamp.devStatus.LED_EXTCNT);
		// LED_EXTCNT is compared as a raw value; the test needs only the sent value to come back.
		lamp.devStatus.LED_EXTCNT = 0x3C0A;
		lamp.sendLedExtCnt(lamp.devStatus.LED_EXTCNT);
		lamp.devStatus = new P2PDataDevStatus();
		// queryStatus is followed by a wait while updateStatus above is not, so its reply arrives
		// later.
		lamp.queryStatus();
		waitFor(() -> lamp.devStatus.LED_EXTCNT == 0x3C0A);
	}

	@Test
	public void timeStartsUnsetUntilSynced() {
		start(PTZ);
		P2PCam cam = online(PTZ);
		cam.readTimeCfg();
		// A device that was never synced reports a year before 2010.
		assertTrue(year(cam.timeCfg.TimeV) < 2010);

		cam.timeCfg.TimeZone = "Asia/Shanghai";
		cam.saveTimeZone();
		// syncTime sends the phone's time, which comes back as local seconds and must match within
		// 5 s.
		cam.syncTime();
		cam.timeCfg = new P2PDataTimeConfig();
		cam.readTimeCfg();
		assertEquals("Asia/Shanghai", cam.timeCfg.TimeZone);
		long now = System.currentTimeMillis();
		// Local seconds are UTC plus the default zone's offset: with a +1 h zone and now at 0 ms,
		// local is 3600.
		long local = (now + TimeZone.getDefault().getOffset(now)) / 1000;
		assertTrue(Math.abs(cam.timeCfg.TimeV - local) < 5);
	}

	@Test
	public void clockRingsUntilStopped() {
		start(PTZ);
		P2PCam cam = online(PTZ);
		cam.readClockCfg();
		assertEquals(0, cam.clockCfg.ActiveTime);
		// StubDevice rings the simulated clock, which the camera sees as a nonzero ActiveTime.
		StubDevice.ringClock(PTZ);
		waitFor(() -> cam.clockCfg.ActiveTime != 0);
		cam.stopClockRing();
		cam.clockCfg = new P2PDataClockConfig();
		cam.readClockCfg();
		assertEquals(0, cam.clockCfg.ActiveTime);
	}

	@Test
	public void offlineCameraTakesNothing() {
		start(PWDCAM);
		P2PCam cam = mgr.getCam(0);
		// Waits until the connection status settles at 2 for this camera before any command is
		// tried.
		waitFor(() -> cam.getConnStatus() == 2);
		assertFalse(cam.submitAlarmCfg());
		assertFalse(cam.setSwitchOn(true));
		assertFalse(cam.requestMedia(true, false));
		// A download is refused too, and the error code then reads ERR_OFFLINE.
		assertFalse(cam.startDownload(new P2PDataRecFileItem("/sd/rec/20240105_081500.avi", 1536)));
		assertEquals(P2PCam.ERR_OFFLINE, cam.getErrorCode());
		assertFalse(cam.setTalking(true));
	}

	static int year(int secs) {
		// UTC keeps the year independent of the machine's zone.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// secs is widened to long before multiplying, so large second counts do not overflow int.
		c.setTimeInMillis(secs * 1000L);
		return c.get(Calendar.YEAR);
	}
}
