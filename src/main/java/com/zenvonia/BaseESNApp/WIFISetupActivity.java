/*
 * Guides the user through putting a camera onto a home Wi-Fi network while the phone is joined to
 * the camera's own access point, then saves that camera to the device list. The link to the access
 * point is confirmed either from the SSID's pattern or by a 15-tick discovery window that waits
 * for exactly one UID answering from 192.168.10.1. A confirmed access point either adds the camera
 * at once or opens step two, where the network list comes from the phone's own scan or from the
 * camera. startConfigWifi sends the SSID and password and starts a 180-second countdown that
 * onTimerTick advances once a second until the configuration status reports success, the camera is
 * seen online, or time runs out. One Handler carries timer ticks, delayed polls, discovery results
 * and the closing step onto the main thread, and the stored flags Ap_oper and Ap_cnnt_only let
 * onResume repeat the check after the user returns from the system Wi-Fi settings.
 */
package com.zenvonia.BaseESNApp;

import android.Manifest;
import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PDataWifiApItem;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.tools.CustomPermissionTools.PermissionListener;
import com.zenvonia.p2pComm.tools.CustomPermissionTools.PermissionsUtil;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.LogTools;
import com.zenvonia.p2pComm.tools.WifiSetupExceptionItemLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as page listener for the endless tip pager and as the single click listener for every
 * button and help item, which onClick tells apart by reference.
 */
