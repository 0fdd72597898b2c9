/*
 * Guides the user onto the camera's access point before AP-mode Wi-Fi setup, with a shortcut to
 * the phone's Wi-Fi settings.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zenvonia.iMiniCam.R;

/**
 * Tells the user to join the camera's own Wi-Fi: one button opens the phone's Wi-Fi settings, the
 * other goes on to Wi-Fi setup in AP mode.
 */
public class CamAPCnntTipActivity extends Activity implements View.OnClickListener {

	private Button wifiSettingsButton, nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_ap_cnnt_tip);

		wifiSettingsButton = (Button) findViewById(R.id.btnWifiSettings);
		nextButton = (Button) findViewById(R.id.btnNext);
		wifiSettingsButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view == wifiSettingsButton) {
			// This screen stays open beneath the settings, so the user comes back to it after
			// joining the camera's network.
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		} else if (view == nextButton) {
			Intent it = new Intent(this, WIFISetupActivity.class);
			// The flag puts WIFISetupActivity into AP mode; finishing here keeps Back from the
			// setup screen off this tip.
			it.putExtra("is_add_ap", true);
			startActivity(it);
			finish();
		}
	}
}
