/*
 * Runs a barcode scan across two threads: this handler on the main looper, and a HandlerThread
 * that decodes. The constructor sets zxing hints, starts the decode thread and the preview, and
 * asks CameraManager for a single preview frame, delivered to the decode handler as MSG_DECODE.
 * decode posts MSG_DECODE_OK or MSG_DECODE_FAIL back here. Only a failure asks for another frame,
 * so one frame is in flight at a time. running makes both a success and quit final: any answer
 * after either is ignored.
 */
package com.zenvonia.BaseESNApp;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.zenvonia.p2pComm.scan.CameraManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the scan of CaptureActivity: starts the preview, decodes preview frames with zxing on a
 * decode thread, one frame at a time, and hands the first code found to handleDecode. quit()
 * stops it.
 */
public final class CaptureActivityHandler extends Handler {

	/**
	 * MSG_DECODE goes to the decode thread with the frame, arg1 = width, arg2 = height; the other
	 * two come back here.
	 */
	static final int MSG_DECODE = 1;
	static final int MSG_DECODE_OK = 2;
	static final int MSG_DECODE_FAIL = 3;

	private final CaptureActivity activity;

	private final HandlerThread decodeThread;

	private final Handler decodeHandler;

	/**
	 * Used only by decode on the decode thread, and reused for every frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	/**
	 * Read and written on the main thread only; false after the first success or after quit.
	 */
	private boolean running;

	/**
	 * decodeFormats null = every format zxing reads; characterSet null = zxing's guess.
	 */
	public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		// Bound to the main looper, so handleMessage and the calls into the activity run on the UI
		// thread whatever thread builds this.
		super(Looper.getMainLooper());
		this.activity = activity;
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		// An empty format list adds no hint, just as null does.
		if (decodeFormats != null && !decodeFormats.isEmpty())
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null)
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		reader.setHints(hints);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_DECODE)
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			}
		};
		running = true;
		// The preview must be running before a frame can be requested.
		CameraManager.get().startPreview();
		requestFrame();
	}

	private void requestFrame() {
		CameraManager.get().requestPreviewFrame(decodeHandler, MSG_DECODE);
		activity.drawViewfinder();
	}

	/**
	 * On the decode thread. The answer goes back to this handler: the Result and a picture of
	 * the frame, or a failure that asks for the next frame.
	 */
	void decode(byte[] data, int width, int height) {
		Result result = null;
		PlanarYUVLuminanceSource source = null;
		// The frame must hold at least width*height luminance bytes: 640x480 needs 307200. Missing
		// or short data counts as a failure, and the next frame is asked for.
		if (data != null && width > 0 && height > 0 && data.length >= width * height) {
			// Uses the whole frame, uncropped and not mirrored.
			source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			try {
				result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				result = null;
			} finally {
				// The reader is reset after every attempt, found or not, before the next frame
				// uses it.
				reader.reset();
			}
		}
		if (result != null) {
			// source is never null here, because result is only set after source is built.
			int[] pixels = source.renderThumbnail();
			Bitmap picture = Bitmap.createBitmap(pixels, source.getThumbnailWidth(),
					source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
			// The Result and the thumbnail travel together as an Object[] of two.
			obtainMessage(MSG_DECODE_OK, new Object[] { result, picture }).sendToTarget();
		} else
			obtainMessage(MSG_DECODE_FAIL).sendToTarget();
	}

	@Override
	public void handleMessage(Message msg) {
		// Drops answers that arrive after a success or after quit.
		if (!running)
			return;
		switch (msg.what) {
		case MSG_DECODE_OK: {
			// Cleared before the activity is told, and no frame is requested, so the scan ends
			// with the first code found.
			running = false;
			Object[] found = (Object[]) msg.obj;
			activity.handleDecode((Result) found[0], (Bitmap) found[1]);
		}
			break;
		case MSG_DECODE_FAIL:
			// A failure asks for the next frame, keeping the one-frame-at-a-time loop going.
			CameraManager.get().requestPreviewFrame(decodeHandler, MSG_DECODE);
			break;
		default:
			break;
		}
	}

	/**
	 * Stops the preview and the decode thread; answers still on their way are dropped.
	 */
	public void quit() {
		running = false;
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			// Waits at most 500 ms for the decode thread to end; quit does not block longer.
			decodeThread.join(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Clears answers queued by a decode that finished while the thread was stopping.
		removeMessages(MSG_DECODE_OK);
		removeMessages(MSG_DECODE_FAIL);
	}
}
