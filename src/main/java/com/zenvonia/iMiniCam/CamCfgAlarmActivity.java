/*
 * Lets the user view and change a P2P camera's alarm settings. onCreate looks up the camera
 * session from the intent's "cam" extra. initViews wires the widgets, asks the session for its
 * alarm config and fills the form through refreshSettings, which also keeps a backup copy;
 * onConfigUpdated repeats the fill on the handler when new config arrives. Back goes through
 * saveOrExit, which writes the form into the session's live alarmCfg, compares it with the backup,
 * and then either finishes or asks for confirmation; saving runs applySettings, which validates
 * the interval and sends everything through the session. applySchedule encodes the schedule times
 * into 96 quarter-hour bits, and parseSchedule decodes them.
 */
package com.zenvonia.iMiniCam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tip.popup.TipPopup;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PDataAlarmConfig;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.AlarmConfigHelper;
import com.zenvonia.p2pComm.tools.TimePickerHelper;

import java.util.Calendar;

public class CamCfgAlarmActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener,
		EsnCheckBox.OnCheckChangedListener {

	/**
	 * Holds the running activity from onCreate until onDestroy, so outside code can reach
	 * onConfigUpdated; showToast also uses it as the Toast context.
	 */
	static CamCfgAlarmActivity instance = null;
	public static CamCfgAlarmActivity getInstance() {
		return instance;
	}

	private String[] levelNames;
	private ArrayAdapter levelAdapter;
	private ArrayAdapter voiceAdapter;
	private String[] inputAlarmNames;
	private ArrayAdapter inputAdapter; 
	/**
	 * Stays true until refreshSettings manages to back up the loaded config; while it is true,
	 * saveOrExit closes without comparing or saving anything.
	 */
	private boolean firstLoad = true;
	private Button startButton, endButton;
	/**
	 * Tells the shared time-set listener whether the open picker edits the start time or the end
	 * time.
	 */
	private boolean pickingStart = false;
	private int startHour, startMinute;
	private int endHour, endMinute;
	/**
	 * Set by parseSchedule when the decoded bits have one to three on/off edges, and set after
	 * each time pick; applySchedule refuses to encode while it is false.
	 */
	protected boolean scheduleEnabled;
	/**
	 * Preset position right after the backup was taken. saveOrExit does not write the preset into
	 * alarmCfg, so comparing against this is how it notices a preset change.
	 */
	private int initialPresetIndex;
	private String[] presetNames;
	private Spinner presetSpinner;
	private ArrayAdapter presetAdapter;
	/**
	 * Shows the start/end time row only while the schedule box is checked.
	 */
	private void updateTimingVisibility(){
		if(this.scheduleCheckBox.isChecked()){
			this.timingLayout.setVisibility(View.VISIBLE);
		}else{
			this.timingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Back-key path. It creates the backup holders if they are missing, copies the form into the
	 * live config, and decides between closing directly and showing the save confirmation.
	 */
	private void saveOrExit() {
		if(this.alarmConfig == null)
			this.alarmConfig = new P2PDataAlarmConfig();
		if(this.alarmHelper == null)
			this.alarmHelper = new AlarmConfigHelper();
		// Without a successful backup there is nothing to compare against, so the activity just
		// closes.
		if(this.firstLoad)
		{
			this.finish();
			return;
		}
		//更新保存配置
		this.session.alarmCfg.MoveDetLevel = this.getMoveDetLevel();
		this.session.alarmCfg.VoiceAlmLevel = this.voiceSpinner.getSelectedItemPosition();
		// PIR is stored as a level: 120 when checked, 0 when not.
		this.session.alarmCfg.PIRAlmLevel = (byte)(this.pirCheckBox.isChecked() ? 120 : 0);
		String strInv = this.intervalEdit.getText().toString();
		// Empty text keeps the current interval. The 30–250 range is enforced only later, by
		// applySettings.
		if(strInv.length() > 0){
			// A number too large for an int leaves the interval as it was.
			try{
				this.session.alarmCfg.AlarmInterval = Integer.parseInt(strInv);
			}catch(NumberFormatException e){}
		}
		// Email, FTP and schedule flags are copied only when their rows are shown, so features the
		// device lacks keep the values it reported.
		if(this.emailLayout.getVisibility() == View.VISIBLE){
			this.session.alarmCfg.EmailAlarm = this.emailCheckBox.isChecked() ? 1 : 0;
		}
		if(this.ftpLayout.getVisibility() == View.VISIBLE){
			this.session.alarmCfg.FTPAlarm = this.ftpCheckBox.isChecked() ? 1 : 0;
		}
		if(this.scheduleCheckBox.getVisibility() == View.VISIBLE){
			this.session.alarmCfg.AlarmSCH = this.scheduleCheckBox.isChecked() ? 1 : 0;
		}
		boolean schedChg = false;
		if(this.scheduleChanged){
			schedChg = (this.initStartHour != this.startHour) || (this.initStartMinute != this.startMinute) ||
					(this.initEndHour != this.endHour) || (this.initEndMinute != this.endMinute);
		}
		this.session.alarmCfg.setAlarmIOSet(this.inputSpinner.getSelectedItemPosition(),this.alarmOutCheckBox.isChecked());
		this.session.alarmCfg.SetVoicelevelValue(warnToneCheckBox.isChecked(), this.voiceSpinner.getSelectedItemPosition());
		this.session.alarmCfg.setOSDISChecked(this.osdCheckBox.isChecked());
		
		// Beyond the differences isSame finds, a push toggle or a preset change also counts,
		// because neither is written into alarmCfg above.
		boolean needApplyAlarm = !this.alarmHelper.isSame(this.alarmConfig, this.session.alarmCfg);
		if(this.session.beanCam.isDeviceEnablePush() != this.pushCheckBox.isChecked()){
			needApplyAlarm = true;
		}
		if(schedChg){
			needApplyAlarm = true;
		}
		if(this.initialPresetIndex != this.presetSpinner.getSelectedItemPosition()){
			needApplyAlarm = true;
		}
		if(!needApplyAlarm)
		{	//没有修改保存
			this.finish();
			return;
		}
		// Dims the activity behind the confirm dialog. Save restores full opacity; Reject finishes
		// instead.
		this.showConfirmDialog();
		this.setWindowAlpha(0.6f);
	}
	
	/**
	 * Runs work on the UI thread. Message 1 reloads the form after onConfigUpdated; message 2
	 * closes the saving dialog and finishes the activity one second after a save was sent.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 1:
				CamCfgAlarmActivity.this.refreshSettings();
				break;
			case 2:
				if(CamCfgAlarmActivity.this.progressDialog != null)
				{
					CamCfgAlarmActivity.this.progressDialog.dismiss();
					CamCfgAlarmActivity.this.progressDialog = null;
				}
				CamCfgAlarmActivity.this.finish();
			}
		}
	};
	
	private ProgressDialog progressDialog = null;
	/**
	 * Shows the dialog only once and only for an online session. The delayed message 2 closes it
	 * and the activity after 1000 ms, so an offline save shows nothing and leaves the activity
	 * open.
	 */
	private void showSavingDialog(String msg)
	{
		if ((this.progressDialog == null) && (this.session != null) && (this.session.isOnline())) {
			Message msg1 = Message.obtain();
			msg1.what = 2;
			this.handler.sendMessageDelayed(msg1, 1000L);
			this.progressDialog = ProgressDialog.show(
					this, "", msg,
					true, true, this.cancelListener);
		}
	}
	
	private boolean exitOnBack = false;
	/**
	 * The dialog cannot be cancelled, so the user must pick Reject, which copies the backup back
	 * over the live alarmCfg and closes, or Save, which runs the same path as the Save button.
	 */
	private void showConfirmDialog(){
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.lay_alertdialog_green);
		dialog.setCancelable(false);
		((Button)dialog.findViewById(R.id.btnReject)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// restore the backed-up settings and leave
				CamCfgAlarmActivity.this.alarmHelper.copy(CamCfgAlarmActivity.this.alarmConfig, CamCfgAlarmActivity.this.session.alarmCfg);
				CamCfgAlarmActivity.this.finish();
			}
		});
		((Button)dialog.findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// If applySettings rejects the interval, a toast appears and the activity stays
				// open with the edited values still in alarmCfg.
				CamCfgAlarmActivity.this.onClick(CamCfgAlarmActivity.this.saveButton);
				CamCfgAlarmActivity.this.setWindowAlpha(1.0f);
			}
		});
		dialog.show();
		// The width is set after show(). Landscape gets 60% of the display
		// width; portrait gets 80%.
		WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			wlp.width = (int)(this.getWindowManager().getDefaultDisplay().getWidth() * 0.6);
		}
		else
		{
			wlp.width = (int)(this.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
		}
		dialog.getWindow().setAttributes(wlp);
	}
	/**
	 * Cancelling the saving dialog only dismisses it; message 2 is still queued and will finish
	 * the activity.
	 */
	public DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
		}
	};

	private int initStartHour;

	private int initStartMinute;

	private int initEndHour;

	private int initEndMinute;

	/**
	 * Changes the alpha of the whole activity window, from 0 (transparent) to 1 (opaque).
	 */
	private void setWindowAlpha(float value)
	{
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.alpha = value;
		this.getWindow().setAttributes(lp);
	}

	private TipPopup tipPopup;
	/**
	 * Opens a 24-hour picker preset to the current start or end time; the listener stores the
	 * result according to pickingStart.
	 */
	private void showTimePicker(boolean start){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int h, m;
		if(start){
			h = this.startHour;
			m = this.startMinute;
		}else{
			h = this.endHour;
			m = this.endMinute;
		}
		this.pickingStart = start;
		TimePickerHelper tpd = new TimePickerHelper(this, 
				new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if(CamCfgAlarmActivity.this.pickingStart){
					CamCfgAlarmActivity.this.startHour = hourOfDay;
					CamCfgAlarmActivity.this.startMinute = minute;
				}else{
					CamCfgAlarmActivity.this.endHour = hourOfDay;
					CamCfgAlarmActivity.this.endMinute = minute;
				}
				// applySchedule runs before scheduleEnabled is set. If parseSchedule had found no
				// schedule, the first pick only shows the hint toast; the picked time is still
				// kept, and later picks encode it.
				CamCfgAlarmActivity.this.applySchedule();
				CamCfgAlarmActivity.this.scheduleEnabled = true;
			}
		}, h, m, true);
		tpd.show();
	}

	private Toast toast = null;
	/**
	 * Reuses a single Toast, so quick messages replace each other instead of queueing.
	 */
	void showToast(String str)
	{
		if(this.toast == null)
			this.toast = Toast.makeText(CamCfgAlarmActivity.instance, str,
				Toast.LENGTH_SHORT);
		else
			this.toast.setText(str);
		this.toast.show();		
	}
	
	private Button saveButton = null;
	private Button cancelButton = null;
	private LinearLayout moveDetLayout = null;
	private LinearLayout ftpLayout;
	private LinearLayout emailLayout;
	private LinearLayout inputLayout = null;
	private LinearLayout voiceLayout = null;
	private LinearLayout pirLayout = null;
	private LinearLayout recvMsgLayout;
	private LinearLayout outIoLayout = null;
	private LinearLayout presetLayout = null;
	private LinearLayout osdLayout = null;
	private LinearLayout timingLayout;
	
	private Spinner moveDetSpinner = null;
	private Spinner inputSpinner = null;
	private Spinner voiceSpinner;
	
	private EditText intervalEdit = null;
	private EsnCheckBox pirCheckBox;
	private EsnCheckBox pushCheckBox;
	private EsnCheckBox osdCheckBox;
	
	private EsnCheckBox alarmOutCheckBox;
	private EsnCheckBox warnToneCheckBox;
	private EsnCheckBox emailCheckBox;
	private EsnCheckBox ftpCheckBox;
	private EsnCheckBox scheduleCheckBox;

	/**
	 * Must run after levelNames, inputAlarmNames and presetNames are built, because the adapters
	 * take those arrays.
	 */
	void initViews()
	{
		this.saveButton = (Button)this.findViewById(R.id.btnOK);
		this.cancelButton = (Button)this.findViewById(R.id.btnCancel);
		this.startButton = (Button)this.findViewById(R.id.startTiming);
		this.endButton = (Button)this.findViewById(R.id.endTiming);
		this.saveButton.setOnClickListener(this);
		this.cancelButton.setOnClickListener(this);
		this.startButton.setOnClickListener(this);
		this.endButton.setOnClickListener(this);
		this.moveDetSpinner = (Spinner)this.findViewById(R.id.selSSID);
		// The motion and voice spinners share the eight levelNames: indexes 0–6 are levels 1–7 and
		// index 7 is the disabled entry.
		this.levelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelNames);
		this.levelAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.moveDetSpinner.setAdapter(this.levelAdapter);
		this.moveDetSpinner.setOnItemSelectedListener(this);

		this.ftpLayout = (LinearLayout)this.findViewById(R.id.layAlmFTP);
		this.emailLayout = (LinearLayout)this.findViewById(R.id.layAlmEmail);
		
		this.moveDetLayout = (LinearLayout)this.findViewById(R.id.layMoveDet);
		this.pirLayout = (LinearLayout)this.findViewById(R.id.layAlmPIRCfg);
		this.inputLayout = (LinearLayout)this.findViewById(R.id.layAlmInput);
		this.voiceLayout = (LinearLayout)this.findViewById(R.id.layAlmVoice);
		this.outIoLayout = (LinearLayout)this.findViewById(R.id.layAlmOutIO);
		this.presetLayout = (LinearLayout)this.findViewById(R.id.layAlmPreset);
		this.osdLayout = (LinearLayout)this.findViewById(R.id.layOSD);
		this.timingLayout = (LinearLayout)this.findViewById(R.id.layTimingAlmShow);
		this.recvMsgLayout = (LinearLayout)this.findViewById(R.id.layRecvAlmMsg);
		this.presetLayout.setVisibility(View.GONE);
		
		this.inputSpinner = (Spinner)this.findViewById(R.id.selInpAlm);
		this.inputAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, inputAlarmNames);
		this.inputAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.inputSpinner.setAdapter(this.inputAdapter);
		this.inputSpinner.setOnItemSelectedListener(this);
		
		this.voiceSpinner = (Spinner)this.findViewById(R.id.selAlmVoc);
		this.voiceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levelNames);
		this.voiceAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.voiceSpinner.setAdapter(this.voiceAdapter);
		this.voiceSpinner.setOnItemSelectedListener(this);
		
		this.pirCheckBox = (EsnCheckBox)this.findViewById(R.id.chkAlmPIR);
		this.alarmOutCheckBox = (EsnCheckBox)this.findViewById(R.id.chkAlmOut);
		this.warnToneCheckBox = (EsnCheckBox)this.findViewById(R.id.chkAlmWarnTone);
		this.emailCheckBox = (EsnCheckBox)this.findViewById(R.id.chkAlmEMail);
		this.ftpCheckBox = (EsnCheckBox)this.findViewById(R.id.chkAlmFTP);
		this.scheduleCheckBox = (EsnCheckBox)this.findViewById(R.id.chkAlmSch);
		this.pushCheckBox = (EsnCheckBox)this.findViewById(R.id.chkRecvAlmMsg);
		
		this.presetSpinner = (Spinner)this.findViewById(R.id.selPreset);
		this.presetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, presetNames);
		this.presetAdapter
	     .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.presetSpinner.setAdapter(this.presetAdapter);
		this.presetSpinner.setOnItemSelectedListener(this);

		this.intervalEdit = (EditText)this.findViewById(R.id.edAlmInterv);
		this.osdCheckBox = (EsnCheckBox)this.findViewById(R.id.chkOSD);
		
		// Requests the device config, then fills the form at once with what the session holds now;
		// a later update arrives through onConfigUpdated. With no session the form stays unfilled
		// and firstLoad stays true.
		if(this.session != null){
			this.session.requestAlarmCfg();
			this.refreshSettings();
		}
	}
	private BeanCam camera = null;
	private P2PCam session = null;
	
	private AlarmConfigHelper alarmHelper = null;
	private P2PDataAlarmConfig alarmConfig = null;
	
	/**
	 * Leaves the views alone and only posts message 1, so refreshSettings runs on the handler;
	 * updates for other camera ids are ignored.
	 */
	public void onConfigUpdated(int camId){
		if(this.session == null)
			return;
		if(camId == this.session.getCamId()){
			Message msg = Message.obtain();
			msg.what = 1;
			this.handler.sendMessage(msg);
		}
	}
	private boolean scheduleChanged = false;
	/**
	 * Encodes the chosen start and end into alarmCfg for every day, then decodes the result back
	 * into the fields and button texts. It returns false, with a toast, when the schedule is
	 * disabled or start equals end.
	 */
	protected boolean applySchedule(){
		if(!this.scheduleEnabled || (this.startHour == this.endHour) && (this.startMinute == this.endMinute)){
			this.showToast(this.getString(R.string.str_AlmTimingSch));
			return false;
		}
		int st = this.startHour * 60 + this.startMinute;
		int ed = this.endHour * 60 + this.endMinute;
		// one bit per 15 minutes of the day
		int[] schBt = new int[] {0, 0, 0};
		int ti = 0;
		for(int I = 0; I < 16 * 6; I++){
			int bv = I / 32;
			boolean bset = false;
			// When start is later than end, the window wraps past midnight. For example,
			// 22:00–06:00 gives st 1320 and ed 360, and sets slots 0–23 and 88–95.
			if(st > ed){
				if((ti < ed) || (ti >= st))
					bset = true;
			}else{
				if((ti < ed) && (ti >= st))
					bset = true;
			}
			if(bset)
				schBt[bv] |= (1 << (I % 32));
			ti += 15;
		}
		
		// The same three words go to all seven SchData groups, so every day gets the same window.
		this.session.alarmCfg.SchData0_0 = 
		this.session.alarmCfg.SchData1_0 = 
		this.session.alarmCfg.SchData2_0 = 
		this.session.alarmCfg.SchData3_0 = 
		this.session.alarmCfg.SchData4_0 = 
		this.session.alarmCfg.SchData5_0 = 
		this.session.alarmCfg.SchData6_0 = schBt[0] ;
		this.session.alarmCfg.SchData0_1 = 
		this.session.alarmCfg.SchData1_1 = 
		this.session.alarmCfg.SchData2_1 = 
		this.session.alarmCfg.SchData3_1 = 
		this.session.alarmCfg.SchData4_1 = 
		this.session.alarmCfg.SchData5_1 = 
		this.session.alarmCfg.SchData6_1 = schBt[1] ;
		this.session.alarmCfg.SchData0_2 = 
		this.session.alarmCfg.SchData1_2 = 
		this.session.alarmCfg.SchData2_2 = 
		this.session.alarmCfg.SchData3_2 = 
		this.session.alarmCfg.SchData4_2 = 
		this.session.alarmCfg.SchData5_2 = 
		this.session.alarmCfg.SchData6_2 = schBt[2] ;
		// Decoding the bits back snaps the times to the quarter hours actually stored. For
		// example, 08:10–10:00 sets slots 33–39 and reads back as 08:15–10:00.
		this.parseSchedule();
		this.updateTimingText();
		return true;
	}
	
	private void updateTimingText(){
		this.startButton.setText(
				String.format("%s %02d:%02d",
						this.getString(R.string.str_StartTime),
						this.startHour,
						this.startMinute));
		this.endButton.setText(
				String.format("%s %02d:%02d",
						this.getString(R.string.str_EndTime),
						this.endHour,
						this.endMinute));
	}
	
	/**
	 * Rebuilds start and end from the group 0 words only. The start is the first rising edge and
	 * the end the first falling edge. The number of edges decides whether the schedule counts as
	 * enabled.
	 */
	private void parseSchedule(){
		this.startHour = this.startMinute = this.endHour = this.endMinute = 0;
		boolean bGetStart = false, bGetEnd = false;
		int[] schBt = new int[] {
			this.session.alarmCfg.SchData0_0,
			this.session.alarmCfg.SchData0_1,
			this.session.alarmCfg.SchData0_2
		};
		boolean cBit = false;
		int ti = 0;
		int cCount = 0;
		for(int I = 0; I < 3; I++)
		{
			for(int J = 0; J < 32; J++)
			{
				// ti is the 1-based slot number, so (ti - 1) * 15 is the minute at which the
				// current bit's slot starts.
				ti++;
				boolean bs = (schBt[I] & (1 << J)) != 0;
				if(bs){
					if(!cBit){
						// A run that begins at bit 0 keeps the 00:00 start from the reset above.
						// For a wrapped window such as 22:00–06:00, the later rising edge at bit
						// 88 supplies the 22:00 start.
						if(!bGetStart && (ti > 1)) {
							int ct = ti * 15;
							if(ct > 0)
								ct -= 15;
							this.startHour = ct / 60;
							this.startMinute = ct % 60;
							bGetStart = true;
						}
						// cCount counts every on/off edge, rising here and falling below.
						cCount++;
					}
				}else{
					if(cBit){
						cCount++;
						if(!bGetEnd) {
							int ct = ti * 15;
							if(ct > 0){
								ct -= 15;
							}
							this.endHour = ct / 60;
							this.endMinute = ct % 60;
							bGetEnd = true;
						}
					}
				}
				cBit = bs;
			}
		}
		// A run still on at the last bit never falls, so the end becomes 23:59; for example, bits
		// 72–95 decode to 18:00–23:59.
		if(!bGetEnd && (this.endHour == 0) && (this.endMinute == 0)){
			if(cBit && !bGetEnd){
				this.endHour = 23;
				this.endMinute = 59;
			}
		}
		// One window gives one to three edges: one when it runs from midnight to the end of the
		// day, three when it wraps midnight. No bits, or four or more edges, leave the schedule
		// disabled.
		this.scheduleEnabled = ((cCount > 0) && (cCount < 4)) ?
				true : false;
	}
	
	/**
	 * Fills every widget from the session's alarmCfg, shows only the rows the device supports, and
	 * then takes the backup that saveOrExit compares against.
	 */
	public void refreshSettings() {
		if (this.session != null) {
			moveDetSpinner.setSelection(levelToIndex(this.session.alarmCfg.MoveDetLevel));
			// Raises intervals below 30 in the live config itself, before the backup is taken, so
			// the raise does not count as a user change.
			if(this.session.alarmCfg.AlarmInterval < 30)
				this.session.alarmCfg.AlarmInterval = 30;
			intervalEdit.setText(String.format("%d", this.session.alarmCfg.AlarmInterval));
			
			if(this.session.alarmCfg.isSupportPIR()){
				this.pirLayout.setVisibility(View.VISIBLE);
				this.pirCheckBox.setChecked(this.session.alarmCfg.PIRAlmLevel > 0 ?
						true : false);
			}else{
				this.pirLayout.setVisibility(View.GONE);
				this.pirCheckBox.setChecked(false);
			}
			
			if(this.session.alarmCfg.isSupportEmail()){
				this.emailLayout.setVisibility(View.VISIBLE);
				this.emailCheckBox.setChecked(this.session.alarmCfg.EmailAlarm > 0 ?
						true : false);
			}else{
				this.emailLayout.setVisibility(View.GONE);
				this.emailCheckBox.setChecked(false);
			}
			
			if(this.session.alarmCfg.isSupportFTP()){
				this.ftpLayout.setVisibility(View.VISIBLE);
				this.ftpCheckBox.setChecked(this.session.alarmCfg.FTPAlarm > 0 ?
						true : false);
			}else{
				this.ftpLayout.setVisibility(View.GONE);
				this.ftpCheckBox.setChecked(false);
			}
						
			if(this.session.alarmCfg.isSupportIO()){
				this.inputLayout.setVisibility(View.VISIBLE);
				this.outIoLayout.setVisibility(View.VISIBLE);
				this.alarmOutCheckBox.setChecked(this.session.alarmCfg.isAlarmOutChecked());
				inputSpinner.setSelection(this.session.alarmCfg.GetAlarmIOInputSet());
			}else{
				this.inputLayout.setVisibility(View.GONE);
				this.outIoLayout.setVisibility(View.GONE);
				this.alarmOutCheckBox.setChecked(false);
				inputSpinner.setSelection(0);
			}
			
			if(this.session.alarmCfg.isSupportVOICE()){
				this.voiceLayout.setVisibility(View.VISIBLE);
				voiceSpinner.setSelection(this.session.alarmCfg.GetVoiceAlarmDetLevel());
			}else{
				this.voiceLayout.setVisibility(View.GONE);
				// When voice alarms are unsupported, the last entry, disabled, is selected.
				voiceSpinner.setSelection(this.levelNames.length - 1);
			}
			this.warnToneCheckBox.setChecked(this.session.alarmCfg.isWarnToneChecked());

			this.presetSpinner.setSelection(this.session.alarmCfg.GetAlarmPTZPresetCall());
			this.osdCheckBox.setChecked(this.session.alarmCfg.isOSDChecked());
			this.pushCheckBox.setChecked(this.session.beanCam.isDeviceEnablePush());
			
			this.scheduleCheckBox.checkChangedListener = this;
			this.scheduleCheckBox.setChecked(this.session.alarmCfg.AlarmSCH > 0 ?
					true : false);
			
			// Basic alarm devices hide these rows whatever the per-feature checks above decided.
			if(this.session.isBasicAlarmDevice()){
				this.moveDetLayout.setVisibility(View.GONE);
				this.inputLayout.setVisibility(View.GONE);
				this.voiceLayout.setVisibility(View.GONE);
				this.outIoLayout.setVisibility(View.GONE);
				this.presetLayout.setVisibility(View.GONE);
				this.osdLayout.setVisibility(View.GONE);
				this.recvMsgLayout.setVisibility(View.GONE);
			}
			
			if(this.alarmConfig == null)
				this.alarmConfig = new P2PDataAlarmConfig();
			if(this.alarmHelper == null)
				this.alarmHelper = new AlarmConfigHelper();
			// keep a copy of the loaded settings to detect changes on exit
			if(this.alarmHelper.copy(this.session.alarmCfg, this.alarmConfig)){
				this.firstLoad = false;
				this.initialPresetIndex = this.presetSpinner.getSelectedItemPosition();
			}
			
			this.parseSchedule();
			this.updateTimingText();
			
			this.updateTimingVisibility();
		}
		
	}

	/**
	 * Validates the interval, applies a push change locally, and sends the whole form through
	 * setAlarmConfig. It returns true only when that call succeeds.
	 */
	boolean applySettings() {
		if (this.session == null)
			return false;
		int level = this.getMoveDetLevel();
		int nAlmInv = 0;
		try{
			String strInv = this.intervalEdit.getText().toString();
			if(strInv.length() == 0){
				this.showToast(this.getString(R.string.stralm_invalid_alarm_interval));
				return false;
			}
			nAlmInv = Integer.parseInt(strInv);
			// For example, "25" and "300" are rejected with a toast; non-numeric text, or a number
			// too large for an int, lands in the catch below.
			if(nAlmInv < 30 || nAlmInv > 250){
				this.showToast(this.getString(R.string.stralm_invalid_alarm_interval));
				return false;
			}
		}catch(Exception e){
			this.showToast(this.getString(R.string.stralm_invalid_alarm_interval));
			return false;
		}
		
		// Push is stored on the camera bean and saved through the manager, not in alarmCfg, so it
		// is handled separately before sending.
		if(this.session.beanCam.isDeviceEnablePush() != this.pushCheckBox.isChecked()){
			this.session.beanCam.SetDevicePushEnabled(this.pushCheckBox.isChecked());
			P2PCamManager.getInstance().saveCam(this.session.beanCam);
			this.session.setPushEnabled(this.session.beanCam.isDeviceEnablePush());
		}
		
		byte pirLevel = (byte)(this.pirCheckBox.isChecked() ? 120 : 0);
		// A true result opens the saving dialog, which then finishes the activity; false leaves
		// the activity open.
		if (this.session.setAlarmConfig(level, nAlmInv,
				pirLevel, 
				this.inputSpinner.getSelectedItemPosition(),
				this.alarmOutCheckBox.isChecked(),
				this.voiceSpinner.getSelectedItemPosition(),
				this.warnToneCheckBox.isChecked(),
				this.emailCheckBox.isChecked(),
				this.ftpCheckBox.isChecked(),
				this.presetSpinner.getSelectedItemPosition(),
				this.osdCheckBox.isChecked(),
				false, this.scheduleCheckBox.isChecked()
				)) {
			this.showSavingDialog(this.getString(R.string.str_cfgalm_saving));
			return true;
		}
		return false;
	}	
	
	private boolean spinnerInitialized = false;
	/**
	 * The first callback after onStart comes from the spinner's initial selection and is skipped.
	 * After that, picking any voice level 1–7 (index 0–6) pops a tip.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent == this.voiceSpinner){
			if(this.spinnerInitialized){
				if((this.voiceSpinner.getSelectedItemPosition() >= 0) && 
						(this.voiceSpinner.getSelectedItemPosition() < 7)){
					this.tipPopup = new TipPopup.Builder(this)
					.setDirection(1)
					.setText(this.getString(R.string.str_VoiceAlmTip))
					.setTextColor(Color.WHITE)
					.setBackgroundColor(Color.parseColor("#00A2EA"))
					.build();
					if(tipPopup != null){
						tipPopup.show();
						tipPopup = null;
					}
				}
			}
			this.spinnerInitialized = true;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Device levels 1–8 map to spinner indexes 0–7; 0 or any out-of-range value shows index 7, the
	 * disabled entry.
	 */
	int levelToIndex(int level) {
		return (level >= 1 && level <= 8) ? level - 1 : 7;
	}

	/**
	 * Inverse of levelToIndex: index 0–6 gives level 1–7 and index 7 gives 0, so a stored level 8
	 * is saved back as 0.
	 */
	int getMoveDetLevel() {
		int level = this.moveDetSpinner.getSelectedItemPosition() + 1;
		if (level > 7)
			level = 0;
		return level;
	}

	@Override
	public boolean onCheckChanged(EsnCheckBox checkBox) {
		if(this.scheduleCheckBox == checkBox){
			if(checkBox.isChecked()){
				this.session.alarmCfg.AlarmSCH = 1;
				this.timingLayout.setVisibility(View.VISIBLE);
			}else{
				this.timingLayout.setVisibility(View.GONE);
			}
		}
		return false;
	}	

	@Override
	public void onClick(View v) {
		if (v == this.saveButton) {
			this.applySettings();
		} else if (v == this.cancelButton) {
			this.finish();
		} else if(v == this.startButton){
			this.showTimePicker(true);
		} else if(v == this.endButton){
			this.showTimePicker(false);
		}
	}

	/**
	 * Expects a serializable "cam" extra. A camera id of 0 leaves session null, so the form is not
	 * loaded and back just closes the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_cam_cfg_alarm);

		this.camera = (BeanCam)getIntent().getSerializableExtra("cam");
		if(this.camera.getID() != 0)
			this.session = P2PCamManager.getInstance().getCamera(this.camera.getID());
		this.levelNames = new String[] { 
				this.getString(R.string.str_level_highest) + " - 1", 
				"2", "3",
				this.getString(R.string.str_level_normal) + " - 4",
				"5", "6",
				this.getString(R.string.str_level_lowest) + " - 7",
				this.getString(R.string.str_level_disabled) };
		this.inputAlarmNames = new String[]{
				this.getString(R.string.str_level_disabled), 
				this.getString(R.string.str_normalopen), 
				this.getString(R.string.str_normalclose)};
		this.presetNames = new String[]{
				this.getString(R.string.str_level_disabled), 
				"1", "2", "3", "4", "5", "6"};

		// Set before initViews, so showToast has a context from the start.
		instance = this;
		this.initViews();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes through the change check instead of closing
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(this.exitOnBack)
				this.finish();
			else
				this.saveOrExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		instance = null;
		// Drops a pending finish message and closes the saving dialog, so neither outlives the
		// activity.
		this.handler.removeMessages(2);
		if(this.progressDialog != null){
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start lets the spinner's initial selection callback pass without showing the voice
		// tip.
		this.spinnerInitialized = false;
	}	
	
}
