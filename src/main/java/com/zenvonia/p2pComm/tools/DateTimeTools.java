/*
 * The static helpers work in the phone's default time zone unless told otherwise, and convert
 * between Date objects, day starts, weekdays and device clock readings. getTimeZoneId is the only
 * instance method; it formats an offset into a zone id that toDate accepts.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers for the media sections and the camera clock.
 */
public class DateTimeTools {
	public DateTimeTools(Context context) {
	}

	/**
	 * Midnight at the start of the day of d (local time).
	 */
	public static Date getDayBegin(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static long toSeconds(Date d) {
		return d.getTime() / 1000;
	}

	/**
	 * 0 Sunday .. 6 Saturday.
	 */
	public static int getWeekDay(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY gives 0..6.
		return c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	/**
	 * The date a device clock shows: localSeconds counts the device's wall-clock time from
	 * 1970-01-01 00:00, read in the time zone timeZoneId (the phone's zone when null).
	 */
	public static Date toDate(String timeZoneId, int localSeconds) {
		TimeZone tz = timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
		long wall = localSeconds * 1000L;
		// Subtracting the raw offset approximates UTC, and the full offset at that instant,
		// daylight saving included, is then taken off; e.g. zone GMT+08:00 with localSeconds 28800
		// gives wall 28800000, an offset of 28800000 and Date(0).
		return new Date(wall - tz.getOffset(wall - tz.getRawOffset()));
	}

	/**
	 * The time-zone id of a raw UTC offset in seconds, e.g. 28800 gives "GMT+08:00".
	 */
	public String getTimeZoneId(int rawOffsetSeconds) {
		// Sign and magnitude are split so negative offsets format correctly: -19800 gives 330
		// minutes and "GMT-05:30".
		int minutes = Math.abs(rawOffsetSeconds) / 60;
		return String.format(java.util.Locale.US, "GMT%c%02d:%02d", rawOffsetSeconds < 0 ? '-' : '+',
				minutes / 60, minutes % 60);
	}
}
