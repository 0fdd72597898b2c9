/*
 * Opens CamShow4Activity with a plug and two cameras online. The cameras with video fill the cells
 * in order, a spare cell shows the no-camera label and no picture, and frames reach the filled
 * cells. The static instance is set while the screen lives and cleared once it is destroyed.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.P2PTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CamShow4ActivityTest extends P2PTestBase {

	static Drawable cell(CamShow4Activity act, int id) {
		return ((ImageView) act.findViewById(id)).getDrawable();
	}

	@Test
	public void onlineCamerasWithVideoFillTheGridAndShowTheirFrames() {
		start(PLUG, PTZ, VRCAM);
		online(PLUG);
		P2PCam ptz = online(PTZ), vr = online(VRCAM);
		ActivityController<CamShow4Activity> c = Robolectric.buildActivity(CamShow4Activity.class,
				new Intent(ctx, CamShow4Activity.class).putExtra("cam", new BeanCam())).setup();
		CamShow4Activity act = c.get();
		assertEquals(act, CamShow4Activity.getInstance());
		// the plug has no picture: the cameras take the first cells
		assertEquals(ptz.getName(), ((TextView) act.findViewById(R.id.lbCam1)).getText().toString());
		assertEquals(vr.getName(), ((TextView) act.findViewById(R.id.lbCam2)).getText().toString());
		assertEquals(ctx.getString(R.string.str_Show4_NoCam), ((TextView) act.findViewById(R.id.lbCam3)).getText().toString());

		// Frames arrive from the stub cameras asynchronously, so the test polls until both cells
		// have a drawable.
		waitFor(() -> cell(act, R.id.imgVideo1) != null && cell(act, R.id.imgVideo2) != null);
		assertNull(cell(act, R.id.imgVideo3));

		// The full pause, stop and destroy sequence is what clears the static instance.
		c.pause().stop().destroy();
		assertNull(CamShow4Activity.getInstance());
	}
}
