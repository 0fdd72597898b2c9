/*
 * Stand-in for the cameras and smart devices (plug, lamps) that the vendor's P2P library reaches.
 * Which devices exist, and the state each starts with, is read from stubs/devices.properties.
 * Each device keeps its own state (password, type and capabilities, switch/relay/LED/lamp values,
 * alarm config, time and clock, Wi-Fi, SD-card files, schedule) and answers commands from it.
 * Addresses are plain strings: nothing here opens a socket.
 */
package com.zenvonia.p2pComm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class StubDevice {

	public static final String AP_IP = "192.168.10.1";
	static final String[] GROUPS = { "info", "status", "alarm", "time", "clock", "sch", "wifi" };

	private static Map<String, StubDevice> devices = null;

	final String uid;
	String pwd;
	/** Address it answers the LAN search from; empty = not on a LAN. */
	String ip;
	final String lanIp;
	final Map<String, LinkedHashMap<String, String>> state = new LinkedHashMap<String, LinkedHashMap<String, String>>();
	/** SD-card records: path -> size in KB. */
	final LinkedHashMap<String, Integer> sdFiles = new LinkedHashMap<String, Integer>();
	/** SD-card records with a bad block (badBlock). */
	final Set<String> badRecords = new HashSet<String>();
	final List<P2PDataWifiApItem> wifiScan = new ArrayList<P2PDataWifiApItem>();
	boolean scanReady = false;
	final int colour;
	private long baseWall;

	private StubDevice(String name, Properties p) {
		uid = p.getProperty(name + ".uid");
		pwd = p.getProperty(name + ".pwd", "");
		ip = p.getProperty(name + ".ip", "");
		lanIp = p.getProperty(name + ".lanip", ip);
		for (String g : GROUPS) {
			LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
			for (String k : p.stringPropertyNames())
				if (k.startsWith("default." + g + "."))
					m.put(k.substring(9 + g.length()), p.getProperty(k));
			for (String k : p.stringPropertyNames())
				if (k.startsWith(name + "." + g + "."))
					m.put(k.substring(name.length() + g.length() + 2), p.getProperty(k));
			state.put(g, m);
		}
		for (String f : p.getProperty(name + ".sd", "").split(",")) {
			int c = f.lastIndexOf(':');
			if (c > 0)
				sdFiles.put(f.substring(0, c), Integer.parseInt(f.substring(c + 1)));
		}
		for (String f : p.getProperty(name + ".wifiscan", "").split(",")) {
			int c = f.lastIndexOf(':');
			if (c > 0)
				wifiScan.add(new P2PDataWifiApItem(f.substring(0, c), Integer.parseInt(f.substring(c + 1))));
		}
		colour = Color.HSVToColor(new float[] { (uid.hashCode() & 0xff) * 360f / 256, 0.5f, 0.6f });
		baseWall = System.currentTimeMillis();
	}

	/** Loads the settings file: from the class path, else stubs/devices.properties. */
	static synchronized Map<String, StubDevice> all() {
		if (devices == null) {
			Properties p = new Properties();
			try {
				InputStream in = StubDevice.class.getResourceAsStream("/devices.properties");
				if (in == null)
					in = new FileInputStream(new File("stubs", "devices.properties"));
				p.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			} catch (IOException e) {
				throw new IllegalStateException("stand-in device settings not found", e);
			}
			devices = new LinkedHashMap<String, StubDevice>();
			for (String name : p.getProperty("devices", "").split(",")) {
				StubDevice d = new StubDevice(name.trim(), p);
				devices.put(d.uid, d);
			}
		}
		return devices;
	}

	static synchronized Collection<StubDevice> list() {
		return new ArrayList<StubDevice>(all().values());
	}

	static synchronized StubDevice find(String uid) {
		return uid == null ? null : all().get(uid);
	}

	/** UID of the camera whose hotspot the phone is joined to; null when none. */
	static volatile String phoneHotspot = null;

	/** Test hook: every device back to the state in the settings file. */
	public static synchronized void reset() {
		devices = null;
		phoneHotspot = null;
	}

	/** Test hook: the phone joins that camera's hotspot (null: leaves it). */
	public static void joinHotspot(String uid) {
		phoneHotspot = uid;
	}

	/** Test hook: the device's alarm clock starts ringing. */
	public static void ringClock(String uid) {
		StubDevice d = find(uid);
		List<String[]> events = new ArrayList<String[]>();
		synchronized (d) {
			d.tick();
			d.state.get("clock").put("ActiveTime", d.get("time", "TimeV"));
			events.add(new String[] { "evt_clock", lines(d.state.get("clock")) });
		}
		nvcP2PComm.sendEvents(uid, events);
	}

	/** Test hook: a bad block on the card: the record cannot be read past its first frame. */
	public static void badBlock(String uid, String namePath) {
		StubDevice d = find(uid);
		synchronized (d) {
			d.badRecords.add(namePath);
		}
	}

	synchronized boolean canRead(String namePath, int frame) {
		return frame == 0 || !badRecords.contains(namePath);
	}

	String get(String group, String key) {
		return state.get(group).get(key);
	}

	int getInt(String group, String key) {
		String v = get(group, key);
		return v == null || v.length() == 0 ? 0 : Integer.parseInt(v);
	}

	boolean isApMode() {
		return AP_IP.equals(ip);
	}

	/** Seconds on the device clock: it runs on from the last time it was set. */
	private void tick() {
		long now = System.currentTimeMillis();
		long t = Long.parseLong(get("time", "TimeV")) + (now - baseWall) / 1000;
		baseWall = now - (now - baseWall) % 1000;
		state.get("time").put("TimeV", Long.toString(t));
	}

	static String lines(Map<String, ?> m) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> e : m.entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		return sb.toString();
	}

	static LinkedHashMap<String, String> parse(String s) {
		LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
		if (s != null)
			for (String l : s.split("\n")) {
				int eq = l.indexOf('=');
				if (eq > 0)
					m.put(l.substring(0, eq), l.substring(eq + 1));
			}
		return m;
	}

	/** What the device is and has (type, capabilities) cannot be set from outside. */
	static boolean writable(String group, String key) {
		if (group.equals("info"))
			return key.startsWith("vdFrame_") || key.equals("VRMotion");
		return !key.startsWith("Cap") && !key.equals("SupportFlags");
	}

	/** Takes only writable keys the group already has; true if a value changed. */
	private boolean merge(String group, Map<String, String> args, List<String> changed) {
		LinkedHashMap<String, String> g = state.get(group);
		for (Map.Entry<String, String> e : args.entrySet())
			if (g.containsKey(e.getKey()) && writable(group, e.getKey()) && !e.getValue().equals(g.get(e.getKey()))) {
				g.put(e.getKey(), e.getValue());
				changed.add(e.getKey());
			}
		return !changed.isEmpty();
	}

	/**
	 * Runs one command and returns the reply (null = not understood). Events the device sends on
	 * its own because of it (name, data) are added to events.
	 */
	synchronized String exec(String cmd, String args, List<String[]> events) {
		LinkedHashMap<String, String> a = parse(args);
		List<String> changed = new ArrayList<String>();
		if (cmd.startsWith("get_") && state.containsKey(cmd.substring(4))) {
			if (cmd.equals("get_time"))
				tick();
			return lines(state.get(cmd.substring(4)));
		}
		if (cmd.equals("set_status")) {
			if (merge("status", a, changed)) {
				events.add(new String[] { "evt_status", lines(state.get("status")) });
				for (String k : changed)
					if (k.contains("LED") || k.contains("Led") || k.contains("SMG")) {
						events.add(new String[] { "evt_led", lines(state.get("status")) });
						break;
					}
			}
			return lines(state.get("status"));
		}
		if (cmd.equals("set_alarm") || cmd.equals("set_info") || cmd.equals("set_sch")) {
			String g = cmd.substring(4);
			if (merge(g, a, changed))
				events.add(new String[] { "evt_" + g, lines(state.get(g)) });
			return lines(state.get(g));
		}
		if (cmd.equals("set_time")) {
			tick();
			merge("time", a, changed);
			return lines(state.get("time"));
		}
		if (cmd.equals("stop_clock")) {
			state.get("clock").put("ActiveTime", "0");
			return lines(state.get("clock"));
		}
		if (cmd.equals("ptz")) {
			// 2 up, 3 down, 4 left, 5 right; 10/11 patrol: the position moves by the speed
			int c = Integer.parseInt(a.get("Cmd")), sp = Integer.parseInt(a.get("Speed"));
			String k = (c == 2 || c == 3 || c == 10) ? "PtzY" : "PtzX";
			int v = getInt("info", k) + ((c == 2 || c == 4) ? -sp : sp);
			state.get("info").put(k, Integer.toString(v));
			return k + "=" + v + "\n";
		}
		if (cmd.equals("set_wifi")) {
			String ssid = a.get("Ssid");
			if (ssid == null || ssid.length() == 0) {
				state.get("wifi").put("Status", "-1");
			} else {
				joinWifi(ssid);
			}
			return lines(state.get("wifi"));
		}
		if (cmd.equals("set_pwd")) {
			String np = a.get("Pwd");
			if (np == null || np.length() == 0)
				return "Result=-1\n";
			pwd = np;
			return "Result=0\n";
		}
		if (cmd.equals("rec_list")) {
			return lines(sdFiles);
		}
		if (cmd.equals("rec_del")) {
			if (sdFiles.remove(a.get("Name")) == null)
				return "Result=-1\n";
			events.add(new String[] { "evt_sdcard", "Name=" + a.get("Name") + "\n" });
			return "Result=0\n";
		}
		return null;
	}

	/** The device joins the network: it leaves its AP and answers the LAN search from its LAN address. */
	synchronized void joinWifi(String ssid) {
		state.get("wifi").put("Ssid", ssid);
		state.get("wifi").put("Status", "3");
		ip = lanIp;
	}

	/** Draws one picture: the device colour, a bar that moves with n, the label and the device clock. */
	synchronized byte[] drawFrame(String label, int n, int w, int h) {
		tick();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(colour);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		int bw = Math.max(4, w / 10);
		int x = (n * 4) % Math.max(1, w - bw);
		c.drawRect(x, h / 2 - 6, x + bw, h / 2 + 6, p);
		p.setTextSize(Math.max(10, h / 12));
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		c.drawText(fmt.format(new Date(Long.parseLong(get("time", "TimeV")) * 1000L)), 4, h - 8, p);
		c.drawText(label + " #" + n, 4, p.getTextSize() + 4, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
		bmp.recycle();
		return out.toByteArray();
	}

	/** Live picture size: the device's video size scaled down to at most 320 wide. */
	int[] liveSize() {
		int w = Math.max(160, getInt("info", "vdFrame_Width"));
		int h = Math.max(120, getInt("info", "vdFrame_Height"));
		int div = (w + 319) / 320;
		return new int[] { w / div, h / div };
	}

	/** Number of frames a record on the card holds (from its size). */
	synchronized int recFrames(String namePath) {
		Integer kb = sdFiles.get(namePath);
		return kb == null ? 0 : Math.max(5, Math.min(30, kb / 64));
	}
}
