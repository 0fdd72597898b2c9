/*
 * Shows the saved P2P cameras in a list through CamListAdapter and turns taps, long presses, row
 * buttons and menu choices into live view, configuration, light, plug, relay and alarm actions.
 * Callbacks that may run off the main thread, such as onRecvImage, onSehItemFound,
 * sendAlarmRefresh and sendClockMsg, only post a Message to uiHandler, and uiHandler does the list
 * and dialog work. A static instance lets other code reach the running list: onCreate sets it and
 * onDestroy clears it. On each resume a background thread watches search results to learn the UID
 * of the camera whose access point the phone is joined to. When a search result with that UID is
 * accepted as a new camera, a setup dialog is offered. An alarm toggle submits the new config and
 * then polls through uiHandler until the device reports a changed level or the retries run out.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.iMiniCam.CamLiveActivity;
import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.P2PDataDevInfo;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.DateTimeTools;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Listens to its own header buttons, logo and title through onClick, and to per-row actions from
 * the adapter (menu, switch, LED, light) through the CamItemListener callbacks.
 */
public class CamListActivity extends Activity implements View.OnClickListener, CamListAdapter.CamItemListener {

	public static boolean firstCamAdded = false;

	/**
	 * Non-null only between onCreate and onDestroy, so callers of getInstance must handle null.
	 */
	private static CamListActivity instance = null;

	private ImageButton addButton = null, sehButton = null, win4Button = null;
	
	private ImageButton styleButton;

	private ImageView logoView = null;

	private ListView listView = null;

	public CamListAdapter adapter;

	private P2PCam selectedCam = null;

	private ProgressDialog progressDialog = null;

	private int alarmTarget = 0;

	private SDCardTool sdCardTool;

	private P2PCamManager camManager;

	private String newUid;

	private DBCamStore camStore;

	/**
	 * Sized once in onCreate from the camera count at that moment.
	 */
	private boolean[] camFlags;

	/**
	 * The logo count has no time window, while the title count restarts whenever more than 3 s
	 * pass between clicks.
	 */
	private int logoClickCount = 0, titleClickCount = 0;

	private long lastTitleClickTime = 0;

	/**
	 * Set from outside this class and reset in onStop. While it is true and the app type check in
	 * onSehItemFound matches, each search result is posted for auto-adding.
	 */
	public boolean isCamAddedOk = false;

	BeanSysCfg devListCfg;

	private AppCustomize appCustomize = null;

	/**
	 * True means the large row layout. It is read from and saved to the "devlist_type" setting
	 * only when the style button is enabled.
	 */
	private boolean largeView = true;
	
	private TextView titleView;

	/**
	 * Makes the refresh for a newly added camera in onCamEvent happen only once for the life of
	 * this activity.
	 */
	private boolean camNameUpdated = false;

	/**
	 * Counts refreshCamInfo requests. Below 1 it asks the device for info; from 1 on it applies
	 * the info it received.
	 */
	private int retryCount = 0;

	/**
	 * The camera from the latest LINK_CONNECTED event, which refreshCamInfo works on.
	 */
	private P2PCam pendingCam = null;

	/**
	 * Counts unchanged alarm checks since the last resubmit and is reset to 0 on each resubmit.
	 */
	int alarmPollRounds = 0;

	/**
	 * Counts alarm checks for one toggle, up to 15, and is reset on success or when the loop gives
	 * up.
	 */
	int alarmRetries = 0;

	private boolean alarmChanged = false;

	/**
	 * Counts consecutive one-second rounds in which exactly one access-point UID had been seen;
	 * any other count resets it to 0.
	 */
	int apScanIndex = -1;

	/**
	 * Seconds left for the AP UID detection thread; it stops when this reaches 0.
	 */
	int apCountdown = -1;

	/**
	 * Also serves as the lock between the detection thread and recordSehUid. It is replaced by a
	 * new list on every detection run.
	 */
	ArrayList<String> seenApUids;

	/**
	 * An empty value means no AP camera is known; acceptNewUid only compares against it when its
	 * length is over 1.
	 */
	String apUid = "";

