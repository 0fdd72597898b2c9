/*
 * Keeps the app's live camera links in one process-wide object. start builds one P2PCam per stored
 * BeanCam and connects it, and saveCam and deleteCam keep the list and DBCamStore in step. The
 * library reports through the nvcP2PComm.Callback methods, each of which maps the link handle back
 * to a P2PCam and lets the camera update itself. The event then goes to whichever screens
 * currently exist, found through their static getInstance(). Screens address cameras by position
 * in the list, and the AP-adding flag ties setApCamAdding, saveCam and onLinkState together.
 */
package com.zenvonia.p2pComm;

import android.content.Context;

import com.zenvonia.BaseESNApp.AsfPlayerActivity;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.CamRecordView;
import com.zenvonia.BaseESNApp.CamSehActivity;
import com.zenvonia.BaseESNApp.CamShow4Activity;
import com.zenvonia.BaseESNApp.LampES90Activity;
import com.zenvonia.BaseESNApp.SehDevList;
import com.zenvonia.BaseESNApp.WIFISetupActivity;
import com.zenvonia.iMiniCam.CamCfgAlarmActivity;
import com.zenvonia.iMiniCam.CamLiveActivity;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one P2PCam per camera saved in DBCamStore (in saved order), connects them through
 * nvcP2PComm and takes what the library reports (on its worker thread), keeping each camera's
 * state current.
 */
public class P2PCamManager implements nvcP2PComm.Callback {

	/**
	 * Created on the first getInstance call. That method is synchronized, so two threads cannot
	 * each build a manager that registers itself with nvcP2PComm.
	 */
	private static P2PCamManager instance = null;

	public static synchronized P2PCamManager getInstance() {
		if (instance == null)
			instance = new P2PCamManager();
		return instance;
	}

	/** The Wi-Fi networks the camera on the phone's AP sees (its last scan). */
	public List<P2PDataWifiApItem> apWifiList = new ArrayList<P2PDataWifiApItem>();

	/**
	 * Copy-on-write, so callbacks on the worker thread can iterate while the UI thread adds or
	 * removes cameras; each loop sees a snapshot. A camera's position here is the index the list
	 * screens use.
	 */
	private final List<P2PCam> cams = new CopyOnWriteArrayList<P2PCam>();
	/**
	 * Set by start. Before that store() falls back to DBCamStore.getInstance() without a context.
	 */
	private Context context = null;
	/**
	 * True between setApCamAdding(true) and the AP camera's first connect; saveCam reads it to
	 * pick out the next new camera.
	 */
	private boolean apCamAdding = false;
	/**
	 * The new camera created while apCamAdding was set. It is cleared when its link connects or
	 * when adding is switched off.
	 */
	private P2PCam apCam = null;

	private P2PCamManager() {
		// Registers this manager with nvcP2PComm once, when the singleton is first made.
		nvcP2PComm.SetCallback(this);
	}

	private DBCamStore store() {
		return context != null ? DBCamStore.getInstance(context) : DBCamStore.getInstance();
	}

	/** Loads the saved cameras, one P2PCam each, and connects them. */
	public void start(Context ctx) {
		// Calling start again first drops the old links, so cameras are neither duplicated nor
		// left connected.
		stop();
		// Holds the application context rather than the caller's, so the singleton does not keep a
		// screen alive.
		context = ctx.getApplicationContext();
		for (BeanCam bean : store().loadCams()) {
			P2PCam cam = new P2PCam(context, bean);
			cams.add(cam);
			cam.connect();
		}
	}

	/** Disconnects all cameras. */
	public void stop() {
		for (P2PCam cam : cams)
			cam.disconnect();
		cams.clear();
	}

	public int getCamCount() {
		return cams.size();
	}

	public P2PCam getCam(int index) {
		// An out-of-range index gives null instead of throwing, for example -1 from indexOf on a
		// removed camera.
		return index >= 0 && index < cams.size() ? cams.get(index) : null;
	}

	public P2PCam getCamera(int camId) {
		// Linear scan that returns the first camera with that id, or null.
		for (P2PCam cam : cams)
			if (cam.getCamId() == camId)
				return cam;
		return null;
	}

	public P2PCam findDevice(String uid) {
		// Case-sensitive here, unlike isUidExists: "abc" and "ABC" count as one UID there but
		// differ here.
		for (P2PCam cam : cams)
			if (cam.getUID().equals(uid))
				return cam;
		return null;
	}

