/*
 * Plain fields for the device's alarm clock, filled from device replies and sent back when
 * changed.
 */
package com.zenvonia.p2pComm;

/**
 * The device's alarm clock.
 */
public class P2PDataClockConfig {
	/** Device time (seconds) at which the clock started ringing; 0 = not ringing. */
	public int ActiveTime;
	/** Ring time, minutes after midnight. */
	public int RingTime;
	public int Enabled;
}
