/*
 * Stand-in for the vendor's OpenGL ES live-video renderer (a GLSurfaceView that decodes and
 * renders H.264/JPEG frames, with VR fish-eye views). This replacement is a plain View: each frame
 * is decoded to a Bitmap and drawn scaled to fit, zoomed around the centre. The VR mount, VR view
 * mode, zoom and touch-motion members keep their values; snapshots write the shown frame as JPEG.
 */
package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

public class GLESMyCamView extends View {

	/**
	 * Events the view reports to its host (the live screen).
	 */
	public interface OnViewEventListener {
		boolean onToggleFullScreen();
		boolean onTouchMove(int startX, int startY, int endX, int endY);
		boolean onViewSizeChanged(int nWidth, int nHeight);
	}

	/**
	 * The view's motion state since the last reset: the drag in pixels, the zoom and the VR mount.
	 * The camera session takes it with updateMotionParam.
	 */
	public static class MotionParam {
		public int moveX;
		public int moveY;
		public float zoom = 1.0f;
		public int mountMode;

		@Override
		public String toString() {
			return moveX + "," + moveY + "," + zoom + "," + mountMode;
		}
	}

	public OnViewEventListener viewEventListener = null;

	private final Object frameLock = new Object();
	private Bitmap frame = null;
	private boolean frameReady = false;
	private boolean rendering = true;
	private int frameWidth, frameHeight;
	private int backColor = Color.BLACK;
	private int renderIndex = 0;
	private boolean softDecode = true;
	private int vrViewMode = 0;
	private final MotionParam motion = new MotionParam();
	private int pendingSnapshots = 0;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private GestureDetector gestureDetector;
	private float downX, downY;

	public GLESMyCamView(Context context) {
		super(context);
		init(context);
	}

	public GLESMyCamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return viewEventListener != null && viewEventListener.onToggleFullScreen();
			}
		});
	}

	/**
	 * Decodes a JPEG frame and shows it. Safe from any thread.
	 */
	public void drawJpegFrame(byte[] jpeg) {
		if (jpeg == null || jpeg.length == 0)
			return;
		Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		synchronized (frameLock) {
			rendering = true;
			if (bmp != null) {
				frame = bmp;
				frameReady = true;
			}
		}
		postInvalidate();
	}

	/**
	 * The GL decode path. The stand-in library sends pictures, so the frame is decoded like a JPEG;
	 * one that does not decode leaves the last frame and isFrameReady() false.
	 */
	public void drawFrame(byte[] data, int timeTick, int linkHandle) {
		synchronized (frameLock) {
			frameReady = false;
		}
		drawJpegFrame(data);
	}

	public boolean isFrameReady() {
		synchronized (frameLock) {
			return frameReady;
		}
	}

	public void setFrameSize(int width, int height) {
		frameWidth = width;
		frameHeight = height;
	}

	public void setBackGrdColor(int color) {
		backColor = color;
		postInvalidate();
	}

	public void setRenderIndex(int index) {
		renderIndex = index;
	}

	public void setSoftDecodeMode(boolean soft) {
		softDecode = soft;
	}

	public void setVRMountMode(int mode) {
		motion.mountMode = mode;
	}

	/**
	 * Steps through the VR views: 0 the whole picture, 1 the panorama, 2 the split view.
	 */
	public void switchVRMode() {
		vrViewMode = (vrViewMode + 1) % 3;
		postInvalidate();
	}

	public void setZoom(float z) {
		motion.zoom = z;
		postInvalidate();
	}

	public MotionParam getMotionParam() {
		MotionParam p = new MotionParam();
		p.moveX = motion.moveX;
		p.moveY = motion.moveY;
		p.zoom = motion.zoom;
		p.mountMode = motion.mountMode;
		return p;
	}

	/** Clears the drag gathered since the last call; zoom and mount stay. */
	public void resetMotionParam() {
		motion.moveX = 0;
		motion.moveY = 0;
	}

	/** Stops showing frames until the next one arrives. */
	public void stopRender() {
		synchronized (frameLock) {
			rendering = false;
			frameReady = false;
		}
		postInvalidate();
	}

	public int getPendingSnapshotCount() {
		synchronized (frameLock) {
			return pendingSnapshots;
		}
	}

	/**
	 * Writes the shown frame to path as JPEG on the main thread, as a GL render finishes after
	 * the call; getPendingSnapshotCount() is 0 again once it is written. False when no frame is
	 * shown.
	 */
	public boolean saveSnapshot(final String path) {
		final Bitmap bmp;
		synchronized (frameLock) {
			bmp = frame;
			if (bmp == null)
				return false;
			pendingSnapshots++;
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				try (FileOutputStream out = new FileOutputStream(path)) {
					bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} catch (Exception e) {
					e.printStackTrace();
				}
				synchronized (frameLock) {
					pendingSnapshots--;
				}
			}
		});
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (viewEventListener != null)
			viewEventListener.onViewSizeChanged(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			int dx = (int) (event.getX() - downX), dy = (int) (event.getY() - downY);
			if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
				motion.moveX += dx;
				motion.moveY += dy;
				if (viewEventListener != null)
					viewEventListener.onTouchMove((int) downX, (int) downY, (int) event.getX(), (int) event.getY());
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(backColor);
		Bitmap bmp;
		synchronized (frameLock) {
			bmp = rendering ? frame : null;
		}
		if (bmp == null || getWidth() == 0 || getHeight() == 0)
			return;
		if (vrViewMode == 2) {	// split view: the picture twice, side by side
			int half = getWidth() / 2;
			drawFitted(canvas, bmp, 0, half, false);
			drawFitted(canvas, bmp, half, half, false);
		} else {
			drawFitted(canvas, bmp, 0, getWidth(), vrViewMode == 1);
		}
	}

	private void drawFitted(Canvas canvas, Bitmap bmp, int x, int width, boolean fill) {
		float fw = frameWidth > 0 ? frameWidth : bmp.getWidth();
		float fh = frameHeight > 0 ? frameHeight : bmp.getHeight();
		float sx = width / fw, sy = getHeight() / fh;
		float scale = (fill ? Math.max(sx, sy) : Math.min(sx, sy)) * motion.zoom;
		float w = fw * scale, h = fh * scale;
		float left = x + (width - w) / 2, top = (getHeight() - h) / 2;
		canvas.save();
		canvas.clipRect(x, 0, x + width, getHeight());
		canvas.drawBitmap(bmp, null, new RectF(left, top, left + w, top + h), paint);
		canvas.restore();
	}
}
