/*
 * Keeps one process-wide list of UID and address pairs that every caller shares. Both methods are
 * synchronized on the class, so a write and a later read see the same indexes. Entries are only
 * added or updated and never removed, so an index once returned always points at the same UID.
 */
package com.zenvonia.BaseESNApp;

import java.util.ArrayList;

/**
 * The devices a LAN search found, UID and address, kept by index in the order they answered. The
 * P2P layer adds each answer here and passes its index on with the search event, so a screen reads
 * the address of that answer with getDevIp(index).
 */
public class SehDevList {

	static class SehDevItem {
		String uid;
		String ip;

		SehDevItem(String uid, String ip) {
			this.uid = uid;
			this.ip = ip;
		}
	}

	/**
	 * Static, so every search and every screen sees this one list for the life of the process.
	 */
	private static final ArrayList<SehDevItem> devices = new ArrayList<SehDevItem>();

	/**
	 * A UID already listed keeps its index and takes the new address. Returns the index.
	 */
	public static synchronized int addDev(String uid, String ip) {
		// Linear search by UID. Adding A, B, then A again returns 0, 1, 0, and entry 0 takes A's
		// newer address.
		for (int i = 0; i < devices.size(); i++) {
			SehDevItem item = devices.get(i);
			if (item.uid.equals(uid)) {
				item.ip = ip;
				return i;
			}
		}
		devices.add(new SehDevItem(uid, ip));
		return devices.size() - 1;
	}

	/**
	 * "" for an index nobody answered with.
	 */
	public static synchronized String getDevIp(int index) {
		if (index < 0 || index >= devices.size())
			return "";
		return devices.get(index).ip;
	}
}
