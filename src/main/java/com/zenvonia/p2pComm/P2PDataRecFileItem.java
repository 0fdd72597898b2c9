/*
 * Names one file on the camera's card along with its size.
 */
package com.zenvonia.p2pComm;

/**
 * A record file on the camera's SD card.
 */
public class P2PDataRecFileItem {
	/** The file's path on the card; the key of downloads and remote play. */
	public String NamePath;
	/** Size in KB. */
	public int Size;

	public P2PDataRecFileItem(String namePath, int size) {
		NamePath = namePath;
		Size = size;
	}
}
