/*
 * Exercises CamRecordView on stub cameras from DeviceScreenTestBase. Each test opens the screen,
 * then drives it through small helpers: it switches the source spinner, picks a camera from the
 * filter dialog, and long-presses a row to pick a menu entry. Dialog choices always go through
 * choose, which idles the main looper so their work finishes. The tests cover local records
 * (filtering, playing, sharing and deleting), the device's own files (download, remote delete and
 * remote play), a stalled download that ends in one timeout toast, and an offline camera.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PDataRecFileItem;
import com.zenvonia.p2pComm.StubDevice;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CamRecordViewTest extends DeviceScreenTestBase {

	CamRecordView act;
	ListView list;

	/** FileProvider keeps the folders it hands out in a static cache: an earlier test's sandbox would stay in it. */
	@Before
	public void newFileProviderRoots() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// The field is private and static, hence setAccessible and get(null).
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/**
	 * Opens the screen with a plain intent with no extras and keeps a reference to its record
	 * list.
	 */
	void open() {
		act = Robolectric.buildActivity(CamRecordView.class, new Intent(ctx, CamRecordView.class)).setup().get();
		list = (ListView) act.findViewById(R.id.lstRecordRecList);
	}

	/**
	 * Clicks an entry of the latest alert dialog, then idles the main looper so the choice's
	 * posted work is done before any assertion.
	 */
	static void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * In these tests mode 1 lists the device's files, mode 2 finished downloads and mode 3 running
	 * ones.
	 */
	void source(int mode) {
		((Spinner) act.findViewById(R.id.selRecSource)).setSelection(mode);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Long-presses row pos and picks a menu entry; here 0 deletes, 1 downloads and 2 shares.
	 */
	void menu(int pos, int item) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		choose(item);
	}

	int rows() {
		return list.getAdapter().getCount();
	}

	/** A record of the live view, saved as the live screen saves it. */
	String record(P2PCam cam) {
		// Video must be flowing before startRecord, and the record goes into the store only after
		// stopRecord, so its row points at a finished file.
		cam.prepareMedia();
		assertTrue(cam.requestMedia(true, false));
		cam.beginMonitor();
		String path = new SDCardTool(ctx).newDefaultRecordPath(cam.getMediaDirName());
		assertTrue(cam.startRecord(path, 1, 10));
		// Counting from the current total means five new arrivals are awaited, so the file has
		// content to play.
		int at = cam.getDataRecvCount();
		waitFor(() -> cam.getDataRecvCount() >= at + 5);
		cam.stopRecord();
		cam.setLiveVideo(false);
		BeanMediaRec rec = new BeanMediaRec();
		rec.SetupNewRecordAsf(path, cam.getCamBean());
		DBCamStore.getInstance(ctx).addMediaRec(rec);
		return path;
	}

	static void playToTheEnd(Intent it) {
		// Checks that the intent targets the player, then runs it until its status starts with
		// "End" and at least five frames were shown.
		assertEquals(AsfPlayerActivity.class.getName(), it.getComponent().getClassName());
		AsfPlayerActivity player = Robolectric.buildActivity(AsfPlayerActivity.class, it).setup().get();
		waitFor(() -> AsfPlayerActivityTest.status(player).startsWith("End"));
		assertTrue(AsfPlayerActivityTest.frames(player) >= 5);
	}

	@Test
	public void localRecordsFilteredPlayedSharedAndDeleted() {
		P2PCam ptz = start(PTZ, VRCAM);
		String path = record(ptz);
		P2PCam vr = online(VRCAM);
		record(vr);
		vr.getCamBean().setName(""); // as the list adds it from the LAN
		DBCamStore.getInstance(ctx).saveCam(vr.getCamBean());
		open();
		assertEquals(2, rows());

		// a camera with no name is picked and labelled by its UID
		act.findViewById(R.id.btnReSeh).performClick();
		// The dialog lists "All cameras" and then the cameras; the nameless VR camera shows as its
		// UID at index 2.
		assertEquals(VRCAM, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[2]);
		choose(2);
		assertEquals(VRCAM, ((TextView) act.findViewById(R.id.lbSehCamera)).getText().toString());

		act.findViewById(R.id.btnReSeh).performClick();
		choose(1); // the PTZ camera (after "All cameras")
		assertEquals(1, rows());
		// Only the PTZ camera's record remains under this filter.
		assertEquals(ptz.getCamId(), ((BeanMediaRec) list.getAdapter().getItem(0)).getCamID());

		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(act).getNextStartedActivity();
		assertEquals(path, play.getStringExtra("file"));
		playToTheEnd(play);

		menu(0, 2); // share
		// The share chooser is started through the application, not the activity.
		Intent share = shadowOf(act.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		menu(0, 0); // delete: the file and its record
		assertFalse(new File(path).exists());
		assertEquals(0, rows());
		// The VR camera's record is still in the store; only the filtered list is empty.
		Cursor left = DBCamStore.getInstance(ctx).queryMediaRecs(1, 0);
		assertEquals(1, left.getCount());
		left.close();
	}

	@Test
	public void sdCardFilesDownloadedDeletedAndPlayedRemotely() {
		P2PCam cam = start(PTZ);
		open();
		source(1);
		choose(0); // the only camera: no "All cameras" entry here
		// The stub device lists three files and the listing arrives asynchronously, so the row
		// count is polled.
		waitFor(() -> rows() == 3);
		String name = ((P2PDataRecFileItem) list.getAdapter().getItem(1)).NamePath;

		menu(1, 1); // download
		assertEquals(name + " Downloading", ShadowToast.getTextOfLatestToast());
		waitFor(() -> cam.downloadTasks.isEmpty());
		source(2);
		assertEquals(1, rows());
		// The finished download's local file exists and is not empty.
		assertTrue(new File(((BeanMediaRec) list.getAdapter().getItem(0)).getMediaPath()).length() > 0);

		source(1);
		waitFor(() -> rows() == 3);
		menu(1, 0); // delete on the device
		assertEquals(2, rows());
		// The deleted file's row is gone and the next file has moved up into its place.
		assertNotEquals(name, ((P2PDataRecFileItem) list.getAdapter().getItem(1)).NamePath);

		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(act).getNextStartedActivity();
		// Remote play passes the camera id to the player rather than a file path.
		assertEquals(cam.getCamId(), play.getIntExtra("camid", 0));
		playToTheEnd(play);
	}

	@Test
	public void aStalledDownloadShowsProgressThenTheTimeoutToastNamingIt() {
		P2PCam cam = start(PTZ);
		open();
		source(1);
		choose(0);
		waitFor(() -> rows() == 3);
		// Marks the first file so the stub stops sending it after its first frame.
		StubDevice.badBlock(PTZ, ((P2PDataRecFileItem) list.getAdapter().getItem(0)).NamePath);
		menu(0, 1); // stalls after its first frame
		waitFor(() -> cam.downloadTasks.get(0).getProgress() > 0);
		menu(1, 1); // runs to the end
		// The second download ends and is removed, leaving the stalled one as the only task.
		waitFor(() -> cam.downloadTasks.size() == 1);

		source(3);
		assertEquals(1, rows());
		BeanMediaRec stalled = (BeanMediaRec) list.getAdapter().getItem(0);
		// The running download's row shows its progress bar.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.prgDownload).getVisibility());

		source(1);
		// Clears earlier toasts so the count covers only this wait.
		ShadowToast.reset();
		// Advances the main looper 41 seconds of fake time while the stalled task is still listed;
		// exactly one toast must appear, starting with the record's media time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(stalled.getMediaTime() + "下载超时"));

		source(3);
		menu(0, 0); // deleting it stops the download
		// Deleting removes the task at once; its file is polled for because it may be removed only
		// after the call returns.
		assertTrue(cam.downloadTasks.isEmpty());
		assertEquals(0, rows());
		waitFor(() -> !new File(stalled.getMediaPath()).exists());
	}

	@Test
	public void anOfflineCameraIsNotSearched() {
		start(PTZ, PWDCAM); // its password is not the app's
		open();
		source(1);
		// With no "All cameras" entry in this dialog, index 1 is PWDCAM, the second camera.
		choose(1);
		assertEquals("The camera is offline.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows());
	}
}