	/** Another camera (not exceptCamId) already has that UID. */
	public boolean isUidExists(String uid, int exceptCamId) {
		// Passing the edited camera's own id lets it keep its UID. For a new camera, 0 excludes
		// nothing, because saved cameras carry nonzero ids.
		for (P2PCam cam : cams)
			if (cam.getCamId() != exceptCamId && cam.getUID().equalsIgnoreCase(uid))
				return true;
		return false;
	}

	/**
	 * Adds a new camera (DBCamStore gives it its id) and connects it, or saves an edited one and
	 * connects it again when it is offline or its UID or password changed.
	 */
	public void saveCam(BeanCam bean) {
		// Decided before store().saveCam, which gives a new bean its id. A bean with id 0 is
		// always treated as new.
		P2PCam cam = bean.getID() == 0 ? null : getCamera(bean.getID());
		store().saveCam(bean);
		if (cam == null) {
			cam = new P2PCam(context, bean);
			cams.add(cam);
			// Only a newly created camera can become apCam, so editing an existing camera during
			// adding does not trigger the clock sync.
			if (apCamAdding)
				apCam = cam;
		} else {
			// The new bean replaces the old one, so the reconnect below uses the new UID and
			// password.
			cam.beanCam = bean;
			// An online camera whose link is not outdated keeps its link. Any other camera falls
			// through to reconnect.
			if (cam.isOnline() && !cam.isLinkOutdated())
				return;
		}
		cam.reconnect();
	}

	public void deleteCam(P2PCam cam) {
		if (cam == null)
			return;
		// Disconnects first, then drops the camera from the list and the store. Cameras after it
		// move down one index.
		cam.disconnect();
		cams.remove(cam);
		store().deleteCam(cam.getCamId());
	}

	/** Forgets what was read from the device and connects again. */
	public void resetDevice(P2PCam cam) {
		if (cam == null)
			return;
		// State is cleared before reconnecting, so values from the old link cannot outlive the new
		// connect.
		cam.clearState();
		cam.reconnect();
	}

	/**
	 * The next camera saved is the one the phone reaches on the camera's own AP: its clock is set
	 * from the phone once it connects.
	 */
	public void setApCamAdding(boolean adding) {
		apCamAdding = adding;
		// Switching adding off also forgets apCam, so a later connect of that camera does not set
		// its clock.
		if (!adding)
			apCam = null;
	}

	/** The camera the live screen shows. */
	P2PCam liveCam() {
		// Returns the first camera with monitoring set, or null when none is shown.
		for (P2PCam cam : cams)
			if (cam.monitoring)
				return cam;
		return null;
	}

	private P2PCam byHandle(int handle) {
		// Handle 0 returns null at once, so a camera whose getLinkHandle() is 0 never matches.
		if (handle == 0)
			return null;
		for (P2PCam cam : cams)
			if (cam.getLinkHandle() == handle)
				return cam;
		return null;
	}

	// ------------------------------------------------------------------ nvcP2PComm.Callback

	@Override
	public void onLinkState(int handle, int state) {
		P2PCam cam = byHandle(handle);
		if (cam == null)
			return;
		// The camera records the new state first, so onStatus below reads the updated linkState().
		cam.onLinkState(state);
		// Runs only for the AP camera and only on connect. It sets the device clock from the phone
		// and marks it checked; clearing the flag stops it from repeating.
		if (state == nvcP2PComm.LINK_CONNECTED && cam == apCam) {
			cam.syncTime();
			cam.setTimeChecked(true);
			setApCamAdding(false);
		}
		// Every link change reaches the screens, AP camera or not.
		onStatus(cam);
	}

	@Override
	public void onCmdReply(int handle, String cmd, String reply) {
		P2PCam cam = byHandle(handle);
		if (cam == null)
			return;
		// onReply parses the reply and returns which kind of data changed. Any other result is
		// dropped.
		switch (cam.onReply(cmd, reply)) {
		case P2PCam.EVT_STATUS:
			onStatus(cam);
			break;
		case P2PCam.EVT_LED:
			onLed(cam);
			break;
		case P2PCam.EVT_CONFIG:
			onConfig(cam);
			break;
		case P2PCam.EVT_SDCARD:
			onSdCard(cam);
			break;
		case P2PCam.EVT_CLOCK:
			onClock(cam);
			break;
		case P2PCam.EVT_ALARM:
			onAlarm(cam);
			break;
		default:
			break;
		}
	}

