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

import java.util.concurrent.Callable;

/** Saves cameras as the app does and starts the P2P layer over the stand-in devices. */
public abstract class P2PTestBase {

	static final String PTZ = "ZVNCAM-000000000001-PTZHDA";
	static final String PWDCAM = "ZVNCAM-000000000006-PWDCAM";
	static final String APCAM = "ZVNCAM-000000000007-APCAMG";
	static final String LAMP = "ZVNLMP-000000000003-ES90PC";
	static final String PLUG = "ZVNPLG-000000000005-PLUGEE";

	Context ctx;
	P2PCamManager mgr;

	@Before
	public void setUpLayer() {
		StubDevice.reset();
		ctx = RuntimeEnvironment.getApplication();
		mgr = P2PCamManager.getInstance();
	}

	@After
	public void stopLayer() {
		mgr.stop();
	}

	/** Saves cameras with the app's default password "8888" and starts the manager. */
	void start(String... uids) {
		for (String uid : uids) {
			BeanCam b = new BeanCam();
			b.setUID(uid);
			b.setName(uid.substring(0, 6));
			b.setPwd("8888");
			DBCamStore.getInstance(ctx).saveCam(b);
		}
		mgr.start(ctx);
	}

	/** A started camera once it is online and its info has arrived. */
	P2PCam online(String uid) {
		final P2PCam cam = mgr.findDevice(uid);
		waitFor(() -> cam.isOnline() && cam.getCmdVersion() > 0 && cam.getCmdRecvCount() >= 2);
		return cam;
	}

	static void waitFor(Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 5000;
		try {
			while (!cond.call() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("condition not reached in 5 s", cond.call());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
