/*
 * Drives the password-change screen. The screen gets a camera bean and, optionally, the current
 * password in "curr_pwd". Each submit fills the three fields, clicks OK and reads the newest
 * toast. One test follows a valid change into the device, the camera's bean and the saved store.
 * The other checks that wrong, empty or mismatched input and an unknown camera are refused,
 * leaving the password as it was.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.P2PTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CAmCfgSetAccPwdActivityTest extends P2PTestBase {

	/**
	 * curr_pwd is added only when given. Passing null opens the screen the way a caller without
	 * that extra would.
	 */
	private CAmCfgSetAccPwdActivity open(BeanCam cam, String currPwd) {
		Intent it = new Intent(ctx, CAmCfgSetAccPwdActivity.class).putExtra("cam", cam);
		if (currPwd != null)
			it.putExtra("curr_pwd", currPwd);
		return Robolectric.buildActivity(CAmCfgSetAccPwdActivity.class, it).setup().get();
	}

	/**
	 * Sets the current, new and confirm fields, then clicks OK. It returns the newest toast text,
	 * which may belong to an earlier submit if this one shows none.
	 */
	private String submit(CAmCfgSetAccPwdActivity act, String curr, String newPwd, String confirm) {
		((EditText) act.findViewById(R.id.edCurrPwd)).setText(curr);
		((EditText) act.findViewById(R.id.edNewPwd)).setText(newPwd);
		((EditText) act.findViewById(R.id.edConfirmPwd)).setText(confirm);
		act.findViewById(R.id.btnOK).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void newPasswordGoesToTheDeviceAndIsSaved() {
		start(PTZ);
		P2PCam ptz = online(PTZ);
		CAmCfgSetAccPwdActivity act = open(ptz.getCamBean(), ptz.getCamBean().getPwd());
		assertEquals(ctx.getString(R.string.str_SetPwd_Done), submit(act, "8888", "4321", "4321"));
		assertTrue(act.isFinishing());
		assertEquals("4321", ptz.getCamBean().getPwd());
		assertEquals("4321", DBCamStore.getInstance(ctx).loadCams().get(0).getPwd());
		// Reconnecting makes the device check the password again. Reaching online afterwards shows
		// that the device accepted 4321.
		ptz.reconnect();
		online(PTZ); // the device takes the new password
	}

	@Test
	public void checksRefuseBeforeTheDeviceIsAsked() {
		start(PTZ);
		P2PCam ptz = online(PTZ);
		// no "curr_pwd" (the lamp screen): the bean's password is the current one
		CAmCfgSetAccPwdActivity act = open(ptz.getCamBean(), null);
		assertEquals(ctx.getString(R.string.str_SetPwd_CurrWrong), submit(act, "0000", "4321", "4321"));
		assertEquals(ctx.getString(R.string.str_SetPwd_NewEmpty), submit(act, "8888", "", ""));
		assertEquals(ctx.getString(R.string.str_SetPwd_NotSame), submit(act, "8888", "4321", "4322"));
		assertFalse(act.isFinishing());

		// ID 99 matches no started camera, so the screen finds no online camera and shows the
		// offline message before any change is made.
		BeanCam gone = new BeanCam();
		gone.setID(99);
		CAmCfgSetAccPwdActivity other = open(gone, "8888");
		assertEquals(ctx.getString(R.string.stralm_CameraOffLine), submit(other, "8888", "4321", "4321"));
		// None of the refused attempts changed the real camera's password.
		assertEquals("8888", ptz.getCamBean().getPwd());
	}
}
