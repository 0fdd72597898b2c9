/*
 * Tests CamSnapshotView_HDPro and the screens around it, using snapshot records saved through
 * DBCamStore, each backed by a real PNG file. The times are set relative to weekStart, so each
 * test knows which weekly section a snapshot lands in. The tests check the sections and the camera
 * filter, deleting in edit mode, the gallery adapter with and without zoom, a sectioned adapter
 * built from a context alone, and the full-screen viewer opened from the grid. That viewer deletes
 * the shown snapshot and wraps its selection back to the first.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.DateTimeTools;
import com.zenvonia.p2pComm.tools.SectionedRecyclerView.CustomSectionedAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The snapshot grid (weeks, camera filter, edit mode) and the viewer it opens, on records saved
 * through DBCamStore, each with a real image file.
 */
@RunWith(RobolectricTestRunner.class)
public class CamSnapshotViewHDProTest {
	/**
	 * Milliseconds in a day; every snapshot time below is an offset from weekStart in these units.
	 */
	private static final long DAY = 86400000L;
	private DBCamStore store;
	private BeanCam door, yard;
	private long weekStart;
	private CamSnapshotView_HDPro grid;

	@Before
	public void setUp() {
		store = DBCamStore.getInstance(RuntimeEnvironment.getApplication());
		door = saveCam("Door");
		yard = saveCam("Yard");
		Date today = DateTimeTools.getDayBegin(new Date());
		// weekStart is today's midnight minus getWeekDay(today) whole days; with a weekday of 3 it
		// lands three days back.
		weekStart = today.getTime() - DAY * DateTimeTools.getWeekDay(today);
	}

	private BeanCam saveCam(String name) {
		BeanCam cam = new BeanCam();
		cam.setName(name);
		store.saveCam(cam);
		return cam;
	}

	private BeanMediaRec addSnapshot(BeanCam cam, long time) throws Exception {
		// Naming the file by its time gives each snapshot its own file.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), time + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// A 4x4 PNG is enough for the gallery test to check the decoded width.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		BeanMediaRec rec = new BeanMediaRec();
		rec.SetupNewImageSnapshotJPG(file.getPath(), cam);
		// The time is set after setup so a test can place the snapshot in any week.
		rec.setRecTime(new Date(time));
		store.addMediaRec(rec);
		return rec;
	}

	private CustomSectionedAdapter adapter() {
		return (CustomSectionedAdapter) ((RecyclerView) grid.findViewById(R.id.vwRecycler)).getAdapter();
	}

	private int sectionSize(int section) {
		return adapter().getSectionItems(section).size();
	}

