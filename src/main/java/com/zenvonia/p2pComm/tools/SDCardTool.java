/*
 * Every path starts from getMediaRoot, which prefers the app's external files folder and falls
 * back to internal storage, and then a per-camera folder that is made on demand before any path is
 * returned. Files written through saveImageFile are then registered with the media scanner.
 * openFile and shareFile hand files to other apps through the FileProvider URI with read
 * permission granted.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The media files on external storage: one folder per camera (named by its UID) under the app's
 * external files folder, holding the camera's logo snapshot, snapshots and recordings.
 */
public class SDCardTool {
	private final Context context;

	public SDCardTool(Context context) {
		this.context = context;
	}

	public static boolean isMounted() {
		// True only when external storage is mounted read-write; a read-only mount counts as
		// absent.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public boolean isSDCardExist() {
		return isMounted();
	}

	File getMediaRoot() {
		File root = context.getExternalFilesDir(null);
		// getExternalFilesDir gives null when shared storage is unavailable, and paths then land
		// in internal storage.
		return root != null ? root : context.getFilesDir();
	}

	File getMediaDir(String dir) {
		return new File(getMediaRoot(), dir);
	}

	public void prepareMediaDir(String dir) {
		// mkdirs returns false when the folder already exists or cannot be made; the result is
		// ignored either way, so a failure shows only when a file is written.
		getMediaDir(dir).mkdirs();
	}

	/**
	 * The camera's logo: the last frame shown in the camera list.
	 */
	public String getSnapshotFileName(String uid) {
		prepareMediaDir(uid);
		return new File(getMediaDir(uid), "logo.jpg").getPath();
	}

	private String newMediaPath(String dir, String ext) {
		prepareMediaDir(dir);
		// A fresh SimpleDateFormat per call means no formatter is shared between threads; the
		// names sort by time, and two calls in the same millisecond for one folder give the same
		// path.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(getMediaDir(dir), name + ext).getPath();
	}

	public String newSnapshotPath(String dir) {
		return newMediaPath(dir, ".jpg");
	}

	public String newRecordPath(String dir, String ext) {
		return newMediaPath(dir, ext);
	}

	public String newDefaultRecordPath(String dir) {
		return newMediaPath(dir, ".asf");
	}

	/**
	 * Writes len bytes of data to path (its folder is made when makeDir is set) and, on success,
	 * appends the path to tipInfo when one is given.
	 */
	public boolean saveImageFile(String path, byte[] data, int len, StringBuffer tipInfo, boolean makeDir, String uid) {
		File file = new File(path);
		// Without makeDir, a missing folder makes FileOutputStream fail, which is logged and
		// returns false.
		if (makeDir && file.getParentFile() != null)
			file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// len must not exceed data.length, otherwise write throws an
			// IndexOutOfBoundsException, which is not caught here.
			out.write(data, 0, len);
		} catch (IOException e) {
			LogTools.log("SDCardTool", "save " + path + " failed: " + e);
			return false;
		} finally {
			// A failure to close is ignored, so the method still reports success once write has
			// returned.
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
		if (tipInfo != null)
			tipInfo.append(path);
		return true;
	}

	/**
	 * Lets the system media index see the file.
	 */
	public void notifyMediaScan(String path, String dir) {
		// Passing null MIME types lets the scanner infer the type from the file extension.
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	/**
	 * Adds a finished recording of the camera's folder to the system media index (type 2 video,
	 * any other an image).
	 */
	public void addRecordFile(String path, String dir, int type) {
		// Missing files are skipped silently, so a recording whose file was never created adds
		// nothing.
		if (path == null || !new File(path).exists())
			return;
		MediaScannerConnection.scanFile(context, new String[] { path },
				new String[] { type == 2 ? "video/*" : "image/*" }, null);
	}

	/**
	 * A content URI other apps may read (the app's FileProvider, authority package + ".fileprovider").
	 */
	public static Uri getFileUri(Context context, File file) {
		// Needs a FileProvider with this authority in the manifest; getUriForFile throws
		// IllegalArgumentException for a file outside its configured paths.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}

	static String getMimeType(File file) {
		String name = file.getName();
		// Without a dot, lastIndexOf gives -1 and the whole name is taken as the extension; e.g.
		// "clip.ASF" gives "asf".
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (mime == null)
			mime = ext.equals("asf") ? "video/x-ms-asf" : "*/*";
		return mime;
	}

	public static void openFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getFileUri(context, file), getMimeType(file));
		// NEW_TASK lets a context that is not an Activity start the viewer; the read grant lets
		// the viewer open the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// When no app handles the type, startActivity throws and the failure is only logged.
			context.startActivity(intent);
		} catch (Exception e) {
			LogTools.log("SDCardTool", "no app opens " + file);
		}
	}

	public static void shareFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(getMimeType(file));
		intent.putExtra(Intent.EXTRA_STREAM, getFileUri(context, file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(intent, file.getName());
		// The chooser carries the new-task flag because it is the intent actually started.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
