package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.StubDevice;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Saves stand-in devices as the app does, starts the P2P layer and opens screens on them. */
public abstract class DeviceScreenTestBase {

	static final String PTZ = "ZVNCAM-000000000001-PTZHDA";
	static final String LAMP = "ZVNLMP-000000000003-ES90PC";
	static final String RGBW = "ZVNLGT-000000000004-RGBWLD";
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

	/** Saves the devices with the default password, starts the layer; the first one once online. */
	P2PCam start(String... uids) {
		for (String uid : uids) {
			BeanCam b = new BeanCam();
			b.setUID(uid);
			b.setName(uid.substring(0, 6));
			b.setPwd("8888");
			DBCamStore.getInstance(ctx).saveCam(b);
		}
		mgr.start(ctx);
		final P2PCam cam = mgr.findDevice(uids[0]);
		waitFor(() -> cam.isOnline() && cam.getCmdRecvCount() >= 2);
		return cam;
	}

	<T extends Activity> ActivityController<T> open(Class<T> cls, P2PCam cam) {
		Intent it = new Intent(ctx, cls);
		it.putExtra("cam", cam.getCamBean());
		return Robolectric.buildActivity(cls, it).setup();
	}

	/** Runs the main looper (timers, posted replies) until cond holds, at most 5 s. */
	static void waitFor(Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 5000;
		try {
			while (!cond.call() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				Thread.sleep(10);
			}
			assertTrue("condition not reached in 5 s", cond.call());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
