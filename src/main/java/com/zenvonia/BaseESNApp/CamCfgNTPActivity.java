package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DateTimeTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The device's time and time zone, read as the camera list's time sync reads them, and a button
 * that sets both from the phone. The device is asked again every 2 s and its answer shown every
 * 500 ms.
 */
public class CamCfgNTPActivity extends Activity implements View.OnClickListener {

	private static final int MSG_REFRESH = 1;
	private static final int REFRESH_MS = 500;
	/** The device is asked once in this many refreshes. */
	private static final int ASK_EVERY = 4;

	private TextView titleLabel;
	private TextView timeLabel;
	private TextView zoneLabel;
	private Button syncButton;
	private Button backButton;
	private BeanCam cam = null;
	private P2PCam camera = null;
	private int ticks = 0;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				if (camera != null && ++ticks % ASK_EVERY == 0)
					camera.readTimeCfg();
				refreshUi();
				sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_MS);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cam_cfg_ntp);

		cam = (BeanCam) getIntent().getSerializableExtra("cam");
		if (cam != null && cam.getID() != 0)
			camera = P2PCamManager.getInstance().getCamera(cam.getID());
		if (camera != null)
			camera.readTimeCfg();

		titleLabel = (TextView) findViewById(R.id.lbNtpTitle);
		timeLabel = (TextView) findViewById(R.id.lbNtpDevTime);
		zoneLabel = (TextView) findViewById(R.id.lbNtpTimeZone);
		syncButton = (Button) findViewById(R.id.btnNtpSync);
		backButton = (Button) findViewById(R.id.btnNtpBack);
		syncButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		if (cam != null)
			titleLabel.setText(String.format("%s[%s]", getString(R.string.str_ntp_title), cam.getName()));
		refreshUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_MS);
	}

	@Override
	protected void onPause() {
		handler.removeMessages(MSG_REFRESH);
		super.onPause();
	}

	void refreshUi() {
		if (camera == null || !camera.isOnline()) {
			timeLabel.setText(R.string.str_ntp_offline);
			zoneLabel.setText("");
			return;
		}
		Date devD = DateTimeTools.toDate(null, camera.timeCfg.TimeV);
		timeLabel.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(devD));
		zoneLabel.setText(camera.timeCfg.TimeZone);
	}

	/**
	 * As the list's time sync does: the phone's zone, looked up by raw offset in seconds, is saved
	 * on the device, then the device's clock is set from the phone.
	 */
	void setFromPhone() {
		DateTimeTools dtt = new DateTimeTools(this);
		String localId = dtt.getTimeZoneId(TimeZone.getDefault().getRawOffset() / 1000);
		if (localId.length() > 0) {
			camera.timeCfg.TimeZone = localId;
			camera.saveTimeZone();
		}
		camera.syncTime();
		camera.readTimeCfg();
		refreshUi();
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == syncButton && camera != null) {
			setFromPhone();
		}
	}
}
