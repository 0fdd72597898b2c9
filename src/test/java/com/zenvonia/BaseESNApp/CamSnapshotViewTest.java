/*
 * Tests CamSnapshotView, the gallery of saved snapshots, on two stub cameras. Each snapshot is
 * taken live and stored as the live screen stores it. The gallery is filtered to one camera, and
 * its detail label is checked. A long-press menu then opens the snapshot for viewing, shares it,
 * and finally deletes both the gallery item and the file. The spinner selection property is set
 * before each test and cleared after it, and FileProvider's cache is reset first.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CamSnapshotViewTest extends DeviceScreenTestBase {

	/** A snapshot of the live view, saved as the live screen saves it. */
	BeanMediaRec snap(P2PCam cam) {
		// The snapshot must be written before its record goes into the store, so the gallery can
		// load the file.
		String path = new SDCardTool(ctx).newSnapshotPath(cam.getMediaDirName());
		assertTrue(cam.takeSnapshot(path));
		BeanMediaRec rec = new BeanMediaRec();
		rec.SetupNewImageSnapshotJPG(path, cam.getCamBean());
		DBCamStore.getInstance(ctx).addMediaRec(rec);
		return rec;
	}

	/** The galleries mirror each other's selection: Robolectric's own spinner shadow would call back on every set. */
	@Before
	public void realSelection() throws Exception {
		// Opening and sharing hand out FileProvider URIs, so the cache is cleared the way
		// CamRecordViewTest clears it.
		new CamRecordViewTest().newFileProviderRoots();
		// The property has to be set before the activity is built.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSelection() {
		// Cleared so that later tests get the default spinner behaviour again.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	static void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void galleryFilteredByCameraOpenedSharedAndDeleted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
		P2PCam ptz = start(PTZ, VRCAM);
		online(VRCAM);
		BeanMediaRec a = snap(ptz);
		snap(mgr.findDevice(VRCAM));
		CamSnapshotView act = Robolectric.buildActivity(CamSnapshotView.class, new Intent(ctx, CamSnapshotView.class))
				.setup().get();
		Gallery show = (Gallery) act.findViewById(R.id.gyShow);
		// Snapshots from both cameras show while no filter is set.
		assertEquals(2, show.getAdapter().getCount());

		act.findViewById(R.id.btnReSeh).performClick();
		choose(1); // the PTZ camera
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, show.getAdapter().getCount());
		// The detail label joins the camera name and the media time with " - ".
		assertEquals(ptz.getName() + " - " + a.getMediaTime(),
				((TextView) act.findViewById(R.id.lbImgDetail)).getText().toString());

		// Each long press opens the item menu afresh; here 0 deletes, 1 opens and 2 shares.
		show.getOnItemLongClickListener().onItemLongClick(show, null, 0, 0);
		choose(1); // open
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());

		show.getOnItemLongClickListener().onItemLongClick(show, null, 0, 0);
		choose(2); // share
		// Sharing is started from the application rather than the activity.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(act.getApplication()).getNextStartedActivity().getAction());

		show.getOnItemLongClickListener().onItemLongClick(show, null, 0, 0);
		choose(0); // delete
		assertEquals(0, show.getAdapter().getCount());
		// Deleting removes the gallery item and the file on disk.
		assertFalse(new File(a.getMediaPath()).exists());
	}
}
