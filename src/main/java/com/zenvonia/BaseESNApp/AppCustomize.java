/*
 * Holds the app flavour and the fixed feature switches behind one lazily made singleton. It also
 * checks whether a string has the shape of a camera UID, and the same check decides whether a
 * Wi-Fi SSID is a camera's own access point.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;

/**
 * The app flavour and its switches. This build is iMiniCam: the camera menu has the alarm entry,
 * the list has its style button, the user may skip the password change, and a camera found on
 * the LAN is added by itself.
 */
public class AppCustomize {
	public enum AppType {
		ESNAPP_LIZACAM, ESNAPP_KEEKOON, ESNAPP_IMINICAM
	}

	public static AppType appType = AppType.ESNAPP_IMINICAM;

	private static AppCustomize instance = null;

	public static synchronized AppCustomize getInstance() {
		if (instance == null)
			instance = new AppCustomize();
		return instance;
	}

	/**
	 * The context is not used; every caller gets the same instance.
	 */
	public static AppCustomize getInstance(Context context) {
		return getInstance();
	}

	public AppType getAppType() {
		return appType;
	}

	public boolean isAlarmMenuEnabled() {
		return true;
	}

	public boolean isAutoAddLanDevice() {
		return true;
	}

	public boolean isDevListStyleEnabled() {
		return true;
	}

	public boolean isPwdChangeRequired() {
		return false;
	}

	/**
	 * A camera UID has one of two shapes: more than 25 characters, split on '-' into at least
	 * three parts, the first longer than 3, the second 12 and the third 6 long; or exactly 15
	 * characters, split on '_' into at least three parts, the first being "ZGCS".
	 */
	public boolean isValidUid(String uid) {
		return isUid(uid);
	}

	/**
	 * The camera's own access point broadcasts its UID as the SSID.
	 */
	public static boolean isCamApSsid(String ssid) {
		return isUid(ssid);
	}

	private static boolean isUid(String s) {
		// For example "ABCDEFGH-123456789012-ABCDEF" (28 characters, parts 8, 12 and 6 long)
		// passes the first shape and "ZGCS_AB_1234567" passes the second; any length from 16 to
		// 25, or below 15, always fails.
		if (s.length() > 25) {
			String[] parts = s.split("-");
			return parts.length >= 3 && parts[0].length() > 3 && parts[1].length() == 12 && parts[2].length() == 6;
		} else if (s.length() == 15) {
			String[] parts = s.split("_");
			return parts.length >= 3 && parts[0].equals("ZGCS");
		}
		return false;
	}
}
