/*
 * Runs the whole app inside Robolectric with native graphics, so that a screen can really be
 * drawn. Three cameras are saved first. MainActivity is then launched, and the list tab's activity
 * is built from the tab's own intent. A latch holds the library back until both screens exist. The
 * main looper is then pumped together with real time. Afterwards the list's view is moved under
 * the tabs, and the decor view is laid out, printed and drawn to a PNG.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PTestBase;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, lets it run a few seconds against the stand-in devices, prints the texts on
 * screen and the cameras' clocks and saves a screenshot to target/app-run.png. Run it with: mvn -B test -Dtest=AppRun
 * Robolectric's TabHost starts no tab screen, so the list tab's screen is started from the tab's intent, as the
 * tab host does on a phone, and shown under the tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends P2PTestBase {

	/**
	 * Prints results instead of asserting them. It fails only if a step throws, such as a missing
	 * tab tag, a view cast or the file write.
	 */
	@Test
	public void run() throws Exception {
		// cameras a user saved earlier (the list's add screens save them the same way)
		String[][] cams = { { "Front door", "ZVNCAM-000000000001-PTZHDA" }, { "Hall lamp", "ZVNLMP-000000000003-ES90PC" },
				{ "Kettle plug", "ZVNPLG-000000000005-PLUGEE" } };
		// Each bean gets a name, a UID and the password 8888. They are saved before either
		// activity is built, so the screens created below start with these three cameras in the
		// store.
		for (String[] c : cams) {
			BeanCam cam = new BeanCam();
			cam.setName(c[0]);
			cam.setUID(c[1]);
			cam.setPwd("8888");
			DBCamStore.getInstance(RuntimeEnvironment.getApplication()).saveCam(cam);
		}
		// ACTION_MAIN with CATEGORY_LAUNCHER, aimed at MainActivity, makes the intent look like
		// the one a home screen sends.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.zenvonia.iMiniCam", MainActivity.class.getName());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone has its storage
		CountDownLatch link = holdLibrary(); // a P2P link takes a moment: the tab host creates the list first
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// The shadow of the tab host finds the spec by its tag, cam_list. Its shadow then yields
		// the content intent that a device's tab host would start.
		TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag("cam_list");
		Intent tab = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
		Activity list = Robolectric.buildActivity(CamListActivity.class, tab).setup().get();
		// Counted down only after both activities are set up, so the library's link work starts
		// with the list already created.
		link.countDown();
		// Thirty rounds, each a 100 ms real sleep followed by a 100 ms idle of the paused main
		// looper. That gives about 3 s for the library's threads and 3 s of posted UI work.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		for (int i = 0; i < mgr.getCamCount(); i++) {
			P2PCam cam = mgr.getCam(i);
			// readTimeCfg fills timeCfg from the device. TimeV is in seconds, hence the factor
			// 1000 for Date. For example, a TimeV of 60 prints one minute past the epoch.
			cam.readTimeCfg();
			System.out.println(cam.getName() + " clock: " + new Date(cam.timeCfg.TimeV * 1000L));
		}
		// the list's content goes into the tab content, as the tab host puts it
		View content = ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) content.getParent()).removeView(content);
		((ViewGroup) main.findViewById(android.R.id.tabcontent)).addView(content,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The bitmap below has the same 480x800 size, so the exact measure and layout make the
		// drawing fill it. The view must already have been moved into the tab content, because a
		// view can have only one parent.
		View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// Walks down from the decor view, adding one space of indent per level.
		printTexts(root, "");
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// A relative path is resolved against the working directory. Under Maven this is the
		// project root, so the file lands in target.
		File out = new File("target/app-run.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screenshot: " + out.getAbsolutePath());
	}

	/**
	 * Depth-first walk. A hidden view is skipped together with its whole subtree. Each TextView
	 * with non-empty text prints at the current indent, and a Button is a TextView, so button
	 * labels print too. Children are visited in order, each with one more space of indent.
	 */
	private static void printTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i), indent + " ");
	}
}
