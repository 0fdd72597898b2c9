/*
 * Root screen of the app. It starts P2PCommSev and P2PCamManager, then builds three tabs, each
 * running its own activity, and opens on the camera list. The tab screens reach it through
 * getInstance. When the user confirms in handleBackKey, it finishes itself and stops the manager
 * and the service, undoing what onCreate started.
 */
package com.zenvonia.BaseESNApp;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.P2PCommSev;

/**
 * The launcher: starts the P2P layer and hosts the camera list, the records and the snapshots as
 * tabs. The three tab screens hand their Back key to handleBackKey().
 */
public class MainActivity extends TabActivity {

	/**
	 * Set in onCreate and cleared in onDestroy; getInstance gives null when the root screen is
	 * gone.
	 */
	private static MainActivity instance = null;

	private TabHost tabHost;

	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;

		// The P2P layer is started before the tabs: the list reads its cameras when it is created.
		startService(new Intent(this, P2PCommSev.class));
		P2PCamManager.getInstance().start(this);

		tabHost = getTabHost();
		addTab("cam_list", R.string.str_Main_TabCams, CamListActivity.class);
		addTab("cam_records", R.string.str_Main_TabRecords, CamRecordView.class);
		addTab("cam_snapshots", R.string.str_Main_TabSnapshots, CamSnapshotView.class);
		// Tab 0 is the camera list, the first tab added.
		tabHost.setCurrentTab(0);
	}

	/**
	 * Each tab hosts the given activity, and tag names it within the TabHost.
	 */
	private void addTab(String tag, int labelId, Class<?> screen) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(labelId))
				.setContent(new Intent(this, screen)));
	}

	/**
	 * Asks whether to leave; leaving closes the app's screens and stops the P2P layer.
	 */
	public void handleBackKey() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.str_Main_ExitAsk));
		builder.setPositiveButton(getString(R.string.str_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closes this screen, then stops the manager and the service.
						finish();
						P2PCamManager.getInstance().stop();
						stopService(new Intent(MainActivity.this, P2PCommSev.class));
					}
				});
		builder.setNegativeButton(getString(R.string.str_Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the dialog; the app keeps running.
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}
}
