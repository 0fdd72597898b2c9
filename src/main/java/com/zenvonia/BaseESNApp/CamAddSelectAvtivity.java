/*
 * Offers the ways to add a camera and starts the chosen screen; two of the buttons open the same
 * Wi-Fi setup screen, with and without the AP-mode flag.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * The ways to add a camera: Wi-Fi setup, add in AP mode, LAN search, or by UID / QR code.
 */
public class CamAddSelectAvtivity extends Activity implements View.OnClickListener {

	private Button wifiSetupButton, apModeButton, sehButton, uidButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_add_select);

		wifiSetupButton = (Button) findViewById(R.id.btnAddWifiSetup);
		apModeButton = (Button) findViewById(R.id.btnAddApMode);
		sehButton = (Button) findViewById(R.id.btnAddSeh);
		uidButton = (Button) findViewById(R.id.btnAddUid);
		wifiSetupButton.setOnClickListener(this);
		apModeButton.setOnClickListener(this);
		sehButton.setOnClickListener(this);
		uidButton.setOnClickListener(this);
	}

	/**
	 * The chosen screen takes over; Back from it returns to the list.
	 */
	@Override
	public void onClick(View view) {
		// it stays null for any view that is not one of the four buttons, and then nothing starts.
		Intent it = null;
		if (view == wifiSetupButton) {
			it = new Intent(this, WIFISetupActivity.class);
		} else if (view == apModeButton) {
			it = new Intent(this, WIFISetupActivity.class);
			// The same screen as plain Wi-Fi setup, switched to AP mode by this extra.
			it.putExtra("is_add_ap", true);
		} else if (view == sehButton) {
			it = new Intent(this, CamSehActivity.class);
		} else if (view == uidButton) {
			it = new Intent(this, CamDetailActivity.class);
			// An empty BeanCam goes in, which CamDetailActivity edits as a new camera when its id
			// is 0.
			it.putExtra("cam", new BeanCam());
		}
		if (it != null) {
			startActivity(it);
			finish();
		}
	}
}
