/*
 * Checks PlugMacinActivity. The switch button toggles the plug, which is confirmed by reading
 * status back from the device, while the state label and the button text follow. updateCamStatus
 * takes a camera index in the manager and must refresh the screen only for its own plug's index.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlugMacinActivityTest extends DeviceScreenTestBase {

	@Test
	public void switchTurnsThePlugOnAndOff() {
		P2PCam plug = start(PLUG);
		PlugMacinActivity act = open(PlugMacinActivity.class, plug).get();
		TextView state = (TextView) act.findViewById(R.id.lbPlugState);
		assertSame(act, PlugMacinActivity.getInstance());
		assertEquals("Off", state.getText().toString());

		act.findViewById(R.id.btnPlugSwitch).performClick();
		plug.updateStatus(); // read back from the device
		assertTrue(plug.isSwitchOn());
		assertEquals("On", state.getText().toString());
		assertEquals("Turn off", ((TextView) act.findViewById(R.id.btnPlugSwitch)).getText().toString());

		act.findViewById(R.id.btnPlugSwitch).performClick();
		plug.updateStatus();
		assertFalse(plug.isSwitchOn());
		assertEquals("Off", state.getText().toString());
	}

	@Test
	public void updateCamStatusRefreshesOnlyForItsOwnCamera() {
		P2PCam plug = start(PLUG, LAMP);
		waitFor(() -> mgr.findDevice(LAMP).isOnline());
		// The plug's index is looked up, not assumed; with two devices, 1 - plugIndex is the
		// lamp's.
		int plugIndex = mgr.getCam(0) == plug ? 0 : 1;
		PlugMacinActivity act = open(PlugMacinActivity.class, plug).get();
		TextView state = (TextView) act.findViewById(R.id.lbPlugState);

		plug.setSwitchOn(true); // switched from elsewhere (the list)
		// An update for the lamp's index must leave the label at Off even though the plug is now
		// on.
		act.updateCamStatus(1 - plugIndex);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Off", state.getText().toString());

		// The plug's own index refreshes the label to the new On state once the looper runs.
		act.updateCamStatus(plugIndex);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("On", state.getText().toString());
	}
}
