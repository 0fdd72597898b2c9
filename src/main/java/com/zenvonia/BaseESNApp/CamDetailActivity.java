/*
 * Edits one camera's name, UID and password and saves them through P2PCamManager. The UID can be
 * typed, or filled in from CaptureActivity's scan result. saveCam checks the UID before writing
 * the fields back into the bean, and the saved bean goes back to the caller. Cancel returns
 * RESULT_CANCELED without saving.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * Edits the name, UID and password of the camera passed as "cam"; an id of 0 is a new camera.
 * Returns RESULT_OK with the saved "cam".
 */
public class CamDetailActivity extends Activity implements View.OnClickListener {

	static final int REQ_SCAN = 1;

	private BeanCam cam = null;

	private EditText nameEdit, uidEdit, pwdEdit;

	private Button scanButton, saveButton, cancelButton;

	private TextView titleView;

	private Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_detail);

		cam = (BeanCam) getIntent().getSerializableExtra("cam");
		// Without the extra, the screen edits a fresh bean, as when adding a camera.
		if (cam == null)
			cam = new BeanCam();
		initViews();
	}

	void initViews() {
		titleView = (TextView) findViewById(R.id.lbTitle);
		nameEdit = (EditText) findViewById(R.id.edName);
		uidEdit = (EditText) findViewById(R.id.edUID);
		pwdEdit = (EditText) findViewById(R.id.edPwd);
		scanButton = (Button) findViewById(R.id.btnScan);
		saveButton = (Button) findViewById(R.id.btnSave);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		scanButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Id 0 selects the add title; any other id selects the edit title.
		titleView.setText(cam.getID() == 0 ? R.string.str_CamDetail_Add : R.string.str_EditCamera);
		nameEdit.setText(cam.getName());
		uidEdit.setText(cam.getUID());
		pwdEdit.setText(cam.getPwd());
	}

	@Override
	public void onClick(View view) {
		if (view == scanButton) {
			// The scan answers in onActivityResult under REQ_SCAN.
			startActivityForResult(new Intent(this, CaptureActivity.class), REQ_SCAN);
		} else if (view == saveButton) {
			saveCam();
		} else if (view == cancelButton) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * A UID must pass the app's UID rule and must not belong to another camera; this camera may
	 * keep its own UID.
	 */
	void saveCam() {
		// The UID and the name are trimmed, but the password is kept as typed, spaces included.
		String uid = uidEdit.getText().toString().trim();
		if (!AppCustomize.getInstance(this).isValidUid(uid)) {
			showToast(getString(R.string.stralm_UIDInvalid));
			return;
		}
		P2PCamManager camManager = P2PCamManager.getInstance();
		if (camManager.isUidExists(uid, cam.getID())) {
			showToast(getString(R.string.stralm_uid_exists));
			return;
		}
		// The bean is changed only after both checks pass, so a refused save leaves it untouched.
		cam.setName(nameEdit.getText().toString().trim());
		cam.setUID(uid);
		cam.setPwd(pwdEdit.getText().toString());
		camManager.saveCam(cam);

		Intent data = new Intent();
		data.putExtra("cam", cam);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan, or one without "bar_code", leaves the typed UID as it was; a scanned
		// text is not checked until save.
		if (requestCode == REQ_SCAN && resultCode == RESULT_OK && data != null) {
			String code = data.getStringExtra("bar_code");
			if (code != null)
				uidEdit.setText(code.trim());
		}
	}

	/**
	 * One toast is reused, so a new message replaces the current one.
	 */
	void showToast(String text) {
		if (toast == null)
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		else
			toast.setText(text);
		toast.show();
	}
}
