package com.zenvonia.p2pComm;

/**
 * The device clock: its local time and time zone.
 */
public class P2PDataTimeConfig {
	/** Device local time, seconds since 1970. */
	public int TimeV;
	/** Time zone id. */
	public String TimeZone = "";
}
