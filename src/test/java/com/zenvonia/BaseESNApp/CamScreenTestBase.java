package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.StubDevice;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Saved cameras and the P2P layer over the stand-in devices, as MainActivity starts them. */
public abstract class CamScreenTestBase {

	static final String PTZ = "ZVNCAM-000000000001-PTZHDA";
	static final String VRCAM = "ZVNCAM-000000000002-VRCAMB";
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

	/** Saves the cameras (the VR camera with its own password, the rest with "8888") and starts. */
	void start(String... uids) {
		save(uids);
		mgr.start(ctx);
	}

	void save(String... uids) {
		for (String uid : uids) {
			BeanCam b = new BeanCam();
			b.setUID(uid);
			b.setName(uid.substring(0, 6));
			if (uid.equals(VRCAM))
				b.setPwd("123456");
			DBCamStore.getInstance(ctx).saveCam(b);
		}
	}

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
