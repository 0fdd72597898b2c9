/*
 * Drives the barcode capture screen under Robolectric. setUp silences the ringer, builds the
 * activity, opens its camera through the preview surface, and keeps the shadow of that camera and
 * its preview size. frame builds NV21 buffers of that size with an optional QR code in the
 * luminance plane. show feeds a buffer to the camera and pumps the main looper until the activity
 * finishes or the time limit passes. The tests check that a frame holding the code ends the screen
 * with the text as its result, and that pausing releases the camera so a later frame changes
 * nothing.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.scan.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureScanTest {

	/**
	 * The text drawn into the test frame and expected back unchanged in the bar_code result extra.
	 */
	static final String CODE = "ZVNPLG-000000000005-PLUGEE";

	private ActivityController<CaptureActivity> controller;
	private CaptureActivity act;
	private ShadowCamera camera;
	/**
	 * Set in setUp from the preview size of the camera the activity opened; every frame must be
	 * exactly this size.
	 */
	private int width, height;

	@Before
	public void setUp() {
		// a silent phone: no beep (its sound file needs java.io opened to Robolectric on Java 17)
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		act = controller.get();
		// Robolectric creates no real surface, so the surface callback is called by hand; this is
		// what gets the activity to open the camera and start the preview the first test asserts
		// on.
		act.surfaceCreated(((SurfaceView) act.findViewById(R.id.preview_view)).getHolder());
		// The opened Camera sits in a private field of the CameraManager singleton, so it is read
		// by reflection.
		Camera cam = ReflectionHelpers.getField(CameraManager.get(), "camera");
		Camera.Size size = cam.getParameters().getPreviewSize();
		width = size.width;
		height = size.height;
		camera = shadowOf(cam);
	}

	/** A preview frame (NV21): the QR code of text in the middle (none when null), white around. */
	byte[] frame(String text) throws Exception {
		// NV21 is a full Y plane of width*height bytes followed by interleaved chroma at quarter
		// size, so the buffer is 1.5 times the pixel count; 640x480 gives 460800 bytes.
		byte[] data = new byte[width * height * 3 / 2];
		Arrays.fill(data, (byte) 255);
		if (text != null) {
			// Half the shorter side, centred, leaves a white margin all round the code.
			int side = Math.min(width, height) / 2;
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			int left = (width - side) / 2, top = (height - side) / 2;
			// Only the Y plane is written: each dark module sets the byte at row top+y, column
			// left+x to 0, black on the white fill.
			for (int y = 0; y < side; y++)
				for (int x = 0; x < side; x++)
					if (m.get(x, y))
						data[(top + y) * width + left + x] = 0;
		}
		return data;
	}

	/** Hands a frame to the camera's pending one-shot callback and waits for the decode thread. */
	void show(byte[] data, int maxMs) throws Exception {
		camera.invokePreviewCallback(data);
		// Steps of 10 ms, idling the main looper each time so the decode result posted from the
		// worker thread is handled; it stops as soon as the activity finishes, so 3000 allows at
		// most 300 steps.
		for (int i = 0; i < maxMs / 10 && !act.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aCodeInThePreviewIsReturnedAsBarCode() throws Exception {
		assertTrue(camera.isPreviewing());
		show(frame(null), 300);
		assertFalse(act.isFinishing()); // no code: the next frame is asked for
		show(frame(CODE), 3000);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(CODE, shadowOf(act).getResultIntent().getStringExtra("bar_code"));
	}

	@Test
	public void pauseStopsTheScanAndReleasesTheCamera() throws Exception {
		controller.pause();
		// Pausing must hand the camera back; a frame pushed afterwards must not lead to a result.
		assertTrue(camera.isReleased());
		camera.invokePreviewCallback(frame(CODE));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(act.isFinishing());
	}
}
