/*
 * Shared setup for the P2P tests. Before each test it clears the static instance field of each
 * listed screen class, resets the simulated devices to their settings file and takes the
 * P2PCamManager singleton, and after each test it stops the manager. Tests save cameras into
 * DBCamStore with save or start, then wait with waitFor, which runs the main looper while it polls
 * so that callbacks posted there are delivered. drain and holdLibrary rely on the library's single
 * worker thread: a task posted there runs only after what was queued before it, and a blocked task
 * holds back everything queued after it.
 */
package com.zenvonia.p2pComm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Saves cameras as the app does and starts the P2P layer over the stand-in devices. */
public abstract class P2PTestBase {

	/**
	 * Each UID must name a device in the device settings file, since the library looks devices up
	 * by UID and reports any other as not found.
	 */
	public static final String PTZ = "ZVNCAM-000000000001-PTZHDA";
	public static final String VRCAM = "ZVNCAM-000000000002-VRCAMB";
	public static final String LAMP = "ZVNLMP-000000000003-ES90PC";
	public static final String RGBW = "ZVNLGT-000000000004-RGBWLD";
	public static final String PLUG = "ZVNPLG-000000000005-PLUGEE";
	public static final String PWDCAM = "ZVNCAM-000000000006-PWDCAM";
	public static final String APCAM = "ZVNCAM-000000000007-APCAMG";

	/** The screens the layer hands events to; a screen left open by an earlier test is forgotten. */
	private static final String[] SCREENS = { "com.zenvonia.BaseESNApp.CamListActivity",
			"com.zenvonia.BaseESNApp.CamRecordView", "com.zenvonia.BaseESNApp.CamSnapshotView",
			"com.zenvonia.BaseESNApp.LampES90Activity", "com.zenvonia.BaseESNApp.WIFISetupActivity",
			"com.zenvonia.BaseESNApp.MainActivity", "com.zenvonia.BaseESNApp.CamSehActivity",
			"com.zenvonia.BaseESNApp.CamShow4Activity", "com.zenvonia.BaseESNApp.PlugMacinActivity",
			"com.zenvonia.BaseESNApp.AsfPlayerActivity", "com.zenvonia.BaseESNApp.CamAddTipsActivity",
			"com.zenvonia.iMiniCam.CamListActivity", "com.zenvonia.iMiniCam.CamLiveActivity",
			"com.zenvonia.iMiniCam.CamCfgAlarmActivity" };

	protected Context ctx;
	protected P2PCamManager mgr;

	@Before
	public void setUpLayer() throws Exception {
		// Each class must declare a static field named instance. Otherwise Class.forName or
		// getDeclaredField throws and setup fails.
		for (String name : SCREENS) {
			Field f = Class.forName(name).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// After reset the next lookup reloads every device, so changes such as a password set by
		// an earlier test are undone.
		StubDevice.reset();
		ctx = RuntimeEnvironment.getApplication();
		mgr = P2PCamManager.getInstance();
	}

	@After
	public void stopLayer() {
		// getInstance returns the same manager in every test, so each test stops it here.
		mgr.stop();
	}

	/** Saves the cameras as the app does (the default password "8888"; the VR camera's own). */
	protected void save(String... uids) {
		for (String uid : uids) {
			BeanCam b = new BeanCam();
			b.setUID(uid);
			// The first six characters of the UID serve as the name, and only VRCAM gets a
			// password other than the default.
			b.setName(uid.substring(0, 6));
			b.setPwd(uid.equals(VRCAM) ? "123456" : "8888");
			// The rows go straight into the store, not through the manager, so the manager sees
			// them only when start runs it.
			DBCamStore.getInstance(ctx).saveCam(b);
		}
	}

	/** Saves the cameras and starts the manager; returns the first one. */
	protected P2PCam start(String... uids) {
		save(uids);
		mgr.start(ctx);
		// Gives null when no UIDs are passed.
		return uids.length > 0 ? mgr.findDevice(uids[0]) : null;
	}

	/** A started camera once it is online and its info has arrived. */
	protected P2PCam online(String uid) {
		final P2PCam cam = mgr.findDevice(uid);
		// A command version above 0 and at least two replies mean the device info has arrived, not
		// just the link.
		waitFor(() -> cam.isOnline() && cam.getCmdVersion() > 0 && cam.getCmdRecvCount() >= 2);
		return cam;
	}

	/** Waits until the library has sent every reply and event that is due now (they come in order). */
	protected static void drain() {
		final CountDownLatch done = new CountDownLatch(1);
		// A task posted with no delay runs after every task already due, so the latch drops once
		// those replies are out; tasks scheduled later, such as a link opening 50 ms on, are not
		// covered.
		nvcP2PComm.post(0, done::countDown);
		try {
			assertTrue(done.await(20, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Holds the library back, as a P2P link takes a moment to come up on a phone, until the latch is counted down;
	 * what the screens start meanwhile is answered after that.
	 */
	protected static CountDownLatch holdLibrary() {
		final CountDownLatch go = new CountDownLatch(1);
		// This task holds the only worker thread, so nothing posted after it runs until the latch
		// is counted down or 20 s pass.
		nvcP2PComm.post(0, () -> {
			try {
				go.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return go;
	}

	/**
	 * Polls for up to 20 s, idling the main looper and sleeping 10 ms each round. A last call
	 * after the loop produces the failure message, and any exception from the condition fails the
	 * test as an AssertionError.
	 */
	protected static void waitFor(Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!cond.call() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("condition not reached in 20 s", cond.call());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