	@Override
	public void onVideoFrame(int handle, int frameNo, int tick, int width, int height, int mode, byte[] data) {
		P2PCam cam = byHandle(handle);
		if (cam == null)
			return;
		// Counts the bytes on the camera before handing the frame on.
		cam.onData(data.length);
		onFrame(cam, frameNo, tick, width, height, mode, data);
	}

	@Override
	public void onImage(int handle, byte[] jpeg) {
		P2PCam cam = byHandle(handle);
		if (cam == null)
			return;
		cam.onData(jpeg.length);
		onImage(cam, jpeg);
	}

	@Override
	public void onSearchResult(String uid, String ip, int lanAddr, int lan) {
		// A known UID gets its LAN address updated. Unknown UIDs still reach the search screens.
		P2PCam cam = findDevice(uid);
		if (cam != null)
			cam.setLanIp(ip);
		onSehItem(uid, ip, lanAddr, lan);
	}

	@Override
	public void onApWifiList(List<P2PDataWifiApItem> list) {
		// Replaced with a fresh copy rather than filled in place, so a screen still holding the
		// previous list keeps a stable one.
		apWifiList = new ArrayList<P2PDataWifiApItem>(list);
		onWifiList();
	}

	@Override
	public void onDownload(int handle, String namePath, int progress, int done) {
		P2PCam cam = byHandle(handle);
		if (cam == null)
			return;
		// cam.onDownload returns 0 when there is nothing to show; any other code goes to the
		// record view.
		int code = cam.onDownload(namePath, progress, done);
		if (code != 0)
			onDownload(cam, code);
	}

	@Override
	public void onPlayFrame(int handle, byte[] jpeg) {
		P2PCam cam = byHandle(handle);
		if (cam != null)
			onPlayFrame(cam, jpeg);
	}

	@Override
	public void onPlayEnd(int handle) {
		P2PCam cam = byHandle(handle);
		if (cam != null)
			onPlayEnd(cam);
	}

	// ------------------------------------------------------------------ events for the screens
	// (called on the library's worker thread; cams.indexOf(cam) is the list index)

	/**
	 * Link state (cam.linkState(): nvcP2PComm.LINK_*, 4 = connected) or switch/relay/Wi-Fi state
	 * changed. Takers: both lists (onCamStatusChanged / onCamEvent(index, LINK_CONNECTED) once online;
	 * postCamStatus), CamLiveActivity.onLinkStateChanged(handle, state) and onCamStatusUpdate(handle),
	 * LampES90Activity.onDeviceStatus(camId). A record's start or stop (P2PCam) comes here too.
	 */
	void onStatus(P2PCam cam) {
		// indexOf gives -1 if the camera was removed meanwhile, and that -1 is passed on
		// unchanged.
		int index = cams.indexOf(cam);
		CamListActivity list = CamListActivity.getInstance();
		if (list != null) {
			list.onCamStatusChanged(index);
			// Plug devices get no alarm refresh.
			if (!cam.isPlugDevice())
				list.sendAlarmRefresh(index, 0);
			// Sent on every status event while the camera is online, not only on the transition.
			if (cam.isOnline())
				list.onCamEvent(index, nvcP2PComm.LINK_CONNECTED);
		}
		com.zenvonia.iMiniCam.CamListActivity miniList = com.zenvonia.iMiniCam.CamListActivity.getInstance();
		if (miniList != null)
			miniList.postCamStatus(index, cam.linkState());
		CamLiveActivity live = CamLiveActivity.getInstance();
		if (live != null) {
			live.onLinkStateChanged(cam.getLinkHandle(), cam.linkState());
			live.onCamStatusUpdate(cam.getLinkHandle());
		}
		LampES90Activity lamp = LampES90Activity.getInstance();
		if (lamp != null)
			lamp.onDeviceStatus(cam.getCamId());
	}

	/** The device reported an alarm (CamListActivity.sendAlarmRefresh(index, 1)). */
	private void onAlarm(P2PCam cam) {
		CamListActivity list = CamListActivity.getInstance();
		if (list != null)
			list.sendAlarmRefresh(cams.indexOf(cam), 1);
	}

