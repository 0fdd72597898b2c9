/*
 * A serializable media record that is either read back from the media table or set up fresh for a
 * new snapshot or recording.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One media record: a snapshot (type 0), a recording (type 1) or a recording downloaded from the
 * camera's SD card (type 2, status 0 while downloading, 1 when done). MDID 0 means no record.
 */
public class BeanMediaRec implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_SNAPSHOT = 0;
	public static final int TYPE_RECORD = 1;
	public static final int TYPE_DOWNLOAD = 2;

	private int mdid = 0;
	private int camId = 0;
	private String camName = "";
	private int mediaType = TYPE_SNAPSHOT;
	private String mediaPath = "";
	private Date recTime = new Date();
	private int status = 1;
	/**
	 * 0 unselected, 1 selected (edit mode of the snapshot grid).
	 */
	public int tag = 0;

	/**
	 * Reads the cursor's current row (a row of DBCamStore's media table); null when the cursor is
	 * not on a row.
	 */
	public static BeanMediaRec ReadMediaRecFromDB(Cursor cursor) {
		// A null cursor, or one not on a row, gives null. A missing column makes
		// getColumnIndexOrThrow throw.
		if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast())
			return null;
		BeanMediaRec rec = new BeanMediaRec();
		rec.mdid = cursor.getInt(cursor.getColumnIndexOrThrow("mdid"));
		rec.camId = cursor.getInt(cursor.getColumnIndexOrThrow("camid"));
		rec.camName = cursor.getString(cursor.getColumnIndexOrThrow("camname"));
		rec.mediaType = cursor.getInt(cursor.getColumnIndexOrThrow("mediatype"));
		rec.mediaPath = cursor.getString(cursor.getColumnIndexOrThrow("path"));
		// rectime is read as milliseconds since 1970, the unit Date(long) takes.
		rec.recTime = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("rectime")));
		rec.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		return rec;
	}

	private void setup(String path, BeanCam cam, int type) {
		mediaPath = path;
		mediaType = type;
		// A null cam leaves camId 0 and an empty camName.
		camId = cam == null ? 0 : cam.getID();
		camName = cam == null ? "" : cam.getName();
		// Time is taken at setup, and status 1 marks the record as complete.
		recTime = new Date();
		status = 1;
	}

	public void SetupNewImageSnapshotJPG(String path, BeanCam cam) {
		setup(path, cam, TYPE_SNAPSHOT);
	}

	/**
	 * Any recording file (.asf, .avi, .mp4).
	 */
	public void SetupNewRecordAsf(String path, BeanCam cam) {
		setup(path, cam, TYPE_RECORD);
	}

	public int getMDID() {
		return mdid;
	}

	public void setMDID(int mdid) {
		this.mdid = mdid;
	}

	public int getCamID() {
		return camId;
	}

	public String getCamName() {
		return camName;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int type) {
		this.mediaType = type;
	}

	public String getMediaPath() {
		return mediaPath;
	}

	public Date getRecTime() {
		return recTime;
	}

	public void setRecTime(Date time) {
		this.recTime = time;
	}

	/**
	 * The record time as shown in the lists, e.g. "2026-12-15 18:30:05".
	 */
	public String getMediaTime() {
		// Builds a new SimpleDateFormat per call, so no formatter is shared between threads.
		// Locale.US keeps Western digits whatever the phone's language.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(recTime);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
