/*
 * The view asks its parent for the picture's size and fits the bitmap inside whatever space it
 * gets, keeping the aspect ratio.
 */
package com.zenvonia.p2pComm.tools.CustomGallery;

import android.content.Context;
import android.widget.ImageView;

/**
 * One picture of the snapshot gallery, imgWidth x imgHeight in size, shown whole and centred.
 */
public class CustomImageView extends ImageView {
	private final int imgWidth;
	private final int imgHeight;

	public CustomImageView(Context context, int imgWidth, int imgHeight) {
		super(context);
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;
		setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * Without a size from the parent the view takes the picture's own size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize takes the picture size when unconstrained, caps it under an AT_MOST limit
		// and gives way to an exact size; e.g. imgWidth 320 with an AT_MOST 200 spec measures 200.
		setMeasuredDimension(resolveSize(imgWidth, widthMeasureSpec), resolveSize(imgHeight, heightMeasureSpec));
	}
}
