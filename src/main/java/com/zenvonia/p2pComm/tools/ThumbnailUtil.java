/*
 * loadBitmap decodes a downsampled bitmap from a file, and setDarken tints an ImageView.
 */
package com.zenvonia.p2pComm.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import java.io.File;

public class ThumbnailUtil {
	/**
	 * Decodes the image file at path, scaled to width x height (0, 0 keeps its own size); null
	 * when the file is missing or no image.
	 */
	public static Bitmap loadBitmap(String path, int width, int height) {
		if (path == null || !new File(path).exists())
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			// The bounds-only pass reads the size without allocating pixels; a file that is not an
			// image leaves no positive size and returns null.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0)
				return null;
			int sample = 1;
			// Doubles the power-of-two sample while the halved image still covers the target; e.g.
			// 1920x1080 for 320x180 stops at 4, decoding 480x270.
			while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height)
				sample *= 2;
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
		}
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm != null && width > 0 && height > 0)
			bm = Bitmap.createScaledBitmap(bm, width, height, true);
		return bm;
	}

	/**
	 * Darkens the image by percent (0 clears it), as a selection mark.
	 */
	public static void setDarken(ImageView view, int percent) {
		// Alpha is percent of 255, e.g. 50 gives 127; SRC_ATOP lays the black only over the
		// image's own opaque pixels.
		if (percent <= 0)
			view.clearColorFilter();
		else
			view.setColorFilter(Color.argb(percent * 255 / 100, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
	}
}