	private void tap(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps the item at adapter position pos (position 0 is the first section's header).
	 */
	private void tapItem(int pos) {
		RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.vwRecycler);
		// Without a measure and a layout the RecyclerView binds no holders and
		// findViewHolderForAdapterPosition returns null; 4000 pixels of height leaves room for
		// every row used here.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 320, 4000);
		tap(recycler.findViewHolderForAdapterPosition(pos).itemView);
	}

	@Test
	public void snapshotsAreGroupedByWeekAndFilteredByCamera() throws Exception {
		// Section 0 gets the two snapshots inside the current week, section 1 the one a day before
		// weekStart, and section 2 yard's one eight days before.
		addSnapshot(door, weekStart + DAY / 2);
		addSnapshot(yard, weekStart + DAY / 4);
		addSnapshot(door, weekStart - DAY);
		addSnapshot(yard, weekStart - 8 * DAY);
		addSnapshot(door, weekStart - 15 * DAY);
		BeanMediaRec record = addSnapshot(door, weekStart + DAY);
		// The last record is added again with media type 1; section 0 staying at 2 shows that such
		// a record is left out of the snapshot sections.
		store.deleteMediaRec(record.getMDID());
		record.setMediaType(1);
		store.addMediaRec(record);

		grid = Robolectric.buildActivity(CamSnapshotView_HDPro.class).setup().get();
		assertEquals(2, sectionSize(0));
		assertEquals(1, sectionSize(1));
		assertEquals(1, sectionSize(2));
		assertEquals(3 + 4 + 3, adapter().getItemCount());

		tap(grid.findViewById(R.id.btnReSeh));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog lists all cameras, then door and yard in the order they were saved, so item 2
		// picks yard.
		assertEquals(3, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, sectionSize(0));
		// A section with no matching snapshot stays in place but empty, so yard's older snapshot
		// still sits in section 2.
		assertEquals(0, sectionSize(1));
		assertEquals(1, sectionSize(2));
		assertEquals(yard.getID(), ((BeanMediaRec) adapter().getItem(0, 0)).getCamID());
		assertEquals(yard.getID(), ((BeanMediaRec) adapter().getItem(2, 0)).getCamID());
	}

	@Test
	public void editModeDeletesTheSelectedSnapshots() throws Exception {
		BeanMediaRec newer = addSnapshot(door, weekStart + DAY / 2);
		BeanMediaRec older = addSnapshot(door, weekStart + DAY / 4);
		grid = Robolectric.buildActivity(CamSnapshotView_HDPro.class).setup().get();
		View delete = grid.findViewById(R.id.btnDel);

		tap(grid.findViewById(R.id.btnEdit));
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Position 0 is the header and newer snapshots come first, so 1 is the newer one and 2 the
		// older; tapping 1 twice leaves it unselected, so only the older one is deleted.
		tapItem(2);
		tapItem(1);
		tapItem(1);
		tap(delete);

		// Deleting ends edit mode and hides the button again.
		assertEquals(View.GONE, delete.getVisibility());
		assertFalse(adapter().isEditMode());
		assertEquals(1, sectionSize(0));
		assertEquals(newer.getMDID(), ((BeanMediaRec) adapter().getItem(0, 0)).getMDID());
		assertFalse(new File(older.getMediaPath()).exists());
		assertTrue(new File(newer.getMediaPath()).exists());
	}

	@Test
	public void aListFedGalleryShowsThePictureZoomedOrNot() throws Exception {
		List<Object> recs = new ArrayList<Object>();
		recs.add(addSnapshot(door, weekStart));
		recs.add(new BeanMediaRec()); // no record: the placeholder
		for (boolean zoom : new boolean[] { false, true }) {
			ImageSnaptshotApd apd = new ImageSnaptshotApd(RuntimeEnvironment.getApplication(), 1, recs, zoom);
			ImageView cell = (ImageView) apd.getView(0, null, null);
			// With zoom on or off, the cell shows the bitmap at its decoded width of 4.
			assertEquals(4, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());
			// The record with no file still gets a view, even with no parent.
			assertNotNull(apd.getView(1, null, null));
		}
	}

	@Test
	public void sectionsMadeFromTheContextAloneTakeData() throws Exception {
		addSnapshot(door, weekStart);
		// Built from a context alone, the adapter has no data until setData gives it a cursor and
		// a reference date.
		CustomSectionedAdapter sections = new CustomSectionedAdapter(RuntimeEnvironment.getApplication());
		sections.setData(store.queryMediaRecs(0, 0), new Date());
		assertEquals(1, sections.getSectionItems(0).size());
	}

	@Test
	public void viewerOpenedFromTheGridDeletesAndWraps() throws Exception {
		List<BeanMediaRec> recs = new ArrayList<BeanMediaRec>();
		// Times at 3/8, 2/8 and 1/8 of a day after weekStart, added newest first to match the
		// grid's order.
		for (int i = 3; i > 0; i--)
			recs.add(addSnapshot(door, weekStart + DAY / 8 * i));
		grid = Robolectric.buildActivity(CamSnapshotView_HDPro.class).setup().get();
		// Position 3 comes after the header and two items, so it opens recs.get(2), the oldest.
		tapItem(3);
		Intent opened = shadowOf(grid).getNextStartedActivity();
		assertEquals(CamSnapshotViewItem_HDPro.class.getName(), opened.getComponent().getClassName());

		CamSnapshotViewItem_HDPro viewer = Robolectric.buildActivity(CamSnapshotViewItem_HDPro.class, opened).setup().get();
		// The viewer starts on the snapshot that was tapped, and its detail label shows that
		// snapshot's time.
		assertEquals(2, viewer.m_gyShow.getSelectedItemPosition());
		assertEquals(recs.get(2).getMediaTime(), viewer.m_lbDetail.getText().toString());
		tap(viewer.m_btnDel);

		assertEquals(2, viewer.m_gyShow.getCount());
		// Deleting the last item wraps the selection back to the first.
		assertEquals(0, viewer.m_gyShow.getSelectedItemPosition());
		assertFalse(new File(recs.get(2).getMediaPath()).exists());
		android.database.Cursor left = store.queryMediaRecs(0, 0);
		assertEquals(2, left.getCount());
		left.close();
	}
}
