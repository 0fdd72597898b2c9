/*
 * Smart-plug screen that turns the base timer off and refreshes only when told. It asks for status
 * once on open and draws what it has. updateCamStatus sends MSG_REFRESH only for this screen's
 * camera, and each message runs onRefresh once: it pulls status and redraws. A switch tap goes to
 * the device and redraws at once when the switch took.
 */
package com.zenvonia.BaseESNApp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCamManager;

/**
 * The smart plug: its state and an on/off switch. The camera list hands on status changes through
 * updateCamStatus(index).
 */
public class PlugMacinActivity extends DeviceActivity implements View.OnClickListener {

	/**
	 * Set once the views exist and cleared in onDestroy, so the list gets null while the screen is
	 * not usable.
	 */
	private static PlugMacinActivity instance = null;

	public static PlugMacinActivity getInstance() {
		return instance;
	}

	private TextView stateLabel;
	private Button switchButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setDeviceContent and before onResume, so the base never starts its timer and
		// MSG_REFRESH is not reposted.
		polling = false;
		setDeviceContent(R.layout.activity_plug_macin, R.id.lbPlugTitle, 0, R.id.btnPlugBack);
		if (camera != null)
			camera.queryStatus();

		stateLabel = (TextView) findViewById(R.id.lbPlugState);
		switchButton = (Button) findViewById(R.id.btnPlugSwitch);
		switchButton.setOnClickListener(this);
		refreshUi();
		instance = this;
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	void onRefresh() {
		if (camera != null)
			camera.updateStatus();
		refreshUi();
	}

	/**
	 * Called by the camera list when the camera at index (a P2PCamManager index) changed; only this
	 * screen's camera refreshes it, on the main thread.
	 */
	public void updateCamStatus(int index) {
		// Compares camera objects by identity, so changes to other cameras are ignored; sending
		// through the handler moves the refresh onto the main thread from any caller.
		if (camera != null && P2PCamManager.getInstance().getCam(index) == camera)
			handler.sendEmptyMessage(MSG_REFRESH);
	}

	@Override
	public void onClick(View v) {
		if (v == switchButton && camera != null) {
			// Like the list's toggle: only an online plug is switched, and the screen is redrawn
			// when the switch took.
			if (!camera.isOnline()) {
				Toast.makeText(this, R.string.stralm_CameraOffLine, Toast.LENGTH_SHORT).show();
			} else if (camera.setSwitchOn(!camera.isSwitchOn())) {
				refreshUi();
			}
		}
	}

	void refreshUi() {
		if (camera == null || !camera.isOnline()) {
			stateLabel.setText(R.string.str_plug_offline);
			stateLabel.setBackgroundColor(Color.GRAY);
			switchButton.setText(R.string.str_plug_turn_on);
			// An offline plug keeps the switch enabled so a tap shows the offline toast; with no
			// camera the switch is disabled.
			switchButton.setEnabled(camera != null);
			return;
		}
		boolean on = camera.isSwitchOn();
		stateLabel.setText(on ? R.string.str_plug_on : R.string.str_plug_off);
		stateLabel.setBackgroundColor(on ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0x61, 0x61, 0x61));
		switchButton.setText(on ? R.string.str_plug_turn_off : R.string.str_plug_turn_on);
		switchButton.setEnabled(true);
	}
}
