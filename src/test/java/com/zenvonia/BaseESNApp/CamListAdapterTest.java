/*
 * Tests CamListAdapter outside any activity. Rows are built for the cameras the manager holds,
 * using a plain FrameLayout as parent, and read directly. The tests check which buttons each kind
 * of camera shows and which labels the rows carry. Clicks on row buttons are recorded by the Calls
 * listener and compared in order. The static debug flag is turned off after each test, because the
 * first test switches it on.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.tools.SDCardTool;
import com.zenvonia.p2pComm.P2PTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDrawable;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CamListAdapterTest extends P2PTestBase {

	/** Records "call:uid" for each listener call. */
	static class Calls implements CamListAdapter.CamItemListener {
		final List<String> calls = new ArrayList<String>();

		boolean add(String call, P2PCam cam) {
			calls.add(call + ":" + cam.getUID());
			return false;
		}

		public boolean onCamMenu(P2PCam cam) { return add("menu", cam); }
		public boolean onCamToggle(P2PCam cam) { return add("toggle", cam); }
		public boolean onCamLedToggle(P2PCam cam) { return add("led", cam); }
		public boolean onCamLightClick(P2PCam cam) { return add("light", cam); }
	}

	@After
	public void debugOff() {
		P2PCam.showDebugInfo = false;
	}

	/**
	 * True only for VISIBLE; both GONE and INVISIBLE count as not shown.
	 */
	static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void rowsShowEachCameraWithTheButtonsItsKindOffers() throws Exception {
		start(PTZ, PLUG, LAMP);
		P2PCam ptz = online(PTZ), plug = online(PLUG), lamp = online(LAMP);
		Calls calls = new Calls();
		// Holds the three started cameras in start order, as getItem(1) being the plug shows.
		CamListAdapter adapter = new CamListAdapter(ctx, calls);
		FrameLayout parent = new FrameLayout(ctx);
		assertEquals(3, adapter.getCount());
		assertSame(plug, adapter.getItem(1));

		// Row 0 (PTZ) has no saved snapshot, so it shows the placeholder drawable. It has a LED
		// button and a menu button, but no switch or light button.
		View row = adapter.getView(0, null, parent);
		assertEquals(ptz.getName(), ((TextView) row.findViewById(R.id.lbCamName)).getText().toString());
		assertEquals(ptz.getStatusText(), ((TextView) row.findViewById(R.id.lbCamStatus)).getText().toString());
		ShadowDrawable snap = shadowOf(((ImageView) row.findViewById(R.id.imgSnapshot)).getDrawable());
		assertEquals(R.drawable.cam_snapshot_none, snap.getCreatedFromResId());
		assertTrue(shown(row, R.id.btnCamLed) && shown(row, R.id.btnCamMenu));
		assertTrue(!shown(row, R.id.btnCamSwitch) && !shown(row, R.id.btnCamLight));
		// Each click reaches the listener with the row's camera. The expected list below fixes
		// their order: led, menu, toggle, light.
		row.findViewById(R.id.btnCamLed).performClick();
		row.findViewById(R.id.btnCamMenu).performClick();

		// Passing row 0's view for position 1 must rebind it. The plug shows a switch labelled by
		// its current state, and no LED button.
		row = adapter.getView(1, row, parent);
		assertTrue(shown(row, R.id.btnCamSwitch) && !shown(row, R.id.btnCamLed));
		assertEquals(ctx.getString(plug.isSwitchOn() ? R.string.str_CamItem_SwitchOn : R.string.str_CamItem_SwitchOff),
				((Button) row.findViewById(R.id.btnCamSwitch)).getText().toString());
		row.findViewById(R.id.btnCamSwitch).performClick();

		// The lamp row shows both its light and LED buttons.
		row = adapter.getView(2, null, parent);
		assertTrue(shown(row, R.id.btnCamLight) && shown(row, R.id.btnCamLed));
		row.findViewById(R.id.btnCamLight).performClick();

		List<String> expected = new ArrayList<String>();
		expected.add("led:" + PTZ);
		expected.add("menu:" + PTZ);
		expected.add("toggle:" + PLUG);
		expected.add("light:" + LAMP);
		assertEquals(expected, calls.calls);

		// the debug tap adds the reply counters; a saved snapshot replaces the placeholder
		P2PCam.showDebugInfo = true;
		try (FileOutputStream out = new FileOutputStream(new SDCardTool(ctx).getSnapshotFileName(PTZ))) {
			// A small 8x6 bitmap, compressed as JPEG at quality 90, is enough to produce a
			// readable snapshot file.
			Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		row = adapter.getView(0, null, parent);
		assertEquals(ptz.getStatusText() + " (" + ptz.getCmdRecvCount() + "/" + ptz.getDataRecvCount() + ")",
				((TextView) row.findViewById(R.id.lbCamStatus)).getText().toString());
		assertNotEquals(R.drawable.cam_snapshot_none,
				shadowOf(((ImageView) row.findViewById(R.id.imgSnapshot)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void largeViewGivesLargeRows() {
		start(PTZ);
		CamListAdapter adapter = new CamListAdapter(ctx, new Calls());
		FrameLayout parent = new FrameLayout(ctx);
		// A convertView of the current style is reused as is. After setLargeView(true) the same
		// view is not reused, and a new row with a taller snapshot is made.
		View compact = adapter.getView(0, null, parent);
		assertSame(compact, adapter.getView(0, compact, parent));
		adapter.setLargeView(true);
		View large = adapter.getView(0, compact, parent);
		assertNotSame(compact, large);
		assertTrue(large.findViewById(R.id.imgSnapshot).getLayoutParams().height
				> compact.findViewById(R.id.imgSnapshot).getLayoutParams().height);
		// The name label of this camera reads the UID's first six characters. For example, a UID
		// starting ABCDEF- shows ABCDEF.
		assertEquals(PTZ.substring(0, 6), ((TextView) large.findViewById(R.id.lbCamName)).getText().toString());
	}
}
