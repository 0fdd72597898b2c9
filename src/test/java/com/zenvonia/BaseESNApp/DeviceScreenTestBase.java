/*
 * Base for screen tests of a single device. start saves the given UIDs and starts the P2P layer
 * through P2PTestBase, then blocks until the first device is online and has received at least two
 * commands. open launches a screen with that device's bean in the cam extra, and waitFor pumps the
 * main looper until a condition holds or 5 s pass.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PTestBase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Saves stand-in devices as the app does, starts the P2P layer and opens screens on them. */
public abstract class DeviceScreenTestBase extends P2PTestBase {

	/** Saves the devices, starts the layer; the first one once online. */
	@Override
	protected P2PCam start(String... uids) {
		final P2PCam cam = super.start(uids);
		waitFor(() -> cam.isOnline() && cam.getCmdRecvCount() >= 2);
		return cam;
	}

	<T extends Activity> ActivityController<T> open(Class<T> cls, P2PCam cam) {
		Intent it = new Intent(ctx, cls);
		it.putExtra("cam", cam.getCamBean());
		return Robolectric.buildActivity(cls, it).setup();
	}

	/** Runs the main looper (timers, posted replies) until cond holds, at most 5 s. */
	protected static void waitFor(Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 5000;
		try {
			while (!cond.call() && System.currentTimeMillis() < end) {
				// Each round moves the looper clock 100 ms so timers and posted replies run, and
				// sleeps briefly in real time so background threads can answer.
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				Thread.sleep(10);
			}
			// The condition is checked once more after the loop, so one that turns true at the
			// deadline still passes.
			assertTrue("condition not reached in 5 s", cond.call());
		} catch (Exception e) {
			// Exceptions from the condition or the sleep are wrapped; the AssertionError from
			// assertTrue is an Error, not an Exception, so it passes through unwrapped.
			throw new AssertionError(e);
		}
	}
}
