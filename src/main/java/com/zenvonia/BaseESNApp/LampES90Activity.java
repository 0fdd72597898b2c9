/*
 * Controls a lamp device over a P2PCam connection, keeping brightness and warm rate packed into
 * camHandle.devStatus.LED_EXTCNT. The seek bars and the lamp button write a new packed value, send
 * it with sendLedExtCnt and then redraw from that same field through refreshUi. Status reports
 * reach the screen through onDeviceStatus, which posts a message so that updateStatus and
 * refreshUi run on the handler's thread. The static instance gives other code access to the live
 * screen between onCreate and onDestroy. When the passed cam has id 0, camHandle stays null and
 * every control does nothing.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;

public class LampES90Activity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Set at the end of onCreate and cleared in onDestroy; it is null at all other times.
     */
    private static LampES90Activity instance = null;

    private ImageView btnSchedule;
    private ImageView btnSetup;
    private ImageView btnSwitch;
    private ImageView btnPassword;
    private TextView titleLabel;
    private ImageView btnBack;
    private ImageView btnLamp;
    private SeekBar brightnessSeek;
    private SeekBar warmSeek;
    private LinearLayout warmLayout;
    private LinearLayout brightnessLayout;
    private RelativeLayout toolsLayout;
    private LinearLayout colorLayout;
    /**
     * Mirrors the last LED_EXTCNT seen by refreshUi and stays -1 until a handle exists.
     */
    private int lampState;
    private int lastLampState;
    private BeanCam cam = null;
    private P2PCam camHandle = null;
    /**
     * Level restored when the lamp button turns the lamp back on; the brightness seek bar updates
     * it.
     */
    int brightness = 100;

    public static LampES90Activity getInstance() {
        return instance;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://刷新得到的设备状态
                    camHandle.updateStatus();
                    refreshUi();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_es90lamp_main);

        cam = (BeanCam) getIntent().getSerializableExtra("cam");
        // The "cam" extra must be present, because it is dereferenced here before any null check.
        if (0 != this.cam.getID()) {
            camHandle = P2PCamManager.getInstance().getCamera(cam.getID());
            // The queried values arrive later, through onDeviceStatus and the handler.
            camHandle.queryConfig();
            camHandle.queryStatus();
            camHandle.updateStatus();
        }

        lampState = -1;
        lastLampState = lampState;
        initViews();
        // Assigned last, so outside callers reach the screen only after its views exist.
        this.instance = this;
    }

    @Override
    protected void onDestroy() {
        this.instance = null;
        super.onDestroy();
    }

    void initViews() {
        btnSchedule = (ImageView) findViewById(R.id.btn_sch);
        btnSetup = (ImageView) findViewById(R.id.btn_Setup);
        btnSwitch = (ImageView) findViewById(R.id.btn_Swh);
        btnPassword = (ImageView) findViewById(R.id.btn_Pwd);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnLamp = (ImageView) findViewById(R.id.btn_lampsw);
        brightnessSeek = (SeekBar) findViewById(R.id.sekLedBrt);
        warmSeek= (SeekBar) findViewById(R.id.sekLedBrtNuan);
        warmLayout= (LinearLayout) findViewById(R.id.layBrtWN);
        brightnessLayout= (LinearLayout) findViewById(R.id.layBrt);
        titleLabel= (TextView) findViewById(R.id.lbTitle);
       colorLayout= (LinearLayout) findViewById(R.id.layColorItem);

        btnSchedule.setOnClickListener(this);
        btnSetup.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);
        btnPassword.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        brightnessSeek.setOnSeekBarChangeListener(this);
        warmSeek.setOnSeekBarChangeListener(this);
        btnLamp.setOnClickListener(this);

        if (cam != null) {
            titleLabel.setText(String.format("%s[%s]", getString(R.string.str_DevLight), this.cam.getName()));
        }

        toolsLayout = (RelativeLayout) findViewById(R.id.layTools);
        btnSetup.setVisibility(View.GONE);
        btnSwitch.setVisibility(View.GONE);
        btnPassword.setVisibility(View.GONE);
        refreshUi();
        brightness = getBrightness();
        // A device reading of 0, meaning off or no handle, becomes 80 so the first switch-on has a
        // usable level.
        if(brightness ==0)brightness =80;
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // refreshUi calls setProgress, which fires this listener with fromUser false; the check
        // keeps those calls from sending the value back to the device.
        if(camHandle!=null && fromUser){
            if(seekBar==brightnessSeek){
                brightness =progress;
                setBrightness(progress);
            }else if(seekBar==warmSeek)setRate(progress);

        }
    }

    int getLampColor(){
        int clr = lampState;
        // Bits 8 to 15 hold the brightness, so a value like 0x0320 (brightness 3) is replaced. The
        // initial -1 yields 255 here and passes through unchanged.
        if (((clr >> 8) & 0x000000ff) < 5) clr = 0x00004646;
        return clr;
    }

