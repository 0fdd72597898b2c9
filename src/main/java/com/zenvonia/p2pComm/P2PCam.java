/*
 * Keeps one saved device's state and drives its link through nvcP2PComm. connect opens the link;
 * the library's callbacks come back through onLinkState, onReply, onData and onDownload, which
 * update the counters, the error code and the P2PData* objects. onReply returns an EVT_* kind for
 * the manager. Screens talk to the device two ways: send waits for the reply and applies it at
 * once, while post only asks, and its reply later arrives through onReply. parse splits replies
 * into maps, apply copies them into objects by reflection, and encode turns an object back into
 * lines for set commands.
 */
package com.zenvonia.p2pComm;

import android.content.Context;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One saved camera (or plug, lamp): its bean, its link through nvcP2PComm and what was read from
 * the device. The device talks in "Key=value" lines; the keys are the public field names of the
 * P2PData* objects, which are filled from the replies and sent back as they are.
 */
public class P2PCam {

	public static boolean showDebugInfo = false;

	public static final int ERR_NONE = 0, ERR_OFFLINE = 1, ERR_PWD = 2, ERR_NOT_FOUND = 3, ERR_WIFI = 4,
			ERR_TALK = 5, ERR_CMD = 6;

	/** Kinds of change onReply reports to the manager. */
	static final int EVT_NONE = 0, EVT_STATUS = 1, EVT_LED = 2, EVT_CONFIG = 3, EVT_SDCARD = 4, EVT_CLOCK = 5,
			EVT_ALARM = 6;

	public BeanCam beanCam;
	public P2PDataDevStatus devStatus = new P2PDataDevStatus();
	public P2PDataDevInfo devInfo = new P2PDataDevInfo();
	public P2PDataAlarmConfig alarmCfg = new P2PDataAlarmConfig();
	public P2PDataTimeConfig timeCfg = new P2PDataTimeConfig();
	public P2PDataClockConfig clockCfg = new P2PDataClockConfig();
	public P2PDataSchConfig schCfg = new P2PDataSchConfig();
	/** SD-card records shown (updateRecFiles takes the last search result). */
	public List<P2PDataRecFileItem> recFiles = new ArrayList<P2PDataRecFileItem>();
	/**
	 * Parallel to lastProgress by index: startDownload adds to both and removeTask removes the
	 * same index from both, so entry i of one belongs to entry i of the other.
	 */
	public List<DownloadTask> downloadTasks = new CopyOnWriteArrayList<DownloadTask>();
	/** Per download task (same index): its progress at CamRecordView's last timeout check. */
	public List<Integer> lastProgress = new CopyOnWriteArrayList<Integer>();
	/** A local record of the live pictures is being written. */
	public boolean isRecording;
	/** Connect through the relay server. */
	public boolean useRelayLink;

	private final Context context;
	/**
	 * 0 while no link is open; every nvcP2PComm call is made with this handle.
	 */
	private volatile int linkHandle = 0;
	private volatile int linkState = nvcP2PComm.LINK_CLOSED;
	/**
	 * Reset to 0 by connect, so the counts describe the current link only.
	 */
	private volatile int cmdRecvCount, dataRecvCount;
	private volatile int errorCode = ERR_NONE;
	/**
	 * Set when an info or alarm reply arrives after connect; isCfgLoaded needs both.
	 */
	private volatile boolean infoLoaded, alarmLoaded;
	private boolean paramsQueried, timeChecked;
	volatile boolean monitoring;
	private int liveFps;
	/**
	 * The level setAlarmOn turns the alarm back on with; 4 until a level above 0 was seen.
	 */
	private int alarmOnLevel = 4;
	private String snapshotPath;
	private volatile String lanIp = "";
	/** UID and password the link was opened with. */
	private String linkUid = "", linkPwd = "";
	/**
	 * The last rec_list result. It is always replaced as a whole and never changed in place, so a
	 * reader holding it sees a stable list. null means there is no result.
	 */
	private volatile List<P2PDataRecFileItem> foundRecFiles;
	/**
	 * True from startRecSearch until the rec_list reply or stopRecSearch; a rec_list reply while
	 * it is false is dropped.
	 */
	private volatile boolean recSearching;

	public P2PCam(Context context, BeanCam bean) {
		this.context = context;
		this.beanCam = bean;
	}

	// ------------------------------------------------------------------ identity, link, counters

	public int getCamId() {
		return beanCam.getID();
	}

	public BeanCam getCamBean() {
		return beanCam;
	}

	/** A camera added from a search has no name yet: its UID stands for it. */
	public String getName() {
		// An empty bean name falls back to the UID.
		return beanCam.getName().length() > 0 ? beanCam.getName() : beanCam.getUID();
	}

	public String getUID() {
		return beanCam.getUID();
	}

