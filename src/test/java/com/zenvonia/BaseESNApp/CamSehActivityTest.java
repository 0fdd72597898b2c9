/*
 * Tests CamSehActivity, the LAN search screen. answer feeds it a search reply the way the P2P
 * layer does, and rowOf and tap find and click the row for a UID. Tapping a new valid UID
 * registers that camera, returns it in the result and finishes the screen. Tapping an invalid or
 * already known UID only shows a toast. A search runs for SEH_ROUNDS rounds of SEH_INTERVAL
 * milliseconds; afterwards the state label shows how many were found and keeps counting late
 * replies. Pressing search again empties the list.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CamSehActivityTest extends P2PTestBase {

	/** A search answer as the P2P layer hands it on: kept in SehDevList, then to the screen. */
	static void answer(CamSehActivity act, String uid, String ip) {
		act.onSehItemFound(uid, SehDevList.addDev(uid, ip), 1);
	}

	/**
	 * Rows hold UIDs as their items; gives -1 when no row has that UID, which makes a later tap
	 * fail.
	 */
	static int rowOf(ListView list, String uid) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (uid.equals(list.getAdapter().getItem(i)))
				return i;
		return -1;
	}

	static void tap(ListView list, int row) {
		// Builds the row's view so the click listener receives a real view, as a finger tap would
		// give.
		View v = list.getAdapter().getView(row, null, list);
		list.performItemClick(v, row, row);
	}

	@Test
	public void answersAreListedAndATapAddsThatCamera() {
		start(PTZ);
		CamSehActivity act = Robolectric.buildActivity(CamSehActivity.class).setup().get();
		assertEquals(act, CamSehActivity.getInstance());
		answer(act, PLUG, "192.168.1.105");
		answer(act, PTZ, "192.168.1.101");
		// The repeated reply for PLUG checks that a duplicate UID does not break the list.
		answer(act, PLUG, "192.168.1.105");
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) act.findViewById(R.id.lstDevs);
		int row = rowOf(list, PLUG);
		assertTrue(row >= 0);
		View v = list.getAdapter().getView(row, null, list);
		assertEquals("192.168.1.105", ((TextView) v.findViewById(R.id.lbDevIP)).getText().toString());
		View ptzRow = list.getAdapter().getView(rowOf(list, PTZ), null, list);
		// A camera already in the manager is marked with the "added" text next to its address.
		assertTrue(((TextView) ptzRow.findViewById(R.id.lbDevIP)).getText().toString()
				.contains(ctx.getString(R.string.str_CamSeh_Added)));

		tap(list, row);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// The new UID comes back to the caller in the "new_uid" extra.
		assertEquals(PLUG, shadowOf(act).getResultIntent().getStringExtra("new_uid"));
		assertNotNull(mgr.findDevice(PLUG));
		// The added camera can then be brought online like any other.
		online(PLUG);
	}

	@Test
	public void aTapOnAnInvalidOrKnownUidAddsNothing() {
		start(PTZ);
		CamSehActivity act = Robolectric.buildActivity(CamSehActivity.class).setup().get();
		answer(act, "ZVNCAM-0001-BAD", "192.168.1.120");
		answer(act, PTZ, "192.168.1.101");
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) act.findViewById(R.id.lstDevs);

		tap(list, rowOf(list, "ZVNCAM-0001-BAD"));
		// An invalid UID is refused with one toast and a known one with another; the screen stays
		// open and the manager still holds one camera.
		assertEquals(ctx.getString(R.string.stralm_UIDInvalid), ShadowToast.getTextOfLatestToast());
		tap(list, rowOf(list, PTZ));
		assertEquals(ctx.getString(R.string.stralm_uid_exists), ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());
		assertEquals(1, mgr.getCamCount());
	}

	@Test
	public void searchRoundsEndWithTheCountFound() {
		// No cameras are started, so every row comes from the replies given here.
		start();
		CamSehActivity act = Robolectric.buildActivity(CamSehActivity.class).setup().get();
		answer(act, PLUG, "192.168.1.105");
		TextView state = (TextView) act.findViewById(R.id.lbSehState);
		assertEquals(ctx.getString(R.string.str_CamSeh_Searching), state.getText().toString());
		// Advances past the whole search, SEH_INTERVAL times SEH_ROUNDS milliseconds, after which
		// the label switches from searching to the found count.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
				CamSehActivity.SEH_INTERVAL * CamSehActivity.SEH_ROUNDS));
		ListView list = (ListView) act.findViewById(R.id.lstDevs);
		int found = list.getAdapter().getCount();
		// The count is read rather than fixed; it must include at least the reply given above.
		assertTrue(found >= 1);
		assertEquals(String.format(ctx.getString(R.string.str_CamSeh_Found), found), state.getText().toString());
		answer(act, "ZVNCAM-000000000042-LATEAN", "192.168.1.142"); // a late answer still counts
		shadowOf(Looper.getMainLooper()).idle();
		int after = list.getAdapter().getCount();
		// After the rounds end, a reply still adds a row and the label follows the new count.
		assertTrue(after > found);
		assertEquals(String.format(ctx.getString(R.string.str_CamSeh_Found), after), state.getText().toString());

		act.findViewById(R.id.btnSeh).performClick(); // a new search starts empty
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(ctx.getString(R.string.str_CamSeh_Searching), state.getText().toString());
	}
}
