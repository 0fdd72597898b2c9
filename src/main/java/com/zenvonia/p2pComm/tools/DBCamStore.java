/*
 * Callers reach one shared store through getInstance(Context), which keeps a single
 * SQLiteOpenHelper; DBHelper makes the tables on first open. Camera rows are read into beans,
 * while media rows are returned as cursors. Settings are key/value text rows, and booleans among
 * them are stored as "1" or "0". Each method opens the database through the helper on demand, so
 * callers have no separate open step.
 */
package com.zenvonia.p2pComm.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.bean.BeanSysCfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one store (SQLite): the saved cameras, the media records (snapshots, recordings,
 * SD-card downloads) and the system settings, boolean settings among them.
 */
public class DBCamStore {
	private static final String DB_NAME = "esncam.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases instead of
	 * onCreate.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Values a setting reads back with while it was never saved.
	 */
	private static final Map<String, String> defaults = new HashMap<String, String>();
	static {
		// E.g. getSysCfg("devlist_type") gives "Large" until a value is saved for that key.
		defaults.put("devlist_type", "Large");
		defaults.put("h264dec_type", "S");
	}

	/**
	 * Holds the store made by getInstance(Context); getInstance() returns null before that has
	 * run.
	 */
	private static DBCamStore instance = null;

	/**
	 * The application context, so the store keeps no activity alive; getInstance compares it by
	 * identity to decide whether to reopen.
	 */
	private final Context appContext;
	private final DBHelper helper;

	static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Booleans are stored as 0/1 integers; the AUTOINCREMENT id is the camera ID that
			// saveCam hands back.
			db.execSQL("CREATE TABLE cams (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uid TEXT, pwd TEXT,"
					+ " camtype INTEGER, push INTEGER, audiorec INTEGER, updname INTEGER)");
			// camid refers to a cams id without a foreign key, so deleting a camera leaves its
			// media rows in place; rectime holds milliseconds since 1970.
			db.execSQL("CREATE TABLE media (mdid INTEGER PRIMARY KEY AUTOINCREMENT, camid INTEGER, camname TEXT,"
					+ " mediatype INTEGER, path TEXT, rectime INTEGER, status INTEGER)");
			// The cfgkey primary key is what lets saveSysCfg replace an existing value.
			db.execSQL("CREATE TABLE syscfg (cfgkey TEXT PRIMARY KEY, cfgvalue TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBCamStore(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		helper = new DBHelper(appContext);
	}