	/** A live picture (mode 1 = JPEG): CamLiveActivity.onVideoFrame(handle, ...) while cam.monitoring. */
	private void onFrame(P2PCam cam, int frameNo, int tick, int width, int height, int mode, byte[] data) {
		CamLiveActivity live = CamLiveActivity.getInstance();
		// The live screen only gets frames from the monitored camera. CamShow4Activity below gets
		// every camera's frames, keyed by camId.
		if (live != null && cam.monitoring) {
			// The IOException from the live screen is printed here, so it does not propagate into
			// the library's callback.
			try {
				live.onVideoFrame(cam.getLinkHandle(), frameNo, tick, width, height, mode, data, data.length, null, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		CamShow4Activity show4 = CamShow4Activity.getInstance();
		if (show4 != null)
			show4.onVideoFrame(cam.getCamId(), data);
	}

	/** The device's picture, sent once the link is up: the list's logo (onRecvImage, postFrameData). */
	private void onImage(P2PCam cam, byte[] jpeg) {
		int index = cams.indexOf(cam);
		CamListActivity list = CamListActivity.getInstance();
		if (list != null)
			list.onRecvImage(index, 0, jpeg);
		com.zenvonia.iMiniCam.CamListActivity miniList = com.zenvonia.iMiniCam.CamListActivity.getInstance();
		if (miniList != null)
			miniList.postFrameData(index, 0, jpeg);
	}

	/**
	 * LAN search answer; lan == 0 for a camera answering from its own AP (1 while the phone is on
	 * its hotspot). Takers:
	 * SehDevList.addDev(uid, ip) gives the index for onSehItemFound(uid, index, lan) (lists,
	 * CamSehActivity), postUidReceived; WIFISetupActivity.onDeviceFound(uid, lanAddr).
	 */
	private void onSehItem(String uid, String ip, int lanAddr, int lan) {
		// SehDevList.addDev supplies the index that every search screen below receives.
		int index = SehDevList.addDev(uid, ip);
		CamListActivity list = CamListActivity.getInstance();
		if (list != null)
			list.onSehItemFound(uid, index, lan);
		CamSehActivity seh = CamSehActivity.getInstance();
		if (seh != null)
			seh.onSehItemFound(uid, index, lan);
		com.zenvonia.iMiniCam.CamListActivity miniList = com.zenvonia.iMiniCam.CamListActivity.getInstance();
		if (miniList != null)
			miniList.postUidReceived(uid, index, lan);
		WIFISetupActivity wifiSetup = WIFISetupActivity.getInstance();
		if (wifiSetup != null)
			wifiSetup.onDeviceFound(uid, lanAddr);
	}

	/** apWifiList holds the AP camera's scan (WIFISetupActivity.onWifiListReady). */
	private void onWifiList() {
		WIFISetupActivity wifiSetup = WIFISetupActivity.getInstance();
		if (wifiSetup != null)
			wifiSetup.onWifiListReady();
	}

	/** SD-card records found or changed (CamRecordView.onSdCardRecordChanged(camId)). */
	private void onSdCard(P2PCam cam) {
		CamRecordView records = CamRecordView.getInstance();
		if (records != null)
			records.onSdCardRecordChanged(cam.getCamId());
	}

	/** Download progress: code 1 running, 2 ended (CamRecordView.throttleRefresh(camId, code)). */
	private void onDownload(P2PCam cam, int code) {
		CamRecordView records = CamRecordView.getInstance();
		if (records != null)
			records.throttleRefresh(cam.getCamId(), code);
	}

	/** The alarm clock rings (CamListActivity.sendClockMsg(index)). */
	private void onClock(P2PCam cam) {
		CamListActivity list = CamListActivity.getInstance();
		if (list != null)
			list.sendClockMsg(cams.indexOf(cam));
	}

	/** Info, alarm, time or schedule config arrived (CamCfgAlarmActivity.onConfigUpdated(camId)). */
	private void onConfig(P2PCam cam) {
		CamCfgAlarmActivity alarmScreen = CamCfgAlarmActivity.getInstance();
		if (alarmScreen != null)
			alarmScreen.onConfigUpdated(cam.getCamId());
	}

	/** LED state changed (CamLiveActivity.onCamLedChanged(handle)). */
	private void onLed(P2PCam cam) {
		CamLiveActivity live = CamLiveActivity.getInstance();
		if (live != null)
			live.onCamLedChanged(cam.getLinkHandle());
	}

	/** A remote-play picture (AsfPlayerActivity.onPlayFrame(camId, jpeg)). */
	private void onPlayFrame(P2PCam cam, byte[] jpeg) {
		AsfPlayerActivity player = AsfPlayerActivity.getInstance();
		if (player != null)
			player.onPlayFrame(cam.getCamId(), jpeg);
	}

	/** Remote play reached the end (AsfPlayerActivity.onPlayEnd(camId)). */
	private void onPlayEnd(P2PCam cam) {
		AsfPlayerActivity player = AsfPlayerActivity.getInstance();
		if (player != null)
			player.onPlayEnd(cam.getCamId());
	}
}
