package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.bean.BeanCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CamShow4ActivityTest extends CamScreenTestBase {

	static byte[] jpeg(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	@Test
	public void onlineCamerasWithVideoFillTheGridAndShowTheirFrames() {
		start(PLUG, PTZ, VRCAM);
		online(PLUG);
		P2PCam ptz = online(PTZ), vr = online(VRCAM);
		ActivityController<CamShow4Activity> c = Robolectric.buildActivity(CamShow4Activity.class,
				new android.content.Intent(ctx, CamShow4Activity.class).putExtra("cam", new BeanCam())).setup();
		CamShow4Activity act = c.get();
		assertEquals(act, CamShow4Activity.getInstance());
		// the plug has no picture: the cameras take the first cells
		assertEquals(ptz.getName(), ((TextView) act.findViewById(R.id.lbCam1)).getText().toString());
		assertEquals(vr.getName(), ((TextView) act.findViewById(R.id.lbCam2)).getText().toString());
		assertEquals(ctx.getString(R.string.str_Show4_NoCam), ((TextView) act.findViewById(R.id.lbCam3)).getText().toString());

		act.onVideoFrame(vr.getCamId(), jpeg(32, 24));
		shadowOf(Looper.getMainLooper()).idle();
		ImageView cell2 = (ImageView) act.findViewById(R.id.imgVideo2);
		assertTrue(cell2.getDrawable() instanceof BitmapDrawable);
		assertEquals(32, ((BitmapDrawable) cell2.getDrawable()).getBitmap().getWidth());
		assertNull(((ImageView) act.findViewById(R.id.imgVideo1)).getDrawable());

		c.pause().stop().destroy();
		assertNull(CamShow4Activity.getInstance());
	}
}
