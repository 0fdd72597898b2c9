/*
 * Changes a camera's access password in one pass. onClick routes OK to changePwd, which checks the
 * typed fields against the known current password and finds the live P2PCam by the bean's id. It
 * then asks the device to take the new password and stores the password only after that. Any
 * failure stops at the first failed check with a toast and keeps the screen open; success closes
 * it.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * Changes the access password of the camera passed as "cam": the current password ("curr_pwd",
 * else the bean's), the new one twice. The new password is sent to the device and, once it is
 * taken, saved with the camera.
 */
public class CAmCfgSetAccPwdActivity extends Activity implements View.OnClickListener {

	private BeanCam cam = null;

	private String currPwd = "";

	private EditText currPwdEdit, newPwdEdit, confirmPwdEdit;

	private Button okButton, cancelButton;

	private TextView titleView;

	private Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_cfg_set_acc_pwd);

		cam = (BeanCam) getIntent().getSerializableExtra("cam");
		currPwd = getIntent().getStringExtra("curr_pwd");
		// Without a "curr_pwd" extra, the password stored in the bean is the one the user must
		// type.
		if (currPwd == null)
			currPwd = cam.getPwd();

		titleView = (TextView) findViewById(R.id.lbTitle);
		currPwdEdit = (EditText) findViewById(R.id.edCurrPwd);
		newPwdEdit = (EditText) findViewById(R.id.edNewPwd);
		confirmPwdEdit = (EditText) findViewById(R.id.edConfirmPwd);
		okButton = (Button) findViewById(R.id.btnOK);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		titleView.setText(String.format("%s[%s]", getString(R.string.str_SetPwd_Title), cam.getName()));
	}

	@Override
	public void onClick(View view) {
		if (view == okButton) {
			changePwd();
		} else if (view == cancelButton) {
			finish();
		}
	}

	/**
	 * Checks in order: the current password typed matches, the new one is not empty, the two new
	 * ones agree, the camera is online; then the device must take the new password.
	 */
	void changePwd() {
		String typedCurr = currPwdEdit.getText().toString();
		String newPwd = newPwdEdit.getText().toString();
		String confirmPwd = confirmPwdEdit.getText().toString();
		// The comparison is exact, so a leading or trailing space in the typed text makes it fail.
		if (!typedCurr.equals(currPwd)) {
			showToast(getString(R.string.str_SetPwd_CurrWrong));
			return;
		}
		// Only an empty new password is refused; a password made of spaces passes.
		if (newPwd.length() < 1) {
			showToast(getString(R.string.str_SetPwd_NewEmpty));
			return;
		}
		if (!newPwd.equals(confirmPwd)) {
			showToast(getString(R.string.str_SetPwd_NotSame));
			return;
		}
		P2PCam p2pCam = P2PCamManager.getInstance().getCamera(cam.getID());
		if (p2pCam == null || !p2pCam.isOnline()) {
			showToast(getString(R.string.stralm_CameraOffLine));
			return;
		}
		// Nothing is saved locally when the device refuses, so the app and the camera keep the
		// same password.
		if (!p2pCam.setDevPassword(newPwd)) {
			showToast(getString(R.string.str_SetPwd_Fail));
			return;
		}
		// The camera's own bean is saved, so the connection uses the new password from now on.
		p2pCam.beanCam.setPwd(newPwd);
		P2PCamManager.getInstance().saveCam(p2pCam.beanCam);
		showToast(getString(R.string.str_SetPwd_Done));
		finish();
	}

	/**
	 * One toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it; the application context keeps the success toast showing after finish.
	 */
	void showToast(String text) {
		if (toast == null)
			toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		else
			toast.setText(text);
		toast.show();
	}
}
