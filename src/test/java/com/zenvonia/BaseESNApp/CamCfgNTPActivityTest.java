/*
 * Checks the device clock screen against a PTZ camera whose clock starts unset. The screen must
 * show the device's running time and an empty zone. The sync button must then write the phone's
 * current time and zone to the device. The JVM default zone is forced to GMT+08:00 and restored
 * after each test, because the default is shared by everything in the JVM.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.tools.DateTimeTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CamCfgNTPActivityTest extends DeviceScreenTestBase {

	private final TimeZone phoneZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(phoneZone);
	}

	@Test
	public void timeAndZoneAreSetFromThePhone() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		P2PCam cam = start(PTZ); // the device clock is unset: 2000-01-01 00:00, no zone
		CamCfgNTPActivity act = open(CamCfgNTPActivity.class, cam).get();
		TextView time = (TextView) act.findViewById(R.id.lbNtpDevTime);
		TextView zone = (TextView) act.findViewById(R.id.lbNtpTimeZone);
		assertTrue(time.getText().toString().startsWith("2000-01-01 00:0")); // it runs on
		assertEquals("", zone.getText().toString());

		act.findViewById(R.id.btnNtpSync).performClick();
		// An offset of 8 * 3600 = 28800 seconds gives the zone ID expected for the phone. The
		// cached zone is cleared first, so readTimeCfg must fill it from the device.
		String localId = new DateTimeTools(ctx).getTimeZoneId(8 * 3600);
		cam.timeCfg.TimeZone = "";
		cam.readTimeCfg(); // from the device
		assertEquals(localId, cam.timeCfg.TimeZone);
		long devMs = DateTimeTools.toDate(null, cam.timeCfg.TimeV).getTime();
		// Device seconds converted through toDate must be within 5 s of the phone's clock.
		assertTrue(Math.abs(devMs - System.currentTimeMillis()) < 5000);
		waitFor(() -> zone.getText().toString().equals(localId));
		// A string comparison: a time text starting with a later year sorts above "2020", while
		// the unset "2000-" sorts below it.
		assertTrue(time.getText().toString().compareTo("2020") > 0);
	}
}
