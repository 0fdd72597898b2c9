/*
 * Holds alarm settings as public fields that the device reads and writes by name. Helpers test
 * SupportFlags bits and pack or unpack the bit fields in AlarmIOSet and VoiceAlmLevel.
 */
package com.zenvonia.p2pComm;

/**
 * A camera's alarm settings as the device reports and takes them. The public field names are the
 * keys the device uses (P2PCam reads and writes them by name).
 */
public class P2PDataAlarmConfig {

	/**
	 * Powers of two, so flags combine: SupportFlags 5 means PIR and voice.
	 */
	public static final int SUPPORT_PIR = 1;
	public static final int SUPPORT_IO = 2;
	public static final int SUPPORT_VOICE = 4;
	public static final int SUPPORT_EMAIL = 8;
	public static final int SUPPORT_FTP = 16;

	/** Motion detection level 1 (highest) .. 8; 0 = off. */
	public int MoveDetLevel;
	/** Seconds between two alarms. */
	public int AlarmInterval;
	/** PIR level; 0 = off. */
	public byte PIRAlmLevel;
	/** Voice alarm: bits 0-6 the level index, bit 7 the warning tone. */
	public int VoiceAlmLevel;
	public int EmailAlarm;
	public int FTPAlarm;
	/** 1 = the alarm follows the schedule in SchData. */
	public int AlarmSCH;
	/** IO alarm: bits 0-3 the input mode index, bit 4 the alarm output. */
	public int AlarmIOSet;
	/** PTZ preset called on alarm; 0 = none. */
	public int PTZPresetCall;
	/** 1 = the alarm is shown on the picture (OSD). */
	public int OSDChecked;
	/** What the device supports (SUPPORT_* bits); set by the device. */
	public int SupportFlags;

	/** Schedule: for each day (0..6) three words, one bit per 15 minutes. */
	public int SchData0_0, SchData0_1, SchData0_2;
	/**
	 * Three 32-bit words give 96 bits per day, and 96 × 15 minutes covers the full 24 hours.
	 */
	public int SchData1_0, SchData1_1, SchData1_2;
	public int SchData2_0, SchData2_1, SchData2_2;
	public int SchData3_0, SchData3_1, SchData3_2;
	public int SchData4_0, SchData4_1, SchData4_2;
	public int SchData5_0, SchData5_1, SchData5_2;
	public int SchData6_0, SchData6_1, SchData6_2;

	public boolean isSupportPIR() {
		return (SupportFlags & SUPPORT_PIR) != 0;
	}

	public boolean isSupportIO() {
		return (SupportFlags & SUPPORT_IO) != 0;
	}

	public boolean isSupportVOICE() {
		return (SupportFlags & SUPPORT_VOICE) != 0;
	}

	public boolean isSupportEmail() {
		return (SupportFlags & SUPPORT_EMAIL) != 0;
	}

	public boolean isSupportFTP() {
		return (SupportFlags & SUPPORT_FTP) != 0;
	}

	/** The OSD check state, as setOSDISChecked stores it. */
	public boolean isOSDChecked() {
		return OSDChecked != 0;
	}

	public void setOSDISChecked(boolean checked) {
		OSDChecked = checked ? 1 : 0;
	}

	public int GetAlarmIOInputSet() {
		// Low four bits only: AlarmIOSet 0x13 gives input index 3.
		return AlarmIOSet & 0x0f;
	}

	public boolean isAlarmOutChecked() {
		return (AlarmIOSet & 0x10) != 0;
	}

	public void setAlarmIOSet(int inputIdx, boolean alarmOut) {
		// Index 3 with output on stores 0x13. An index above 15 is masked, so 17 is stored as 1.
		AlarmIOSet = (inputIdx & 0x0f) | (alarmOut ? 0x10 : 0);
	}

	public int GetVoiceAlarmDetLevel() {
		// Low seven bits only: 0x85 gives level 5.
		return VoiceAlmLevel & 0x7f;
	}

	public boolean isWarnToneChecked() {
		return (VoiceAlmLevel & 0x80) != 0;
	}

	public void SetVoicelevelValue(boolean warnTone, int levelIdx) {
		// Level 5 with tone on stores 0x85 (133). A level above 127 is masked.
		VoiceAlmLevel = (levelIdx & 0x7f) | (warnTone ? 0x80 : 0);
	}

	public int GetAlarmPTZPresetCall() {
		return PTZPresetCall;
	}
}
