/*
 * Holds a device's capability fields alongside its current switch and LED values, with boolean
 * helpers over the 0/1 ints.
 */
package com.zenvonia.p2pComm;

/**
 * The switch, relay and LED state of a device, and which of them it has. Field names are the keys
 * the device uses.
 */
public class P2PDataDevStatus {
	/** Capabilities (1 = present). */
	public int CapRelay, CapLedCtl, CapLedPwm0, CapLedAll, CapSMG, CapRGBW;

	/** Main switch of a plug or light. */
	public int SwitchOn;
	public int RelayON;
	public int IRLED_Opened;
	public int LedPwm0On;
	/** LED PWM level 0..100. */
	public int LedPwm0Value;
	public int LEDAllClosed;
	public int SMGClosed;
	/** ES90 lamp: brightness << 8 | warm rate. */
	public int LED_EXTCNT;
	/** RGBW light colour 0xRRGGBB. */
	public int LED_RGB;
	/** RGBW light brightness 0..100. */
	public int LED_BRT;
	/** Alarm push to the phone enabled. */
	public int Push;

	/**
	 * Each Support/ISSupport method tests a Cap* field; the matching is* method tests the current
	 * value.
	 */
	public boolean SupportRelay() {
		return CapRelay != 0;
	}

	public boolean isRelayON() {
		return RelayON != 0;
	}

	public boolean SupportLedCtl() {
		return CapLedCtl != 0;
	}

	public boolean SupportLedPwm0() {
		return CapLedPwm0 != 0;
	}

	public boolean isLedPwm0Opened() {
		return LedPwm0On != 0;
	}

	/**
	 * Levels 0..100 fit a signed byte unchanged.
	 */
	public byte getLedPwm0Value() {
		return (byte) LedPwm0Value;
	}

	public boolean SupportLedAllSwitch() {
		return CapLedAll != 0;
	}

	public boolean LEDAllSwitchIsClosed() {
		return LEDAllClosed != 0;
	}

	public boolean ISSupportSMGSw() {
		return CapSMG != 0;
	}

	public boolean ISSMGClosed() {
		return SMGClosed != 0;
	}

	public boolean SupportLEDRGBW() {
		return CapRGBW != 0;
	}
}
