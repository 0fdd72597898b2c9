package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * The smart plug: its state and an on/off switch. The camera list hands on status changes through
 * updateCamStatus(index).
 */
public class PlugMacinActivity extends Activity implements View.OnClickListener {

	/**
	 * Set once the views exist and cleared in onDestroy, so the list gets null while the screen is
	 * not usable.
	 */
	private static PlugMacinActivity instance = null;

	public static PlugMacinActivity getInstance() {
		return instance;
	}

	private static final int MSG_REFRESH = 1;

	private TextView titleLabel;
	private TextView stateLabel;
	private Button switchButton;
	private Button backButton;
	private BeanCam cam = null;
	/** Null when the bean's id is 0 or no camera has it; every action then does nothing. */
	private P2PCam camera = null;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				if (camera != null)
					camera.updateStatus();
				refreshUi();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_plug_macin);

		cam = (BeanCam) getIntent().getSerializableExtra("cam");
		if (cam != null && cam.getID() != 0)
			camera = P2PCamManager.getInstance().getCamera(cam.getID());
		if (camera != null)
			camera.queryStatus();

		titleLabel = (TextView) findViewById(R.id.lbPlugTitle);
		stateLabel = (TextView) findViewById(R.id.lbPlugState);
		switchButton = (Button) findViewById(R.id.btnPlugSwitch);
		backButton = (Button) findViewById(R.id.btnPlugBack);
		switchButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		if (cam != null)
			titleLabel.setText(cam.getName());
		refreshUi();
		instance = this;
	}

	@Override
	protected void onDestroy() {
		instance = null;
		handler.removeMessages(MSG_REFRESH);
		super.onDestroy();
	}

	/**
	 * Called by the camera list when the camera at index (a P2PCamManager index) changed; only this
	 * screen's camera refreshes it, on the main thread.
	 */
	public void updateCamStatus(int index) {
		if (camera != null && P2PCamManager.getInstance().getCam(index) == camera)
			handler.sendEmptyMessage(MSG_REFRESH);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == switchButton && camera != null) {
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