public class WIFISetupActivity extends ActivityGroup implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null once the
     * screen is gone and dismissProgress stops touching the dialog.
     */
    static WIFISetupActivity instance = null;
    private P2PCam device;
    private Button setupCamButton, saveButton;
    private Spinner ssidSpinner;
    private ImageButton refreshButton;
    private EditText passwordEdit;
    private ProgressBar progressBar;
    private TextView statusText, netAndPassText, step3Text;
    /**
     * camConnectPending turns true once configuration succeeds; from then on the setup button
     * opens the search screen and onDeviceFound returns before posting anything. camFound records
     * that the target camera was seen during the window.
     */
    private boolean camConnectPending, camFound;
    /**
     * Ticks left until the Save button is enabled after a success; set to 40, so Save unlocks
     * about 40 seconds later, and 0 means idle.
     */
    private int successCountdown;

    private LinearLayout wifiSetupStep1Layout, wifiSetupStep2Layout;
    private String targetSsid, targetPassword, selectedSsid;
    private List<ScanResult> scanResults;
    private String[] ssidNames;
    /**
     * scanInProgress and scanResultsReady coordinate pollApWifiList with onWifiListReady;
     * configSent tells onTimerTick whether to push the configuration again or just refresh its
     * status.
     */
    private boolean wifiConfigStarted, configSent, scanInProgress, scanResultsReady, waitWifiCnnt;
    /**
     * scanRetries counts the camera scans left, starting at 5. configCountdown holds the seconds
     * left in the 180-second configuration window, 0 when idle and -1 after a success.
     */
    private int scanRetries, configCountdown;

    ApConfigHelper apHelper;
    private P2PCamManager deviceManager;
    private WifiManager wifiManager;
    private Timer timer;
    private TimerTask timerTask;
    private DBCamStore camStore;
    private RelativeLayout cnntApLayout;
    private LinearLayout apExceptionLayout;
    private WifiSetupExceptionItemLayout noApFoundItem, noApCheckedItem;
    private ArrayList<ImageView> tipImageViews;
    private int[] tipImageResIds;
    private TextView step1Text, titleText;
    private ViewPager tipPager;
    private int tipPageIndex;
    private boolean tipRotating;
    /**
     * Forced to 1 in onCreate, which makes waitWifiCnnt false and lets rememberUid record
     * discovered UIDs.
     */
    private int setupMode = 0;
    /**
     * apCnntException is set when an access-point check times out; onResume then shows the
     * exception layout instead of checking again.
     */
    private boolean scanHasResults = false, isAddAp, apCnntException = false;
    private ArrayAdapter ssidAdapter = null;
    /**
     * apCheckPending and apCheckCountdown form the 15-tick discovery window of the access-point
     * check; the countdown is -1 when no check is running.
     */
    private boolean apCheckPending = false;
    private int apCheckCountdown = -1;
    /**
     * apUid is the UID of the camera whose access point was found; pendingUid is the last
     * discovered UID not yet stored, used by onSaveClicked as a fallback.
     */
    private String apUid = "";
    private String pendingUid = "";
    final boolean disabledFlag = false;
    private Button cnntApOkButton = null;
    private Button cnntApDoButton = null;
    private ProgressDialog progressDialog = null;

    /**
     * seenUids holds distinct UIDs that answered from the access-point address during a check;
     * findOneUidCount counts consecutive checks in which it held exactly one.
     */
    ArrayList<String> seenUids;
    int findOneUidCount;

    public static WIFISetupActivity getInstance() { return instance; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, so this call stays above
        // it.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_wifisetup);
        apHelper = new ApConfigHelper();
        // With setupMode forced to 1, waitWifiCnnt becomes false, so onDeviceFound can mark the
        // camera found inside the window.
        setupMode = 1;
        waitWifiCnnt = (setupMode == 0);
        isAddAp = getIntent().getBooleanExtra("is_add_ap", false);
        deviceManager = P2PCamManager.getInstance();

        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        camStore = DBCamStore.getInstance();

        // Must run before initViews, which divides by the tip image count to pick the pager's
        // starting page.
        initTipImages();

        initViews();
        seenUids = new ArrayList<String>();
        findOneUidCount = 0;
        // Published last, so other screens reach this instance only once its views and lists
        // exist.
        instance = this;
    }

    /**
     * Created on the main thread with the activity, so every case runs there. Codes: 0 timer tick,
     * 1 start tip rotation, 2 poll the camera's network list, 3 close this and the tips screen, 4
     * remember a UID, 5 treat the access point as found.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0: onTimerTick(); break;
                case 1: startTipRotation(); break;
                case 2: pollApWifiList(); break;
                case 3: {
                    CamAddTipsActivity adding = CamAddTipsActivity.getInstance();
                    if (adding != null) adding.finish();
                    // Clearing Ap_oper keeps a later onResume from starting another access-point
                    // check.
                    camStore.setBoolValue("Ap_oper", false);
                    finish();
                } break;
                case 4: {
                    String uid = (String) msg.obj;
                    rememberUid(uid);
                } break;
                case 5: {
                    String uid = (String) msg.obj;
                    onApFound(uid);
                } break;
            }
        }
    };

    /**
     * The loop runs every 2 seconds until tipRotating is cleared in onPause or onDestroy.
     */
    private void startTipRotation() {
        Thread task = new Thread() {
            @Override
            public void run() {
                tipRotating = true;
                while (tipRotating) {
                    // Page changes have to happen on the UI thread, while the loop itself sleeps
                    // on its own thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter reports Integer.MAX_VALUE pages, so stepping forward
                            // keeps cycling through the five images by modulo.
                            tipPager.setCurrentItem(tipPager.getCurrentItem() + 1);
                        }
                    });
                    SystemClock.sleep(2000);
                }
            }
        };
        task.start();
    }

    /**
     * Builds one ImageView per drawable; the pager reuses these same views, choosing one by
     * position modulo the list size.
     */
    private void initTipImages() {
        if (tipImageViews == null) tipImageViews = new ArrayList<ImageView>();
        tipImageResIds = new int[]{ R.drawable.ap_tip_1,
                R.drawable.ap_tip_2, R.drawable.ap_tip_3,
                R.drawable.ap_tip_4, R.drawable.ap_tip_5 };

        for (int i = 0; i < tipImageResIds.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(tipImageResIds[i]);
            tipImageViews.add(imageView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ap_oper is set just before the system Wi-Fi settings open, so this branch runs when the
        // user comes back from choosing a network there.
        if (camStore.getBoolValue("Ap_oper")) {
            // Restores the add-only mode that onClick stored before opening the settings.
            isAddAp =  camStore.getBoolValue("Ap_cnnt_only");
            Log.i("WifiSetup", "onResume()...m_bCnntAPOnly:" + isAddAp);
            // After a timed-out check the exception layout is shown instead, and the user has to
            // retry from its buttons.
            if (!apCnntException) {
                cnntApLayout.setVisibility(View.VISIBLE);
                apExceptionLayout.setVisibility(View.GONE);
                checkApConnection();
            } else {
                wifiSetupStep1Layout.setVisibility(View.VISIBLE);
                apExceptionLayout.setVisibility(View.VISIBLE);
                titleText.setText(getString(R.string.str_WiFiSetup_ApCnnt_Exception));
                cnntApLayout.setVisibility(View.GONE);
                wifiSetupStep2Layout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the access-point window in onTimerTick and the rotation loop; the one-second timer
        // itself keeps running.
        apCheckPending = false;
        tipRotating = false;
    }

    /**
     * Endless pager: the huge count lets the user swipe either way, and instantiateItem maps
     * position 7 to image 7 % 5 = 2.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = tipImageViews.get(position % tipImageViews.size());
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Cancels any earlier timer first, so only one one-second tick stream exists; a cancelled
     * Timer cannot be reused, so a new daemon timer and task are made. The first tick comes after
     * 1 s and is posted as message 0, which onTimerTick handles on the main thread.
     */
    private void startTimer() {
        stopTimer();
        if (timer == null) timer = new Timer(true);
        if (timerTask == null) {
            timerTask = new TimerTask() {
                public void run() {
                    Message message = Message.obtain();
                    message.what = 0;
                    handler.sendMessage(message);
                }
            };
        }
        timer.schedule(timerTask, 1000, 1000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Runs once a second. While an access-point check is pending it counts that window down;
     * otherwise it drives the configuration window, whose phases depend on configCountdown read
     * before this tick's decrement.
     */
    private void onTimerTick() {

        // The helper gets every tick, in either mode.
        apHelper.onTimer();

        if (apCheckPending && apCheckCountdown > 0) {
            apCheckCountdown--;
            // Fifteen ticks passed without a single UID settling, so the check fails and the
            // exception layout appears.
            if (apCheckCountdown == 0) {
                dismissProgress();
                stopTimer();
                apCheckCountdown = -1;
                apCheckPending = false;
                apCnntException = true;
                // Step 1 still showing means the check came from onResume or the OK button;
                // otherwise it came from the setup button in step 2, and the screen falls back to
                // step 1.
                if (wifiSetupStep2Layout.getVisibility() == View.GONE) {
                    cnntApLayout.setVisibility(View.GONE);
                    titleText.setText(getString(R.string.str_WiFiSetup_ApCnnt_Exception));
                    apExceptionLayout.setVisibility(View.VISIBLE);
                } else {
                    wifiSetupStep2Layout.setVisibility(View.GONE);
                    wifiSetupStep1Layout.setVisibility(View.VISIBLE);
                    cnntApLayout.setVisibility(View.GONE);
                    titleText.setText(getString(R.string.str_WiFiSetup_ApCnnt_Exception));
                    apExceptionLayout.setVisibility(View.VISIBLE);
                }
                showToast(getString(R.string.stralm_oper_timeout));
            }
            // Discovery is triggered again and the single-UID rule re-checked on each tick of the
            // window.
            nvcP2PComm.StartSehP2PDeviceStatus();
            checkSingleUidFound();
        } else {
            // From about 36 seconds into the window an online device counts as found, which the
            // countdown branch below then treats as success.
            if (isConfiguring()) {
                nvcP2PComm.StartSehP2PDeviceStatus();
                if (device != null && device.isOnline()) {
                    camFound = true;
                    if (device != null && device.getErrorCode() != 0) {
                        showToast(device.getErrorText());
                    }
                }

            } else if (configCountdown > 155) {
                if (device != null && device.isOnline()) {
                    if (!configSent) {
                        configSent = device.setWifiConfig(targetSsid, targetPassword, 0, 0);
                    } else {
                        device.refreshWifiConfigStatus();
                    }
                }
            }

            // Started at 40 on success; when it reaches 0 the status switches to the OK text and
            // Save turns blue and enabled.
            if (successCountdown > 0) {
                successCountdown--;
                if (successCountdown == 0) {
                    statusText.setText(getResources().getString(R.string.str_WIFI_SetupOK));
                    saveButton.setTextColor(getResources().getColor(R.color.clr_Blue));
                    saveButton.setEnabled(true);
                }
            }

            // Skipped when idle (0) and after success (-1).
            if (configCountdown > 0) {
                int cfgStatus = nvcP2PComm.GetWIFIConfigStatus();
                Log.i("CnntId", "ProcessOnTimer...WifCfg Status:" + cfgStatus + ", WaitWifiCnnt:" + waitWifiCnnt + ", Found :" + camFound);
                // Status 3 from the configuration layer or a found camera both end the window as a
                // success: configuration stops, the setup button will open the search screen, and
                // Save unlocks 40 ticks later.
                if (cfgStatus == 3 || camFound) {
                    stopWifiConfig();
                    apHelper.stop();
                    statusText.setText(getResources().getString(R.string.str_wificfged_waitcnnt));
                    waitWifiCnnt = false;
                    camConnectPending = true;
                    successCountdown = 40;
                    configCountdown = -1;
                } else {
                    configCountdown--;
                    // Progress runs opposite to the countdown on a scale of 180, so countdown 179
                    // shows 1 and countdown 90 shows 90.
                    progressBar.setProgress(180 - configCountdown);
                    // Every fifth second discovery is triggered again so the camera can be seen
                    // once it joins the network.
                    if (configCountdown % 5 == 0) nvcP2PComm.StartSehP2PDeviceStatus();
                    // Time ran out: configuration stops and the setup button is enabled again for
                    // another attempt.
                    if (configCountdown == 0) {
                        apHelper.stop();
                        stopWifiConfig();
                        setupCamButton.setEnabled(true);
                        statusText.setText(getResources().getString(R.string.str_WIFI_SetupError));
                    } else {
                        String s = String.format(getResources().getString(R.string.stralm_WIFICfgStart),
                                configCountdown);
                        statusText.setText(s);
                    }
                }
            }
        }
    }

    /**
     * The flag guards the native stop so it runs at most once per StartWIFIConfig; both the
     * success and the timeout path call this.
     */
    void stopWifiConfig() {
        if (wifiConfigStarted) {
            nvcP2PComm.StopWIFIConfig();
            wifiConfigStarted = false;
        }
    }

    /**
     * True for countdown 144 down to 2, that is from 36 seconds after the start until the last
     * second of the 180-second window.
     */
    boolean isConfiguring() {
        return configCountdown > 1 && configCountdown < 145;
    }

    /**
     * In add-only mode the camera is stored and the screen closes; otherwise step 2 opens, the
     * timer restarts and the network list is fetched for the user to pick from.
     */
    void onApFound(String uid) {
        dismissProgress();
        apUid = uid;
        if (!isAddAp) {
            wifiSetupStep1Layout.setVisibility(View.GONE);
            wifiSetupStep2Layout.setVisibility(View.VISIBLE);
            startTimer();
            startWifiScan();
        } else {
            addApCamToDeviceList(uid);
        }
    }

    /**
     * The progress dialog stays up until requestWifiScan or pollApWifiList dismisses it.
     */
    private void startWifiScan() {
        showProgress(getString(R.string.str_WiFiSetup_RefreshWifiList));
        requestWifiScan();
        nvcP2PComm.StartSehP2PDeviceStatus();
    }

    /**
     * Rebuilds the adapter from ssidNames and then selects the entry equal to selectedSsid, so a
     * refresh keeps the user's earlier choice when that network is still listed.
     */
    private void updateSsidSpinner() {
        if (ssidAdapter != null) ssidAdapter = null;
        if (ssidSpinner != null) {
            ssidSpinner.setAdapter(null);
            ssidAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, ssidNames);
            ssidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ssidAdapter.notifyDataSetChanged();
            ssidSpinner.setAdapter(ssidAdapter);
            if (selectedSsid != null && selectedSsid.length() > 0 && ssidNames != null) {
                for (int i = 0; i < ssidNames.length; i++) {
                    if (selectedSsid.equals(ssidNames[i])) {
                        ssidSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the phone's own scan results into ssidNames, stripping the double quotes Android may
     * put around an SSID. The list counts only with more than two names and a first name without
     * "unknown": three names Home, Office, Cafe pass, two names do not. Any exception leaves
     * scanHasResults false.
     */
    void loadScanResults() {
        if (scanResults != null) scanResults.clear();
        scanHasResults = false;
        try {
            scanResults = wifiManager.getScanResults();
            ssidNames = new String[scanResults.size()];
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scanRet = scanResults.get(i);
                String ssid = scanRet.SSID;
                int len = ssid.length();
                if (len > 2 && ssid.charAt(0) == '\"' && ssid.charAt(len - 1) == '\"') {
                    ssid = ssid.substring(1, len - 1);
                }
                ssidNames[i] = ssid;
            }
            if (ssidNames.length > 2 && !ssidNames[0].toLowerCase().contains("unknown")) scanHasResults = true;
        } catch (Exception e) {
            scanHasResults = false;
        }
    }

    /**
     * Reloads on every call, so the answer reflects the phone's current scan list.
     */
    boolean hasScanResults() {
        loadScanResults();
        return scanHasResults;
    }

    /**
     * A usable phone scan fills the spinner at once; otherwise the camera is asked to scan, with 5
     * retries and the one-second timer running.
     */
    void requestWifiScan() {
        if (hasScanResults()) {
            dismissProgress();
            updateSsidSpinner();
        } else {
            // showProgress keeps an existing dialog unchanged, so it is dismissed first to show
            // the refresh message.
            dismissProgress();
            showProgress(getString(R.string.str_WiFiSetup_RefreshWifiList));
            scanInProgress = true;
            scanResultsReady = false;
            scanRetries = 5;
            startTimer();
            pollApWifiList();
        }
    }

    /**
     * Polls the camera for its network list. When onWifiListReady has marked results ready, the
     * names come from deviceManager.apWifiList; otherwise it requests another scan and polls again
     * in 5 s. From 5 retries the polls fall at 0, 5, 10, 15 and 20 s, and the one at 25 s times
     * out.
     */
    void pollApWifiList() {
        nvcP2PComm.DevAPWifiInforDoRead();
        if (scanResultsReady) {
            dismissProgress();
            stopTimer();
            // Drops a delayed poll that may still be queued, since onWifiListReady also posts
            // message 2 directly.
            handler.removeMessages(2);
            scanInProgress = false;
            List<P2PDataWifiApItem> apList = deviceManager.apWifiList;
            ssidNames = new String[apList.size()];
            for (int i = 0; i < apList.size(); i++) {
                ssidNames[i] = apList.get(i).ssid;
            }
            updateSsidSpinner();
        } else if (scanRetries == 0) {
            dismissProgress();
            stopTimer();
            showToast(getString(R.string.stralm_oper_timeout));
        } else {
            scanRetries--;
            nvcP2PComm.DevAPWifiInforScan();
            Message msg = Message.obtain();
            msg.what = 2;
            handler.sendMessageDelayed(msg, 5000);
        }
    }

    /**
     * An SSID matching the access-point pattern is taken as the UID and handled after 1.5 s; any
     * other network starts the 15-tick discovery window, which checkSingleUidFound settles.
     */
    private void checkApConnection() {
        String ssid = getCurrentSsid();
        if (isValidApSsid(ssid)) {
            showProgress(getString(R.string.str_WiFiSetup_CheckAP));
            Message msg = Message.obtain();
            msg.what = 5;
            msg.obj = ssid;
            handler.sendMessageDelayed(msg, 1500);
        } else {
            apCheckPending = true;
            clearFoundUids();
            showProgress(getString(R.string.str_WiFiSetup_CheckAP));
            apCheckCountdown = 15;
            nvcP2PComm.StartSehP2PDeviceStatus();
            // A running timer is left alone; onTimerTick serves the window either way.
            if (timer == null) startTimer();
            checkSingleUidFound();
        }
    }

    /**
     * Clears both stored flags first so a later resume starts no check. A UID already in the list
     * only shows a toast; a new one is saved with apCamAdding set. Either way the tips screen and
     * this one close.
     */
    private void addApCamToDeviceList(String uid) {
        Log.i("WifiSetup", "onResume()...addAPCamToDevlist");
        camStore.setBoolValue("Ap_oper", false);
        camStore.setBoolValue("Ap_cnnt_only", false);
        BeanCam cam = new BeanCam();
        cam.setUID(uid);
        cam.setNeedUpdateCamName(false);
        if (P2PCamManager.getInstance().isUidExists(uid, cam.getID())) {
            Toast.makeText(this, R.string.stralm_uid_exists, Toast.LENGTH_SHORT).show();
            CamAddTipsActivity adding = CamAddTipsActivity.getInstance();
            if (adding != null) adding.finish();
            finish();
        } else {
            P2PCamManager manager = P2PCamManager.getInstance();
            manager.setApCamAdding(true);
            manager.saveCam(cam);
            CamListActivity listWnd = CamListActivity.getInstance();
            if (listWnd != null) listWnd.refreshList();
            CamAddTipsActivity adding = CamAddTipsActivity.getInstance();
            if (adding != null) adding.finish();
            finish();
        }
    }

    /**
     * Requires exactly one UID on more than two consecutive calls: counts 1, 2 and then 3 accept
     * on the third, while a second UID or an empty list resets the count to 0.
     */
    void checkSingleUidFound() {
        if (seenUids.size() == 1) {
            findOneUidCount++;
        } else {
            findOneUidCount = 0;
        }

        Log.i("CnntId", "m_lstSehedUID.size:" + seenUids.size() + ";  m_nfindOneUIDTimer:" + findOneUidCount);
        if (findOneUidCount > 2 && seenUids.size() == 1) {
            apUid =  seenUids.get(0);
            Log.i("CnntId", "m_strCnntAPUid:" + apUid);
            dismissProgress();
            stopTimer();
            apCheckPending = false;
            apCnntException = false;
            apCheckCountdown = -1;
            // Step 2 visible means the check came from the setup button, so configuration starts
            // at once; otherwise the access point is handled as found.
            if (wifiSetupStep2Layout.getVisibility() == View.GONE) {
                onApFound(apUid);
            } else {
                startConfigWifi();
            }
        }
    }

    /**
     * Does nothing once instance is cleared; clearing the field lets showProgress create a new
     * dialog.
     */
    void dismissProgress() {
        if (instance != null && progressDialog != null) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * At most one dialog exists at a time; while one is showing, a new text is ignored, which is
     * why callers dismiss first to change the message.
     */
    void showProgress(String text) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "", text, true, false,
                    cancelListener);
            progressDialog.setCancelable(true);
        }
    }

    /**
     * Cancelling by back or outside touch drops the reference so the next showProgress can open a
     * new dialog.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface arg0) {
            dismissProgress();
        }
    };

    /**
     * Accepts two SSID shapes. Longer than 25 characters, split on '-', needs at least 3 parts
     * with the first over 3 characters, the second 12 and the third 6, so a 7-12-6 name of 27
     * characters passes. Exactly 15 characters, split on '_', needs at least 3 parts with the
     * first equal to ZGCS, so ZGCS_12345_6789 passes.
     */
    boolean isValidApSsid(String apSsid) {
        if (apSsid.length() > 25) {
            String[] sps = apSsid.split("-");
            if (sps == null || sps.length < 3) return false;
            if (sps[0].length() > 3 && sps[1].length() == 12 && sps[2].length() == 6)
                return true;
        } else if (apSsid.length() == 15) {
            String[] sps = apSsid.split("_");
            if (sps == null || sps.length < 3) return false;
            if (sps[0].length() > 3 && sps[0].equals("ZGCS"))
                return true;
        }
        return false;
    }

    /**
     * Returns an empty string when Wi-Fi is not connected, so isValidApSsid then rejects it;
     * otherwise the SSID is returned without surrounding quotes.
     */
    public String getCurrentSsid() {
        String ssid = "";
        if (isWifiConnected()) {
            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            ssid = connectionInfo.getSSID();
            int len = ssid.length();
            if (len > 2 && ssid.charAt(0) == '\"' && ssid.charAt(len - 1) == '\"') {
                ssid = ssid.substring(1, len - 1);
            }
        }
        return ssid;
    }

    /**
     * Uses the per-type NetworkInfo lookup of ConnectivityManager, which later Android releases
     * deprecate.
     */
    boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetwork.isConnected();
    }

    void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Steps still queued (the tip rotation's start, the AP check's answer, a Wi-Fi list poll)
        // must not run on a closed screen.
        handler.removeCallbacksAndMessages(null);
        tipRotating = false;
        dismissProgress();
        stopTimer();
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears Ap_oper so that returning to this screen later starts no access-point check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            camStore.setBoolValue("Ap_oper", false);
        }

        return super.onKeyDown(keyCode, event);
    }

    void initViews() {
        cnntApLayout = (RelativeLayout) findViewById(R.id.m_layCnntAP);
        apExceptionLayout = (LinearLayout) findViewById(R.id.layApException);
        noApFoundItem = (WifiSetupExceptionItemLayout) findViewById(R.id.layNoAPFound);
        noApCheckedItem = (WifiSetupExceptionItemLayout) findViewById(R.id.layNoApChecked);
        noApFoundItem.setOnClickListener(this);
        noApCheckedItem.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.lbTitle);
        // The title reflects whether the screen only adds an access-point camera or sets up its
        // Wi-Fi.
        if (isAddAp) {
            titleText.setText(getText(R.string.str_AddDev_APMode));
        } else {
            titleText.setText(getText(R.string.str_WIFISetup));
        }

        step1Text = (TextView) findViewById(R.id.m_lbCfgStp1);
        step1Text.setText(String.format("%s %s%s.", getString(R.string.str_CamWifiSetup1), getString(R.string.str_getCameraAP), getString(R.string.str_SetupNote)));

        tipPager = (ViewPager) findViewById(R.id.vpAPTipImage);
        tipPager.setAdapter(new ImagePagerAdapter());
        tipPager.setOnPageChangeListener(this);
        // Starts near the middle of the endless range on a multiple of the image count so both
        // swipe directions work and image 0 shows first: 1073741823 minus 1073741823 % 5 (= 3)
        // gives 1073741820.
        int curItem = Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % tipImageViews.size();
        tipPager.setCurrentItem(curItem);

        cnntApOkButton = (Button) findViewById(R.id.btnCnntAPOK);
        cnntApOkButton.setOnClickListener(this);
        cnntApDoButton = (Button) findViewById(R.id.btnCnntAPDo);
        cnntApDoButton.setOnClickListener(this);


        // Rotation begins 2 s later through message 1, which runs startTipRotation.
        scheduleTipRotation();

        wifiSetupStep1Layout = (LinearLayout) findViewById(R.id.layWifiSetup1);
        wifiSetupStep2Layout = (LinearLayout) findViewById(R.id.layWifiSetup2);
        wifiSetupStep1Layout.setVisibility(View.VISIBLE);
        wifiSetupStep2Layout.setVisibility(View.GONE);

        setupCamButton = (Button) findViewById(R.id.btnSetupCamWIFI);
        saveButton = (Button) findViewById(R.id.btnSave);
        ssidSpinner = (Spinner) findViewById(R.id.edSSID);
        refreshButton = (ImageButton) findViewById(R.id.btnRefresh);
        passwordEdit = (EditText) findViewById(R.id.edPwd);
        progressBar = (ProgressBar) findViewById(R.id.prgBar);
        statusText = (TextView) findViewById(R.id.lbShowProg);
        netAndPassText = (TextView) findViewById(R.id.tvNetAndPass);
        setupCamButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        saveButton.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);

        // The scale of 180 matches the length of the configuration countdown.
        progressBar.setMax(180);
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);

        step3Text = (TextView) findViewById(R.id.m_lbCfgStp3);

        if (setupMode == 0) {
            netAndPassText.setText(R.string.str_SetPWDaNet);
        }

        setupCamButton.setText(getResources().getString(R.string.str_StartsetupWIFI));
        // Reset here because onClick, onDeviceFound and onTimerTick branch on both before any
        // configuration has run.
        camConnectPending = false;
        successCountdown = 0;
    }

    private void scheduleTipRotation() {
        Message msg = Message.obtain();
        msg.what = 1;
        handler.sendMessageDelayed(msg, 2000);
    }

    /**
     * One handler for every clickable view, matched by reference.
     */
    @Override
    public void onClick(View v) {
        if (v == cnntApOkButton) {
            cnntApLayout.setVisibility(View.VISIBLE);
            apExceptionLayout.setVisibility(View.GONE);
            apCnntException = false;
            // The user says the access point is joined, so the check runs again from the connect
            // layout.
            checkApConnection();

        } else if (v == cnntApDoButton) {
            // Stores the mode before leaving for the system Wi-Fi settings, so onResume knows to
            // check the access point when the user returns.
            camStore.setBoolValue("Ap_oper", true);
            camStore.setBoolValue("Ap_cnnt_only", isAddAp);
            apCnntException = false;
            openWifiSettings();
        } else if (v == noApFoundItem) {
            openHelp("wifisetup_ap_notfound.html");
        } else if (v == noApCheckedItem) {
            openHelp("wifisetup_ap_notchecked.html");
        } else if (v == refreshButton) {
            // Without a Wi-Fi link there is nothing to scan. The current choice is saved first so
            // the rebuilt list can keep it.
            if (isWifiConnected()) {
                updateSelectedSsid();
                requestPermissionsAndScan();
            }
        } else if (v == setupCamButton) {
            // After a success this button leads on to the camera search screen instead of
            // configuring again.
            if (camConnectPending) {
                startActivity(new Intent(this, CamSehActivity.class));
                finishWithDelay();
            } else {
                String apSsid = getCurrentSsid();
                if (isValidApSsid(apSsid)) {
                    startConfigWifi();
                } else {
                    apCheckPending = true;
                    clearFoundUids();
                    showProgress(getString(R.string.str_WiFiSetup_CheckAP));
                    apCheckCountdown = 15;
                    nvcP2PComm.StartSehP2PDeviceStatus();
                    if (timer == null) startTimer();
                    checkSingleUidFound();
                }
            }
        } else if (v == saveButton) {
            onSaveClicked();
        }
    }

    /**
     * Reads the chosen SSID and password, validates them and starts configuration: the native
     * call, device preparation, the optional helper, and a 180-second countdown that onTimerTick
     * drives. On any failed check it only shows a toast and starts nothing.
     */
    void startConfigWifi() {
        targetSsid = "";
        targetPassword = passwordEdit.getText().toString().trim();
        successCountdown = 0;
        camFound = false;
        statusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        int sel = ssidSpinner.getSelectedItemPosition();
        if (sel >= 0 && sel < ssidNames.length) {
            targetSsid = ssidNames[sel];
        } else {
            targetSsid = "";
        }

        // Choosing a network whose name equals the camera's UID, such as its own access point when
        // the UID came from the SSID, is refused.
        if(targetSsid.equalsIgnoreCase(apUid)) {
            Toast.makeText(this, R.string.stralm_invalid_ssid, Toast.LENGTH_SHORT).show();
        } else if(targetSsid.length() < 1) {
            Toast.makeText(this, R.string.stralm_InputSSID, Toast.LENGTH_SHORT).show();
        } else if (AppCustomize.appType != AppCustomize.AppType.ESNAPP_IMINICAM && targetPassword.length() > 0
                && targetPassword.length() < 8 && targetPassword.length() != 5) {
            Toast.makeText(this, R.string.stralm_WIFIPwdLenError, Toast.LENGTH_SHORT).show();
        } else if (isValidInput(targetSsid, false) && isValidInput(targetPassword, true)) {
            setupCamButton.setEnabled(false);
            setupCamButton.setTextColor(Color.GRAY);
            saveButton.setText(R.string.str_save);
            saveButton.setTextColor(Color.GRAY);
            saveButton.setEnabled(false);
            // Save shows but stays grey and disabled until 40 ticks after a success.
            saveButton.setVisibility(View.VISIBLE);
            startTimer();
            nvcP2PComm.StartWIFIConfig(targetSsid, targetPassword, apUid, 0, 0, 1);
            prepareDeviceForConfig();
            wifiConfigStarted = true;
            if (apHelper.enabled) {
                apHelper.start();
                apHelper.sendConfig(targetPassword, apUid);
            }
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            configCountdown = 180;
            String s = String.format(getResources().getString(R.string.stralm_WIFICfgStart),
                    configCountdown);
            statusText.setText(s);
        }
    }

    /**
     * An empty string passes. A password must keep each character between 0x20 and 0x7F; both
     * fields refuse a backslash, x, and a character above '7' that has at least one more character
     * before the end of the text. So \x9 is refused while \x41 passes. A toast is shown for the
     * first bad character.
     */
    private boolean isValidInput(String text, boolean isPassword) {
        boolean isValid = true;
        if (!text.equals("")) {
            try {
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (isPassword) {
                        if (c < 0x20 || c > 0x7F) {
                            showInputToast(getString(R.string.str_invaliddata));
                            isValid = false;
                            break;
                        } else if (c == '\\' && i + 2 < text.length() && text.charAt(i + 1) == 'x' && text.charAt(i + 2) > '7') {
                            showInputToast(getString(R.string.str_invaliddata));
                            isValid = false;
                            break;
                        }
                    } else {
                        if (c == '\\' && i + 2 < text.length() && text.charAt(i + 1) == 'x' && text.charAt(i + 2) > '7') {
                            showInputToast(getString(R.string.str_invaliddata));
                            isValid = false;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                showInputToast(getString(R.string.str_invaliddata));
                isValid = false;
                ex.printStackTrace();
            }
        }

        return isValid;
    }

    void showInputToast(String text) {
        Toast toast = Toast.makeText(getApplicationContext(), text,
                Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Ensures the manager holds a device for apUid: an existing one is reset and looked up again,
     * a missing one is added and then looked up. If it is online the configuration is sent right
     * away; onTimerTick retries during the first 24 seconds.
     */
    private void prepareDeviceForConfig() {
        device = deviceManager.findDevice(apUid);
        if (device != null) {
            resetDevice(device);
            device = deviceManager.findDevice(apUid);
        }

        if (device == null) {
            addNewCam(apUid);
            device = deviceManager.findDevice(apUid);
        }

        configSent = false;
        if (device != null && device.isOnline()) {
            configSent = device.setWifiConfig(targetSsid, targetPassword, 0, 0);
        }
    }

    /**
     * Resets through the manager and refreshes the camera list if that screen exists, so it shows
     * the reset state.
     */
    private void resetDevice(P2PCam device) {
        if (device != null) {
            deviceManager.resetDevice(device);
            CamListActivity listWnd = CamListActivity.getInstance();
            if (listWnd != null) {
                listWnd.refreshList();
            }
        }
    }

    /**
     * Stores a type-0 camera for the UID unless the manager already has it, in which case only a
     * toast appears.
     */
    void addNewCam(String uid) {
        BeanCam cam = new BeanCam();
        cam.setCamType(0);
        cam.setUID(uid);
        if (P2PCamManager.getInstance().isUidExists(uid, cam.getID())) {
            Toast.makeText(this, R.string.stralm_uid_exists, Toast.LENGTH_SHORT).show();
        } else {
            P2PCamManager.getInstance().saveCam(cam);
        }
    }

    void onSaveClicked() {
        // A found access-point UID longer than 5 characters takes priority over a UID remembered
        // from discovery; with neither, the search screen opens instead.
        if (apUid.length() > 5) pendingUid = apUid;
        if (pendingUid.length() > 0) {
            addCamByUid(pendingUid);
            finishWithDelay();
        } else {
            startActivity(new Intent(this, CamSehActivity.class));
            finishWithDelay();
        }
    }

    /**
     * Cancels the tick timer so no further ticks are scheduled, then closes this and the tips
     * screen through message 3 100 ms later.
     */
    void finishWithDelay() {
        if (timer != null) timer.cancel();
        Message msg = Message.obtain();
        msg.what = 3;
        handler.sendMessageDelayed(msg, 100);
    }

    /**
     * Three outcomes: an existing UID gets a toast and a reconnect; a UID the app rejects only
     * gets a toast; a new one zeroes both countdowns so onTimerTick stops driving the window, is
     * saved, reconnected, and the list is told to refresh its status.
     */
    void addCamByUid(String uid) {
        BeanCam cam = new BeanCam();
        cam.setCamType(0);
        cam.setUID(uid);
        cam.setName("Cam");
        if (P2PCamManager.getInstance().isUidExists(uid, cam.getID())) {
            Toast.makeText(this, R.string.stralm_uid_exists, Toast.LENGTH_SHORT).show();
            notifyDeviceAdded(uid);
        } else if(!AppCustomize.getInstance().isValidUid(uid)) {
            Toast.makeText(this, R.string.stralm_UIDInvalid, Toast.LENGTH_SHORT).show();
        } else {
            configCountdown = 0;
            successCountdown = 0;
            P2PCamManager.getInstance().saveCam(cam);
            notifyDeviceAdded(uid);
            CamListActivity listWnd = CamListActivity.getInstance();
            if (listWnd != null) listWnd.postUpdateDevStatus();
        }
    }

    /**
     * Reconnects the manager's device for the UID, if it has one, so it picks up the new network.
     */
    void notifyDeviceAdded(String uid) {
        P2PCam device = P2PCamManager.getInstance().findDevice(uid);
        if (device != null) device.reconnect();
    }

    /**
     * Scans only after the listed network and Wi-Fi permissions are granted; a denial shows a tip
     * instead.
     */
    private void requestPermissionsAndScan() {
        PermissionsUtil.requestPermission(this, new PermissionListener() {
            @Override
            public void onPermissionGranted(@NonNull String[] permissions) {
                startWifiScan();
            }

            @Override
            public void onPermissionDenied(@NonNull String[] permissions) {
                Toast.makeText(WIFISetupActivity.this, getText(R.string.txt_wifisetup_PermissonTip), Toast.LENGTH_LONG).show();
            }
        }, new String[]{ Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE});
    }

    /**
     * Saves the spinner's current name so updateSsidSpinner can select it again once the list is
     * rebuilt.
     */
    void updateSelectedSsid() {
        int sel = ssidSpinner.getSelectedItemPosition();
        if (sel >= 0 && sel < ssidNames.length) {
            selectedSsid = ssidNames[sel];
        } else {
            selectedSsid = "";
        }
    }

    /**
     * The help page's file name travels in the title_help extra.
     */
    protected void openHelp(String htmlName) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("title_help", htmlName);
        startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    private void openWifiSettings() {
        Intent intent;
        // Above API 10 the public Wi-Fi settings action is used; older releases open the settings
        // component directly.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        } else{
            intent = new Intent();
            ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
            intent.setComponent(comp);
            intent.setAction("android.intent.action.VIEW");
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Maps the endless page position back to an image index, for example page 1073741822 to
        // index 2.
        tipPageIndex = i % tipImageViews.size();

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Locks on the list, like addFoundUid, and restarts the consecutive-count rule from zero.
     */
    void clearFoundUids() {
        synchronized (seenUids) {
            seenUids.clear();
            findOneUidCount = 0;
        }
    }

    /**
     * Keeps each UID at most once; the address arrives as an int and is compared in dotted form.
     */
    void addFoundUid(String uid, int lanAddr) {
        synchronized (seenUids) {
            LogTools.log("P2PCam", "onRecv.......AddFindUID;   uid :" + uid + ";  Lanip:" + IpUtils.intToIp(lanAddr));
            // only devices answering from the camera's own AP address count
            if (seenUids.indexOf(uid) == -1 && IpUtils.intToIp(lanAddr).equals("192.168.10.1"))
                seenUids.add(uid);
        }
    }

    /**
     * Runs on the main thread through message 4. UIDs already stored are skipped, and the last new
     * UID seen wins; onSaveClicked falls back to it.
     */
    public void rememberUid(String uid) {
        if (setupMode == 0) return;
        if (P2PCamManager.getInstance().isUidExists(uid, 0)) return;
        pendingUid = uid;
    }

    /**
     * Called with every discovered device. During an access-point check the UID is recorded; after
     * a success it returns before anything else, so no message 4 is posted either.
     */
    public void onDeviceFound(String uid, int lanAddr) {
        if (apCheckPending) addFoundUid(uid, lanAddr);
        if (camConnectPending) return;
        if (apUid.equals(uid)) {
            // A discovery counts as success only after at least 100 seconds of the 180-second
            // window, when countdown is 1 to 79. Earlier answers from the same UID are ignored
            // here.
            if (!waitWifiCnnt && configCountdown > 0 && configCountdown < 80) {
                camFound = true;
            }
            if (camConnectPending && successCountdown > 1) {
                successCountdown = 1;
            }
        }
        Message msg = Message.obtain();
        msg.what = 4;
        msg.obj = uid;
        handler.sendMessage(msg);
    }

    /**
     * Only acts while step 2 shows. A repeated notice is ignored once results are ready and no
     * scan is running; otherwise results are marked ready and a poll is posted at once to fill the
     * spinner.
     */
    public void onWifiListReady() {
        if (wifiSetupStep2Layout.getVisibility() == View.VISIBLE) {
            if (!scanInProgress && scanResultsReady) return;
            scanResultsReady = true;
            Message msg = Message.obtain();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }
}
