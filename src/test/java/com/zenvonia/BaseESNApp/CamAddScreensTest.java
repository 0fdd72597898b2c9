/*
 * Checks where the add-camera screens and the advanced camera menu lead, without running their
 * targets. Each button is clicked on a freshly set-up activity. The next started intent is then
 * checked for its target class and extras, such as is_add_ap and the camera bean. The tips test
 * also follows the static instance that the tips screen exposes while it lives.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.zenvonia.iMiniCam.CamCfgAlarmActivity;
import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.bean.BeanCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CamAddScreensTest {

	/** Clicks the button on a fresh screen; returns the screen it starts. */
	static Intent click(Class<? extends Activity> screen, Intent in, int buttonId) {
		// A new activity per click, so one click's started intent never mixes with another's. The
		// input intent may be null, as for the add-select and AP-tip screens.
		Activity act = Robolectric.buildActivity(screen, in).setup().get();
		act.findViewById(buttonId).performClick();
		return shadowOf(act).getNextStartedActivity();
	}

	static String target(Intent it) {
		// Throws if the intent has no component. For that reason the Wi-Fi settings check reads
		// the action instead.
		return it.getComponent().getClassName();
	}

	@Test
	public void addSelectOffersEachWayToAdd() {
		// Both Wi-Fi ways lead to WIFISetupActivity. Only is_add_ap, which reads false when
		// absent, tells AP mode apart.
		Intent it = click(CamAddSelectAvtivity.class, null, R.id.btnAddWifiSetup);
		assertEquals(WIFISetupActivity.class.getName(), target(it));
		assertFalse(it.getBooleanExtra("is_add_ap", false));
		it = click(CamAddSelectAvtivity.class, null, R.id.btnAddApMode);
		assertEquals(WIFISetupActivity.class.getName(), target(it));
		assertTrue(it.getBooleanExtra("is_add_ap", false));
		assertEquals(CamSehActivity.class.getName(), target(click(CamAddSelectAvtivity.class, null, R.id.btnAddSeh)));
		it = click(CamAddSelectAvtivity.class, null, R.id.btnAddUid);
		assertEquals(CamDetailActivity.class.getName(), target(it));
		// Adding by UID passes a bean with ID 0, the same as the fresh BeanCam that the detail
		// tests use for adding.
		assertEquals(0, ((BeanCam) it.getSerializableExtra("cam")).getID());
	}

	@Test
	public void tipsLeadToWifiSetupAndStayReachableUntilClosed() {
		ActivityController<CamAddTipsActivity> c = Robolectric.buildActivity(CamAddTipsActivity.class).setup();
		// While the screen lives, getInstance must return this very object. Starting Wi-Fi setup
		// must not finish it. Only after pause, stop and destroy through the controller is the
		// reference expected to be null.
		assertSame(c.get(), CamAddTipsActivity.getInstance());
		c.get().findViewById(R.id.btnNext).performClick();
		assertEquals(WIFISetupActivity.class.getName(), target(shadowOf(c.get()).getNextStartedActivity()));
		assertFalse(c.get().isFinishing());
		c.pause().stop().destroy();
		assertNull(CamAddTipsActivity.getInstance());
	}

	@Test
	public void apTipOpensWifiSettingsThenWifiSetupInApMode() {
		// The settings button starts an action-only intent, so its action is compared rather than
		// a target class.
		assertEquals(Settings.ACTION_WIFI_SETTINGS,
				click(CamAPCnntTipActivity.class, null, R.id.btnWifiSettings).getAction());
		Intent it = click(CamAPCnntTipActivity.class, null, R.id.btnNext);
		assertEquals(WIFISetupActivity.class.getName(), target(it));
		assertTrue(it.getBooleanExtra("is_add_ap", false));
	}

	@Test
	public void configFunOpensAlarmTimeAndPasswordWithTheCamera() {
		BeanCam cam = new BeanCam();
		cam.setID(7);
		cam.setName("Door");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CamConfigFunActivity.class).putExtra("cam", cam);
		// Buttons and expected screens are paired by index. Every click uses a fresh activity with
		// the same input carrying camera ID 7, and each target must receive that same ID.
		int[] buttons = { R.id.btnCfgAlarm, R.id.btnCfgTime, R.id.btnCfgPwd };
		Class<?>[] screens = { CamCfgAlarmActivity.class, CamCfgNTPActivity.class, CAmCfgSetAccPwdActivity.class };
		for (int i = 0; i < 3; i++) {
			Intent it = click(CamConfigFunActivity.class, in, buttons[i]);
			assertEquals(screens[i].getName(), target(it));
			assertEquals(7, ((BeanCam) it.getSerializableExtra("cam")).getID());
		}
	}
}
