/*
 * A serializable value object for one stored camera, with plain getters and setters. New instances
 * start unsaved, with empty name and UID.
 */
package com.zenvonia.p2pComm.bean;

import java.io.Serializable;

/**
 * One saved camera as DBCamStore keeps it. An ID of 0 means not saved yet. A new camera carries
 * the factory password "8888", which the lists offer to change.
 */
public class BeanCam implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until DBCamStore saves the bean and assigns its id.
	 */
	private int id = 0;
	private String name = "";
	private String uid = "";
	private String pwd = "8888";
	private int camType = 0;
	private boolean pushEnabled = false;
	/**
	 * Audio recording is on by default; push is off.
	 */
	private boolean audioRecEnabled = true;
	private boolean needUpdateCamName = false;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUID() {
		return uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public int getCamType() {
		return camType;
	}

	public void setCamType(int camType) {
		this.camType = camType;
	}

	public boolean isDeviceEnablePush() {
		return pushEnabled;
	}

	public void SetDevicePushEnabled(boolean enabled) {
		this.pushEnabled = enabled;
	}

	public boolean isDevAudioRecEnabled() {
		return audioRecEnabled;
	}

	public void setDevAudioRecEnabled(boolean enabled) {
		this.audioRecEnabled = enabled;
	}

	/**
	 * Set for a camera added from its access point, whose name is to be taken from the device.
	 */
	public boolean isNeedUpdateCamName() {
		return needUpdateCamName;
	}

	public void setNeedUpdateCamName(boolean need) {
		this.needUpdateCamName = need;
	}
}
