/*
 * Camera access for the scanner runs in a fixed order: init once, then get() to reach the single
 * instance, then openDriver with the preview surface, then startPreview, and then
 * requestPreviewFrame for each frame wanted. Each request arms a one-shot callback, so a decoder
 * must ask again after every frame it receives. stopPreview disarms the callback and forgets the
 * handler. closeDriver stops the preview before releasing the camera, so no frame is delivered
 * after either call.
 */
package com.zenvonia.p2pComm.scan;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The phone camera for the code scanner: opens it on the preview surface and hands preview frames
 * (NV21 bytes, with the frame width and height as arg1 and arg2) to the handler that asks for
 * one. init(Context) must run before get().
 */
public final class CameraManager {

	/**
	 * Stays null until init runs, so get() before init returns null.
	 */
	private static CameraManager cameraManager = null;

	private Camera camera = null;

	private boolean previewing = false;

	/**
	 * Read from the camera's current parameters when it opens; they travel with every frame so the
	 * receiver can interpret the byte array.
	 */
	private int previewWidth, previewHeight;

	/**
	 * Cleared on delivery and on stopPreview, so each request yields at most one message.
	 */
	private Handler previewHandler = null;

	private int previewMessage;

	public static void init(Context context) {
		if (cameraManager == null)
			cameraManager = new CameraManager();
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager() {
	}

	/**
	 * Opens the back camera (once) and shows its preview on the surface.
	 */
	public void openDriver(SurfaceHolder holder, Context ctx) throws IOException {
		if (camera == null) {
			// Camera.open() with no argument picks the first back-facing camera and gives null
			// when the device has none.
			camera = Camera.open();
			if (camera == null)
				throw new IOException("No camera");
			camera.setPreviewDisplay(holder);
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
		}
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to handler as the message given, once.
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			// Read into a local and cleared before sending, so a late callback after stopPreview,
			// or a second one, finds null and drops the frame.
			Handler handler = previewHandler;
			if (handler != null) {
				previewHandler = null;
				// arg1 is the width, arg2 the height and obj the frame bytes; e.g. a 640x480
				// preview arrives as arg1 640 and arg2 480.
				Message msg = handler.obtainMessage(previewMessage, previewWidth, previewHeight, data);
				msg.sendToTarget();
			}
		}
	};
}
