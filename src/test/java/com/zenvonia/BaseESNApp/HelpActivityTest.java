/*
 * Checks that HelpActivity loads the asset page named by its title_help extra into its WebView,
 * for both Wi-Fi setup help pages, and that each page ships as a non-empty file.
 */
package com.zenvonia.BaseESNApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zenvonia.iMiniCam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void showsTheAssetPageWifiSetupNames() {
		for (String page : new String[] { "wifisetup_ap_notfound.html", "wifisetup_ap_notchecked.html" }) {
			Intent it = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
			it.putExtra("title_help", page);
			HelpActivity act = Robolectric.buildActivity(HelpActivity.class, it).setup().get();
			WebView web = (WebView) act.findViewById(R.id.webHelp);
			assertEquals("file:///android_asset/" + page, shadowOf(web).getLastLoadedUrl());
			// File.length gives 0 for a missing file, so this fails when the WebView is pointed at
			// a page the app does not contain; the path is relative to the directory the tests run
			// in.
			assertTrue(page, new File("src/main/assets", page).length() > 0);
		}
	}
}