	/**
	 * The store opened by the last getInstance(Context); a new application context opens it anew
	 * (and closes the old one).
	 */
	public static synchronized DBCamStore getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.appContext != app) {
			if (instance != null)
				instance.helper.close();
			instance = new DBCamStore(app);
		}
		return instance;
	}

	public static synchronized DBCamStore getInstance() {
		return instance;
	}

	//==== cameras ====

	/**
	 * The saved cameras, in the order they were added.
	 */
	public List<BeanCam> loadCams() {
		List<BeanCam> cams = new ArrayList<BeanCam>();
		// Sorting by id gives insertion order, because AUTOINCREMENT ids only grow.
		Cursor c = helper.getReadableDatabase().query("cams", null, null, null, null, null, "id");
		while (c.moveToNext()) {
			BeanCam cam = new BeanCam();
			cam.setID(c.getInt(c.getColumnIndexOrThrow("id")));
			cam.setName(c.getString(c.getColumnIndexOrThrow("name")));
			cam.setUID(c.getString(c.getColumnIndexOrThrow("uid")));
			cam.setPwd(c.getString(c.getColumnIndexOrThrow("pwd")));
			cam.setCamType(c.getInt(c.getColumnIndexOrThrow("camtype")));
			cam.SetDevicePushEnabled(c.getInt(c.getColumnIndexOrThrow("push")) != 0);
			cam.setDevAudioRecEnabled(c.getInt(c.getColumnIndexOrThrow("audiorec")) != 0);
			cam.setNeedUpdateCamName(c.getInt(c.getColumnIndexOrThrow("updname")) != 0);
			cams.add(cam);
		}
		c.close();
		return cams;
	}

	/**
	 * Adds a camera with ID 0 (and gives it its new ID), updates any other.
	 */
	public void saveCam(BeanCam cam) {
		ContentValues cv = new ContentValues();
		cv.put("name", cam.getName());
		cv.put("uid", cam.getUID());
		cv.put("pwd", cam.getPwd());
		cv.put("camtype", cam.getCamType());
		cv.put("push", cam.isDeviceEnablePush() ? 1 : 0);
		cv.put("audiorec", cam.isDevAudioRecEnabled() ? 1 : 0);
		cv.put("updname", cam.isNeedUpdateCamName() ? 1 : 0);
		SQLiteDatabase db = helper.getWritableDatabase();
		// ID 0 marks a camera not yet stored; insert returns the new row id, or -1 when the insert
		// fails, and that value becomes the camera's ID.
		if (cam.getID() == 0)
			cam.setID((int) db.insert("cams", null, cv));
		else
			db.update("cams", cv, "id=?", new String[] { String.valueOf(cam.getID()) });
	}

	public void deleteCam(int camId) {
		helper.getWritableDatabase().delete("cams", "id=?", new String[] { String.valueOf(camId) });
	}

	//==== media records ====

	/**
	 * Saves the record and returns its new MDID, which is also set on it.
	 */
	public int addMediaRec(BeanMediaRec rec) {
		ContentValues cv = new ContentValues();
		cv.put("camid", rec.getCamID());
		cv.put("camname", rec.getCamName());
		cv.put("mediatype", rec.getMediaType());
		cv.put("path", rec.getMediaPath());
		// getRecTime() must not be null; the time is stored in milliseconds, which queryMedia
		// sorts on.
		cv.put("rectime", rec.getRecTime().getTime());
		cv.put("status", rec.getStatus());
		// The row id is narrowed to int; -1 comes back when the insert fails.
		int mdid = (int) helper.getWritableDatabase().insert("media", null, cv);
		rec.setMDID(mdid);
		return mdid;
	}

	/**
	 * An unknown mdid matches no row, so nothing changes and nothing is reported.
	 */
	public void setMediaRecStatus(int mdid, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		helper.getWritableDatabase().update("media", cv, "mdid=?", new String[] { String.valueOf(mdid) });
	}

	public void deleteMediaRec(int mdid) {
		helper.getWritableDatabase().delete("media", "mdid=?", new String[] { String.valueOf(mdid) });
	}

	/**
	 * Records of one media type (0 snapshot, 1 record, 2 download) of one camera (0 = all), newest
	 * first. The caller closes the cursor.
	 */
	public Cursor queryMediaRecs(int mediaType, int camId) {
		return queryMedia(mediaType, camId, null);
	}

	/**
	 * As queryMediaRecs, only the records with this status (downloads: 0 downloading, 1 done).
	 */
	public Cursor queryMediaRecsByStatus(int mediaType, int camId, int status) {
		return queryMedia(mediaType, camId, Integer.valueOf(status));
	}

	private Cursor queryMedia(int mediaType, int camId, Integer status) {
		// E.g. mediaType 2, camId 5 and status 1 give "mediatype=? AND camid=? AND status=?" with
		// the arguments "2", "5", "1"; camId 0 drops the camid clause.
		String where = "mediatype=?";
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(mediaType));
		if (camId != 0) {
			where += " AND camid=?";
			args.add(String.valueOf(camId));
		}
		if (status != null) {
			where += " AND status=?";
			args.add(String.valueOf(status));
		}
		// Equal rectime values fall back to mdid, so of two records saved in the same millisecond
		// the later insert comes first.
		return helper.getReadableDatabase().query("media", null, where, args.toArray(new String[0]),
				null, null, "rectime DESC, mdid DESC");
	}

	//==== settings ====

	/**
	 * Never null: a setting never saved reads back with its default ("" when it has none).
	 */
	public BeanSysCfg getSysCfg(String key) {
		// A stored row always wins over the default, even when its value is empty.
		String value = defaults.containsKey(key) ? defaults.get(key) : "";
		Cursor c = helper.getReadableDatabase().query("syscfg", new String[] { "cfgvalue" }, "cfgkey=?",
				new String[] { key }, null, null, null);
		if (c.moveToFirst())
			value = c.getString(0);
		c.close();
		return new BeanSysCfg(key, value);
	}

	public void saveSysCfg(BeanSysCfg cfg) {
		ContentValues cv = new ContentValues();
		cv.put("cfgkey", cfg.m_strKey);
		cv.put("cfgvalue", cfg.m_strValue);
		// CONFLICT_REPLACE turns the insert into an upsert on cfgkey, so saving a key twice keeps
		// one row with the last value.
		helper.getWritableDatabase().insertWithOnConflict("syscfg", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * A boolean setting ("Ap_oper", "Ap_cnnt_only", ...); false while never set.
	 */
	public boolean getBoolValue(String key) {
		// Only the exact text "1" reads as true; "0", "true" or any other value reads as false.
		return "1".equals(getSysCfg(key).m_strValue);
	}

	public void setBoolValue(String key, boolean value) {
		saveSysCfg(new BeanSysCfg(key, value ? "1" : "0"));
	}
}
