/*
 * Holds one download's remote and local paths, its media record id, and its progress, which
 * P2PCam.onDownload writes and screens read through getProgress.
 */
package com.zenvonia.p2pComm;

/**
 * One SD-card record being copied from a camera to a local file.
 */
public class DownloadTask {
	/** The remote file (P2PDataRecFileItem.NamePath): the task's key. */
	public final String namePath;
	public final String localPath;
	/** The media record (type 2) that stands for the file. */
	public int mediaRecId;
	/**
	 * volatile because it is written by P2PCam.onDownload and read through getProgress, possibly
	 * on different threads.
	 */
	volatile int progress;

	public DownloadTask(String namePath, String localPath) {
		this.namePath = namePath;
		this.localPath = localPath;
	}

	/** 0..100. */
	public int getProgress() {
		return progress;
	}
}
