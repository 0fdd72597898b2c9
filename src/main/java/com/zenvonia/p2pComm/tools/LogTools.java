/*
 * Sends app messages to logcat at info level under the caller's tag.
 */
package com.zenvonia.p2pComm.tools;

import android.util.Log;

public class LogTools {
	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}
}
