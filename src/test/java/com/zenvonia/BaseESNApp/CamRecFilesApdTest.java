/*
 * Drives CamRecFilesApd, the list adapter for recording rows, against a started stub camera and
 * the DBCamStore singleton. The first test gives the adapter one cursor after another: a local
 * record, then the download rows while a download runs and after it ends. For each row it checks
 * the labels and whether the progress bar shows. The second test lays one row out 320 pixels wide
 * with native graphics, to check that the picture and the labels fit side by side.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.DownloadTask;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PDataRecFileItem;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CamRecFilesApdTest extends DeviceScreenTestBase {

	/**
	 * Reads a row label by view id; the cast fails if that id is not a TextView.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowCameraFileTimeAndADownloadsProgress() {
		P2PCam cam = start(PTZ);
		DBCamStore store = DBCamStore.getInstance(ctx);
		CamRecFilesApd apd = new CamRecFilesApd(ctx);
		FrameLayout parent = new FrameLayout(ctx);

		// a local record
		BeanMediaRec rec = new BeanMediaRec();
		rec.SetupNewRecordAsf(new File(ctx.getFilesDir(), "live.avi").getPath(), cam.getCamBean());
		store.addMediaRec(rec);
		Cursor local = store.queryMediaRecs(1, 0);
		apd.setCursor(local);
		assertEquals(1, apd.getCount());
		assertEquals(rec.getMDID(), ((BeanMediaRec) apd.getItem(0)).getMDID());
		// An index past the cursor's end gives null rather than an exception.
		assertNull(apd.getItem(1));
		View row = apd.getView(0, null, parent);
		assertEquals("ZVNCAM", text(row, R.id.lbMoveDetLevel));
		// The row shows the file name only, not the full path under the files dir.
		assertEquals("live.avi", text(row, R.id.lbRecFile));
		assertEquals(rec.getMediaTime(), text(row, R.id.lbItemStatus));
		assertEquals(View.GONE, row.findViewById(R.id.prgDownload).getVisibility());
		local.close(); // CamRecordView closes it before the next query
		// A closed cursor counts as empty, so the count drops to 0 without a new setCursor.
		assertEquals(0, apd.getCount());

		// a download: its row shows its task's progress while it runs
		P2PDataRecFileItem item = new P2PDataRecFileItem("/sd/rec/20240105_093000.avi", 2048);
		assertTrue(cam.startDownload(item));
		DownloadTask task = cam.findDownload(item.NamePath);
		// Waits for the first block to arrive, so the bar has a value above zero to show.
		waitFor(() -> task.getProgress() > 0);
		// The running download's record is found by the query ending in 0; once the task is done,
		// the query ending in 1 finds it instead.
		Cursor running = store.queryMediaRecsByStatus(2, cam.getCamId(), 0);
		apd.setCursor(running);
		row = apd.getView(0, null, parent);
		ProgressBar bar = (ProgressBar) row.findViewById(R.id.prgDownload);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The bar is read when getView runs while the task keeps advancing, so the bar may lag the
		// task but never pass it.
		assertTrue(bar.getProgress() > 0 && bar.getProgress() <= task.getProgress());
		running.close();

		waitFor(() -> cam.downloadTasks.isEmpty());
		Cursor done = store.queryMediaRecsByStatus(2, cam.getCamId(), 1);
		apd.setCursor(done);
		// The adapter must reset the bar's visibility on a recycled row, or a finished download
		// would keep the bar from its running state.
		row = apd.getView(0, row, parent); // a reused row loses the bar
		assertEquals(View.GONE, row.findViewById(R.id.prgDownload).getVisibility());
		// The finished row names the local file the task wrote, not the device path.
		assertEquals(new File(task.localPath).getName(), text(row, R.id.lbRecFile));
		done.close();
	}

	/**
	 * Native mode gives real layout and text measuring, which the width checks below depend on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRowAt320PixelsShowsASmallPictureBesideItsTexts() throws Exception {
		P2PCam cam = start(PTZ);
		// a live record and its first frame beside it, as the live screen saves them
		String path = new SDCardTool(ctx).newRecordPath(cam.getMediaDirName(), ".avi");
		// A large frame saved beside the record, so the row has a 1280-wide picture that must be
		// scaled down.
		try (FileOutputStream out = new FileOutputStream(path + ".jpg")) {
			Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		BeanMediaRec rec = new BeanMediaRec();
		rec.SetupNewRecordAsf(path, cam.getCamBean());
		DBCamStore.getInstance(ctx).addMediaRec(rec);
		CamRecFilesApd apd = new CamRecFilesApd(ctx);
		Cursor c = DBCamStore.getInstance(ctx).queryMediaRecs(1, 0);
		apd.setCursor(c);
		View row = apd.getView(0, null, new FrameLayout(ctx));
		// An exact width of 320 and an unbounded height, so the row picks its own height and must
		// share the width.
		row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 320, row.getMeasuredHeight());
		// Closing the cursor after getView leaves the bound row as it is.
		c.close();

		int picture = row.findViewById(R.id.imgRecLogo).getWidth();
		// The picture must take at most 100 of the 320 pixels; drawn at its own size it would fail
		// this check.
		assertTrue(picture > 0 && picture <= 100);
		for (int id : new int[] { R.id.lbMoveDetLevel, R.id.lbRecFile, R.id.lbItemStatus }) {
			TextView t = (TextView) row.findViewById(id);
			assertEquals(1, t.getLineCount());
			// Every label must fit its whole text on one line, without wrapping.
			assertTrue(t.getWidth() >= t.getPaint().measureText(t.getText().toString()));
		}
	}
}
