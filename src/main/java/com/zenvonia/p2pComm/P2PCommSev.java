/*
 * An Android Service that publishes itself through a static field between onCreate and onDestroy
 * and holds an AudioCtrl. onBind returns null, so it cannot be bound.
 */
package com.zenvonia.p2pComm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background service of the P2P layer; getInstance() is null until it runs. Its audioCtrl
 * switches the sound of the camera on the live screen between listening and talking.
 */
public class P2PCommSev extends Service {

	private static P2PCommSev instance = null;

	public static P2PCommSev getInstance() {
		return instance;
	}

	/** Sound direction of the live camera's link. */
	public static class AudioCtrl {
		/** true: the phone's microphone goes to the camera; false: the camera's sound is played. */
		public void setTalkMode(boolean talk) {
			// Acts on whichever camera is monitored at call time; with none, nothing is sent.
			P2PCam cam = P2PCamManager.getInstance().liveCam();
			if (cam != null)
				nvcP2PComm.SetTalkMode(cam.getLinkHandle(), talk);
		}

		public boolean isTalkMode() {
			P2PCam cam = P2PCamManager.getInstance().liveCam();
			// False when no camera is live.
			return cam != null && nvcP2PComm.GetTalkMode(cam.getLinkHandle());
		}
	}

	public AudioCtrl audioCtrl = new AudioCtrl();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here and cleared in onDestroy, so getInstance() is non-null only while the service
		// exists.
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
