/*
 * A plug or light's daily on and off times, with the colour to use while on.
 */
package com.zenvonia.p2pComm;

/**
 * The on/off schedule of a plug or light.
 */
public class P2PDataSchConfig {
	public boolean Enabled;
	/** Minutes after midnight. */
	public int OnTime;
	/**
	 * Same units as OnTime: 1080 means 18:00.
	 */
	public int OffTime;
	/** Colour used while on (0xRRGGBB, or the lamp's packed LED_EXTCNT). */
	public int Color;
}
