/*
 * A lazily made singleton whose init creates the media root of the given SDCardTool only when
 * external storage is mounted; otherwise init does nothing, and SDCardTool's own path methods make
 * the folders.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;

/**
 * Started once by the camera list: makes the media folder when the storage is there.
 */
public class StorageTool {
	private static StorageTool instance = null;

	public static synchronized StorageTool getInstance() {
		if (instance == null)
			instance = new StorageTool();
		return instance;
	}

	public void init(Context context, SDCardTool sdCardTool) {
		if (sdCardTool.isSDCardExist())
			sdCardTool.getMediaRoot().mkdirs();
	}
}
