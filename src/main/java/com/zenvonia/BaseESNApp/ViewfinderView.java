/*
 * Draws a dimmed mask with a square hole in the middle of the view. The hole has a green outline
 * while scanning, or holds the result bitmap after a scan. drawResultBitmap and drawViewfinder
 * swap between the two states and ask for a redraw.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: a square frame to hold the code in, the rest dimmed. After a
 * scan it shows the decoded picture in the frame until drawViewfinder() clears it.
 */
public final class ViewfinderView extends View {

	/**
	 * These are ARGB colours: both shades are black, and the result shade has the higher alpha, so
	 * the mask is darker while a result is shown.
	 */
	private static final int MASK_COLOR = 0x60000000;
	private static final int RESULT_COLOR = 0xB0000000;
	private static final int FRAME_COLOR = Color.GREEN;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Bitmap resultBitmap = null;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The frame: a centred square of 3/5 of the shorter side.
	 */
	Rect getFramingRect() {
		int width = getWidth(), height = getHeight();
		// Multiplying before dividing keeps integer precision. For 1080x1920: side = 1080*3/5 =
		// 648, left = (1080-648)/2 = 216, top = (1920-648)/2 = 636. Before layout the width and
		// height are 0, which gives an empty rect at 0,0.
		int side = Math.min(width, height) * 3 / 5;
		int left = (width - side) / 2, top = (height - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect frame = getFramingRect();
		int width = getWidth(), height = getHeight();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(resultBitmap != null ? RESULT_COLOR : MASK_COLOR);
		// Four bands cover everything outside the frame without overlapping: full-width bands
		// above and below, and two side bands only between frame.top and frame.bottom.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		if (resultBitmap != null) {
			// A null source rect draws the whole bitmap, scaled to fill the frame.
			canvas.drawBitmap(resultBitmap, null, frame, paint);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(FRAME_COLOR);
			canvas.drawRect(frame, paint);
		}
	}

	public void drawViewfinder() {
		// invalidate schedules onDraw, which now draws the lighter mask and the outlined empty
		// frame again.
		resultBitmap = null;
		invalidate();
	}

	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}
}
