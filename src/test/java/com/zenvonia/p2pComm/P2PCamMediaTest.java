/*
 * Checks the media paths of P2PCam against the simulated library: live frames, snapshot and local
 * recording, the SD-card record list with download and delete, and cancelling a download. Frames
 * and download progress arrive on the library's worker thread, so their counters are polled with
 * waitFor. Every download is also checked in DBCamStore through the type 2 media record it leaves,
 * with status 1 once it finishes and 0 after a cancel.
 */
package com.zenvonia.p2pComm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class P2PCamMediaTest extends P2PTestBase {

	@Test
	public void liveFramesSnapshotAndRecord() throws Exception {
		start(PTZ, PLUG);
		P2PCam cam = online(PTZ);
		// A plug has no video, so requestMedia must fail for it.
		assertFalse(online(PLUG).requestMedia(true, false)); // no picture on a plug

		// prepareMedia comes before requestMedia and beginMonitor, and the data count is then
		// polled until three more frames have arrived.
		cam.prepareMedia();
		assertTrue(cam.requestMedia(true, false));
		cam.beginMonitor();
		int before = cam.getDataRecvCount();
		waitFor(() -> cam.getDataRecvCount() >= before + 3);

		File dir = ctx.getFilesDir();
		File jpg = new File(dir, "snap.jpg");
		assertTrue(cam.takeSnapshot(jpg.getPath()));
		assertTrue(jpg.length() > 0);

		File rec = new File(dir, "live.avi");
		assertTrue(cam.startRecord(rec.getPath(), 1, 10));
		// Both the isRecording field and isRecordActive are checked, here and after stopRecord.
		assertTrue(cam.isRecording && cam.isRecordActive());
		int at = cam.getDataRecvCount();
		waitFor(() -> cam.getDataRecvCount() >= at + 3);
		cam.stopRecord();
		assertFalse(cam.isRecording || cam.isRecordActive());
		// The recording is read back with the library's reader. ReadRecFrame gives null at the
		// end, so the loop counts frames and expects at least the three that arrived while
		// recording.
		int h = nvcP2PComm.OpenRecFile(rec.getPath());
		assertTrue(h >= 0);
		int frames = 0;
		while (nvcP2PComm.ReadRecFrame(h) != null)
			frames++;
		nvcP2PComm.CloseRecFile(h);
		assertTrue(frames >= 3);

		cam.setLiveVideo(false);
		Thread.sleep(300); // a picture on its way may still arrive
		int stopped = cam.getDataRecvCount();
		Thread.sleep(300);
		// Equal counts across the second wait show that no frames flow once live video is off.
		assertEquals(stopped, cam.getDataRecvCount());
	}

	@Test
	public void sdCardRecordsListDownloadDelete() {
		start(PTZ);
		P2PCam cam = online(PTZ);
		cam.startRecSearch();
		// recFiles fills only through updateRecFiles, so that call sits inside the poll.
		waitFor(() -> {
			cam.updateRecFiles();
			return cam.recFiles.size() == 3;
		});
		P2PDataRecFileItem item = cam.getRecFile(0);
		assertEquals("/sd/rec/20240105_081500.avi", item.NamePath);
		assertEquals(1536, item.Size);
		assertNull(cam.getRecFile(3));

		assertTrue(cam.startDownload(item));
		DownloadTask task = cam.findDownload(item.NamePath);
		assertNotNull(task);
		assertFalse(cam.startDownload(item)); // already running
		// Progress is noted only when it changes. The test then requires at least three distinct
		// values, each higher than the one before, ending at 100, with the task gone from
		// downloadTasks and findDownload.
		List<Integer> seen = new ArrayList<Integer>();
		waitFor(() -> {
			int p = task.getProgress();
			if (seen.isEmpty() || seen.get(seen.size() - 1) != p)
				seen.add(p);
			return cam.downloadTasks.isEmpty();
		});
		assertTrue(seen.size() >= 3);
		for (int i = 1; i < seen.size(); i++)
			assertTrue(seen.get(i) > seen.get(i - 1));
		assertEquals(100, task.getProgress());
		assertTrue(new File(task.localPath).length() > 0);
		assertNull(cam.findDownload(item.NamePath));
		assertMediaRec(task.mediaRecId, cam.getCamId(), 1);

		// The local list drops the entry at once. A fresh search after clearing must also list
		// only two, which shows that the delete reached the card.
		cam.deleteRecFile(item.NamePath);
		assertEquals(2, cam.recFiles.size());
		cam.stopRecSearch();
		cam.clearRecFiles();
		cam.startRecSearch();
		waitFor(() -> {
			cam.updateRecFiles();
			return cam.recFiles.size() == 2;
		});
	}

	@Test
	public void downloadCancel() throws Exception {
		start(PTZ);
		P2PCam cam = online(PTZ);
		// The item is built by hand, not taken from a search, so startDownload works from the path
		// and size alone.
		P2PDataRecFileItem item = new P2PDataRecFileItem("/sd/rec/20240105_093000.avi", 2048);
		assertTrue(cam.startDownload(item));
		DownloadTask task = cam.findDownload(item.NamePath);
		waitFor(() -> task.getProgress() > 0);
		// After the cancel both maps are empty, progress stays frozen below 100, the partial file
		// is removed and the media record stays at status 0.
		cam.cancelDownload(item.NamePath);
		assertTrue(cam.downloadTasks.isEmpty() && cam.lastProgress.isEmpty());
		int p = task.getProgress();
		Thread.sleep(200);
		assertEquals(p, task.getProgress());
		assertTrue(p < 100);
		assertFalse(new File(task.localPath).exists());
		assertMediaRec(task.mediaRecId, cam.getCamId(), 0);
		assertTrue(cam.startDownload(item)); // may be started again
	}

	/** The download's media record: type 2 of the camera, with that status. */
	void assertMediaRec(int mdid, int camId, int status) {
		// Every row of that camera with that status is scanned, any row with the same MDID counts,
		// and the cursor is closed before the assertion.
		Cursor c = DBCamStore.getInstance(ctx).queryMediaRecsByStatus(2, camId, status);
		boolean found = false;
		while (c.moveToNext())
			found |= BeanMediaRec.ReadMediaRecFromDB(c).getMDID() == mdid;
		c.close();
		assertTrue(found);
	}
}
