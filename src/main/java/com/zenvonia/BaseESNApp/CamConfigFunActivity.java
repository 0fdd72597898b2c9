/*
 * A menu of a camera's settings screens. Each button opens its screen with the same BeanCam this
 * menu received as "cam", and the menu stays open beneath, so Back returns here.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenvonia.iMiniCam.CamCfgAlarmActivity;
import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * The camera's settings screens: alarm, time and password. Each gets the camera as "cam".
 */
public class CamConfigFunActivity extends Activity implements View.OnClickListener {

	private BeanCam cam = null;

	private Button alarmButton, timeButton, pwdButton;

	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_config_fun);

		// The bean must be present, because the title below reads its name.
		cam = (BeanCam) getIntent().getSerializableExtra("cam");
		titleView = (TextView) findViewById(R.id.lbTitle);
		alarmButton = (Button) findViewById(R.id.btnCfgAlarm);
		timeButton = (Button) findViewById(R.id.btnCfgTime);
		pwdButton = (Button) findViewById(R.id.btnCfgPwd);
		alarmButton.setOnClickListener(this);
		timeButton.setOnClickListener(this);
		pwdButton.setOnClickListener(this);
		titleView.setText(String.format("%s[%s]", getString(R.string.str_advance), cam.getName()));
	}

	@Override
	public void onClick(View view) {
		Intent it = null;
		if (view == alarmButton)
			it = new Intent(this, CamCfgAlarmActivity.class);
		else if (view == timeButton)
			it = new Intent(this, CamCfgNTPActivity.class);
		else if (view == pwdButton)
			it = new Intent(this, CAmCfgSetAccPwdActivity.class);
		// Any other view leaves it null, and then nothing starts.
		if (it != null) {
			// All three screens, the alarm one from another package included, read the camera from
			// this same extra.
			it.putExtra("cam", cam);
			startActivity(it);
		}
	}
}
