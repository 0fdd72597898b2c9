/*
 * Checks LightMainActivity against an RGBW light. Swatch clicks and slider drags are sent to the
 * device and confirmed with updateStatus, and the switch turns the light on. The state label and
 * the slider follow what the device reports. The second test shows that the screen's refresh timer
 * leaves the slider alone between onStartTrackingTouch and onStopTrackingTouch, then catches up.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.*;

import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightMainActivityTest extends DeviceScreenTestBase {

	@Test
	public void colourBrightnessAndSwitchGoToTheDeviceAndAreShownFromIt() {
		P2PCam light = start(RGBW); // the device: colour 0xFF8C00, brightness 80, off
		LightMainActivity act = open(LightMainActivity.class, light).get();
		TextView state = (TextView) act.findViewById(R.id.lbLightState);
		SeekBar brt = (SeekBar) act.findViewById(R.id.sekLightBrt);
		waitFor(() -> state.getText().toString().equals("Off  #FF8C00, 80%"));
		assertEquals(80, brt.getProgress());

		// the red swatch: the colour changes, the brightness stays
		LinearLayout colors = (LinearLayout) act.findViewById(R.id.layLightColors);
		colors.getChildAt(1).performClick();
		// Read back from the device, so the check sees what was sent, not the screen's own copy.
		light.updateStatus();
		assertEquals(0xFF0000, light.devStatus.LED_RGB);
		assertEquals(80, light.devStatus.LED_BRT);

		// the slider: the brightness changes, the colour stays
		act.onStartTrackingTouch(brt);
		act.onProgressChanged(brt, 30, true);
		act.onStopTrackingTouch(brt);
		light.updateStatus();
		assertEquals(0xFF0000, light.devStatus.LED_RGB);
		assertEquals(30, light.devStatus.LED_BRT);

		act.findViewById(R.id.btnLightSwitch).performClick();
		// The label is the state, two spaces, the hex colour and the brightness percent; it is
		// refreshed from device status by the timer, hence the wait.
		waitFor(() -> state.getText().toString().equals("On  #FF0000, 30%"));
		assertTrue(light.isSwitchOn());
		assertEquals(30, brt.getProgress());
	}

	@Test
	public void theTimerDoesNotMoveTheSliderWhileItIsDragged() {
		P2PCam light = start(RGBW);
		LightMainActivity act = open(LightMainActivity.class, light).get();
		SeekBar brt = (SeekBar) act.findViewById(R.id.sekLightBrt);
		TextView state = (TextView) act.findViewById(R.id.lbLightState);
		waitFor(() -> brt.getProgress() == 80);

		act.onStartTrackingTouch(brt);
		brt.setProgress(10); // the finger is here, nothing sent yet
		light.setLedRGBW(0x00FF00, 60); // the device changes meanwhile
		// The label already shows 60%, so a refresh has run with the new status, yet the dragged
		// slider keeps 10.
		waitFor(() -> state.getText().toString().contains("60%"));
		assertEquals(10, brt.getProgress());
		act.onStopTrackingTouch(brt);
		// Once tracking stops, a later refresh moves the slider to the device's 60.
		waitFor(() -> brt.getProgress() == 60);
	}
}
