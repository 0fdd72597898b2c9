/*
 * Tests PulgSchActivity, the on/off schedule screen. The screen reads the device's schedule, edits
 * the times through TimePickerDialog and sends them on save. With schType 2 it carries the lamp's
 * packed brightness and warmth as the schedule colour. pickTime clicks a time label, sets the
 * latest dialog and confirms it. Saved values are checked by clearing the cached schedule and
 * reading it back from the device.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PulgSchActivityTest extends DeviceScreenTestBase {

	static String text(PulgSchActivity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static void pickTime(PulgSchActivity act, int labelId, int h, int m) {
		act.findViewById(labelId).performClick();
		TimePickerDialog dlg = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime fills the dialog as a user would; the positive button hands the time to the
		// screen.
		dlg.updateTime(h, m);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void scheduleIsReadSentAndReadBack() {
		P2PCam plug = start(PLUG); // the device: enabled, on 18:00, off 23:00
		PulgSchActivity act = open(PulgSchActivity.class, plug).get();
		// both shown from one answer (the timer may read it while it is being stored)
		waitFor(() -> text(act, R.id.lbSchOnTime).equals("On at 18:00")
				&& ((CheckBox) act.findViewById(R.id.chkSchEnable)).isChecked());
		assertEquals("Off at 23:00", text(act, R.id.lbSchOffTime));
		// The lamp line is hidden for a plain plug schedule.
		assertEquals(View.GONE, act.findViewById(R.id.lbSchLamp).getVisibility());

		pickTime(act, R.id.lbSchOnTime, 7, 30);
		pickTime(act, R.id.lbSchOffTime, 8, 45);
		// The screen refreshes from the device on a timer; a second of looper time runs it twice,
		// and the unsaved edits must survive both.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // two refreshes
		// an edit is not replaced by the device's values until it is saved
		assertEquals("On at 07:30", text(act, R.id.lbSchOnTime));
		act.findViewById(R.id.btnSchSave).performClick();

		// OnTime is cleared to -1 so only a fresh read can reach 450, which is 7 * 60 + 30 minutes
		// after midnight; OffTime 525 is 8 * 60 + 45.
		plug.schCfg.OnTime = -1;
		plug.readSchCfg();
		waitFor(() -> plug.schCfg.OnTime == 450);
		assertEquals(525, plug.schCfg.OffTime);
		assertTrue(plug.schCfg.Enabled);
		// A new screen on the same device must show the saved off time.
		PulgSchActivity again = open(PulgSchActivity.class, plug).get();
		waitFor(() -> text(again, R.id.lbSchOffTime).equals("Off at 08:45"));
	}

	@Test
	public void lampScheduleCarriesTheLampColour() {
		P2PCam lamp = start(LAMP);
		Intent it = new Intent(ctx, PulgSchActivity.class);
		it.putExtra("cam", lamp.getCamBean());
		it.putExtra("schType", 2);
		// 0x501E is 80 << 8 | 30 (0x50 = 80, 0x1E = 30), which the label shows as brightness 80,
		// warmth 30.
		it.putExtra("rgbclr", 0x501E);
		PulgSchActivity act = Robolectric.buildActivity(PulgSchActivity.class, it).setup().get();
		assertEquals("Lamp: brightness 80, warmth 30", text(act, R.id.lbSchLamp));

		act.findViewById(R.id.chkSchEnable).performClick();
		pickTime(act, R.id.lbSchOnTime, 19, 0);
		act.findViewById(R.id.btnSchSave).performClick();
		// Color is zeroed so the wait passes only once the device returns the saved colour.
		lamp.schCfg.Color = 0;
		lamp.readSchCfg();
		waitFor(() -> lamp.schCfg.Color == 0x501E);
		assertTrue(lamp.schCfg.Enabled);
		// Times are minutes after midnight: 19:00 is 1140.
		assertEquals(19 * 60, lamp.schCfg.OnTime);
	}
}