	/**
	 * Returns null before onCreate has run or after onDestroy.
	 */
	public static CamListActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	   // Window features must be requested before any content is set, so this stays ahead of
	   // setContentView.
	   this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_list);

		sdCardTool = new SDCardTool(this);
		camStore = DBCamStore.getInstance(this);
		if (!sdCardTool.isSDCardExist())
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.stralm_NoSDCard),
					Toast.LENGTH_LONG).show();
		// The adapter is created before isListEmpty runs, because that check reads the adapter's
		// count.
		adapter = new CamListAdapter(this.getApplicationContext(), this);
		camManager = P2PCamManager.getInstance();
		appCustomize = AppCustomize.getInstance(this);
		if (appCustomize.getAppType() == AppCustomize.AppType.ESNAPP_LIZACAM)
			if (isListEmpty())
				openApTip();
		initViews();
		camFlags = new boolean[camManager.getCamCount()];
		// Published only after initViews, so callers that go through getInstance see the list and
		// adapter already wired.
		instance = this;
		logoClickCount = 0;
		com.zenvonia.p2pComm.tools.StorageTool.getInstance().init(this, sdCardTool);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. A persisted AP flag sends the user back to Wi-Fi setup, and a
		// fresh AP UID detection thread is started each time.
		checkApMode();
		detectApUid();
	}
	
	/**
	 * Empties the list and restarts the consecutive-round count under the same lock that
	 * recordSehUid uses.
	 */
	void clearSehUids() {
		synchronized (seenApUids) {
			seenApUids.clear();
			apScanIndex = 0;
		}
	}
	
	/**
	 * Finds the UID of the camera whose access point the phone is on and stores it in apUid. If
	 * the connected SSID is itself a camera AP name, the SSID is taken as the UID. Otherwise a
	 * device search is started each second, and the thread stops once one single UID has been seen
	 * for more than two rounds in a row, or after 10 rounds.
	 */
	private void detectApUid() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean bFound = false;
				String ssid = getWifiSsid();
				// Allows at most 10 one-second rounds. If nothing is found, apUid keeps its
				// previous value.
				apCountdown = 10;
				seenApUids = new ArrayList<String>();
				clearSehUids();
				while (!bFound) {
					nvcP2PComm.StartSehP2PDeviceStatus();
					if (!AppCustomize.isCamApSsid(ssid)) {
						try {
							Thread.currentThread().sleep(1000);
							apCountdown--;
							synchronized (seenApUids) {
								// Example: one UID seen in rounds 1, 2 and 3 gives an apScanIndex
								// of 1, 2 and 3. At 3 the check below passes and that UID is kept.
								// A round that shows zero or two UIDs sets it back to 0.
								if (seenApUids.size() == 1)
									apScanIndex++;
								else
									apScanIndex = 0;
								if ((apScanIndex > 2) && (seenApUids.size() == 1)) {
									apUid = seenApUids.get(0);
									bFound = true;
								}
							}
							if (apCountdown == 0)
								bFound = true;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else {
						// When the SSID matches, no sleep happens and the loop exits on this same
						// pass.
						apUid = ssid;
						bFound = true;
					}
					Log.i("CamList", "New thread.m_strCnntApUID:" + apUid);
				}
			}
		}).start();
	}

	/**
	 * Offers setup for the AP camera named by apUid. Both buttons clear apUid so that the same UID
	 * does not reopen the dialog. OK opens a setup screen chosen by app type, and Cancel stores
	 * the skipped flag.
	 */
	private void showNewCameraDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		builder.setTitle(getString(R.string.str_NewCamera)).setMessage(String.format(getString(R.string.str_Remind_SetupNewDevice), apUid))
		.setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				apUid = "";
				if (appCustomize.getAppType() != AppCustomize.AppType.ESNAPP_LIZACAM) {
					startActivity(new Intent(CamListActivity.this, WIFISetupActivity.class));
				}
				else
					startActivity(new Intent(CamListActivity.this, CamAPCnntTipActivity.class));
			}
		}).setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// acceptNewUid clears this flag again when the same AP UID is later accepted.
				camStore.setBoolValue("new_device_skipped", true);
				apUid = "";
				dialog.dismiss();
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	boolean isWifiConnected() {
		// Check the wifi connection.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnected();
	}

	/**
	 * Returns an empty string when Wi-Fi is not connected. Surrounding double quotes are stripped
	 * only when the SSID is longer than 2 characters, so "\"Home\"" becomes Home while a bare
	 * two-quote value is returned unchanged.
	 */
	public String getWifiSsid() {
		String ssidRet = "";
		if (isWifiConnected()) {
			WifiManager wifiManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String strWifiInfo = wifiInfo.getSSID();
			int sLen = strWifiInfo.length();
			if ((sLen > 2) && (strWifiInfo.charAt(0) == '\"')
					&& (strWifiInfo.charAt(sLen - 1) == '\"'))
				ssidRet = strWifiInfo.substring(1, sLen - 1);
			else
				ssidRet = strWifiInfo;
		}
		return ssidRet;
	}

	/**
	 * The lookup is repeated here because onResume can run with camStore not yet assigned.
	 */
	private void checkApMode() {
		if (camStore == null)
			camStore = DBCamStore.getInstance(this);
		if (camStore.getBoolValue("Ap_oper")) {
			startActivity(new Intent(this, WIFISetupActivity.class));
		}
	}

	private boolean isListEmpty() {
		return adapter.getCount() < 1;
	}

	private void openApTip() {
		startActivity(new Intent(this, CamAPCnntTipActivity.class));
	}

	/**
	 * Accepts two UID shapes. Over 25 characters: split on '-', at least three parts, the first
	 * longer than 3, the second exactly 12 and the third exactly 6 characters. For example
	 * "ABCDEF-123456789012-ABCDEF" (26 characters) passes, but a 4-character prefix gives only 24
	 * characters and fails. Exactly 15 characters: split on '_', at least three parts, and the
	 * first part must equal the literal below. Any other length returns false.
	 */
	private boolean isValidUid(String strUid) {
		boolean bRet = false;
		String strP1, strP2, strP3;

		if (strUid.length() > 25) {
			String strRet[] = strUid.split("-");
			if (strRet == null)
				return false;
			if (strRet.length < 3)
				return false;
			strP1 = strRet[0];
			strP2 = strRet[1];
			strP3 = strRet[2];
			if ((strP1.length() > 3) && (strP2.length() == 12)
					&& (strP3.length() == 6))
				bRet = true;
		} else if (strUid.length() == 15) {
			String strRet[] = strUid.split("_");
			if (strRet == null)
				return false;
			if (strRet.length < 3)
				return false;
			strP1 = strRet[0];
			if ((strP1.length() > 3) && (strP1.equals("ZGCS")))
				bRet = true;
		}
		return bRet;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stops search results from being auto-added once the list is no longer visible.
		this.isCamAddedOk = false;
	}

	@Override
	protected void onDestroy() {
		// Cleared so that getInstance stops returning a destroyed activity.
		instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		Log.i("onKeyDonw", "Cam list");
		// Back is handed to MainActivity when it exists and is consumed here; otherwise the
		// default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainActivity mact = MainActivity.getInstance();
			Log.i("onKeyDonw", "Cam list....mact.Null:"
					+ Boolean.toString(mact == null));
			if (mact != null) {
				mact.handleBackKey();
			} else {
				bRet = super.onKeyDown(keyCode, event);
			}
		} else
			bRet = super.onKeyDown(keyCode, event);
		return bRet;
	}

	/**
	 * Shared by addNewCam and acceptNewUid. It must be created before acceptNewUid runs, because
	 * the duplicate check excludes this bean's ID.
	 */
	private BeanCam newCam = null;

	/**
	 * Runs on the UI thread through MSG_NEW_CAM_ADDED. The camera is saved and the list redrawn
	 * only when acceptNewUid approves the UID.
	 */
	public void addNewCam(String strUid) {

		if (camManager == null) {
			camManager = P2PCamManager.getInstance(); 
		}
		this.newCam = new BeanCam();
		if (acceptNewUid(strUid)) {
			camManager.saveCam(newCam);
			adapter.notifyDataSetChanged();
			showToast(getString(R.string.str_NewDeviceAdded) + strUid);
		}
	}

	private boolean acceptNewUid(String strUid) {
		boolean bAccept = true;

		Log.i("CamList", "newlyGotUID::" + strUid + "isUIDMode():" + Boolean.toString(isValidUid(strUid))
				+ ";  hava this UID:"	+ camManager.isUidExists(strUid, this.newCam.getID()));
		// Rejects a UID with the wrong shape, or one already held by a different saved camera.
		if ((!isValidUid(strUid))	|| camManager.isUidExists(strUid, this.newCam.getID())) {
			bAccept = false;
		}

		if (bAccept) {
			Log.i("CamList", "checkCamInforOK.m_strCnntApUID:" + apUid
					+ "; onRecv UID:" + strUid);
			// An accepted UID that matches the detected AP UID clears the skipped flag and asks
			// uiHandler to show the new-camera dialog.
			if (apUid.length() > 1) {
				if (strUid.equals(apUid)) {
					camStore.setBoolValue("new_device_skipped", false);
					Message msgUpd = Message.obtain();
					msgUpd.what = MSG_CHECK_NEW_DEV;
					uiHandler.sendMessage(msgUpd);
				}
			}
			// The UID is put on the bean only on acceptance, so a rejected bean is never saved.
			this.newCam.setUID(strUid);
		}

		return bAccept;
	}

	public void postUpdateDevStatus() {
		Log.i("CheckStatus", "List...PostUpdateDevStatusMsg.");
		this.sendUpdateMsg(0, null);
	}

	/**
	 * A zero delay posts at once; any other value posts after that many milliseconds. A null
	 * camera only redraws the list.
	 */
	public void sendUpdateMsg(int msTime, P2PCam fCam) {
		Message msgUpd = Message.obtain();
		msgUpd.what = MSG_UPDATE;
		msgUpd.obj = fCam;
		if (msTime == 0) {
			uiHandler.sendMessage(msgUpd);
		} else
			uiHandler.sendMessageDelayed(msgUpd, msTime);

	}

	/**
	 * Requires selectedCam to be set and passes its bean and current password to the password
	 * screen.
	 */
	void openSetPwdActivity() {
		Intent it = new Intent(this, CAmCfgSetAccPwdActivity.class);
		it.putExtra("cam", this.selectedCam.beanCam);
		it.putExtra("curr_pwd", this.selectedCam.beanCam.getPwd());
		startActivity(it);
	}

	/**
	 * Two-step refresh. The first call asks the online device for its info and schedules itself
	 * again after 1 s. Once retryCount is at least 1, a later call applies the received info and
	 * redraws. An offline camera is skipped.
	 */
	private void refreshCamInfo() {
		if (this.pendingCam == null)
			return;
		if (this.pendingCam.isOnline()) {
			if (retryCount < 1) {
				this.pendingCam.requestDevInfo();
				retryCount++;
				Message msgUpd = Message.obtain();
				msgUpd.what = MSG_REFRESH_INF;
				uiHandler.sendMessageDelayed(msgUpd, 1000);
			} else {
				this.pendingCam.refreshDevInfo();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The Change button is always offered. Skip, which goes on to the normal click handling, is
	 * added only when the app does not require a password change or the UID is shorter than 18
	 * characters.
	 */
	void showChangePwdDialog() {
		if (selectedCam != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.str_ChangedPwdTips));
			builder.setTitle(selectedCam.getName());
			builder.setPositiveButton(getString(R.string.str_Change),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							openSetPwdActivity();
						}
					});
			if ((!appCustomize.isPwdChangeRequired())
					|| (selectedCam.beanCam.getUID().length() < 18))
				builder.setNegativeButton(this.getString(R.string.str_Skip),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								handleCamClick();
							}
						});
			AlertDialog ad = builder.create();
			ad.show();
		}
	}

	/**
	 * Picks the action from the device type in this order: no-video device opens the menu, plug
	 * opens its screen, light opens the light screen, and a camera with ready video opens live
	 * view. Any other case falls back to the menu.
	 */
	void handleCamClick() {
		if (selectedCam.isNoVideoDevice()) {
			showCamMenu();
		} else {
			if (selectedCam.isPlugDevice()) {
				Intent it = new Intent(this, PlugMacinActivity.class);
				it.putExtra("cam", selectedCam.getCamBean());
				startActivity(it);
			} else if (selectedCam.isLightDevice()){
				openLightActivity();
			}
			else if (selectedCam.isVideoReady()) {
				// The receive count is read twice before reporting a timeout.
				int nRecvC = selectedCam.getDataRecvCount();
				if (nRecvC < 1) {
					nRecvC = selectedCam.getDataRecvCount();
				}
				if (nRecvC < 1) {
					showToast(getResources().getString(R.string.stralm_network_timeout));
					selectedCam.reconnect();
				} else {
					boolean bVideoOK = false;
					// Media is prepared and requested before live view opens. Request code 1 makes
					// onActivityResult post MSG_STOP_VIDEO when live view returns.
					selectedCam.prepareMedia();
					bVideoOK = selectedCam.requestMedia(true, selectedCam.beanCam.isDevAudioRecEnabled());
					if (!bVideoOK) {
						showToast(getResources().getString(R.string.stralm_RequMediaErr));
						selectedCam.reconnect();
					} else {
						selectedCam.beginMonitor();
						Intent it = new Intent(this, CamLiveActivity.class);
						it.putExtra("cam", selectedCam.getCamBean());
						this.startActivityForResult(it, 1);
					}
				}
			} else {
				showCamMenu();
			}
		}
	}

	 void initViews() {
	   styleButton = (ImageButton) findViewById(R.id.btnDevlistStyle);
		addButton = (ImageButton) findViewById(R.id.btnAdd);
		sehButton = (ImageButton) findViewById(R.id.btnSeh);
		win4Button = (ImageButton) findViewById(R.id.btnWin4);
		listView = (ListView) findViewById(R.id.lstFun);
		logoView = (ImageView) findViewById(R.id.imgLogo);
		titleView = (TextView) findViewById(R.id.lbTitle);
		
		styleButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		sehButton.setOnClickListener(this);
		win4Button.setOnClickListener(this);
		logoView.setOnClickListener(this);	
		titleView.setOnClickListener(this);
		
		if (appCustomize.isDevListStyleEnabled()) {
			styleButton.setVisibility(View.VISIBLE);
			if (camStore == null)
				camStore = new DBCamStore(this);
			devListCfg = camStore.getSysCfg("devlist_type");
			// Any stored value ending in "Large" selects the large layout; everything else is
			// compact.
			if (devListCfg.m_strValue.endsWith("Large"))
				largeView = true;
			else
				largeView = false;
			Drawable dwr = largeView ? (getResources()
					.getDrawable(R.drawable.btn_dev_list))
					: (getResources().getDrawable(R.drawable.btn_dev_icon));
			styleButton.setImageDrawable(dwr);
		} else
			largeView = false;
		listView.setAdapter(adapter);
		adapter.setLargeView(largeView);
		adapter.camItemListener = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// An offline camera with connection status 2 gets a password entry dialog; other
				// offline states only toast the status text. An online camera that has received no
				// commands is reconnected. Otherwise a password equal to the literal below leads
				// to the change-password prompt first.
				selectedCam = (P2PCam) adapter
						.getItem(position);
				if (selectedCam != null) {
					if (!selectedCam.isOnline()) {
						if (selectedCam.getConnStatus() == 2) {
							View v = LayoutInflater.from(instance)
									.inflate(R.layout.dialog_pwd_correct, null);
							v.findFocus();
							AlertDialog.Builder builder = new AlertDialog.Builder(
									instance);
							builder.setCancelable(true);
							builder.setTitle(getString(R.string.str_pwd_correct));
							builder.setView(v);
							final EditText pwdEdit = (EditText) v
									.findViewById(R.id.etPwd);
							builder.setPositiveButton(getString(R.string.str_OK),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The new password is only saved here; this code does
											// not start a reconnect.
											selectedCam.beanCam.setPwd(pwdEdit
													.getText().toString());
											P2PCamManager.getInstance().saveCam(selectedCam.beanCam);
										}
									});
							builder.setNegativeButton(getString(R.string.str_Cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						} else
							showToast(selectedCam.getStatusText());
					} else {

						int nRecvC = selectedCam.getCmdRecvCount();
						if (nRecvC < 1) {
							showToast(getResources()
									.getString(R.string.stralm_network_timeout));
							selectedCam.reconnect();
						} else {
							if (selectedCam.beanCam.getPwd().compareTo("8888") == 0)
								showChangePwdDialog();
							else
								handleCamClick();
						}
					}
				}
			}
		});
		this.initLongClickListener();
	}

	Toast toast = null;

	/**
	 * Reuses one Toast, so a new message replaces the text of one still showing instead of
	 * queueing.
	 */
	void showToast(String strMsg) {
		if (toast == null)
			toast = Toast.makeText(getApplicationContext(), strMsg,
					Toast.LENGTH_SHORT);
		else
			toast.setText(strMsg);
		toast.show();
	}

	/**
	 * Builds the action menu for selectedCam. The alarm label reflects the device's current alarm
	 * state only when the camera is online; otherwise it offers turning the alarm on.
	 */
	void showCamMenu() {

		if (selectedCam != null) {
			String alarmStr = "";
			if (appCustomize.isAlarmMenuEnabled()) {
				alarmStr = getString(R.string.str_TurnOnAlarm);
				if (selectedCam.isOnline()) {
					// Alarm config is read and written back before isAlarmOn is checked, so the
					// label follows the device's values.
					selectedCam.readAlarmCfg();
					selectedCam.submitAlarmCfg();
					alarmChanged = false;
					if (selectedCam.isAlarmOn())
						alarmStr = getString(R.string.str_TurnOffAlarm);
				}
			}
			String[] menuStr = null;
			String editStr = getResources().getString(R.string.str_EditCamera);
			String deleteStr = getResources()
					.getString(R.string.str_DelCamera);
			String reconStr = getResources().getString(R.string.str_ReCnnt);
			String advanceStr = getResources().getString(R.string.str_advance);
			String lightStr = getResources().getString(R.string.str_LightCtrl);
			String onStr = getResources().getString(R.string.str_RelayOff);
			String offStr = getResources().getString(R.string.str_RelayOn);

			// Devices with a command version below 2 get only alarm, edit, delete and reconnect.
			// Newer ones add advanced settings, plus light control for LED or ES90PIR devices,
			// plus a relay entry when the relay is supported.
			if (selectedCam.getCmdVersion() < 2) {
				if (this.appCustomize.isAlarmMenuEnabled())
					menuStr = new String[] { alarmStr, editStr, deleteStr,
							reconStr };
				else
					menuStr = new String[] { editStr, deleteStr, reconStr };
			} else {
				if (selectedCam.devStatus.SupportLEDRGBW() || selectedCam.devInfo.isDeviceES90PIR()) {
					if (selectedCam.devStatus.SupportRelay()) {
						if (appCustomize.isAlarmMenuEnabled())
							menuStr = new String[] { alarmStr, editStr, deleteStr,
									reconStr, advanceStr, lightStr,
									selectedCam.devStatus.isRelayON() ? onStr : offStr };
						else
							menuStr = new String[] { editStr, deleteStr,
									reconStr, advanceStr, lightStr,
									selectedCam.devStatus.isRelayON() ? onStr : offStr };
					} else {
						if (appCustomize.isAlarmMenuEnabled())
							menuStr = new String[] { alarmStr, editStr, deleteStr,
									reconStr, advanceStr, lightStr };
						else
							menuStr = new String[] { editStr, deleteStr,
									reconStr, advanceStr, lightStr
									 };
					}

				} else {
					if (appCustomize.isAlarmMenuEnabled())
						menuStr = new String[] { alarmStr, editStr, deleteStr,
								reconStr, advanceStr };
					else
						menuStr = new String[] { editStr, deleteStr,
								reconStr, advanceStr };
				}
			}

			AlertDialog.Builder bd = new AlertDialog.Builder(this);
			bd.setTitle(selectedCam.getName());
			bd.setItems(menuStr, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position
					// of the selected item
					if (selectedCam != null) {
						// Without the alarm entry every index shifts down by one, so 1 is added to
						// line up with the case numbers. For example, picking edit at index 0 runs
						// case 1. Cases 4 to 6 can be reached only from menus that have those
						// extra entries.
						switch (appCustomize.isAlarmMenuEnabled() ? which : (which + 1)) {
						case 0:
							if (!selectedCam.isOnline())
								showToast(selectedCam.getStatusText());
							else {
								String strA = "";
								String strProgress = "";
								// alarmTarget records the level before the toggle. The status
								// check waits for the device to report a different level.
								if (selectedCam.isAlarmOn()) {
									alarmTarget = selectedCam.alarmCfg.MoveDetLevel;
									strA = getString(R.string.str_TurnOffAlarm);
								} else {
									alarmTarget = 0;
									strA = getString(R.string.str_TurnOnAlarm);
								}
								strProgress = strA + "......";
								selectedCam.setAlarmOn(!selectedCam.isAlarmOn());
								if (selectedCam.submitAlarmCfg())
								{
									alarmChanged = true;
									showProgress(strProgress);
								}
							}
							break;
						case 1:
							Intent it = new Intent(CamListActivity.this,
									CamDetailActivity.class);
							it.putExtra("cam", selectedCam.getCamBean());
							it.putExtra("start_from", "start_from_list");
							startActivityForResult(it, 0);
							break;
						case 2:
							// After the camera is removed, selectedCam is cleared so that later
							// handlers do not act on it.
							P2PCamManager.getInstance().deleteCam(selectedCam);
							selectedCam = null;
							adapter.notifyDataSetChanged();
							break;
						case 3:
							selectedCam.reconnect();
							break;
						case 4:
							if (!selectedCam.isOnline())
								showToast(getResources().getString(
										R.string.stralm_CameraOffLine));
							else if (selectedCam.getCmdVersion() >= 2)
								openConfigAfterCheck();
							else
								showToast(getResources().getString(
										R.string.str_camNotSupport));
							break;
						case 5:
							if (selectedCam.devStatus.SupportLEDRGBW() || selectedCam.devInfo.isDeviceES90PIR()) {
								openLightActivity();
							}
							break;
						// Only the relay-capable menu has a seventh entry. Its label and the value
						// sent both invert the current relay state.
						case 6:
							selectedCam
							.setRelay(((!selectedCam.devStatus.isRelayON()) ? 1
									: 0));
							break;
						default:
							break;
						}
					}
				}
			});
			bd.setNegativeButton(getResources().getString(R.string.str_Cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			bd.show();
		}
	}

	/**
	 * Device info is refreshed first because the choice between the ES90PIR screen and the general
	 * light screen reads devInfo.
	 */
	void openLightActivity() {
		selectedCam.refreshDevInfo();
		Intent intent;
		if (selectedCam.devInfo.isDeviceES90PIR()) {
			intent = new Intent(this, LampES90Activity.class);
		} else {
			intent = new Intent(this, LightMainActivity.class);
		}
			intent.putExtra("cam", selectedCam.getCamBean());
			startActivity(intent);
	}
	
	/**
	 * A long press always opens the menu, even for offline cameras, and returns true so that no
	 * normal click follows.
	 */
	void initLongClickListener() {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				selectedCam = (P2PCam) adapter.getItem(arg2);
				showCamMenu();
				return true;
			}
		});
	}

	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	};

	/**
	 * Only the first call while no dialog is shown creates the dialog and starts the alarm
	 * polling. Calls made while it is open do nothing.
	 */
	void showProgress(String strInfo) {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "", strInfo, false,
					true, cancelListener);
			sendAlarmCheck(0);
		}
	}

	/**
	 * A positive delay posts at once; zero or less posts after 2 s. The polling loop passes 0, so
	 * checks run 2 s apart.
	 */
	void sendAlarmCheck(int msTime) {
		Message msg = Message.obtain();
		msg.what = MSG_ALRAM_STATUS_CHECK;
		if (msTime > 0)
			uiHandler.sendMessage(msg);
		else
			uiHandler.sendMessageDelayed(msg, 2000);

	}

	@Override
	public boolean onCamMenu(P2PCam cam) {
		if (cam != null) {
			selectedCam = cam;
			showCamMenu();
		}
		return false;
	}

	void openCamConfig() {
		Intent it = new Intent(this, CamConfigFunActivity.class);
		it.putExtra("cam", selectedCam.getCamBean());
		startActivity(it);
	}

	/**
	 * The config readiness check runs, but the config screen opens whatever the outcome.
	 */
	public void openConfigAfterCheck() {
		if (selectedCam.checkCfgReady()) {
			if (selectedCam.isCfgLoaded()) {
			}
		}
		openCamConfig();
	}

	@Override
	public void onClick(View view) {
		// Search is started with request code 2; a returned "new_uid" is kept in newUid.
		if(view == sehButton){
			Intent it = new Intent(this, CamSehActivity.class);
			startActivityForResult(it, 2);
		}else if(view == styleButton){
			if (adapter != null){
				largeView = !largeView;
				Drawable dwr = largeView ? (getResources()
						.getDrawable(R.drawable.btn_dev_list))
						: (getResources().getDrawable(R.drawable.btn_dev_icon));
				styleButton.setImageDrawable(dwr);
				adapter.setLargeView(largeView);
				// The new choice is saved, so the next initViews starts in this layout.
				devListCfg.m_strValue =  largeView ? "Large" : "Normal";
				camStore.saveSysCfg(devListCfg);
			}
		}
		else if(view == win4Button){
			Intent intentShow4 = new Intent(this, CamShow4Activity.class);
			// Four-view is started with an empty camera bean and request code 3, which redraws the
			// list when it returns.
			intentShow4.putExtra("cam", new BeanCam());
			startActivityForResult(intentShow4, 3);
		}
		else if (view == addButton) {
			if (AppCustomize.appType == AppCustomize.AppType.ESNAPP_KEEKOON){
				TimeZone timeZone = TimeZone.getDefault();
				android.util.Log.d("CamLiveActivity", "TimeZone RawZone : " + timeZone.getRawOffset());
				// The range is strict. For example, GMT+8 (28,800,000 ms) opens the add-select
				// screen, while exactly GMT+2 or GMT+12 opens the detail screen with a new bean.
				if (timeZone.getRawOffset() > 2 * 60 * 60 * 1000  && timeZone.getRawOffset() < 12 * 60 * 60 * 1000) // GMT+2h --- GMT+12h
		        {
					Intent intent = new Intent(this, CamAddSelectAvtivity.class);
					startActivity(intent);	
		        }
				else {
					Intent it = new Intent(this, CamDetailActivity.class);
					it.putExtra("cam", new BeanCam());
					startActivityForResult(it, 0);
				} 
			}
			else if (appCustomize.getAppType() == AppCustomize.AppType.ESNAPP_LIZACAM) {
				Intent it = new Intent(this, CamAPCnntTipActivity.class);
				startActivityForResult(it, 1);
			} else {
				Intent it = new Intent(this, CamAddTipsActivity.class);
				startActivity(it);
			}
		} else if (view == logoView) {
			logoClickCount++;
			// Every third logo click flips both debug flags together and redraws the rows.
			if (logoClickCount > 2) {
				P2PCam.showDebugInfo = !P2PCam.showDebugInfo;
				adapter.notifyDataSetChanged();
				if (CamLiveActivity.debugMode)
				{
					CamLiveActivity.debugMode = false;
				}
				else
				{
					CamLiveActivity.debugMode = true;
				}
				logoClickCount = 0;
			}
		} else if (view == titleView) {
			long currClickTime = System.currentTimeMillis();
			// Three clicks, each within 3 s of the previous one, switch the decoder setting. For
			// example, clicks at 0 s, 1 s and 2 s give counts 1, 2 and 3, and the third one
			// switches. A gap over 3 s starts counting again at 1.
			if ((currClickTime - lastTitleClickTime) > 3000)
				titleClickCount = 1;
			else
				titleClickCount++;
			lastTitleClickTime = currClickTime;
			if (titleClickCount > 2) {
				DBCamStore cStore = DBCamStore.getInstance();
				BeanSysCfg h264Tp = cStore.getSysCfg("h264dec_type");
				// A value ending in "S" becomes "H", and any other value becomes "S". Both count
				// and time are reset afterward, so the next switch needs three fresh clicks.
				if (h264Tp.m_strValue.endsWith("S")) {
					showToast(getString(R.string.str_H264DecoderUserHardware));
					h264Tp.m_strValue = "H";
				}
				else {
					showToast(getString(R.string.str_H264DecoderUserSoftware));
					h264Tp.m_strValue = "S";
				}
				cStore.saveSysCfg(h264Tp);
				titleClickCount = 0;
				lastTitleClickTime = 0;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes used here: 0 camera details, 1 live view, 2
		// search, 3 four-view.
		if ((requestCode == 0) && (resultCode == RESULT_OK)) {
			BeanCam camI = (BeanCam) data.getSerializableExtra("cam");
			if (camI != null)
				adapter.notifyDataSetChanged();
		}
		if (1 == requestCode) {
			// Camera monitor page.
			Message msgVRc = Message.obtain();
			msgVRc.what = MSG_STOP_VIDEO;
			uiHandler.sendMessage(msgVRc);
		}
		if (2 == requestCode) {
			if (resultCode == RESULT_OK) {
				// newUid is kept so that onCamEvent can recognise the new camera when its link
				// comes up.
				newUid = data.getStringExtra("new_uid");
				if (newUid != null) {
					adapter.notifyDataSetChanged();

				}
			}
		}
		if (3 == requestCode)
			adapter.notifyDataSetChanged();

	}

	public void refreshList() {
		adapter.notifyDataSetChanged();
	}

	private static final int MSG_UPDATE = 1;
	private static final int MSG_SAVE_SNAPSHOT = 2;
	private static final int MSG_REFRESH_INF = 3;
	private static final int MSG_ALRAM_STATUS_CHECK = 4;
	private static final int MSG_NEW_CAM_ADDED = 5;
	private static final int MSG_STOP_VIDEO = 7;
	private static final int MSG_SYNC_TIME = 8;
	private static final int MSG_CHECK_NEW_DEV = 9;
	private static final int MSG_CLOCK_ALAM = 6;

	/**
	 * Built with the default constructor, so it runs on the thread that creates the activity.
	 * Every UI change requested from device callbacks goes through it.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SAVE_SNAPSHOT:
				saveSnapshot(msg);
				break;
			case MSG_UPDATE:
				// A camera in obj has its status updated before the list is redrawn; a null obj
				// only redraws.
				if (msg.obj != null)
					((P2PCam) msg.obj).updateStatus();
				adapter.notifyDataSetChanged();
				// arg1 carries the camera index that onCamStatusChanged and sendAlarmRefresh set,
				// and it is passed on to an open plug screen.
				PlugMacinActivity popAct = PlugMacinActivity.getInstance();
				if (popAct != null) {
					popAct.updateCamStatus(msg.arg1);
				}
				break;
			case MSG_REFRESH_INF:
				refreshCamInfo();
				break;
			case MSG_STOP_VIDEO:
				if (selectedCam != null)
					selectedCam.setLiveVideo(false);
				break;
			case MSG_SYNC_TIME: {
				syncCamTime((P2PCam) msg.obj);
			}
			break;
			case MSG_CHECK_NEW_DEV:{
				showNewCameraDialog();
			}
			
			break;
			// Polls the alarm level after a toggle. While MoveDetLevel still equals alarmTarget
			// (the level before the toggle), the change has not taken effect. alarmPollRounds
			// counts 0 to 4, so every fifth unchanged check resubmits the config. Checks are 2 s
			// apart. After 15 retries it gives up, shows a failure toast and closes the progress
			// dialog.
			case MSG_ALRAM_STATUS_CHECK: {

				selectedCam.requestAlarmCfg();
				int nAT = selectedCam.alarmCfg.MoveDetLevel;
				if (nAT == alarmTarget) {
					if (alarmRetries < 15) {
						if (alarmPollRounds > 3) {
							selectedCam.submitAlarmCfg();
							selectedCam.requestAlarmCfg();
							alarmChanged = true;
							alarmPollRounds = 0;
						} else
							alarmPollRounds++;

						alarmRetries++;
						sendAlarmCheck(0);
					} else {
						alarmRetries = 0;
						String retry = getString(R.string.str_Retry);
						String strA = "";
						if (nAT == 0)
							strA = getString(R.string.str_TurnOnAlarm)
									+ getString(R.string.str_Fail) + ","
									+ retry;
						else
							strA = getString(R.string.str_TurnOffAlarm)
									+ getString(R.string.str_Fail) + ","
									+ retry;
						showToast(strA);
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				} else {
					alarmRetries = 0;
					String succeed = getString(R.string.str_Succeed);
					String strR = "";
					if (nAT == 0)
						strR = getString(R.string.str_TurnOffAlarm) + succeed;
					else
						strR = getString(R.string.str_TurnOnAlarm) + succeed;
					showToast(strR);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}
			break;
			case MSG_NEW_CAM_ADDED:
				addNewCam((String) msg.obj);
				break;
			case MSG_CLOCK_ALAM:
				showClockAlarm(msg.arg1);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Expects arg1 to be the camera index and obj the image bytes. It writes nothing when there is
	 * no SD card or the index has no camera.
	 */
	public void saveSnapshot(Message msg) {
		if (this.sdCardTool.isSDCardExist()) {
			P2PCam cam = P2PCamManager.getInstance().getCam(msg.arg1);
			if (cam != null) {
				String strFilename = sdCardTool.getSnapshotFileName(cam.getUID());
				byte[] data = (byte[]) msg.obj;
				sdCardTool.saveImageFile(strFilename, data, data.length, null,
						true, cam.getUID());
				cam.setSnapshotPath(strFilename);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only packs the image into a message, so that the file write and redraw happen on the UI
	 * thread.
	 */
	public void onRecvImage(int nCamIndex, int nRet, byte[] vPhoto) {
		Message msg = Message.obtain();
		msg.what = MSG_SAVE_SNAPSHOT;
		msg.obj = vPhoto;
		msg.arg1 = nCamIndex;
		msg.arg2 = nRet;
		uiHandler.sendMessage(msg);
	}

	@Override
	public boolean onCamToggle(P2PCam cam) {
		if (cam != null) {
			if (cam.isOnline()) {
				if (cam.setSwitchOn(!cam.isSwitchOn()))
					adapter.notifyDataSetChanged();
			}
		}
		return false;
	}

	@Override
	public boolean onCamLedToggle(P2PCam cam) {
		if (cam != null) {
			// A light switches its state and then also toggles its IR LED. An IR camera only
			// toggles the IR LED. Any other type returns false with no change.
			switch (cam.getDevType()) {
			case P2PDataDevInfo.TYPE_LIGHT:
				cam.switchDevState();
				adapter.notifyDataSetChanged();
				break;
			case P2PDataDevInfo.TYPE_IRCAM:
				break;
			default:
				return false;
			}
			cam.setIrLed(cam.devStatus.IRLED_Opened == 0 ? 1 : 0);
			adapter.notifyDataSetChanged();
		}
		return false;
	}

	/**
	 * The alarm type in arg2 is not read by the MSG_UPDATE handler; arg1 reaches the plug screen.
	 */
	public void sendAlarmRefresh(int nCamIndex, int nAlarmType) {
		Message msg = Message.obtain();
		msg.what = MSG_UPDATE;
		msg.obj = null;
		msg.arg1 = nCamIndex;
		msg.arg2 = nAlarmType;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Posts an update only for plug devices, so that an open plug screen gets the index.
	 */
	public void onCamStatusChanged(int nCamIndex) {
		P2PCam cThis = P2PCamManager.getInstance().getCam(nCamIndex);
		if (cThis != null) {
			if (cThis.isPlugDevice()) {
				Message msgUpd = Message.obtain();
				msgUpd.what = MSG_UPDATE;
				msgUpd.obj = null;
				msgUpd.arg1 = nCamIndex;
				msgUpd.arg2 = 0;
				uiHandler.sendMessage(msgUpd);
			}
		}
	}

	/**
	 * On LINK_CONNECTED, a camera whose UID equals the UID returned from search gets a one-time
	 * info refresh, guarded by camNameUpdated. Every connected camera then has its parameters
	 * queried once.
	 */
	public void onCamEvent(int nCamIndex, int event) {
		if (event == nvcP2PComm.LINK_CONNECTED) {
			this.pendingCam = P2PCamManager.getInstance().getCam(nCamIndex);
			if ((pendingCam != null) && pendingCam.isOnline()
					&& (!this.camNameUpdated)
					&& (!pendingCam.getCamBean().isNeedUpdateCamName())) {
				if (this.pendingCam.getUID().equals(this.newUid)) {
					refreshCamInfo();
					adapter.notifyDataSetChanged();
					this.camNameUpdated = true;
				}
			}
			requestCamInfo(nCamIndex);
		}
	}

	/**
	 * A device year before 2010 is treated as a clock that has not been set. In that case the
	 * local time zone ID is pushed and the time synced. The camera is marked as time-checked
	 * either way.
	 */
	private void syncCamTime(P2PCam cThis) {
		cThis.readTimeCfg();
		Date devD = DateTimeTools.toDate(null, cThis.timeCfg.TimeV);
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(devD);
		int year = rightNow.get(Calendar.YEAR);
		DateTimeTools dtt = new DateTimeTools(this);

		if ((year < 2010)) {
			// The raw offset is passed in seconds; for example GMT+8 gives 28800. An empty ID
			// leaves the device time zone unchanged.
			String localId = dtt.getTimeZoneId(TimeZone.getDefault().getRawOffset() / 1000);

			if (localId.length() > 0) {
				cThis.timeCfg.TimeZone = localId;
				cThis.saveTimeZone();
			}

			cThis.syncTime();
		}
		cThis.setTimeChecked(true);
	}

	/**
	 * Runs only for an online camera whose parameters have not been queried yet. The time sync is
	 * posted 100 ms later on the UI thread instead of running inline.
	 */
	private void requestCamInfo(int nCamIndex) {
		P2PCam cam;
		if (camManager == null)
			camManager = P2PCamManager.getInstance();
		cam = camManager.getCam(nCamIndex);
		if ((cam != null) && cam.isOnline()) {
			if (!cam.isParamsQueried()) {
				cam.queryDevParams();
				Message msg = Message.obtain();
				msg.what = MSG_SYNC_TIME;
				msg.obj = cam;
				uiHandler.sendMessageDelayed(msg, 100);
			}
		}
	}

	public void onCamUpdate(int nCamIndex) {
		P2PCam cThis = P2PCamManager.getInstance().getCam(nCamIndex);

		if (selectedCam != null && cThis != null) {
		}
	}

	/**
	 * Does nothing before the first detection thread has created the list. A UID is added once,
	 * and only when its search entry reports the fixed access-point address literal.
	 */
	void recordSehUid(String uid, int nCamIndex){
		if (seenApUids == null)
			return;
		synchronized (seenApUids) {			
			if (seenApUids.indexOf(uid) == -1)
				if (SehDevList.getDevIp(nCamIndex).equals("192.168.10.1"))
					seenApUids.add(uid);
		}
	}

	public void onSehItemFound(String sUID, int nCamIndex, int bLan) {
		Log.i("CamList", "OnRecvNewSehItem...uid::" + sUID + ";  isLanSeh:"
				+ bLan + "; m_isCamAddedOk:" + this.isCamAddedOk);
		recordSehUid(sUID, nCamIndex);
		// Posts the UID for adding when it came from a LAN search and the app auto-adds LAN
		// devices, or when isCamAddedOk is true and the app type check matches.
		if (((bLan != 0) && (appCustomize.isAutoAddLanDevice()))
				|| ((appCustomize != null)
						&& (appCustomize.getAppType() == AppCustomize.AppType.ESNAPP_LIZACAM) && this.isCamAddedOk)) {
			Message msgUpd = Message.obtain();
			msgUpd.what = MSG_NEW_CAM_ADDED;
			msgUpd.obj = sUID;
			uiHandler.sendMessage(msgUpd);
		}
	}

	@Override
	public boolean onCamLightClick(P2PCam cam) {
		selectedCam = cam;
		if (selectedCam.devStatus.SupportLEDRGBW() || selectedCam.devInfo.isDeviceES90PIR())
			openLightActivity();
		return false;
	}

	public void sendClockMsg(int nCamIndex) {
		Message msgUpd = Message.obtain();
		msgUpd.what = MSG_CLOCK_ALAM;
		msgUpd.arg1 = nCamIndex;
		uiHandler.sendMessage(msgUpd);
	}

	P2PCam ringingCam = null;

	/**
	 * Shows the ringing dialog only when the clock config's ActiveTime is non-zero. ringingCam is
	 * kept in a field so that OK can stop the ring on that camera.
	 */
	public void showClockAlarm(int nCamIndex) {
		ringingCam = P2PCamManager.getInstance().getCam(nCamIndex);
		if (ringingCam != null) {
			ringingCam.readClockCfg();
			if (ringingCam.clockCfg.ActiveTime == 0)
				return;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(ringingCam.getName());
			builder.setMessage(getString(R.string.str_ClockISRinging));
			builder.setPositiveButton(getString(R.string.str_OK),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ringingCam.stopClockRing();

						}
					});
			AlertDialog ad = builder.create();
			ad.show();
		}
	}

}
