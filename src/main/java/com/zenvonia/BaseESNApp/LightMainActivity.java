/*
 * Controls the light through the inherited camera. The switch, the colour swatches and the
 * brightness slider each send a command, and the switch and swatches then ask for status. What is
 * shown comes only from the device: the inherited timer calls onRefresh, which pulls status with
 * updateStatus and redraws through refreshUi. So the screen follows what the device reports, not
 * what was sent.
 */
package com.zenvonia.BaseESNApp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;

/**
 * The RGBW light: on/off, brightness and colour, sent to the device and shown from its status,
 * which is re-read every 500 ms.
 */
public class LightMainActivity extends DeviceActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/** The colours offered, 0xRRGGBB. */
	static final int[] LIGHT_COLORS = { 0xFFFFFF, 0xFF0000, 0xFF8000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF };

	private TextView stateLabel;
	private View colorView;
	private Button switchButton;
	private SeekBar brightnessSeek;
	private LinearLayout colorLayout;
	/**
	 * True from the start to the end of a slider drag.
	 */
	private boolean tracking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDeviceContent(R.layout.activity_light_main, R.id.lbLightTitle, R.string.str_DevLight, R.id.btnLightBack);
		// Asked once at start, so an early timer refresh already has an answer to show.
		if (camera != null)
			camera.queryStatus();

		stateLabel = (TextView) findViewById(R.id.lbLightState);
		colorView = findViewById(R.id.viewLightColor);
		switchButton = (Button) findViewById(R.id.btnLightSwitch);
		brightnessSeek = (SeekBar) findViewById(R.id.sekLightBrt);
		colorLayout = (LinearLayout) findViewById(R.id.layLightColors);
		switchButton.setOnClickListener(this);
		// Brightness is 0 to 100, shown as a percent in the state label.
		brightnessSeek.setMax(100);
		brightnessSeek.setOnSeekBarChangeListener(this);

		// One swatch per offered colour; its tag is the colour sent on a tap.
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		for (int clr : LIGHT_COLORS) {
			View swatch = new View(this);
			// Width 0 with weight 1 splits the row equally, so eight swatches each take an eighth.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, size, 1);
			lp.setMargins(4, 4, 4, 4);
			swatch.setLayoutParams(lp);
			// Only the drawn colour gets full alpha; the tag keeps the bare 0xRRGGBB, so 0xFF8000
			// is drawn as 0xFFFF8000 but sent as 0xFF8000.
			swatch.setBackgroundColor(0xFF000000 | clr);
			swatch.setTag(clr);
			swatch.setOnClickListener(this);
			colorLayout.addView(swatch);
		}
		refreshUi();
	}

	@Override
	void onRefresh() {
		if (camera != null)
			camera.updateStatus();
		refreshUi();
	}

	@Override
	public void onClick(View v) {
		if (camera != null) {
			if (v == switchButton) {
				// Toggles from the state the device last reported.
				camera.setSwitchOn(!camera.isSwitchOn());
				askStatus();
			} else if (v.getTag() instanceof Integer) {
				// A new colour keeps the device's current brightness.
				camera.setLedRGBW((Integer) v.getTag(), camera.devStatus.LED_BRT);
				askStatus();
			}
		}
	}

	/** Asks the device for its status; the timer shows the answer. */
	void askStatus() {
		camera.queryStatus();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser leaves out refreshUi's own setProgress, so the device's value is not sent back.
		if (camera != null && fromUser)
			camera.setLedRGBW(camera.devStatus.LED_RGB, progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		tracking = false;
		// Asks once after the drag ends, so the next refresh shows the value the device settled
		// on.
		if (camera != null)
			askStatus();
	}

	void refreshUi() {
		// Offline changes only the label and switch text; the colour box and slider keep their
		// last values.
		if (camera == null || !camera.isOnline()) {
			stateLabel.setText(R.string.str_light_offline);
			stateLabel.setBackgroundColor(Color.GRAY);
			switchButton.setText(R.string.str_light_turn_on);
			return;
		}
		boolean on = camera.isSwitchOn();
		// Keeps the low 24 bits: LED_RGB 0x12FF8000 shows as "#FF8000".
		int rgb = camera.devStatus.LED_RGB & 0xFFFFFF;
		stateLabel.setText(getString(on ? R.string.str_light_on : R.string.str_light_off) + "  "
				+ String.format("#%06X, %d%%", rgb, camera.devStatus.LED_BRT));
		stateLabel.setBackgroundColor(on ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0x61, 0x61, 0x61));
		colorView.setBackgroundColor(on ? 0xFF000000 | rgb : Color.BLACK);
		switchButton.setText(on ? R.string.str_light_turn_off : R.string.str_light_turn_on);
		// The slider is left alone while the user drags it.
		if (!tracking)
			brightnessSeek.setProgress(camera.devStatus.LED_BRT);
	}
}
