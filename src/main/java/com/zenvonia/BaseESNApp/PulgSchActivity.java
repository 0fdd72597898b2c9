/*
 * Edits the device schedule held in camera.schCfg. readSchCfg is asked on open. Until an edit sets
 * edited, the inherited timer copies schCfg into onTime, offTime and the check box through
 * showDeviceSchedule; after that the screen keeps the user's values. Save builds a
 * P2PDataSchConfig from the shown values. If setSchCfg takes, edited is cleared and the schedule
 * is read again, so the timer shows the device's copy.
 */
package com.zenvonia.BaseESNApp;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PDataSchConfig;
import com.zenvonia.p2pComm.tools.TimePickerHelper;

/**
 * The device's daily on/off schedule. Extras: "cam"; "schType" (2 is the lamp, which also gets the
 * colour "rgbclr", the lamp's packed brightness<<8 | warm rate). The schedule is read from the
 * device and shown (re-read every 500 ms) until the user edits it; Save sends it and reads it back.
 */
public class PulgSchActivity extends DeviceActivity implements View.OnClickListener {

	/**
	 * The schType value that marks the lamp.
	 */
	static final int SCH_TYPE_LAMP = 2;

	private TextView onTimeLabel;
	private TextView offTimeLabel;
	private TextView lampLabel;
	private CheckBox enableCheck;
	private Button saveButton;
	private int schType;
	/**
	 * The packed "rgbclr" extra; 0 when absent.
	 */
	private int lampColor;
	/** Minutes after midnight. */
	private int onTime, offTime;
	/** Set by an edit; the device's values no longer replace what is shown until Save. */
	private boolean edited = false;
	/** Which time the shared picker listener sets. */
	private boolean pickingOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDeviceContent(R.layout.activity_pulg_sch, R.id.lbSchTitle, R.string.str_sch_title, R.id.btnSchBack);
		// A missing "schType" counts as 1, not the lamp.
		schType = getIntent().getIntExtra("schType", 1);
		lampColor = getIntent().getIntExtra("rgbclr", 0);
		if (camera != null)
			camera.readSchCfg();

		onTimeLabel = (TextView) findViewById(R.id.lbSchOnTime);
		offTimeLabel = (TextView) findViewById(R.id.lbSchOffTime);
		lampLabel = (TextView) findViewById(R.id.lbSchLamp);
		enableCheck = (CheckBox) findViewById(R.id.chkSchEnable);
		saveButton = (Button) findViewById(R.id.btnSchSave);
		onTimeLabel.setOnClickListener(this);
		offTimeLabel.setOnClickListener(this);
		enableCheck.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		if (schType == SCH_TYPE_LAMP) {
			// rgbclr 0x3C50 shows brightness 0x3C = 60 and warm rate 0x50 = 80.
			lampLabel.setText(String.format(getString(R.string.str_sch_lamp), (lampColor >> 8) & 0xff, lampColor & 0xff));
		} else {
			lampLabel.setVisibility(View.GONE);
		}
		showDeviceSchedule();
	}

	@Override
	void onRefresh() {
		// After an edit the timer still runs but changes nothing shown.
		if (!edited)
			showDeviceSchedule();
	}

	void showDeviceSchedule() {
		// Without a camera the times stay at 0 and show as 00:00.
		if (camera != null) {
			enableCheck.setChecked(camera.schCfg.Enabled);
			onTime = camera.schCfg.OnTime;
			offTime = camera.schCfg.OffTime;
		}
		showTimes();
	}

	void showTimes() {
		// onTime 450 shows as 07:30.
		onTimeLabel.setText(String.format("%s %02d:%02d", getString(R.string.str_sch_on_time), onTime / 60, onTime % 60));
		offTimeLabel.setText(String.format("%s %02d:%02d", getString(R.string.str_sch_off_time), offTime / 60, offTime % 60));
	}

	void showTimePicker(boolean on) {
		// Stored for the shared listener, which reads it when a time is set.
		pickingOn = on;
		int t = on ? onTime : offTime;
		TimePickerHelper tpd = new TimePickerHelper(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Picking 18:45 stores 18 * 60 + 45 = 1125.
				if (pickingOn)
					onTime = hourOfDay * 60 + minute;
				else
					offTime = hourOfDay * 60 + minute;
				edited = true;
				showTimes();
			}
		}, t / 60, t % 60, true);
		tpd.show();
	}

	/**
	 * Sends the shown schedule; the lamp's also carries its colour. On success the device is asked
	 * for it again and the timer shows what it answers.
	 */
	boolean saveSchedule() {
		P2PDataSchConfig cfg = new P2PDataSchConfig();
		cfg.Enabled = enableCheck.isChecked();
		cfg.OnTime = onTime;
		cfg.OffTime = offTime;
		// Other device types keep the device's current colour, so saving new times does not change
		// it.
		cfg.Color = schType == SCH_TYPE_LAMP ? lampColor : camera.schCfg.Color;
		// On failure edited stays set, so the user's values remain on screen.
		if (!camera.setSchCfg(cfg))
			return false;
		edited = false;
		camera.readSchCfg();
		return true;
	}

	@Override
	public void onClick(View v) {
		// Without a camera, no tap does anything.
		if (camera != null) {
			if (v == onTimeLabel) {
				showTimePicker(true);
			} else if (v == offTimeLabel) {
				showTimePicker(false);
			} else if (v == enableCheck) {
				// A tap on the box counts as an edit, so the timer stops overwriting it.
				edited = true;
			} else if (v == saveButton) {
				Toast.makeText(this, saveSchedule() ? R.string.str_sch_saved : R.string.str_sch_save_fail,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
