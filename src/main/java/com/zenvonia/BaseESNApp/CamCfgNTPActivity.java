/*
 * Shows a camera's clock and time zone and can set both from the phone. DeviceActivity supplies
 * camera and calls onRefresh periodically. Each call redraws from camera.timeCfg, and every fourth
 * call asks the device again, so the labels follow the device's answers.
 */
package com.zenvonia.BaseESNApp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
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
public class CamCfgNTPActivity extends DeviceActivity implements View.OnClickListener {

	/** The device is asked once in this many refreshes. */
	private static final int ASK_EVERY = 4;

	private TextView timeLabel;
	private TextView zoneLabel;
	private Button syncButton;
	private int ticks = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDeviceContent(R.layout.activity_cam_cfg_ntp, R.id.lbNtpTitle, R.string.str_ntp_title, R.id.btnNtpBack);
		if (camera != null)
			camera.readTimeCfg();

		timeLabel = (TextView) findViewById(R.id.lbNtpDevTime);
		zoneLabel = (TextView) findViewById(R.id.lbNtpTimeZone);
		syncButton = (Button) findViewById(R.id.btnNtpSync);
		syncButton.setOnClickListener(this);
		refreshUi();
	}

	@Override
	void onRefresh() {
		// ticks counts refreshes: at 500 ms each, refreshes 4, 8, 12 and so on re-read the time,
		// once every 2 s.
		if (camera != null && ++ticks % ASK_EVERY == 0)
			camera.readTimeCfg();
		refreshUi();
	}

	void refreshUi() {
		// An offline camera shows the offline text and an empty zone instead of stale values.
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
		// getRawOffset is in ms and leaves out daylight saving; for example, UTC+8 gives 28800000
		// / 1000 = 28800 s.
		String localId = dtt.getTimeZoneId(TimeZone.getDefault().getRawOffset() / 1000);
		// With no matching zone id, only the clock is set.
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
		if (v == syncButton && camera != null) {
			setFromPhone();
		}
	}
}
