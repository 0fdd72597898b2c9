/*
 * Tests the camera detail screen. Given a fresh bean, it adds a camera; given a saved bean, it
 * edits that camera. Each test fills the name, UID and password fields and clicks save. It then
 * checks the toast, whether the screen finishes, the result intent, and the manager's camera
 * count. The scan test fakes the capture screen's result and follows the code into the UID field.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.P2PTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CamDetailActivityTest extends P2PTestBase {

	/**
	 * The bean goes in the "cam" extra. A fresh BeanCam shows the add title, as the first test
	 * checks.
	 */
	private CamDetailActivity open(BeanCam cam) {
		Intent it = new Intent(ctx, CamDetailActivity.class);
		it.putExtra("cam", cam);
		return Robolectric.buildActivity(CamDetailActivity.class, it).setup().get();
	}

	private void fill(Activity act, String name, String uid, String pwd) {
		((EditText) act.findViewById(R.id.edName)).setText(name);
		((EditText) act.findViewById(R.id.edUID)).setText(uid);
		((EditText) act.findViewById(R.id.edPwd)).setText(pwd);
	}

	@Test
	public void newCameraIsSavedConnectedAndReturned() {
		start(PTZ);
		CamDetailActivity act = open(new BeanCam());
		assertEquals(ctx.getString(R.string.str_CamDetail_Add),
				((TextView) act.findViewById(R.id.lbTitle)).getText().toString());
		// The UID has spaces around it, yet the saved UID equals PLUG, so the screen trims it
		// before saving.
		fill(act, "Garden", " " + PLUG + " ", "8888");
		act.findViewById(R.id.btnSave).performClick();

		ShadowActivity sa = shadowOf(act);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		BeanCam saved = (BeanCam) sa.getResultIntent().getSerializableExtra("cam");
		assertEquals(PLUG, saved.getUID());
		assertEquals("Garden", saved.getName());
		// The new camera gets a nonzero ID, and the manager goes from one camera to two. The plug,
		// once online, carries the same ID as the returned bean.
		assertTrue(saved.getID() != 0);
		assertEquals(2, mgr.getCamCount());
		P2PCam plug = online(PLUG);
		assertEquals(saved.getID(), plug.getCamId());
	}

	@Test
	public void saveRefusesAnInvalidUidAndOneAnotherCameraHas() {
		start(PTZ, LAMP);
		CamDetailActivity act = open(new BeanCam());
		// This UID is refused by the validity check, and the screen stays open.
		fill(act, "x", "ZVN-123", "8888");
		act.findViewById(R.id.btnSave).performClick();
		assertEquals(ctx.getString(R.string.stralm_UIDInvalid), ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());

		// The PTZ UID in lower case still counts as taken, so the duplicate check ignores case.
		// The count stays at two.
		fill(act, "x", PTZ.toLowerCase(), "8888");
		act.findViewById(R.id.btnSave).performClick();
		assertEquals(ctx.getString(R.string.stralm_uid_exists), ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());
		assertEquals(2, mgr.getCamCount());

		// editing: the camera keeps its own UID, the new password is saved with it
		P2PCam lamp = mgr.findDevice(LAMP);
		// Editing with the lamp's own UID is not a duplicate. The count stays at two, and the new
		// name and password reach the managed camera.
		CamDetailActivity edit = open(lamp.getCamBean());
		assertEquals(LAMP, ((EditText) edit.findViewById(R.id.edUID)).getText().toString());
		fill(edit, "Lamp", LAMP, "1234");
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals(2, mgr.getCamCount());
		assertEquals("1234", mgr.findDevice(LAMP).getCamBean().getPwd());
		assertEquals("Lamp", mgr.findDevice(LAMP).getName());
	}

	@Test
	public void scanButtonAsksCaptureActivityAndTakesTheCode() {
		start();
		CamDetailActivity act = open(new BeanCam());
		act.findViewById(R.id.btnScan).performClick();
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());

		// The scanned code arrives in bar_code with a trailing newline; the field must receive the
		// UID without it.
		Intent result = new Intent().putExtra("bar_code", PLUG + "\n");
		// Delivers the result as if CaptureActivity had finished with RESULT_OK for the intent the
		// screen started.
		shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals(PLUG, ((EditText) act.findViewById(R.id.edUID)).getText().toString());
	}
}
