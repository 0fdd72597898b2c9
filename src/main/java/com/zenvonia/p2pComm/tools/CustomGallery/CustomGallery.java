/*
 * The gallery forwards taps on its centred picture to a CamSnapshotView set through
 * setSnapshotView; without one, taps act as in a plain Gallery.
 */
package com.zenvonia.p2pComm.tools.CustomGallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.zenvonia.BaseESNApp.CamSnapshotView;

/**
 * The snapshot gallery: a tap on the picture shown is handed to the snapshot screen.
 */
public class CustomGallery extends Gallery {
	private CamSnapshotView snapshotView = null;

	public CustomGallery(Context context) {
		super(context);
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSnapshotView(CamSnapshotView view) {
		snapshotView = view;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Gallery handles the tap first, so its return value is passed on unchanged and the
		// selected view is read afterwards.
		boolean ret = super.onSingleTapUp(e);
		View selected = getSelectedView();
		// Only CustomImageView items are reported; any other kind of child is ignored.
		if (snapshotView != null && selected instanceof CustomImageView)
			snapshotView.notifyImageClick((CustomImageView) selected);
		return ret;
	}
}
