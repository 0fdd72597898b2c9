/*
 * Shows the add-camera tips and opens Wi-Fi setup, keeping a static reference to itself while it
 * lives so that Wi-Fi setup can find it and close it.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zenvonia.iMiniCam.R;

/**
 * Tips for adding a camera, then Wi-Fi setup. It stays open under Wi-Fi setup, which closes it
 * through getInstance() when the camera is added.
 */
public class CamAddTipsActivity extends Activity implements View.OnClickListener {

	private static CamAddTipsActivity instance = null;

	private Button nextButton;

	/**
	 * Null when the screen is not open.
	 */
	public static CamAddTipsActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_add_tips);

		nextButton = (Button) findViewById(R.id.btnNext);
		nextButton.setOnClickListener(this);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		// Cleared here so getInstance returns null once the screen is gone.
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Not finished here, so the tips remain under Wi-Fi setup until that screen closes them.
		if (view == nextButton)
			startActivity(new Intent(this, WIFISetupActivity.class));
	}
}
