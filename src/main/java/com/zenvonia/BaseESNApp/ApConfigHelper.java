/*
 * Polls one camera's Wi-Fi setup status over a fixed window. start arms SEND_TICKS ticks,
 * sendConfig records the AP UID and asks at once, and each onTimer call asks again and counts down
 * until stop clears the state. Every ask needs the helper started and a UID set, so start must
 * come before sendConfig for its first ask to happen.
 */
package com.zenvonia.BaseESNApp;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;

/**
 * A further way for Wi-Fi setup to reach a camera in AP mode: after sendConfig it keeps asking the
 * camera (its P2P link, found by the AP UID) how its Wi-Fi setup goes, once a tick for
 * SEND_TICKS ticks, so the answer reaches WIFISetupActivity even when the camera came online
 * late. Off (enabled false) in this app: WIFISetupActivity already sends the settings itself, by
 * smart-config and through the camera's link, and follows the camera's answer.
 */
public class ApConfigHelper {

	/**
	 * At one tick a second, as onTimer's doc has it, the window lasts about 60 s.
	 */
	static final int SEND_TICKS = 60;

	public boolean enabled = false;

	private boolean running = false;

	private int ticksLeft = 0;

	private String apUid = "";

	public void start() {
		running = true;
		ticksLeft = SEND_TICKS;
	}

	public void stop() {
		running = false;
		ticksLeft = 0;
	}

	/**
	 * The settings themselves (network and wifiPwd) went out with WIFISetupActivity's own send;
	 * the helper follows the camera with that AP UID, asking at once.
	 */
	public void sendConfig(String wifiPwd, String apUid) {
		this.apUid = apUid;
		askCamera();
	}

	/**
	 * Once a second while started; the helper stops by itself at the end of its window.
	 */
	public void onTimer() {
		if (!running)
			return;
		if (ticksLeft > 0) {
			ticksLeft--;
			askCamera();
		} else
			stop();
	}

	private void askCamera() {
		// An empty UID means sendConfig has not run yet, so there is no camera to look up.
		if (!running || apUid.length() == 0)
			return;
		P2PCam cam = P2PCamManager.getInstance().findDevice(apUid);
		if (cam != null && cam.isOnline())
			cam.refreshWifiConfigStatus();
	}
}
