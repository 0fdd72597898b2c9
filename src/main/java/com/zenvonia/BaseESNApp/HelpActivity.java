/*
 * Loads an HTML page from the app's assets, named by the "title_help" extra, into a WebView; the
 * Back button closes the screen.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.zenvonia.iMiniCam.R;

/**
 * Shows a help page from the app's assets; the extra "title_help" is its file name, e.g.
 * "wifisetup_ap_notfound.html".
 */
public class HelpActivity extends Activity implements View.OnClickListener {

	/**
	 * Prefix for asset files; the page name from the extra is appended to it.
	 */
	static final String ASSET_URL = "file:///android_asset/";

	private WebView helpView;
	private Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, where a window feature has to be requested.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);

		helpView = (WebView) findViewById(R.id.webHelp);
		backButton = (Button) findViewById(R.id.btnHelpBack);
		backButton.setOnClickListener(this);

		String page = getIntent().getStringExtra("title_help");
		// Without the extra, the WebView stays empty.
		if (page != null)
			helpView.loadUrl(ASSET_URL + page);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton)
			finish();
	}
}
