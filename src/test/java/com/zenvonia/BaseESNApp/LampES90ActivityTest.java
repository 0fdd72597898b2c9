/*
 * Drives LampES90Activity against a lamp started through DeviceScreenTestBase and checks the
 * values the device reads back. LED_EXTCNT packs brightness in the high byte and warmth in the low
 * byte, as the 80 << 8 | 30 comparisons show. deviceValue clears the cached field and refreshes
 * it, so only a real read-back can pass. The tests cover the switch, both sliders, the schedule
 * button's intent, and a change made from outside the screen.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LampES90ActivityTest extends DeviceScreenTestBase {

	/** The device's LED_EXTCNT as read back from it. */
	static int deviceValue(P2PCam lamp) {
		// With -1 stored first, a stale cached value cannot match; only updateStatus overwriting
		// it from the device can.
		lamp.devStatus.LED_EXTCNT = -1;
		lamp.updateStatus();
		return lamp.devStatus.LED_EXTCNT;
	}

	@Test
	public void switchBrightnessWarmthAndScheduleReachTheLamp() {
		P2PCam lamp = start(LAMP); // brightness 80, warmth 30
		LampES90Activity act = open(LampES90Activity.class, lamp).get();
		SeekBar brt = (SeekBar) act.findViewById(R.id.sekLedBrt), warm = (SeekBar) act.findViewById(R.id.sekLedBrtNuan);
		waitFor(() -> brt.getProgress() == 80 && warm.getProgress() == 30);

		act.findViewById(R.id.btn_lampsw).performClick(); // off: warmth kept
		// Switched off, the device holds brightness 0 and warmth 30: 0 << 8 | 30 = 30.
		assertEquals(30, deviceValue(lamp));
		assertEquals(0, brt.getProgress());
		act.findViewById(R.id.btn_sch).performClick(); // an off lamp hands the schedule a usable colour
		assertEquals(0x4646, shadowOf(act).getNextStartedActivity().getIntExtra("rgbclr", 0));
		act.findViewById(R.id.btn_lampsw).performClick(); // on again at the last level
		assertEquals(80 << 8 | 30, deviceValue(lamp));

		// Called directly with fromUser true, as a drag reports it; after both calls the device
		// holds 40 << 8 | 70 = 10310.
		act.onProgressChanged(brt, 40, true);
		act.onProgressChanged(warm, 70, true);
		assertEquals(40 << 8 | 70, deviceValue(lamp));
		act.findViewById(R.id.btn_lampsw).performClick();
		act.findViewById(R.id.btn_lampsw).performClick(); // a level under 50 comes back as 80
		assertEquals(80 << 8 | 70, deviceValue(lamp));

		act.findViewById(R.id.btn_sch).performClick();
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(PulgSchActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(2, it.getIntExtra("schType", 0));
		// The schedule gets the current packed value, 80 << 8 | 70 = 20550.
		assertEquals(80 << 8 | 70, it.getIntExtra("rgbclr", 0));
		assertEquals(LAMP, ((com.zenvonia.p2pComm.bean.BeanCam) it.getSerializableExtra("cam")).getUID());
	}

	@Test
	public void aChangeFromElsewhereIsShown() {
		P2PCam lamp = start(LAMP);
		LampES90Activity act = open(LampES90Activity.class, lamp).get();
		SeekBar brt = (SeekBar) act.findViewById(R.id.sekLedBrt);
		waitFor(() -> brt.getProgress() == 80);
		// Sent to the device directly, not through the screen, so the sliders can only follow if
		// the layer's change notice reaches the activity.
		lamp.sendLedExtCnt(55 << 8 | 10); // e.g. the list's light item; the layer hands the change on
		waitFor(() -> brt.getProgress() == 55);
		assertEquals(10, ((SeekBar) act.findViewById(R.id.sekLedBrtNuan)).getProgress());
	}
}
