/*
 * Holds one network from the camera's own Wi-Fi scan, as delivered in onApWifiList.
 */
package com.zenvonia.p2pComm;

/**
 * A Wi-Fi network the camera sees in its own scan.
 */
public class P2PDataWifiApItem {
	public String ssid;
	/** Signal strength 0..100. */
	public int signal;

	public P2PDataWifiApItem(String ssid, int signal) {
		this.ssid = ssid;
		this.signal = signal;
	}
}
