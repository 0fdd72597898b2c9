/*
 * Static helper that turns an IPv4 address packed in an int into its dotted text form.
 */
package com.zenvonia.BaseESNApp;

public class IpUtils {
	/**
	 * An IPv4 address held in an int with its first byte lowest (as WifiInfo.getIpAddress gives
	 * it), in dotted form: 0x010AA8C0 gives "192.168.10.1".
	 */
	public static String intToIp(int addr) {
		return (addr & 0xFF) + "." + ((addr >> 8) & 0xFF) + "." + ((addr >> 16) & 0xFF) + "." + ((addr >>> 24) & 0xFF);
	}
}
