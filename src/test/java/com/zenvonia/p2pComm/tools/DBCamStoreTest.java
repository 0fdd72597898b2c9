/*
 * Exercises DBCamStore on the Robolectric application: setting defaults and saves, boolean flags,
 * media records filtered by type, camera and status, and adding, updating and deleting cameras.
 * Each test takes the singleton through getInstance with a context. The media helpers build
 * records through BeanMediaRec and read IDs back in cursor order, so the order assertions test the
 * sort the store applies.
 */
package com.zenvonia.p2pComm.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.bean.BeanSysCfg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBCamStoreTest {
	private DBCamStore store;

	@Before
	public void setUp() {
		store = DBCamStore.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * The camera bean has only its ID set. Type, status and time are set after
	 * SetupNewImageSnapshotJPG, and the ID that addMediaRec returns identifies the row.
	 */
	private int addRec(int camId, int type, int status, long time) {
		BeanCam cam = new BeanCam();
		cam.setID(camId);
		BeanMediaRec rec = new BeanMediaRec();
		rec.SetupNewImageSnapshotJPG("/media/" + camId + "_" + time + ".jpg", cam);
		rec.setMediaType(type);
		rec.setStatus(status);
		rec.setRecTime(new Date(time));
		return store.addMediaRec(rec);
	}

	/**
	 * Keeps the cursor's order and closes the cursor once it is read.
	 */
	private List<Integer> ids(Cursor c) {
		List<Integer> ids = new ArrayList<Integer>();
		while (c.moveToNext())
			ids.add(BeanMediaRec.ReadMediaRecFromDB(c).getMDID());
		c.close();
		return ids;
	}

	@Test
	public void settingsReadBackTheirDefaultUntilSaved() {
		// Known keys that were never saved read back as their defaults, and an unknown key gives
		// an empty value rather than null.
		assertEquals("Large", store.getSysCfg("devlist_type").m_strValue);
		assertEquals("S", store.getSysCfg("h264dec_type").m_strValue);
		assertEquals("", store.getSysCfg("no_such_key").m_strValue);

		BeanSysCfg cfg = store.getSysCfg("h264dec_type");
		cfg.m_strValue = "H";
		store.saveSysCfg(cfg);
		// A key saved twice keeps the last value, so devlist_type reads back as Large.
		store.saveSysCfg(new BeanSysCfg("devlist_type", "Normal"));
		store.saveSysCfg(new BeanSysCfg("devlist_type", "Large"));
		assertEquals("H", store.getSysCfg("h264dec_type").m_strValue);
		// Once the store exists, the getInstance with no arguments returns the same data.
		assertEquals("Large", DBCamStore.getInstance().getSysCfg("devlist_type").m_strValue);
	}

	@Test
	public void boolSettingsAreFalseUntilSetAndKeepTheLastValue() {
		// A flag that was never set reads false, and later writes replace earlier ones.
		assertFalse(store.getBoolValue("Ap_oper"));
		store.setBoolValue("Ap_oper", true);
		store.setBoolValue("Ap_cnnt_only", true);
		store.setBoolValue("Ap_cnnt_only", false);
		assertTrue(store.getBoolValue("Ap_oper"));
		assertFalse(store.getBoolValue("Ap_cnnt_only"));
	}

	@Test
	public void mediaQueriesFilterByTypeCameraAndStatusNewestFirst() {
		// Records as (camera, type, status, time). The last one starts at status 0 and is then
		// moved to status 1.
		int snapOld = addRec(1, 0, 1, 1000);
		int snapNew = addRec(2, 0, 1, 5000);
		int record = addRec(1, 1, 1, 3000);
		int loading = addRec(1, 2, 0, 4000);
		int done = addRec(2, 2, 0, 2000);
		store.setMediaRecStatus(done, 1);

		// Camera 0 means every camera, and rows come newest first: snapNew at 5000 comes before
		// snapOld at 1000, and camera 1 gives only snapOld.
		assertEquals(List.of(snapNew, snapOld), ids(store.queryMediaRecs(0, 0)));
		assertEquals(List.of(snapOld), ids(store.queryMediaRecs(0, 1)));
		assertEquals(List.of(record), ids(store.queryMediaRecs(1, 0)));
		assertEquals(List.of(loading), ids(store.queryMediaRecsByStatus(2, 0, 0)));
		assertEquals(List.of(done), ids(store.queryMediaRecsByStatus(2, 0, 1)));
		// The only finished type 2 record belongs to camera 2, so camera 1 gets an empty list.
		assertEquals(List.of(), ids(store.queryMediaRecsByStatus(2, 1, 1)));

		// Deleting by ID removes only that row.
		store.deleteMediaRec(snapNew);
		assertEquals(List.of(snapOld), ids(store.queryMediaRecs(0, 0)));
	}

	@Test
	public void camerasAreAddedUpdatedAndDeleted() {
		BeanCam a = new BeanCam();
		a.setUID("ZGCS_123456_789");
		a.setName("Door");
		store.saveCam(a);
		BeanCam b = new BeanCam();
		b.setName("Yard");
		store.saveCam(b);
		// Each new bean gets a positive ID above the ones before, even without a UID.
		assertTrue(a.getID() > 0 && b.getID() > a.getID());

		// Saving a bean that has an ID updates its row, so the count stays at 2.
		a.setName("Gate");
		a.setPwd("1234");
		store.saveCam(a);
		List<BeanCam> cams = store.loadCams();
		assertEquals(2, cams.size());
		// loadCams lists the cameras in the order they were added.
		assertEquals("Gate", cams.get(0).getName());
		assertEquals("1234", cams.get(0).getPwd());
		// b was saved without a password and reads back as 8888.
		assertEquals("8888", cams.get(1).getPwd());

		// Deleting by ID leaves only b.
		store.deleteCam(a.getID());
		cams = store.loadCams();
		assertEquals(1, cams.size());
		assertEquals(b.getID(), cams.get(0).getID());
	}
}
