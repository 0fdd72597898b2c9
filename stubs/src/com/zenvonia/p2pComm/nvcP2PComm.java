/*
 * Stand-in for the vendor's native P2P library (nvcP2PComm, a JNI facade in the real product).
 * Plain Java, all static. It reaches the stand-in devices of StubDevice (stubs/devices.properties):
 * connect by UID and password, commands and replies, LAN search, Wi-Fi smart config, the camera's
 * Wi-Fi scan, live frames (small JPEGs drawn on the spot), snapshot, record files (a simple
 * container of JPEG frames), SD-card download and remote play, talk and audio. Like the native
 * library it calls the app back on its own worker thread, through the one Callback registered.
 * Addresses are strings only; nothing opens a socket.
 */
package com.zenvonia.p2pComm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class nvcP2PComm {

	/** Link states reported through Callback.onLinkState. */
	public static final int LINK_CLOSED = 0, LINK_CONNECTING = 1, LINK_PWD_ERROR = 2, LINK_NOT_FOUND = 3,
			LINK_CONNECTED = 4;
	/** Link modes: direct P2P or through the relay server. */
	public static final int MODE_P2P = 1, MODE_RELAY = 2;

	/** Video decode mode of the app: 1 = pictures (JPEG), 2 = OpenGL. */
	public static int m_nDecodeMode = 1;

	/** What the library calls, on its worker thread. */
	public interface Callback {
		void onLinkState(int handle, int state);

		/** Reply to PostCmd (cmd = the command) or an event the device sent (cmd = "evt_..."). */
		void onCmdReply(int handle, String cmd, String reply);

		/** mode 1 = JPEG picture in data. */
		void onVideoFrame(int handle, int frameNo, int tick, int width, int height, int mode, byte[] data);

		/** The device's picture sent once a link is up. */
		void onImage(int handle, byte[] jpeg);

		/** lan != 0: found on the LAN; lanAddr is ip as an int (first byte lowest). */
		void onSearchResult(String uid, String ip, int lanAddr, int lan);

		void onApWifiList(List<P2PDataWifiApItem> list);

		/** done: 0 running, 1 finished, -1 failed. */
		void onDownload(int handle, String namePath, int progress, int done);

		void onPlayFrame(int handle, byte[] jpeg);

		void onPlayEnd(int handle);
	}

	static class Link {
		final int handle;
		final String uid, pwd;
		int mode, state = LINK_CONNECTING, decodeMode = 1, frameNo = 0;
		boolean audio, talking, talkMode, playPaused;
		byte[] lastFrame;
		DataOutputStream rec;
		ScheduledFuture<?> video, play;
		final Map<String, Download> downloads = new HashMap<String, Download>();

		Link(int handle, String uid, String pwd, int mode) {
			this.handle = handle;
			this.uid = uid;
			this.pwd = pwd;
			this.mode = mode;
		}

		StubDevice device() {
			return state == LINK_CONNECTED ? StubDevice.find(uid) : null;
		}
	}

	private static Callback callback;
	private static final Map<Integer, Link> links = new HashMap<Integer, Link>();
	private static int nextHandle = 1;
	private static int wifiCfgStatus = 0;
	private static final Map<Integer, DataInputStream> recFiles = new HashMap<Integer, DataInputStream>();
	private static int nextRecFile = 1;

	private static final ScheduledExecutorService worker = Executors
			.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "nvcP2PComm");
					t.setDaemon(true);
					return t;
				}
			});

	static void post(long delayMs, final Runnable r) {
		worker.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					r.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	private static ScheduledFuture<?> repeat(long periodMs, final Runnable r) {
		return worker.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					r.run();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, periodMs, periodMs, TimeUnit.MILLISECONDS);
	}

	private static synchronized Link link(int handle) {
		return links.get(handle);
	}

	public static synchronized void SetCallback(Callback cb) {
		callback = cb;
	}

	private static synchronized Callback cb() {
		return callback;
	}

	// ------------------------------------------------------------------ links and commands

	/** Opens a link to the device with that UID; its state comes through onLinkState. */
	public static int Connect(String uid, String pwd, int mode) {
		final Link l;
		synchronized (nvcP2PComm.class) {
			l = new Link(nextHandle++, uid, pwd, mode);
			links.put(l.handle, l);
		}
		post(0, new Runnable() {
			@Override
			public void run() {
				if (link(l.handle) != l)
					return;
				Callback c = cb();
				if (c != null)
					c.onLinkState(l.handle, LINK_CONNECTING);
			}
		});
		post(50, new Runnable() {
			@Override
			public void run() {
				openLink(l);
			}
		});
		return l.handle;
	}

	private static void openLink(Link l) {
		if (link(l.handle) != l)
			return;
		StubDevice d = StubDevice.find(l.uid);
		l.state = d == null ? LINK_NOT_FOUND : (d.pwd.equals(l.pwd) ? LINK_CONNECTED : LINK_PWD_ERROR);
		Callback c = cb();
		if (c == null)
			return;
		c.onLinkState(l.handle, l.state);
		if (l.state == LINK_CONNECTED && d.getInt("info", "HasVideo") != 0) {
			int[] sz = d.liveSize();
			c.onImage(l.handle, d.drawFrame(d.uid, 0, sz[0], sz[1]));
		}
	}

	public static void Disconnect(int handle) {
		Link l;
		synchronized (nvcP2PComm.class) {
			l = links.remove(handle);
		}
		if (l != null) {
			if (l.video != null)
				l.video.cancel(false);
			StopRecordOf(l);
			if (l.play != null)
				l.play.cancel(false);
			synchronized (l.downloads) {
				for (Download dl : l.downloads.values())
					dl.stop();
			}
		}
	}

	public static int GetLinkMode(int handle) {
		Link l = link(handle);
		return l == null ? 0 : l.mode;
	}

	/** Re-opens the link through the relay server. */
	public static void SwitchToRelay(int handle) {
		final Link l = link(handle);
		if (l == null)
			return;
		l.mode = MODE_RELAY;
		l.state = LINK_CONNECTING;
		post(50, new Runnable() {
			@Override
			public void run() {
				openLink(l);
			}
		});
	}

	static void sendEvents(String uid, List<String[]> events) {
		final List<Integer> handles = new ArrayList<Integer>();
		synchronized (nvcP2PComm.class) {
			for (Link l : links.values())
				if (l.uid.equals(uid) && l.state == LINK_CONNECTED)
					handles.add(l.handle);
		}
		final StubDevice d = StubDevice.find(uid);
		for (final String[] e : events)
			post(0, new Runnable() {
				@Override
				public void run() {
					// a config event carries the state the device has when it goes out, as a push does
					String g = e[0].equals("evt_led") ? "status" : e[0].substring(4), data = e[1];
					synchronized (d) {
						if (d.state.containsKey(g))
							data = StubDevice.lines(d.state.get(g));
					}
					Callback c = cb();
					for (int h : handles)
						if (c != null && link(h) != null)
							c.onCmdReply(h, e[0], data);
				}
			});
	}

	/** Sends a command and waits for the reply ("Key=value" lines); null when the link is down. */
	public static String SendCmd(int handle, String cmd, String args) {
		Link l = link(handle);
		StubDevice d = l == null ? null : l.device();
		if (d == null)
			return null;
		List<String[]> events = new ArrayList<String[]>();
		String reply = d.exec(cmd, args, events);
		sendEvents(d.uid, events);
		return reply;
	}

	/** Sends a command; the reply comes through onCmdReply. False when the link is down. */
	public static boolean PostCmd(final int handle, final String cmd, final String args) {
		Link l = link(handle);
		if (l == null || l.device() == null)
			return false;
		post(0, new Runnable() {
			@Override
			public void run() {
				String reply = SendCmd(handle, cmd, args);
				Callback c = cb();
				if (reply != null && c != null)
					c.onCmdReply(handle, cmd, reply);
			}
		});
		return true;
	}

	// ------------------------------------------------------------------ search and Wi-Fi setup

	static int ipToInt(String ip) {
		String[] p = ip.split("\\.");
		int v = 0;
		for (int i = 0; i < p.length && i < 4; i++)
			v |= (Integer.parseInt(p[i]) & 0xff) << (8 * i);
		return v;
	}

	/**
	 * LAN search: every device on a LAN (or on its own AP) answers through onSearchResult; one on its
	 * own AP answers as a LAN device (lan 1) only while the phone is on its hotspot.
	 */
	public static void StartSehP2PDeviceStatus() {
		post(20, new Runnable() {
			@Override
			public void run() {
				Callback c = cb();
				for (StubDevice d : StubDevice.list()) {
					String ip;
					synchronized (d) {
						ip = d.ip;
					}
					if (c != null && ip.length() > 0)
						c.onSearchResult(d.uid, ip, ipToInt(ip), d.isApMode() && !d.uid.equals(StubDevice.phoneHotspot) ? 0 : 1);
				}
			}
		});
	}

	/** Smart config: a device waiting on its AP (the one with that UID) takes the network settings. */
	public static void StartWIFIConfig(final String ssid, String pwd, final String uid, int a, int b, int c) {
		synchronized (nvcP2PComm.class) {
			wifiCfgStatus = 1;
		}
		post(200, new Runnable() {
			@Override
			public void run() {
				for (StubDevice d : StubDevice.list())
					if (d.isApMode() && (uid == null || uid.length() == 0 || uid.equals(d.uid))
							&& ssid != null && ssid.length() > 0) {
						d.joinWifi(ssid);
						synchronized (nvcP2PComm.class) {
							if (wifiCfgStatus == 1)
								wifiCfgStatus = 3;
						}
					}
			}
		});
	}

	public static synchronized void StopWIFIConfig() {
		wifiCfgStatus = 0;
	}

	/** 0 idle, 1 sending, 3 a camera took the settings. */
	public static synchronized int GetWIFIConfigStatus() {
		return wifiCfgStatus;
	}

	/** Asks the camera on its AP to scan for Wi-Fi networks. */
	public static void DevAPWifiInforScan() {
		post(100, new Runnable() {
			@Override
			public void run() {
				for (StubDevice d : StubDevice.list())
					if (d.isApMode())
						synchronized (d) {
							d.scanReady = true;
						}
			}
		});
	}

	/** Reads the scan of the camera on its AP; the list comes through onApWifiList when ready. */
	public static void DevAPWifiInforDoRead() {
		post(0, new Runnable() {
			@Override
			public void run() {
				for (StubDevice d : StubDevice.list()) {
					List<P2PDataWifiApItem> l;
					synchronized (d) {
						if (!d.isApMode() || !d.scanReady)
							continue;
						l = new ArrayList<P2PDataWifiApItem>(d.wifiScan);
					}
					Callback c = cb();
					if (c != null)
						c.onApWifiList(l);
					return;
				}
			}
		});
	}

	public static void setP2PDecoderWorkMode(int mode, int handle) {
		Link l = link(handle);
		if (l != null)
			l.decodeMode = mode;
	}

	// ------------------------------------------------------------------ live media

	public static boolean StartVideo(final int handle, boolean video, boolean audio) {
		final Link l = link(handle);
		final StubDevice d = l == null ? null : l.device();
		if (d == null || d.getInt("info", "HasVideo") == 0)
			return false;
		l.audio = audio && d.getInt("info", "HasAudio") != 0;
		if (video && l.video == null) {
			int fps = Math.max(1, Math.min(10, d.getInt("info", "vdFrame_Fps")));
			l.video = repeat(1000 / fps, new Runnable() {
				@Override
				public void run() {
					int[] sz = d.liveSize();
					byte[] jpg = d.drawFrame(d.uid, ++l.frameNo, sz[0], sz[1]);
					l.lastFrame = jpg;
					synchronized (l) {
						if (l.rec != null)
							try {
								l.rec.writeInt(jpg.length);
								l.rec.write(jpg);
							} catch (IOException e) {
								StopRecordOf(l);
							}
					}
					Callback c = cb();
					if (c != null && link(handle) == l)
						c.onVideoFrame(handle, l.frameNo, (int) (System.currentTimeMillis() & 0x7fffffff), sz[0], sz[1], 1, jpg);
				}
			});
		}
		return true;
	}

	public static void StopVideo(int handle) {
		Link l = link(handle);
		if (l != null && l.video != null) {
			l.video.cancel(false);
			l.video = null;
		}
	}

	/** Writes the current picture as a JPEG file. */
	public static boolean Snapshot(int handle, String path) {
		Link l = link(handle);
		StubDevice d = l == null ? null : l.device();
		if (d == null || d.getInt("info", "HasVideo") == 0)
			return false;
		byte[] jpg = l.lastFrame;
		if (jpg == null) {
			int[] sz = d.liveSize();
			jpg = d.drawFrame(d.uid, l.frameNo, sz[0], sz[1]);
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(jpg);
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static final int REC_MAGIC = 0x4e564352; // "NVCR"

	/** Records the live pictures of the link into a file (a container of JPEG frames). */
	public static boolean StartRecord(int handle, String path, int mode, int fps) {
		Link l = link(handle);
		if (l == null || l.device() == null)
			return false;
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
			out.writeInt(REC_MAGIC);
			out.writeInt(fps);
			synchronized (l) {
				StopRecordOf(l);
				if (l.lastFrame != null) {
					out.writeInt(l.lastFrame.length);
					out.write(l.lastFrame);
				}
				l.rec = out;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void StopRecordOf(Link l) {
		synchronized (l) {
			if (l.rec != null)
				try {
					l.rec.close();
				} catch (IOException e) {
				}
			l.rec = null;
		}
	}

	public static void StopRecord(int handle) {
		Link l = link(handle);
		if (l != null)
			StopRecordOf(l);
	}

	public static boolean IsRecording(int handle) {
		Link l = link(handle);
		if (l == null)
			return false;
		synchronized (l) {
			return l.rec != null;
		}
	}

	/** Opens a record file for local play; a handle, or -1. */
	public static int OpenRecFile(String path) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(path));
			if (in.readInt() != REC_MAGIC) {
				in.close();
				return -1;
			}
			in.readInt();
			synchronized (recFiles) {
				recFiles.put(nextRecFile, in);
				return nextRecFile++;
			}
		} catch (IOException e) {
			return -1;
		}
	}

	/** The next JPEG frame, null at the end. */
	public static byte[] ReadRecFrame(int handle) {
		DataInputStream in;
		synchronized (recFiles) {
			in = recFiles.get(handle);
		}
		if (in == null)
			return null;
		try {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			return b;
		} catch (IOException e) {
			return null;
		}
	}

	public static void CloseRecFile(int handle) {
		DataInputStream in;
		synchronized (recFiles) {
			in = recFiles.remove(handle);
		}
		if (in != null)
			try {
				in.close();
			} catch (IOException e) {
			}
	}

	// ------------------------------------------------------------------ audio and talk

	public static boolean SetAudio(int handle, boolean on) {
		Link l = link(handle);
		StubDevice d = l == null ? null : l.device();
		if (d == null || d.getInt("info", "HasAudio") == 0)
			return false;
		l.audio = on;
		return true;
	}

	public static boolean IsAudioOn(int handle) {
		Link l = link(handle);
		return l != null && l.audio;
	}

	public static boolean StartTalk(int handle) {
		Link l = link(handle);
		StubDevice d = l == null ? null : l.device();
		if (d == null || d.getInt("info", "HasAudio") == 0)
			return false;
		l.talking = true;
		return true;
	}

	public static void StopTalk(int handle) {
		Link l = link(handle);
		if (l != null)
			l.talking = false;
	}

	public static boolean IsTalking(int handle) {
		Link l = link(handle);
		return l != null && l.talking;
	}

	/** The phone's audio on the link: true = talking (microphone), false = listening (speaker). */
	public static void SetTalkMode(int handle, boolean talk) {
		Link l = link(handle);
		if (l != null)
			l.talkMode = talk;
	}

	public static boolean GetTalkMode(int handle) {
		Link l = link(handle);
		return l != null && l.talkMode;
	}

	// ------------------------------------------------------------------ SD-card records

	private static byte[] recFrame(StubDevice d, String namePath, int i) {
		return d.drawFrame(namePath.substring(namePath.lastIndexOf('/') + 1), i, 160, 120);
	}

	static class Download {
		ScheduledFuture<?> task;
		DataOutputStream out;
		String localPath;

		/** Stops it; the unfinished file is removed. */
		void stop() {
			task.cancel(false);
			post(0, new Runnable() {
				@Override
				public void run() {
					try {
						out.close();
					} catch (IOException e) {
					}
					new File(localPath).delete();
				}
			});
		}
	}

	/** Copies an SD-card record into a local file; progress comes through onDownload. */
	public static boolean StartDownload(final int handle, final String namePath, final String localPath) {
		final Link l = link(handle);
		final StubDevice d = l == null ? null : l.device();
		if (d == null || d.recFrames(namePath) == 0 || l.downloads.containsKey(namePath))
			return false;
		final int n = d.recFrames(namePath);
		final Download dl = new Download();
		dl.localPath = localPath;
		try {
			dl.out = new DataOutputStream(new FileOutputStream(localPath));
			dl.out.writeInt(REC_MAGIC);
			dl.out.writeInt(10);
		} catch (IOException e) {
			return false;
		}
		final int[] i = { 0 };
		synchronized (l.downloads) {
			l.downloads.put(namePath, dl);
			dl.task = repeat(30, new Runnable() {
				@Override
				public void run() {
					if (!d.canRead(namePath, i[0]))
						return; // a bad block: the download stalls
					int done = 0;
					try {
						byte[] f = recFrame(d, namePath, i[0]++);
						dl.out.writeInt(f.length);
						dl.out.write(f);
						if (i[0] == n) {
							dl.out.close();
							done = 1;
						}
					} catch (IOException e) {
						done = -1;
					}
					if (done != 0) {
						dl.task.cancel(false);
						synchronized (l.downloads) {
							l.downloads.remove(namePath);
						}
					}
					Callback c = cb();
					if (c != null)
						c.onDownload(handle, namePath, i[0] * 100 / n, done);
				}
			});
		}
		return true;
	}

	/** Stops a download; the partial file is removed. */
	public static void StopDownload(int handle, String namePath) {
		Link l = link(handle);
		if (l == null)
			return;
		Download dl;
		synchronized (l.downloads) {
			dl = l.downloads.remove(namePath);
		}
		if (dl != null)
			dl.stop();
	}

	/** Plays an SD-card record: frames through onPlayFrame, then onPlayEnd. */
	public static boolean StartPlay(final int handle, final String namePath) {
		final Link l = link(handle);
		final StubDevice d = l == null ? null : l.device();
		if (d == null || d.recFrames(namePath) == 0)
			return false;
		StopPlay(handle);
		final int n = d.recFrames(namePath);
		final int[] i = { 0 };
		l.playPaused = false;
		l.play = repeat(100, new Runnable() {
			@Override
			public void run() {
				if (l.playPaused)
					return;
				Callback c = cb();
				if (i[0] < n) {
					byte[] f = recFrame(d, namePath, i[0]++);
					if (c != null)
						c.onPlayFrame(handle, f);
				} else {
					l.play.cancel(false);
					if (c != null)
						c.onPlayEnd(handle);
				}
			}
		});
		return true;
	}

	public static void PausePlay(int handle, boolean pause) {
		Link l = link(handle);
		if (l != null)
			l.playPaused = pause;
	}

	public static void StopPlay(int handle) {
		Link l = link(handle);
		if (l != null && l.play != null) {
			l.play.cancel(false);
			l.play = null;
		}
	}
}