	/** Media of this camera is kept in a folder named after its UID. */
	public String getMediaDirName() {
		return beanCam.getUID();
	}

	public int getLinkHandle() {
		return linkHandle;
	}

	/** 1 direct P2P, 2 relay, 0 no link. */
	public int getLinkMode() {
		return nvcP2PComm.GetLinkMode(linkHandle);
	}

	/** nvcP2PComm.LINK_* state of the link. */
	int linkState() {
		return linkState;
	}

	public boolean isOnline() {
		return linkState == nvcP2PComm.LINK_CONNECTED;
	}

	/** 0 offline or connecting, 1 online, 2 wrong password. */
	public int getConnStatus() {
		if (linkState == nvcP2PComm.LINK_CONNECTED)
			return 1;
		if (linkState == nvcP2PComm.LINK_PWD_ERROR)
			return 2;
		return 0;
	}

	public String getStatusText() {
		// LINK_CLOSED and any other state read as offline.
		switch (linkState) {
		case nvcP2PComm.LINK_CONNECTED:
			return context.getString(R.string.p2p_status_online);
		case nvcP2PComm.LINK_PWD_ERROR:
			return context.getString(R.string.stralm_PwdError);
		case nvcP2PComm.LINK_CONNECTING:
			return context.getString(R.string.str_Cnnting);
		case nvcP2PComm.LINK_NOT_FOUND:
			return context.getString(R.string.p2p_err_notfound);
		default:
			return context.getString(R.string.stralm_CameraOffLine);
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorText() {
		// ERR_OFFLINE and unknown codes share the offline text.
		switch (errorCode) {
		case ERR_NONE:
			return "";
		case ERR_PWD:
			return context.getString(R.string.stralm_PwdError);
		case ERR_NOT_FOUND:
			return context.getString(R.string.p2p_err_notfound);
		case ERR_WIFI:
			return context.getString(R.string.p2p_err_wifi);
		case ERR_TALK:
			return context.getString(R.string.p2p_err_talk);
		case ERR_CMD:
			return context.getString(R.string.p2p_err_cmd);
		default:
			return context.getString(R.string.stralm_CameraOffLine);
		}
	}

	/** Replies and events received on the command link since it was opened. */
	public int getCmdRecvCount() {
		return cmdRecvCount;
	}

	/** Pictures received on the media link since it was opened. */
	public int getDataRecvCount() {
		return dataRecvCount;
	}

	/** Protocol level of the device; below 2 it has no advanced settings. */
	public int getCmdVersion() {
		return devInfo.CmdVersion;
	}

	public int getDevType() {
		return devInfo.DevType;
	}

	public boolean isPlugDevice() {
		return devInfo.DevType == P2PDataDevInfo.TYPE_PLUG;
	}

	public boolean isLightDevice() {
		return devInfo.DevType == P2PDataDevInfo.TYPE_LIGHT;
	}

	/** A device with no picture that is neither plug nor light: it only has a menu. */
	public boolean isNoVideoDevice() {
		// False until the info reply arrived, so a device is not treated as menu-only before its
		// HasVideo is known.
		return infoLoaded && devInfo.HasVideo == 0 && !isPlugDevice() && !isLightDevice();
	}

	public boolean isVideoReady() {
		return isOnline() && infoLoaded && devInfo.HasVideo != 0;
	}

	/** The address the device last answered the LAN search from; "" if it did not. */
	public String getLanIp() {
		return lanIp;
	}

	void setLanIp(String ip) {
		lanIp = ip;
	}

	public boolean isBasicAlarmDevice() {
		return devInfo.BasicAlarm != 0;
	}

	void connect() {
		// Counters and loaded flags start over, so isCfgLoaded and the counts describe this link
		// only; the library's state reports then move linkState on from CONNECTING.
		cmdRecvCount = 0;
		dataRecvCount = 0;
		infoLoaded = false;
		alarmLoaded = false;
		paramsQueried = false;
		linkState = nvcP2PComm.LINK_CONNECTING;
		// Remembered so isLinkOutdated can tell when the bean was edited after this link was
		// opened.
		linkUid = beanCam.getUID();
		linkPwd = beanCam.getPwd();
		linkHandle = nvcP2PComm.Connect(linkUid, linkPwd,
				useRelayLink ? nvcP2PComm.MODE_RELAY : nvcP2PComm.MODE_P2P);
	}

	void disconnect() {
		// The handle is cleared before the library call, so readers of linkHandle stop using it at
		// once; a handle of 0 means there is nothing to close.
		int h = linkHandle;
		linkHandle = 0;
		linkState = nvcP2PComm.LINK_CLOSED;
		isRecording = false;
		monitoring = false;
		if (h != 0)
			nvcP2PComm.Disconnect(h);
	}

	/** The bean's UID or password is not what the link was opened with. */
	boolean isLinkOutdated() {
		return !beanCam.getUID().equals(linkUid) || !beanCam.getPwd().equals(linkPwd);
	}

	/** The live screen keeps its camera: its picture is asked for again once the link is up. */
	public void reconnect() {
		// disconnect clears monitoring, so it is saved and put back; onLinkState then restarts the
		// picture once the new link is up.
		boolean live = monitoring;
		disconnect();
		monitoring = live;
		connect();
	}

	public void switchToRelay() {
		// Kept set, so later connect and reconnect calls also open the link through the relay.
		useRelayLink = true;
		linkState = nvcP2PComm.LINK_CONNECTING;
		nvcP2PComm.SwitchToRelay(linkHandle);
	}

	/** Gives the device a new access password; the caller then saves it on the bean. */
	public boolean setDevPassword(String pwd) {
		String r = send("set_pwd", "Pwd=" + pwd);
		// Success only when the reply's Result line is exactly 0; no reply, or any other value,
		// gives false.
		return r != null && "0".equals(parse(r).get("Result"));
	}

	/** Forgets what was read from the device (a reset device is read again once it connects). */
	void clearState() {
		// New objects rather than cleared fields: anyone still holding the old objects keeps the
		// old values.
		devStatus = new P2PDataDevStatus();
		devInfo = new P2PDataDevInfo();
		alarmCfg = new P2PDataAlarmConfig();
		timeCfg = new P2PDataTimeConfig();
		clockCfg = new P2PDataClockConfig();
		schCfg = new P2PDataSchConfig();
		recFiles.clear();
		foundRecFiles = null;
		timeChecked = false;
		errorCode = ERR_NONE;
	}

	// ------------------------------------------------------------------ what the library reports

	void onLinkState(int state) {
		// Only CONNECTED, PWD_ERROR and NOT_FOUND change errorCode; other states keep the last
		// error.
		linkState = state;
		if (state == nvcP2PComm.LINK_CONNECTED) {
			errorCode = ERR_NONE;
			// Info and status are asked for on every new link, and a camera that was being
			// monitored gets its picture again without the screen asking.
			post("get_info");
			post("get_status");
			if (monitoring)
				startLive();
		} else if (state == nvcP2PComm.LINK_PWD_ERROR) {
			errorCode = ERR_PWD;
		} else if (state == nvcP2PComm.LINK_NOT_FOUND) {
			errorCode = ERR_NOT_FOUND;
		}
	}

	void onData(int len) {
		dataRecvCount++;
	}

	/** Takes a reply or an event of the device; returns what changed (EVT_*). */
	int onReply(String cmd, String reply) {
		// Every reply and event is counted, whether or not its command is known.
		cmdRecvCount++;
		if (cmd.equals("get_info") || cmd.equals("set_info") || cmd.equals("evt_info")) {
			apply(devInfo, reply);
			infoLoaded = true;
			return EVT_CONFIG;
		}
		if (cmd.equals("get_status") || cmd.equals("evt_status")) {
			apply(devStatus, reply);
			return EVT_STATUS;
		}
		if (cmd.equals("evt_led")) {
			apply(devStatus, reply);
			return EVT_LED;
		}
		if (cmd.equals("get_alarm") || cmd.equals("evt_alarm")) {
			apply(alarmCfg, reply);
			alarmLoaded = true;
			return EVT_CONFIG;
		}
		if (cmd.equals("get_time")) {
			apply(timeCfg, reply);
			return EVT_CONFIG;
		}
		if (cmd.equals("get_clock") || cmd.equals("evt_clock")) {
			apply(clockCfg, reply);
			// A get reply counts as a config change; only the device's own clock event is reported
			// as EVT_CLOCK.
			return cmd.equals("evt_clock") ? EVT_CLOCK : EVT_CONFIG;
		}
		if (cmd.equals("get_sch") || cmd.equals("evt_sch")) {
			apply(schCfg, reply);
			return EVT_CONFIG;
		}
		if (cmd.equals("get_wifi")) {
			takeWifiStatus(reply);
			return EVT_STATUS;
		}
		if (cmd.equals("rec_list")) {
			// A reply that comes after stopRecSearch, or without any search, is ignored.
			if (!recSearching)
				return EVT_NONE;
			List<P2PDataRecFileItem> l = new ArrayList<P2PDataRecFileItem>();
			// Each line is one record: the key is its NamePath, and the value is parsed as an
			// integer for the item.
			for (Map.Entry<String, String> e : parse(reply).entrySet())
				l.add(new P2PDataRecFileItem(e.getKey(), Integer.parseInt(e.getValue())));
			// Only stored here; recFiles changes when a screen calls updateRecFiles.
			foundRecFiles = l;
			recSearching = false;
			return EVT_SDCARD;
		}
		if (cmd.equals("evt_sdcard")) {
			// The named record leaves the search result only; recFiles catches up at the next
			// updateRecFiles.
			dropFound(parse(reply).get("Name"));
			return EVT_SDCARD;
		}
		if (cmd.equals("evt_motion")) {
			return EVT_ALARM;
		}
		return EVT_NONE;
	}

	// ------------------------------------------------------------------ talking to the device

	private String send(String cmd, String args) {
		// Blocks for the device's answer. Offline, or no answer, returns null and sets ERR_OFFLINE
		// or ERR_CMD. An answer is counted in cmdRecvCount but leaves errorCode as it was.
		if (!isOnline()) {
			errorCode = ERR_OFFLINE;
			return null;
		}
		String r = nvcP2PComm.SendCmd(linkHandle, cmd, args);
		if (r == null) {
			errorCode = ERR_CMD;
		} else {
			cmdRecvCount++;
		}
		return r;
	}

	private boolean post(String cmd) {
		// The reply, if any, comes later through onReply; nothing is sent while offline.
		return isOnline() && nvcP2PComm.PostCmd(linkHandle, cmd, "");
	}

	/**
	 * Returns true when the device answered, and into has then been updated from that answer.
	 */
	private boolean read(String cmd, Object into) {
		String r = send(cmd, "");
		if (r != null)
			apply(into, r);
		return r != null;
	}

	private boolean setStatus(String args) {
		String r = send("set_status", args);
		if (r != null)
			apply(devStatus, r);
		return r != null;
	}

	private boolean setInfo(String args) {
		String r = send("set_info", args);
		if (r != null)
			apply(devInfo, r);
		return r != null;
	}

	static LinkedHashMap<String, String> parse(String s) {
		LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
		// Lines without '=', or starting with it, are skipped. The value is everything after the
		// first '=', so "Pwd=a=b" gives Pwd -> "a=b". A repeated key keeps its first position with
		// the last value. A null string gives an empty map.
		if (s != null)
			for (String l : s.split("\n")) {
				int eq = l.indexOf('=');
				if (eq > 0)
					m.put(l.substring(0, eq), l.substring(eq + 1));
			}
		return m;
	}

	/** Sets the public fields of target from the reply's keys of the same names. */
	static void apply(Object target, String reply) {
		Map<String, String> m = parse(reply);
		try {
			// Only public fields whose names appear in the reply change; all others keep their
			// values.
			for (Field f : target.getClass().getFields()) {
				String v = m.get(f.getName());
				if (v == null || Modifier.isStatic(f.getModifiers()))
					continue;
				Class<?> t = f.getType();
				// An int field with an empty value becomes 0, while a key absent from the reply
				// leaves the field alone. A byte keeps the low 8 bits (200 becomes -56). A boolean
				// is true for "true" in any case or for "1". A String takes the value as it is.
				// Fields of other types are never set.
				if (t == int.class)
					f.setInt(target, v.length() == 0 ? 0 : Integer.parseInt(v));
				else if (t == byte.class)
					f.setByte(target, (byte) Integer.parseInt(v));
				else if (t == boolean.class)
					f.setBoolean(target, Boolean.parseBoolean(v) || v.equals("1"));
				else if (t == String.class)
					f.set(target, v);
			}
		} catch (IllegalAccessException e) {
			// Access failures are rethrown unchecked, so callers need no catch.
			throw new IllegalStateException(e);
		}
	}

	/** The public fields of src as "Key=value" lines. */
	static String encode(Object src) {
		// Every public instance field is written, so a set command carries the whole object, not
		// just what changed; the line order is whatever getFields returns.
		StringBuilder sb = new StringBuilder();
		try {
			for (Field f : src.getClass().getFields())
				if (!Modifier.isStatic(f.getModifiers()))
					sb.append(f.getName()).append('=').append(f.get(src)).append('\n');
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ device info and status

	/** Reads the device info now. */
	public void refreshDevInfo() {
		// infoLoaded is set only when the device answered.
		if (read("get_info", devInfo))
			infoLoaded = true;
	}

	/** Asks for the device info; devInfo changes when it answers. */
	public void requestDevInfo() {
		post("get_info");
	}

	/** Asks for the video settings of the live picture. */
	public void requestMediaInfo() {
		// The same request as requestDevInfo: the video settings arrive as part of the device
		// info.
		post("get_info");
	}

	/** Asks for info and status again (live screen). */
	public void refreshConfig() {
		post("get_info");
		post("get_status");
	}

	/** Asks for what the settings screens need: info, alarm and schedule. */
	public void queryConfig() {
		post("get_info");
		post("get_alarm");
		post("get_sch");
	}

	public void queryStatus() {
		post("get_status");
	}

	/** Reads the switch, relay and LED state now. */
	public void updateStatus() {
		read("get_status", devStatus);
	}

	/** Asks for all parameters once after connecting (info, status, alarm, time). */
	public void queryDevParams() {
		post("get_info");
		post("get_status");
		post("get_alarm");
		post("get_time");
		// Marked right after asking, not when the answers arrive; it only tells that the questions
		// went out.
		paramsQueried = true;
	}

	public boolean isParamsQueried() {
		return paramsQueried;
	}

	/** Online; asks for the config when it has not arrived yet. */
	public boolean checkCfgReady() {
		// Each call asks again until both the info and the alarm replies have arrived.
		if (isOnline() && !isCfgLoaded()) {
			post("get_info");
			post("get_alarm");
		}
		return isOnline();
	}

	public boolean isCfgLoaded() {
		return infoLoaded && alarmLoaded;
	}

	public boolean isSwitchOn() {
		return devStatus.SwitchOn != 0;
	}

	/** True when the device changed state. */
	public boolean setSwitchOn(boolean on) {
		boolean before = isSwitchOn();
		// True only when the device answered and the switch it reports differs from before. For
		// example, off before and SwitchOn=1 in the reply gives true, while switching an
		// already-on device on gives false.
		return setStatus("SwitchOn=" + (on ? 1 : 0)) && isSwitchOn() != before;
	}

	public void switchDevState() {
		setSwitchOn(!isSwitchOn());
	}

	public void setRelay(int on) {
		setStatus("RelayON=" + on);
	}

	public void setIrLed(int on) {
		setStatus("IRLED_Opened=" + on);
	}

	public boolean setLedPwm0(int on, int value) {
		// value keeps its low 8 bits, so 300 is sent as 44.
		return setStatus("LedPwm0On=" + on + "\nLedPwm0Value=" + (value & 0xff));
	}

	/** 1 = all LEDs off (closed). */
	public void setLedAllSwitch(int closed) {
		setStatus("LEDAllClosed=" + closed);
	}

	public void setSmgOpen(boolean open) {
		setStatus("SMGClosed=" + (open ? 0 : 1));
	}

	/** ES90 lamp: brightness << 8 | warm rate. */
	public void sendLedExtCnt(int value) {
		setStatus("LED_EXTCNT=" + value);
	}

	public boolean setLedRGBW(int rgb, int brightness) {
		// rgb keeps its low 24 bits, so 0xFF112233 is sent as 1122867 (0x112233).
		return setStatus("LED_RGB=" + (rgb & 0xffffff) + "\nLED_BRT=" + brightness);
	}

	public void setPushEnabled(boolean on) {
		setStatus("Push=" + (on ? 1 : 0));
	}

	// ------------------------------------------------------------------ alarm

	/** Reads the alarm config now. */
	public void readAlarmCfg() {
		if (read("get_alarm", alarmCfg))
			alarmLoaded = true;
	}

	/** Asks for the alarm config; alarmCfg changes when it answers. */
	public void requestAlarmCfg() {
		post("get_alarm");
	}

	/** Sends alarmCfg to the device; true when it took it. */
	public boolean submitAlarmCfg() {
		// The whole of alarmCfg is sent, and the device's answer is applied back, so alarmCfg then
		// holds what the device reported.
		String r = send("set_alarm", encode(alarmCfg));
		if (r != null)
			apply(alarmCfg, r);
		return r != null;
	}

	public boolean isAlarmOn() {
		return alarmCfg.MoveDetLevel > 0;
	}

	/** Motion alarm on at the level it had before (4 if none), or off; submitAlarmCfg sends it. */
	public void setAlarmOn(boolean on) {
		// The current level is saved before it is overwritten. At level 3, setAlarmOn(false) saves
		// 3 and sets 0; setAlarmOn(true) then restores 3, because 0 is never saved.
		if (alarmCfg.MoveDetLevel > 0)
			alarmOnLevel = alarmCfg.MoveDetLevel;
		alarmCfg.MoveDetLevel = on ? alarmOnLevel : 0;
	}

	public boolean setAlarmConfig(int moveDetLevel, int alarmInterval, byte pirLevel, int ioInputIdx, boolean alarmOut,
			int voiceLevelIdx, boolean warnTone, boolean email, boolean ftp, int presetIdx, boolean osd,
			boolean reserved, boolean schedule) {
		// Every field is set locally first, and everything goes out in one set_alarm.
		alarmCfg.MoveDetLevel = moveDetLevel;
		alarmCfg.AlarmInterval = alarmInterval;
		alarmCfg.PIRAlmLevel = pirLevel;
		alarmCfg.setAlarmIOSet(ioInputIdx, alarmOut);
		alarmCfg.SetVoicelevelValue(warnTone, voiceLevelIdx);
		alarmCfg.EmailAlarm = email ? 1 : 0;
		alarmCfg.FTPAlarm = ftp ? 1 : 0;
		alarmCfg.PTZPresetCall = presetIdx;
		alarmCfg.setOSDISChecked(osd);
		alarmCfg.AlarmSCH = schedule ? 1 : 0;
		return submitAlarmCfg();
	}

	// ------------------------------------------------------------------ time, clock, schedule

	/** Reads the device time and time zone now. */
	public void readTimeCfg() {
		read("get_time", timeCfg);
	}

	public void saveTimeZone() {
		// Only the time zone is sent; the answer updates timeCfg.
		String r = send("set_time", "TimeZone=" + timeCfg.TimeZone);
		if (r != null)
			apply(timeCfg, r);
	}

	/** Sets the device clock to the phone's local time. */
	public void syncTime() {
		long now = System.currentTimeMillis();
		// Local wall-clock seconds: the zone offset at this instant, daylight saving included, is
		// added to the UTC milliseconds before dividing. For example, 1,000,000,000,000 ms plus
		// 3,600,000 ms gives 1,000,003,600 s.
		long local = (now + TimeZone.getDefault().getOffset(now)) / 1000;
		String r = send("set_time", "TimeV=" + local);
		if (r != null)
			apply(timeCfg, r);
	}

	public void setTimeChecked(boolean checked) {
		// connect leaves this flag alone; only clearState resets it.
		timeChecked = checked;
	}

	public boolean isTimeChecked() {
		return timeChecked;
	}

	/** Reads the alarm clock now (ActiveTime != 0 while it rings). */
	public void readClockCfg() {
		read("get_clock", clockCfg);
	}

	public void stopClockRing() {
		String r = send("stop_clock", "");
		if (r != null)
			apply(clockCfg, r);
	}

	/** Asks for the schedule; schCfg changes when it answers. */
	public void readSchCfg() {
		post("get_sch");
	}

	public boolean setSchCfg(P2PDataSchConfig cfg) {
		// cfg is sent, but schCfg takes the answer, so the caller's object is not changed here.
		String r = send("set_sch", encode(cfg));
		if (r != null)
			apply(schCfg, r);
		return r != null;
	}

	// ------------------------------------------------------------------ Wi-Fi

	private void takeWifiStatus(String reply) {
		String st = parse(reply).get("Status");
		// Any Status other than -1, a missing one included, clears errorCode.
		errorCode = "-1".equals(st) ? ERR_WIFI : ERR_NONE;
	}

	/** Sends the network the camera shall join; true when the camera answered. */
	public boolean setWifiConfig(String ssid, String pwd, int authMode, int encType) {
		String r = send("set_wifi", "Ssid=" + ssid + "\nPwd=" + pwd + "\nAuth=" + authMode + "\nEnc=" + encType);
		if (r != null)
			takeWifiStatus(r);
		return r != null;
	}

	/** Asks how the Wi-Fi setting went; getErrorCode tells when it failed. */
	public void refreshWifiConfigStatus() {
		post("get_wifi");
	}

	// ------------------------------------------------------------------ live media

	/** Reads the video settings and sets the decoder before the picture is asked for. */
	public void prepareMedia() {
		refreshDevInfo();
		// Info is read first and blocks, so the decoder mode, taken from the shared
		// nvcP2PComm.m_nDecodeMode, is set for this handle after the device's video settings are
		// known.
		nvcP2PComm.setP2PDecoderWorkMode(nvcP2PComm.m_nDecodeMode, linkHandle);
	}

	/** Asks the device for its picture (and sound); false when it cannot send one. */
	public boolean requestMedia(boolean video, boolean audio) {
		if (!isOnline())
			return false;
		return nvcP2PComm.StartVideo(linkHandle, video, audio);
	}

	/** The live screen shows this camera from now on. */
	public void beginMonitor() {
		monitoring = true;
	}

	public void setLiveVideo(boolean on) {
		if (on) {
			// Turning on leaves monitoring as it is; turning off clears it, so a later link does
			// not restart the picture, and talk is stopped before the video.
			requestMedia(true, isAudioOn());
		} else {
			monitoring = false;
			if (isTalking())
				nvcP2PComm.StopTalk(linkHandle);
			nvcP2PComm.StopVideo(linkHandle);
		}
	}

	public void prepareLive() {
		prepareMedia();
		// Set after prepareMedia, so a link that comes up later also starts the picture through
		// onLinkState.
		monitoring = true;
	}

	public void startLive() {
		requestMedia(true, isAudioOn());
	}

	/** The frame rate the live screen measures; used for records. */
	public void setLiveFps(int fps) {
		liveFps = fps;
	}

	public boolean setVideoResolution(int width, int height, int mode) {
		return setInfo("vdFrame_Width=" + width + "\nvdFrame_Height=" + height + "\nvdFrame_EncodeModeIdx=" + mode);
	}

	public boolean setVideoSize(int width, int height) {
		return setInfo("vdFrame_Width=" + width + "\nvdFrame_Height=" + height);
	}

	public void setBrightness(int value) {
		setInfo("vdFrame_Brightness=" + value);
	}

	public void setContrast(int value) {
		setInfo("vdFrame_Contrast=" + value);
	}

	/** Turns the picture over: vertical and/or horizontal flip toggled. */
	public void setFlip(boolean vertical, boolean horizontal) {
		// Bit 0 is vertical and bit 1 is horizontal, each toggled from the last known value. For
		// example, Flip 1 with both toggled gives 1^1^2 = 2.
		setInfo("vdFrame_Flip=" + (devInfo.vdFrame_Flip ^ (vertical ? 1 : 0) ^ (horizontal ? 2 : 0)));
	}

	/** 2 up, 3 down, 4 left, 5 right, 10 vertical patrol, 11 horizontal patrol. */
	public void sendPtzCommand(int cmd, int speed) {
		send("ptz", "Cmd=" + cmd + "\nSpeed=" + speed);
	}

	/** Hands the VR view's motion to the device. */
	public void updateMotionParam(Object param) {
		setInfo("VRMotion=" + param);
	}

	public boolean isAudioOn() {
		return nvcP2PComm.IsAudioOn(linkHandle);
	}

	/** listen: the camera's sound to the phone (else the phone's to the camera); on or off. */
	public void setAudio(boolean listen, boolean on) {
		if (listen)
			nvcP2PComm.SetAudio(linkHandle, on);
		else
			setTalking(on);
	}

	public boolean isTalking() {
		return nvcP2PComm.IsTalking(linkHandle);
	}

	/** False (and getErrorText says why) when the device cannot take the phone's sound. */
	public boolean setTalking(boolean on) {
		if (!on) {
			// Stopping always reports success.
			nvcP2PComm.StopTalk(linkHandle);
			return true;
		}
		if (nvcP2PComm.StartTalk(linkHandle))
			return true;
		// The error tells a refusal while online apart from a lost link.
		errorCode = isOnline() ? ERR_TALK : ERR_OFFLINE;
		return false;
	}

	public boolean takeSnapshot(String path) {
		return nvcP2PComm.Snapshot(linkHandle, path);
	}

	/** recMode 1 AVI, 2 MP4 (the file name carries it). A record's start and stop are status changes. */
	public boolean startRecord(String path, int recMode, int fps) {
		// An fps of 0 or less falls back to the rate the live screen measured, which is 0 until
		// setLiveFps is called. The manager is told of the outcome either way.
		isRecording = nvcP2PComm.StartRecord(linkHandle, path, recMode, fps > 0 ? fps : liveFps);
		P2PCamManager.getInstance().onStatus(this);
		return isRecording;
	}

	public void stopRecord() {
		nvcP2PComm.StopRecord(linkHandle);
		isRecording = false;
		P2PCamManager.getInstance().onStatus(this);
	}

	/** The library is writing the record file. */
	public boolean isRecordActive() {
		return nvcP2PComm.IsRecording(linkHandle);
	}

	/** MJPEG devices record AVI; H.264 ones may record MP4. */
	public boolean isAviRecordPreferred() {
		return !devInfo.ISHDH264Device();
	}

	/** The picture shown for this camera in the list. */
	public void setSnapshotPath(String path) {
		snapshotPath = path;
	}

	public void updateLogo(String path) {
		setSnapshotPath(path);
	}

	public String getSnapshotPath() {
		return snapshotPath;
	}

	// ------------------------------------------------------------------ SD-card records

	/** Asks the device for its SD-card records; updateRecFiles shows them once they arrived. */
	public void startRecSearch() {
		recSearching = true; // before asking: the reply may come before post returns
		// If the request could not go out, the search ends at once, so no later reply is taken.
		if (!post("rec_list"))
			recSearching = false;
	}

	public void stopRecSearch() {
		recSearching = false;
	}

	public void clearRecFiles() {
		recFiles.clear();
		foundRecFiles = null;
	}

	/** Shows the records of the last search. */
	public void updateRecFiles() {
		// Read once into a local, so a reply replacing foundRecFiles meanwhile cannot mix two
		// lists. With no result, recFiles stays as it is.
		List<P2PDataRecFileItem> found = foundRecFiles;
		if (found != null) {
			recFiles.clear();
			recFiles.addAll(found);
		}
	}

	public P2PDataRecFileItem getRecFile(int index) {
		return index >= 0 && index < recFiles.size() ? recFiles.get(index) : null;
	}

	/**
	 * Builds a new list instead of removing in place, since readers may still hold the old one.
	 */
	private void dropFound(String namePath) {
		List<P2PDataRecFileItem> found = foundRecFiles;
		if (found == null || namePath == null)
			return;
		List<P2PDataRecFileItem> l = new ArrayList<P2PDataRecFileItem>();
		for (P2PDataRecFileItem it : found)
			if (!it.NamePath.equals(namePath))
				l.add(it);
		foundRecFiles = l;
	}

	/** Deletes a record on the card. */
	public void deleteRecFile(String namePath) {
		String r = send("rec_del", "Name=" + namePath);
		// Acts only on Result 0. Walking backwards lets every matching entry go without skipping
		// the one after a removal.
		if (r != null && "0".equals(parse(r).get("Result"))) {
			dropFound(namePath);
			for (int i = recFiles.size() - 1; i >= 0; i--)
				if (recFiles.get(i).NamePath.equals(namePath))
					recFiles.remove(i);
		}
	}

	/** The running download of that record (its NamePath, or its local file), or null. */
	public DownloadTask findDownload(String key) {
		// Matches either key, so callers may pass the remote NamePath or the local file path.
		for (DownloadTask t : downloadTasks)
			if (t.namePath.equals(key) || t.localPath.equals(key))
				return t;
		return null;
	}

	/** Copies the record to a local file, with a media record (type 2) that turns 1 when done. */
	public boolean startDownload(P2PDataRecFileItem item) {
		// One download per record: a second start for the same NamePath is refused, as is any
		// start while offline.
		if (item == null || !isOnline() || findDownload(item.NamePath) != null)
			return false;
		String name = item.NamePath;
		int dot = name.lastIndexOf('.');
		// The extension is taken only from a dot in the last path part: "/rec/a.mp4" gives ".mp4",
		// while "/rec.d/file" or a name without a dot gives ".avi".
		String ext = dot > name.lastIndexOf('/') ? name.substring(dot) : ".avi";
		String path = new SDCardTool(context).newRecordPath(getMediaDirName(), ext);
		DownloadTask t = new DownloadTask(name, path);
		BeanMediaRec rec = new BeanMediaRec();
		rec.SetupNewRecordAsf(path, beanCam);
		rec.setMediaType(BeanMediaRec.TYPE_DOWNLOAD);
		rec.setStatus(0);
		// The media record and the task exist before the transfer starts, so the first progress
		// report finds them; if the library refuses, both are removed again.
		t.mediaRecId = DBCamStore.getInstance(context).addMediaRec(rec);
		downloadTasks.add(t);
		lastProgress.add(0);
		if (!nvcP2PComm.StartDownload(linkHandle, name, path)) {
			removeTask(t);
			DBCamStore.getInstance(context).deleteMediaRec(t.mediaRecId);
			return false;
		}
		return true;
	}

	/** Stops the download that startDownload began for that NamePath (or local file). */
	public void cancelDownload(String key) {
		DownloadTask t = findDownload(key);
		if (t != null) {
			nvcP2PComm.StopDownload(linkHandle, t.namePath);
			removeTask(t);
		}
	}

	/**
	 * Synchronized so both parallel lists lose the same index together.
	 */
	private synchronized void removeTask(DownloadTask t) {
		int i = downloadTasks.indexOf(t);
		if (i >= 0) {
			downloadTasks.remove(i);
			lastProgress.remove(i);
		}
	}

	/** Progress of a download; returns 1 while running, 2 when it ended. */
	int onDownload(String namePath, int progress, int done) {
		DownloadTask t = findDownload(namePath);
		// 0 means no running task has that NamePath, for example one that was cancelled.
		if (t == null)
			return 0;
		t.progress = progress;
		if (done == 0)
			return 1;
		DBCamStore store = DBCamStore.getInstance(context);
		// done > 0 marks the record finished (status 1) and done < 0 deletes it; with mediaRecId 0
		// the store is not touched. The task is dropped either way.
		if (done > 0 && t.mediaRecId != 0)
			store.setMediaRecStatus(t.mediaRecId, 1);
		else if (t.mediaRecId != 0)
			store.deleteMediaRec(t.mediaRecId);
		removeTask(t);
		return 2;
	}

	// ------------------------------------------------------------------ remote play

	public boolean startRemotePlay(String namePath) {
		// Offline returns false without calling the library.
		return isOnline() && nvcP2PComm.StartPlay(linkHandle, namePath);
	}

	public void pauseRemotePlay(boolean pause) {
		nvcP2PComm.PausePlay(linkHandle, pause);
	}

	public void stopRemotePlay() {
		nvcP2PComm.StopPlay(linkHandle);
	}
}
