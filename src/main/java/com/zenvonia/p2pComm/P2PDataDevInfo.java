/*
 * Holds a device's identity and video settings as public fields, with helpers that turn the
 * numeric codes into booleans.
 */
package com.zenvonia.p2pComm;

/**
 * What a device is (type, protocol level, video class, VR mount, features) and its current video
 * settings. Field names are the keys the device uses.
 */
public class P2PDataDevInfo {
	public static final int TYPE_CAMERA = 0;
	public static final int TYPE_PLUG = 1;
	public static final int TYPE_LIGHT = 2;
	public static final int TYPE_IRCAM = 4;
	public static final int TYPE_SENSOR = 5;

	public int DevType;
	/** Command protocol level; below 2 = no advanced settings. */
	public int CmdVersion;
	public int HasVideo;
	/** 0 SD, 1 HD (720p), 2 Full HD, 3 2K/4K. */
	public int HDLevel;
	public int H264;
	/** 0 not VR, 1 top, 2 wall, 3 desk mount. */
	public int VRMount;
	public int RemotePlay;
	public int ES90PIR;
	public int BasicAlarm;
	public int HasAudio;
	public int HasSDCard;

	/**
	 * The current video settings as last reported, separate from the capability fields above.
	 */
	public int vdFrame_Width;
	public int vdFrame_Height;
	public int vdFrame_EncodeModeIdx;
	public int vdFrame_Brightness;
	public int vdFrame_Contrast;
	/** bit 0 vertical, bit 1 horizontal. */
	public int vdFrame_Flip;
	public int vdFrame_Fps;

	/**
	 * The HDLevel checks are mutually exclusive; HDLevel 0 makes all of them false.
	 */
	public boolean isHD2k4kDevice() {
		return HDLevel == 3;
	}

	/**
	 * Any nonzero H264 value counts as H.264.
	 */
	public boolean ISHDH264Device() {
		return H264 != 0;
	}

	public boolean ISHDDevice() {
		return HDLevel == 1;
	}

	public boolean ISFullHDDevice() {
		return HDLevel == 2;
	}

	/**
	 * True for any nonzero VRMount, including values beyond the three named mounts.
	 */
	public boolean isVRCam() {
		return VRMount != 0;
	}

	public boolean isVRCamTopMount() {
		return VRMount == 1;
	}

	public boolean isVRCamWallMount() {
		return VRMount == 2;
	}

	public boolean isVRCamDeskMount() {
		return VRMount == 3;
	}

	public boolean isSupportRemotePlay() {
		return RemotePlay != 0;
	}

	public boolean isDeviceES90PIR() {
		return ES90PIR != 0;
	}
}
