/*
 * Checks the tab indicator on CamRecordView_HDPro. It is a third of the screen wide, and its left
 * margin is the tapped tab's index times that third: local sits at 0, cam at one third, download
 * at two thirds. Tapping the current tab again leaves both the index and the margin unchanged.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CamRecordViewHDProTest {
	private CamRecordView_HDPro activity;

	private int indicatorLeft() {
		return ((FrameLayout.LayoutParams) activity.m_vwIndicator.getLayoutParams()).leftMargin;
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		// Idling the main looper runs any work the click posted before the margin is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void indicatorMovesUnderTheTappedTab() {
		activity = Robolectric.buildActivity(CamRecordView_HDPro.class).setup().get();
		int third = activity.getResources().getDisplayMetrics().widthPixels / 3;
		assertEquals(third, activity.m_vwIndicator.getLayoutParams().width);
		assertEquals(0, indicatorLeft());

		tap(com.zenvonia.iMiniCam.R.id.btnDownload);
		assertEquals(2 * third, indicatorLeft());
		tap(com.zenvonia.iMiniCam.R.id.btnCam);
		assertEquals(third, indicatorLeft());
		tap(com.zenvonia.iMiniCam.R.id.btnCam);
		assertEquals(1, activity.tabIndex);
		assertEquals(third, indicatorLeft());
		tap(com.zenvonia.iMiniCam.R.id.btnLocal);
		assertEquals(0, indicatorLeft());
	}
}
