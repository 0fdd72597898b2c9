/*
 * Tests the player screen that plays the record named in its "file" extra. One test records a few
 * frames of a PTZ camera's live view through the library. It then steps the player through play,
 * pause, end and replay by reading the status label. The label ends in the number of frames shown,
 * which frames() parses. The other test checks that a file holding no record is refused with a
 * message.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AsfPlayerActivityTest extends DeviceScreenTestBase {

	/**
	 * Builds the player and runs it through create, start and resume, with the path in the "file"
	 * extra.
	 */
	AsfPlayerActivity openFile(String path) {
		Intent it = new Intent(ctx, AsfPlayerActivity.class);
		it.putExtra("file", path);
		return Robolectric.buildActivity(AsfPlayerActivity.class, it).setup().get();
	}

	static String status(AsfPlayerActivity act) {
		return ((TextView) act.findViewById(R.id.lbPlayStatus)).getText().toString();
	}

	/**
	 * Takes the text after the last space; for example, "Playing  12" gives 12. A status with no
	 * trailing number, such as the error text, makes parseInt throw.
	 */
	static int frames(AsfPlayerActivity act) {
		String s = status(act);
		return Integer.parseInt(s.substring(s.lastIndexOf(' ') + 1));
	}

	@Test
	public void localRecordPlaysPausesAndEnds() throws Exception {
		// a record of the live view, written by the library
		P2PCam cam = start(PTZ);
		cam.prepareMedia();
		assertTrue(cam.requestMedia(true, false));
		cam.beginMonitor();
		File rec = new File(ctx.getFilesDir(), "live.avi");
		assertTrue(cam.startRecord(rec.getPath(), 1, 10));
		// Waiting until five more data frames arrive than at the start means the record holds at
		// least five frames, which the end check below relies on.
		int at = cam.getDataRecvCount();
		waitFor(() -> cam.getDataRecvCount() >= at + 5);
		cam.stopRecord();
		cam.setLiveVideo(false);

		AsfPlayerActivity act = openFile(rec.getPath());
		TextView button = (TextView) act.findViewById(R.id.btnPlayPause);
		assertEquals("Pause", button.getText().toString());
		// Two frame intervals of the paused main looper let the play timer show at least two
		// frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * AsfPlayerActivity.FRAME_INTERVAL));
		assertTrue(status(act).startsWith("Playing"));
		int shown = frames(act);
		assertTrue(shown >= 2);

		button.performClick(); // pause: no more frames
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// While paused, the label keeps the count from the moment of the pause, after two spaces.
		// A full second of idle must not raise it.
		assertEquals("Paused  " + shown, status(act));

		button.performClick(); // on to the end
		waitFor(() -> status(act).startsWith("End"));
		assertTrue(frames(act) >= 5);
		assertEquals("Play", button.getText().toString());

		// After the end the button reads Play, so this click restarts from the first frame.
		button.performClick(); // again from the start
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Playing  1", status(act));
	}

	@Test
	public void aFileThatIsNoRecordIsNotPlayed() throws Exception {
		File bad = new File(ctx.getFilesDir(), "bad.avi");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			out.write("not a record".getBytes());
		}
		AsfPlayerActivity act = openFile(bad.getPath());
		assertEquals("The record cannot be played", status(act));
		assertEquals("Play", ((TextView) act.findViewById(R.id.btnPlayPause)).getText().toString());
	}
}