@Override
    public void onClick(View v) {
        if (camHandle != null) {
            if (v == btnSchedule) {
                Intent intent = new Intent(this, PulgSchActivity.class);
                intent.putExtra("cam", this.cam);
                intent.putExtra("rgbclr", getLampColor());
                intent.putExtra("schType", PulgSchActivity.SCH_TYPE_LAMP);
                startActivity(intent);
            } else if (v == btnSetup) {
                Intent intent = new Intent(this, CamCfgNTPActivity.class);
                intent.putExtra("cam", this.cam);
                startActivity(intent);
            } else if (v == btnLamp) {
                // Turns the lamp off when it is lit; otherwise restores the saved level, raising
                // anything below 50 to 80 (a saved 30 becomes 80).
                if(getBrightness()>0)setBrightness(0);
                else {
                    if(this.brightness <50)this.brightness =80;
                    setBrightness(brightness);
                }
            } else if (this.btnPassword == v) {
                Intent intent = new Intent(this, CAmCfgSetAccPwdActivity.class);
                intent.putExtra("cam", this.cam);
                startActivity(intent);
            }else if(v == btnBack){
                finish();
            }
        }
    }

    // brightness is kept in the high byte of LED_EXTCNT, the warm rate in the low byte
    int getBrightness(){
        // Returns 0 without a handle, which refreshUi and the lamp button read as off.
        return this.camHandle==null?0:this.camHandle.devStatus.LED_EXTCNT >>8;
    }

    int getRate(){
        return this.camHandle==null?0:this.camHandle.devStatus.LED_EXTCNT &0x000000ff;
    }

    /**
     * Callers must ensure camHandle is non-null; onClick and onProgressChanged check it first.
     */
    void setBrightness(int brightness){
        int rate = getRate();
        // Brightness 80 (0x50) with rate 32 (0x20) packs to 0x5020. The local field changes before
        // the send, so refreshUi shows the new value before the device reports back.
        this.camHandle.devStatus.LED_EXTCNT = brightness <<8|rate;
        this.camHandle.sendLedExtCnt(this.camHandle.devStatus.LED_EXTCNT);
        Log.d("P2PCam", "SetES90LampBright Brt:"+brightness+", Rat:" + rate + ", Valu:"+  String.format("%x", this.camHandle.devStatus.LED_EXTCNT));
        refreshUi();
    }

    void setRate(int rate){
        int brightness = getBrightness();
        // Same packing as setBrightness, keeping the current brightness byte and replacing only
        // the rate.
        this.camHandle.devStatus.LED_EXTCNT = brightness <<8|rate;
        this.camHandle.sendLedExtCnt(this.camHandle.devStatus.LED_EXTCNT);
        Log.d("P2PCam", "SetLampRate Brt:"+brightness+", Rat:" + rate + ", Valu:"+  String.format("%x", this.camHandle.devStatus.LED_EXTCNT));
        refreshUi();
    }

    public void refreshUi() {
        if(this.camHandle!= null) {
            int brightness = getBrightness(),rate = getRate();
            // Keeps lampState in step with the device field so getLampColor passes the current
            // value to the schedule screen.
            this.lampState = this.camHandle.devStatus.LED_EXTCNT;


            if (brightness == 0) {
                btnLamp.setImageResource(R.drawable.es90_close);
            } else {
                btnLamp.setImageResource(R.drawable.es90_open);
            }
            brightnessSeek.setProgress(brightness);
            warmSeek.setProgress(rate);
        }
    }

    public void onDeviceStatus(int devID) {
        // Reports for other device ids are ignored; the handler hop moves the update off the
        // caller's thread.
        if (this.camHandle != null && camHandle.getCamId() == devID){
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }
}
