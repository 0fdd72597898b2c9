/*
 * Exercises CamCfgAlarmActivity, the camera alarm settings screen, against devices of the P2P test
 * layer. open builds the screen with the camera's bean and waits for the device's interval of 60,
 * so each test starts from the loaded config. The tests check how the config is shown and saved,
 * the 30 to 250 interval rule, and that Back asks only after a change. They also cover a basic PIR
 * device showing fewer sections and an offline camera that saves nothing. Saved values are checked
 * by replacing the cached config and reading it from the device again.
 */
package com.zenvonia.iMiniCam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PDataAlarmConfig;
import com.zenvonia.p2pComm.P2PTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CamCfgAlarmActivityTest extends P2PTestBase {

	/** The alarm screen as CamConfigFunActivity opens it, once the device's config is shown. */
	CamCfgAlarmActivity open(P2PCam cam) {
		Intent it = new Intent(ctx, CamCfgAlarmActivity.class);
		it.putExtra("cam", cam.getCamBean());
		CamCfgAlarmActivity act = Robolectric.buildActivity(CamCfgAlarmActivity.class, it).setup().get();
		// The field is filled from the device's answer, so seeing 60 means the config has arrived.
		waitFor(() -> ((EditText) act.findViewById(R.id.edAlmInterv)).getText().toString().equals("60"));
		return act;
	}

	static void idle(long ms) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void showsTheDeviceConfigAndOkSavesIt() {
		start(PTZ);
		P2PCam cam = online(PTZ); // motion level 4, interval 60, all features, schedule 00:00-08:00 off
		CamCfgAlarmActivity act = open(cam);
		// The device's motion level 4 appears at spinner position 3.
		assertEquals(3, ((Spinner) act.findViewById(R.id.selSSID)).getSelectedItemPosition());
		assertEquals(View.VISIBLE, act.findViewById(R.id.layAlmPIRCfg).getVisibility());
		assertFalse(((EsnCheckBox) act.findViewById(R.id.chkAlmPIR)).isChecked());
		assertEquals(View.GONE, act.findViewById(R.id.layTimingAlmShow).getVisibility());

		act.findViewById(R.id.chkAlmPIR).performClick();
		act.findViewById(R.id.chkRecvAlmMsg).performClick();
		((EditText) act.findViewById(R.id.edAlmInterv)).setText("90");
		act.findViewById(R.id.chkAlmSch).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.layTimingAlmShow).getVisibility());
		act.findViewById(R.id.startTiming).performClick();
		TimePickerDialog dlg = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dlg.updateTime(22, 0);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 22:00 - 08:00
		act.findViewById(R.id.btnOK).performClick();
		// Saving closes the screen within 1.1 s of looper time.
		idle(1100);
		assertTrue(act.isFinishing());

		// A fresh object makes every checked field come from the device, not from what the screen
		// wrote into the cache.
		cam.alarmCfg = new P2PDataAlarmConfig(); // filled from the device alone
		cam.readAlarmCfg();
		assertEquals(90, cam.alarmCfg.AlarmInterval);
		// Turning PIR on stores level 120, while motion level 4 is left as it was.
		assertEquals(120, cam.alarmCfg.PIRAlmLevel);
		assertEquals(4, cam.alarmCfg.MoveDetLevel);
		assertEquals(1, cam.alarmCfg.AlarmSCH);
		assertEquals(-1, cam.alarmCfg.SchData3_0);
		assertEquals(0xff000000, cam.alarmCfg.SchData3_2);
		// Ticking receive-alarm-message enables push on the camera's bean.
		assertTrue(cam.getCamBean().isDeviceEnablePush());
	}

	@Test
	public void theIntervalMustBe30To250() {
		start(PTZ);
		P2PCam cam = online(PTZ);
		CamCfgAlarmActivity act = open(cam);
		EditText ed = (EditText) act.findViewById(R.id.edAlmInterv);
		// Empty, below 30, above 250 and non-numeric text each show the invalid-interval toast,
		// and the screen must stay open.
		for (String bad : new String[] { "", "29", "251", "x" }) {
			ed.setText(bad);
			act.findViewById(R.id.btnOK).performClick();
			assertEquals(bad, act.getString(R.string.stralm_invalid_alarm_interval), ShadowToast.getTextOfLatestToast());
		}
		idle(1100);
		assertFalse(act.isFinishing());
		// 250 is the top of the allowed range and is accepted.
		ed.setText("250");
		act.findViewById(R.id.btnOK).performClick();
		idle(1100);
		assertTrue(act.isFinishing());
	}

	@Test
	public void backAsksOnlyWhenChangedAndRejectRestores() {
		start(PTZ);
		P2PCam cam = online(PTZ);
		CamCfgAlarmActivity act = open(cam);
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing()); // nothing changed

		CamCfgAlarmActivity again = open(cam);
		((EditText) again.findViewById(R.id.edAlmInterv)).setText("120");
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(again.isFinishing());
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Reject discards the edit: the cache and the device both keep 60.
		dlg.findViewById(R.id.btnReject).performClick();
		assertTrue(again.isFinishing());
		assertEquals(60, cam.alarmCfg.AlarmInterval);
		cam.readAlarmCfg();
		assertEquals(60, cam.alarmCfg.AlarmInterval);

		CamCfgAlarmActivity big = open(cam);
		((EditText) big.findViewById(R.id.edAlmInterv)).setText("99999999999"); // too large for an int
		big.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A value too big for an int counts as no change, so Back closes without asking.
		assertTrue(big.isFinishing());
	}

	@Test
	public void aBasicAlarmDeviceShowsPirAndTheIntervalOnly() {
		start(LAMP); // the ES90 PIR lamp
		CamCfgAlarmActivity act = open(online(LAMP));
		// PIR starts checked from the lamp's own config.
		assertTrue(((EsnCheckBox) act.findViewById(R.id.chkAlmPIR)).isChecked());
		assertEquals(View.VISIBLE, act.findViewById(R.id.layAlmPIRCfg).getVisibility());
		for (int id : new int[] { R.id.layMoveDet, R.id.layAlmVoice, R.id.layOSD, R.id.layRecvAlmMsg, R.id.layAlmEmail })
			assertEquals(View.GONE, act.findViewById(id).getVisibility());
	}

	@Test
	public void anOfflineCameraSavesNothingAndStays() {
		start(PWDCAM); // the app's password is wrong: never online
		P2PCam cam = mgr.findDevice(PWDCAM);
		Intent it = new Intent(ctx, CamCfgAlarmActivity.class);
		it.putExtra("cam", cam.getCamBean());
		CamCfgAlarmActivity act = Robolectric.buildActivity(CamCfgAlarmActivity.class, it).setup().get();
		// OK on a camera that never came online leaves the screen open; only Cancel closes it.
		act.findViewById(R.id.btnOK).performClick();
		idle(1100);
		assertFalse(act.isFinishing());
		act.findViewById(R.id.btnCancel).performClick();
		assertTrue(act.isFinishing());
	}
}
