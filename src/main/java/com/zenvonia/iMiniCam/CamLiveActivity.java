/*
 * Runs the live view for one camera session: it takes the session from P2PCamManager, renders its
 * frames in a GLESMyCamView, and drives controls for audio, push-to-talk, snapshots, recording,
 * PTZ, flip, LEDs, VR mounts, resolution, brightness and contrast. Session callbacks such as
 * onVideoFrame, onLinkStateChanged, onCamStatusUpdate and onCamLedChanged hand most UI work to
 * messageHandler as MSG_ codes, and one handler switch dispatches them. A one-second Timer posts
 * MSG_TIMERTICK, and onTimerTick runs a watchdog on idleTicks, which counts seconds without data
 * and is reset by arriving data. The frameLoopRunning and resumed flags are set in onStart and
 * onResume and cleared in onPause, onStop and onDestroy, and they gate frame handling and ticks.
 */
package com.zenvonia.iMiniCam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.DecoderHelper;
import com.zenvonia.BaseESNApp.CamListActivity;
import com.zenvonia.BaseESNApp.LightMainActivity;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCommSev;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One object receives all of the screen's input through these listener interfaces, so each
 * callback tells its source apart by comparing view or seek bar references.
 */
public class CamLiveActivity extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener,
		View.OnTouchListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener,
		EsnCheckBox.OnCheckChangedListener, GLESMyCamView.OnViewEventListener {

	//--------------------------------------------------------------------------
	//Global variable
	private static CamLiveActivity instance = null;	
	/**
	 * Volatile because lifecycle methods write it while onVideoFrame reads it; while false,
	 * onVideoFrame and handleFrameMessage return at once.
	 */
	private volatile boolean frameLoopRunning;
	/**
	 * Gates onTimerTick, so the watchdog and the statistics stop advancing between onPause and the
	 * next onResume or onStart.
	 */
	private boolean resumed;
	/**
	 * Captured from the session in onStart; after the final network timeout it sets
	 * camera.useRelayLink before the last reconnect.
	 */
	int linkMode;
	/**
	 * True while the talk button is held; stopTalk does nothing while it is set, so a delayed
	 * MSG_TALK_RST from an earlier release cannot end a talk that a new press started.
	 */
	volatile boolean talkActive;
	
	//--------------------------------------------------------------------------
	//Image View
	private GLESMyCamView liveView;
	/**
	 * Cached display size, refreshed by updateScreenSize; statusBarTop is the top edge of the
	 * visible window frame.
	 */
	private int screenWidth, screenHeight;
	private int statusBarTop;
	
	/**
	 * Created as the last step of onCreate and released in onDestroy.
	 */
	private DecoderHelper decoderHelper;
	/**
	 * Used only by handleFrameMessage: in decode mode 2 it is reused while the frame size stays
	 * the same, otherwise it is rebuilt for every frame; onStart and onDestroy drop it.
	 */
	Bitmap frameBitmap;
	/**
	 * Last frame size seen; onVideoFrame calls liveView.setFrameSize only when an incoming frame
	 * differs, and the record button copies it into recWidth and recHeight.
	 */
	int frameWidth, frameHeight;
	/**
	 * videoMode of the latest frame: 1 draws the frame as JPEG, and 2 sends it to
	 * liveView.drawFrame when nvcP2PComm.m_nDecodeMode is also 2; it also picks the recording
	 * container.
	 */
	int decodeMode;
	
	//ImageView
	private ImageView brightnessIcon, contrastIcon, decodeIcon, speakerIcon, talkIcon, snapshotIcon, recordIcon;
	private ImageView ptzHorizontalIcon, ptzVerticalIcon;
	private ImageView flipHorizontalIcon, flipVerticalIcon, ledIcon, smgIcon, rgbLedIcon;
	private ImageView topMountIcon, wallMountIcon, deskMountIcon, vrModeIcon;
	private ImageView talkButton;
	boolean autoRotateFlag; //set when the orientation was switched automatically on start
	
	
	//toolbarTimeout
	private int toolbarTimeout; //in seconds
	
	/**
	 * Shown and hidden only by updateToolbarVisibility, driven by toolbarTimeout, which counts the
	 * seconds left before the bar hides.
	 */
	private FrameLayout toolFrame; //control bar

	//--------------------------------------------------------------------------
	//Key State Label
	private RadioButton recIndicator;
	/**
	 * liveTimeLabel shows the wall clock each tick, liveFpsLabel shows rate statistics, and
	 * moveDetLevelLabel stays hidden but holds the camera name that progress dialogs use as their
	 * title.
	 */
	private TextView liveTimeLabel, liveFpsLabel, moveDetLevelLabel;

	//Camera Link
	private P2PCam camera;
	
	//Recording
	private Date recordStartTime;
	/**
	 * This screen's view of recording: updateRecordTimer sets it when the camera reports
	 * recording, and stopRecording or updateRecordingState clears it.
	 */
	private boolean recording = false;
	SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss");
	/**
	 * Frame size at the moment a recording starts or restarts.
	 */
	int recWidth = 0, recHeight = 0;
	private String currentRecordPath;
	/**
	 * Volatile because updateRecordingState sets it on the handler thread and onVideoFrame reads
	 * and clears it; the next frame with data then posts MSG_RECORD_START carrying its size.
	 */
	volatile boolean pendingRecRestart = false;
	
	//Timer
	private int idleTicks;
	/**
	 * Daemon timer created in onCreate that first fires after 1000 ms and then every 1000 ms;
	 * onDestroy cancels it.
	 */
	private Timer tickTimer;
	
	//MediaRec
	private SDCardTool mediaManager;
	
	//TOOL Controls
	private Spinner resolutionSpinner;
	/**
	 * Raw-typed adapter over resolutionLabels, which initResolutionItems must fill before
	 * initViews builds it.
	 */
	private ArrayAdapter resolutionAdapter;
	/**
	 * Four labels, best first, for 2K/4K and HD H.264 devices, and three for others;
	 * applyResolution and updateResolutionSelection read a length of 3 as the signal to shift
	 * positions by one.
	 */
	String[] resolutionLabels;
	
	private ImageView brightnessToolIcon, contrastToolIcon, ledToolIcon;
	private SeekBar brightnessBar, contrastBar;
	private ImageView ledCtlIcon;
	private SeekBar ledSeekBar;
	
	private LinearLayout brightnessToolLayout, contrastToolLayout; //tool toolbar
	/**
	 * Third tool panel, for the PWM LED level; showToolPanel(3) opens it only on devices without
	 * the all-LED switch.
	 */
	private LinearLayout ledControlLayout;
	
	/**
	 * Built with this activity as its listener and fed from onTouch; flings become PTZ moves and
	 * single taps toggle the toolbar.
	 */
	private GestureDetector gestureDetector = new GestureDetector(this);
	private Thread joinThread = null;

	//---------------------------------------------------------------------------------------------------
	private void showHardDecodeDialog() {  

		// The dialog is not cancelable, so only OK or Cancel closes it.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar); 
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setContentView(R.layout.lay_dialog_decoding);
		dialog.setCancelable(false); 

		// Registering this activity lets onCheckChanged update gpuStatusText while the user
		// toggles, before anything is saved.
		gpuCheckBox = (EsnCheckBox)dialog.findViewById(R.id.chkGPU);
		gpuCheckBox.checkChangedListener = this;
		gpuStatusText = (TextView)dialog.findViewById(R.id.tvGPU);
		
		// A stored h264dec_type ending in "S" shows GPU decoding as off; any other value shows it
		// as on.
		configManager = DBCamStore.getInstance();
		sysConfig = configManager.getSysCfg("h264dec_type");
		if (sysConfig.m_strValue.endsWith("S")) {
			gpuCheckBox.setChecked(false);
			gpuStatusText.setText(getResources().getString(R.string.strfun_gpu_off));  
		}
		else {
			gpuCheckBox.setChecked(true);
			gpuStatusText.setText(getResources().getString(R.string.strfun_gpu_on)); 
		}

		Button okButton = (Button)dialog.findViewById(R.id.btnOK);  
		okButton.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) 
			{  
				// Only OK writes the setting, as "H" when checked and "S" otherwise, and confirms
				// the choice with a toast.
				sysConfig.m_strValue = gpuCheckBox.isChecked() ? "H" : "S";
				configManager.saveSysCfg(sysConfig);
				String strf = gpuCheckBox.isChecked() ? getString(R.string.str_tip_harddecode_on) : getString(R.string.str_tip_harddecode_off);
				showToast(strf);
				
				dialog.dismiss();
			}
		});
		Button canc = (Button)dialog.findViewById(R.id.btnCancel);  
		canc.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {  
				dialog.dismiss();  
			}  
		});

		dialog.show();
        // Width is a share of the display: 60% in landscape and 90% in portrait, e.g. a 1080 px
        // wide portrait display gives a 972 px dialog.
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();

        if(getResources().getConfiguration().orientation ==
      		  Configuration.ORIENTATION_LANDSCAPE) {
            attributes.width = (int) (getWindowManager().getDefaultDisplay().getWidth()*0.6);
          } else {
      		  attributes.width = (int) (getWindowManager().getDefaultDisplay().getWidth()*0.9);
          }
        dialog.getWindow().setAttributes(attributes);
	}
	
	//---------------------------------------------------------------------------------------------------
	public static CamLiveActivity getInstance()
	{
		// Null before onStart and after onStop or onDestroy, so callers must check.
		return instance;
	}
	
	/**
	 * Long toast on the application context.
	 */
	void showToast(String strText)
	{
		Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_LONG).show();
	}
	
	//Date Frames
	private SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
	
	/**
	 * Counters for the current statistics window; resetStats zeroes them, but totalByteCount only
	 * starts at 0 in onCreate and keeps growing for the whole session.
	 */
	private int byteCount, frameCount;
	private int totalByteCount;
	/**
	 * Ticks in the current window; onTimerTick divides by it, and the window is reported and reset
	 * once it passes 2.
	 */
	private int elapsedSeconds;
	/**
	 * Time in ms of the first frame of the window, used by computeFps; 0 means no frame yet.
	 */
	private long firstFrameTime;
	
	public static boolean liveActive = false;

	// Set from the camera list; shows the fps and data-rate label.
	public static boolean debugMode = false;
	/**
	 * Cleared in onStart; until the first frame with data arrives, only such a frame resets
	 * idleTicks in onVideoFrame, and ticks 8 and 10 request the lowest resolution.
	 */
	private boolean frameStarted;  //First Flag
	
	/**
	 * Fallback frame rate that computeFps computes once and keeps for later calls.
	 */
	private int realFps = 0;
	/**
	 * Consecutive statistics windows below 10 fps on an HD H.264 device.
	 */
	private int lowFpsCount = 0;
	
	/**
	 * Fills the spinner labels, best first, by device type; the order matters because
	 * applyResolution and updateResolutionSelection map positions to sizes and treat the last
	 * index as the lowest resolution.
	 */
	private void initResolutionItems()
	{
		if ( camera.devInfo.isHD2k4kDevice())
		{
			resolutionLabels = new String[] {
					"4K",
					"2K",
					"1080p",
					"720p",
			};
		}
		else if ( camera.devInfo.ISHDH264Device())
		{
			resolutionLabels = new String[] {
					getString(R.string.str_resu_HD),
					getString(R.string.str_resu_High),
					getString(R.string.str_resu_Middle),
					getString(R.string.str_resu_Low),
			};			
		}
		else
		{
			resolutionLabels = new String[] {
					getString(R.string.str_resu_HD),   //640x480
					getString(R.string.str_resu_Middle), //320x240
					getString(R.string.str_resu_Low), //160x120
			};
		}		
	}
	
	private void openLightActivity() {
		// Passes the camera bean under the "cam" extra.
		Intent i = new Intent(CamLiveActivity.this, LightMainActivity.class);
		i.putExtra("cam", camera.getCamBean());
		startActivity(i);
	}
	
	/**
	 * Caches the display size and the top of the visible window frame; refreshLayout calls it.
	 */
	void updateScreenSize()
	{
		WindowManager wm = this.getWindowManager(); 
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();

		Rect frame = new Rect();   
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);   
        statusBarTop = frame.top;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)   
	{ 
		// Returning true below consumes the event after the gesture detector has seen it.
		gestureDetector.onTouchEvent(event); 
		
		return true; 
	} 
	
	/**
	 * View event from the GL view; flips between portrait and landscape.
	 */
	@Override
	public boolean onToggleFullScreen() {
		toggleOrientation();
		return true;
	}	
	
	@Override
	public boolean onTouchMove(int startX, int startY, int endX, int endY) {  
		// allowTap is true here, so a move shorter than 10 px on both axes counts as a tap.
		handleSwipe(startX, startY, endX, endY, true);
      	return false;  
	}	
	
	/////////////////////////////////////////////
	private ProgressDialog progressDialog = null;
	
	//--------------------------------------------------------------------------
	//Tick Timer
	TimerTask tickTask = new TimerTask()
	{		
		// Runs on the timer's thread and only posts a message, so all tick work, including view
		// updates, happens on messageHandler's thread.
		@Override
		public void run() {
			Message msg = Message.obtain();
			msg.what = MSG_TIMERTICK;
			messageHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Runs once a second. idleTicks counts seconds without data: after 7 a dialog appears
	 * (connecting if offline, loading after 11 if online), ticks 8 and 10 request the lowest
	 * resolution if no frame has arrived yet, tick 15 switches to relay, tick 25 reconnects, and
	 * past 70 the screen reconnects and finishes. It also reports statistics every three ticks,
	 * counts down resolutionCooldown and toolbarTimeout, and refreshes the clock and the record
	 * timer.
	 */
	public void onTimerTick()
	{
		if ( !resumed )
			return;
		elapsedSeconds ++;
		
		idleTicks ++;
		Log.d("CamLiveActivity", "Time Cnt!"+idleTicks);
		// The showing-dialog check keeps later ticks from stacking dialogs on top of one already
		// shown.
		if ( idleTicks > 6 && ( progressDialog == null || ! progressDialog.isShowing() ) )
		{
			if (  ! camera.isOnline() )
				showProgressDialog(getString(R.string.str_Cnnting));
			else if ( idleTicks > 10 )
				showProgressDialog(getString(R.string.str_live_loading));
		}
		
		if ((idleTicks == 8 || idleTicks == 10) && !frameStarted) {
			//No frame yet, fall back to the lowest resolution
			applyResolution(resolutionLabels.length-1);
		}
		else if ( idleTicks == 15 )
		{
			// At 15 s the link moves to relay; if the session is still offline, any dialog is
			// replaced so its text changes to connecting.
			camera.switchToRelay();
			if ( ! camera.isOnline() )
			{
				if ( progressDialog != null )
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				showProgressDialog(getString(R.string.str_Cnnting));
			}
			Log.d("CamLiveActivity", "DEVP2P Switch Link Mode To Relay!");
		}
		else if ( idleTicks == 25 )
		{
			// showProgressDialog overwrites progressDialog, so the old dialog is dismissed first
			// or it would stay on screen with no reference left.
			if ( progressDialog != null )
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			camera.reconnect();
			showProgressDialog(getString(R.string.str_Cnnting));
		}
		else if ( idleTicks > 70 )
		{
			if ( progressDialog != null )
			{
				progressDialog.dismiss();
				progressDialog = null;
			}			
			showToast(getString(R.string.stralm_network_timeout));
			// Restores the relay flag from the link mode captured in onStart, then reconnects and
			// finishes; the return skips the rest of the tick.
			camera.useRelayLink = linkMode == nvcP2PComm.MODE_RELAY;
			
			camera.reconnect();
			idleTicks = 0;
			finish();
			return;
		}
		
		// resolutionCooldown starts at 10 when the user picks a resolution; when it reaches 0 the
		// spinner is synced again with the size the device reports.
		if ( resolutionCooldown > 0 )
		{
			resolutionCooldown--;
			if ( resolutionCooldown == 0 )
				updateResolutionSelection();
		}
		
		// Ticks 1 and 2 only accumulate. At tick 3, e.g. 45 frames and 307200 bytes give 300 KB,
		// so 15.0 fps and 100.0 KB/s, and the session gets 16; resetStats then starts a new
		// three-tick window.
		if ( elapsedSeconds > 2 )
		{
			int nKByteCnt = byteCount/1024; //KB			
			float fFps = (float)frameCount/elapsedSeconds;	
			float fKBSec = (float)nKByteCnt/elapsedSeconds;	
			int nFrameCnt = frameCount;
			resetStats();	
			float fTotalMBCnt  = (float)totalByteCount/(1024*1024);
			
			if  ( camera != null )
			{
				camera.setLiveFps((int) (fFps+1));
				// Below 10 fps for three windows in a row (e.g. 8, 7 and 9 fps) lowers the
				// resolution, but only when the spinner already shows the last item; any window at
				// 10 fps or more resets the count.
				if ( fFps< 10 && camera.devInfo.ISHDH264Device() )
				{
					lowFpsCount ++;
					if ( lowFpsCount > 2 )
					{
						lowFpsCount = 0;
						if ( resolutionSpinner.getSelectedItemPosition() == resolutionLabels.length - 1 )
						{
							lowerVideoResolution();
						}
					}
				}
				else
				{
					lowFpsCount = 0;
				}	
				
			}
			
			liveFpsLabel.setText(String.format(getResources().getString(R.string.strinfo_PlayFpsInfor), fFps, fKBSec, fTotalMBCnt  ));
		}
		updateTimeLabel();
		updateRecordTimer();
		
		// The countdown pauses while the talk button is visible, so the toolbar stays up during
		// push-to-talk; at 0 it hides.
		if (toolbarTimeout > 0 && talkButton.getVisibility() != View.VISIBLE) {
			toolbarTimeout --;
			if ( toolbarTimeout == 0 )
				updateToolbarVisibility();
		}			
	}	
	
	//----------------------------------------------------------------------------------------
	//GLOBAL Message Handler
	
	private static final int MSG_FRAME = 1;
	/**
	 * Message codes dispatched by messageHandler.
	 */
	private static final int MSG_TIMERTICK = 3;
	private static final int MSG_RESOLCHG = 4;
	private static final int MSG_RECING = 5;
	private static final int MSG_LEDCHG = 6;
	private static final int MSG_TAPCLK = 7;
	private static final int MSG_TALK_RST = 8;
	private static final int MSG_RECORD_START = 10;
	private static final int MSG_AUTO_ROTATE   = 11;
	private static final int MSG_SNAPSHOT_WAIT = 12;
	
	/**
	 * Any frame message first dismisses the loading dialog. arg1 and arg2 both 0 is the end-frame
	 * flag that onVideoFrame posts, and it only redraws. Otherwise arg1 and arg2 are width and
	 * height and obj holds the bytes: decode mode 2 copies raw ARGB_8888 pixels, so a 640x480
	 * frame needs at least 1,228,800 bytes, and other modes decode a compressed image.
	 */
	public void handleFrameMessage(Message msg)
	{
		if ( ! frameLoopRunning )
			return;		
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;					
		}
		
		if ( msg.arg1 == 0 && msg.arg2 == 0 )  //Have End Frame Flag; Only ReDraw
		{
			liveView.invalidate();
			return;
		}			
		
		final byte[] FrmData = (byte[]) msg.obj;	
		lastFrameSize  = FrmData.length;
		int nFrameID = msg.arg1;
		
		boolean needLayout = false;
		if ( decodeMode == 2 )
		{
			// The bitmap is recreated only when missing or when the size changes, and the old one
			// is recycled first to free its pixels at once.
			if ( (frameBitmap == null) || (msg.arg1 != frameWidth) || (msg.arg2 != frameHeight) )
			{
				if ( frameBitmap != null )
				{
					if ( !frameBitmap.isRecycled())
					{
						frameBitmap.recycle();
					}
					frameBitmap = null;
				}
				
				frameWidth = msg.arg1;
				frameHeight = msg.arg2;
				frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
				Log.d("CamLiveActivity", String.format("Create Bitmap %d x %d", frameWidth, frameHeight));					
				needLayout = true;
			}
			ByteBuffer buffer = ByteBuffer.wrap(FrmData);
			frameBitmap.copyPixelsFromBuffer(buffer);
		}
		else
		{
			if ( frameBitmap != null )
			{
				if ( ! frameBitmap.isRecycled())
				{
					frameBitmap.recycle();
				}
				frameBitmap = null;
			}
			frameWidth = msg.arg1;
			frameHeight = msg.arg2;
			frameBitmap = decodeFrameBitmap(FrmData);
			needLayout = true;
		}			 
			
		// A bitmap kept at the same size is redrawn here; a new one sets needLayout and skips the
		// invalidate.
		if ( frameBitmap != null )
		{			
			if ( needLayout == false )
				liveView.invalidate();
		}
		else
		{
			Log.d("CamLiveActivity", String.format("Decode Frame Error, FrmID %d, Len: %d", nFrameID, lastFrameSize));
		}
	}

	/**
	 * Drops frames once frameLoopRunning is cleared or when they belong to another link handle.
	 * Counts bytes for the statistics and records the decode mode. For a frame with data, it marks
	 * the stream started, resets the watchdog, renders the frame, and while a progress dialog
	 * exists posts the end-frame MSG_FRAME so the UI thread dismisses it. Always returns false.
	 */
	public boolean onVideoFrame(int LinkHandle, int frameNo, int iTimsTick,
			int vdFrmWidth, int vdFrmHeight, int videoMode, byte[] vResult,
			int dataLen, byte[] DecParam, byte[] DecParam2) throws IOException
	{
		if ( !frameLoopRunning )
			return false;

		if((camera == null)||(camera.getLinkHandle()!=LinkHandle))
			return false;
		byteCount += dataLen;
		totalByteCount += dataLen;
		decodeMode = videoMode;
		
		// Once the stream has started, any callback, even one without data, counts as activity for
		// the watchdog.
		if ( frameStarted )
		{
			idleTicks = 0;
		}				

		if ( vResult != null )
		{
			frameStarted = true;
			idleTicks = 0;
			// The restart request is cleared here, so it produces only one MSG_RECORD_START,
			// carrying this frame's size.
			if ( recording && pendingRecRestart )
			{
				pendingRecRestart = false;
				Message msg = Message.obtain();
				msg.what = MSG_RECORD_START;
				msg.arg1= vdFrmWidth;
				msg.arg2= vdFrmHeight;
				messageHandler.sendMessage(msg);
			}
			
			boolean frameReady = true;
			++frameCount;

			if (firstFrameTime == 0) {
				firstFrameTime = System.currentTimeMillis();
			}
			
			if ( vdFrmWidth != frameWidth || vdFrmHeight != frameHeight )
			{
				liveView.setFrameSize(vdFrmWidth, vdFrmHeight);
				frameWidth = vdFrmWidth;
				frameHeight= vdFrmHeight;
			}
			
			// JPEG frames are kept in lastFrameBytes so saveSnapshot can write them directly.
			if ( decodeMode == 1 )
			{
				frameReady = true;
				lastFrameSize  = vResult.length; 
				lastFrameBytes  = vResult; 
				liveView.drawJpegFrame(vResult);
			}			
			
			// Without decoder parameters the frame is pixel data: drawFrame renders it when both
			// the global and the frame decode mode are 2, and frameReady then follows the view;
			// anything else is drawn and kept as JPEG.
			if ( vResult.length != 0 && (DecParam == null || DecParam.length <= 0) )
			{
				if ( vResult != null && vResult.length > 0 ) 
				{
					if ( nvcP2PComm.m_nDecodeMode == 2 && decodeMode == 2 )
					{
						liveView.drawFrame(vResult, iTimsTick, LinkHandle);
						frameReady = liveView.isFrameReady();
					}
					else
					{
						Log.e("LiveVideo", "Render Image");
						lastFrameSize  = vResult.length; 
						lastFrameBytes  = vResult; 
						liveView.drawJpegFrame(vResult);
					}
				}
			}
			else
			{
				//Frame carries motion parameters
				camera.updateMotionParam(liveView.getMotionParam());
				liveView.resetMotionParam();
			}
		
			// The end-frame message goes out only while a dialog is held and the view reports the
			// frame ready, so the dialog closes on the first visible frame.
			if ( progressDialog != null && frameReady )
			{
				//Send Image OK;
				Message msg = Message.obtain();
				msg.what = MSG_FRAME;
				msg.arg1 = 0;
				msg.arg2 = 0; //End Frame Flag
				msg.obj = null;
				messageHandler.sendMessage(msg);				
			}
		}
		return false;
	}
	
	@Override
	public boolean onCheckChanged(EsnCheckBox vChk) {
		if ( vChk == gpuCheckBox )
			gpuStatusText.setText( gpuCheckBox.isChecked() ? R.string.strfun_gpu_on : R.string.strfun_gpu_off );
		return false;
	}
	
	//Save Image
	File snapshotFile = null;
	/**
	 * Records whether the last snapshot was rendered by the GL view, which decides whether the
	 * media scan and toast wait for the render to finish.
	 */
	private boolean usingHwRender;
	/**
	 * Writes the current picture to vLogFileName and returns whether the save call succeeded. A
	 * held JPEG frame longer than 32 bytes is written directly; otherwise, with global decode mode
	 * 2 the GL view renders the file, and other modes ask the camera to take it. bShowInfor adds
	 * the media record and the toast; without it the save is silent, as for record thumbnails and
	 * the list logo.
	 */
	boolean saveSnapshot(String vLogFileName, boolean bShowInfor)
	{
		boolean saveRet = false;
		if ( lastFrameBytes != null  && lastFrameBytes.length > 32 )
		{
			byte[] imgBufSave = lastFrameBytes;
			if ( bShowInfor )
			{
				// The toast shows tipInfo as it stands after saveImageFile returns.
				StringBuffer tipInfo = new StringBuffer(256);
				tipInfo.append( getResources().getString(R.string.strinfo_SnapshotSave) );
				saveRet = mediaManager.saveImageFile(vLogFileName, imgBufSave, imgBufSave.length, tipInfo, true, camera.getMediaDirName());
			
				if ( saveRet ) //Save OK ;Then Add To List
				{
					BeanMediaRec  mediaRec = new BeanMediaRec();
					mediaRec.SetupNewImageSnapshotJPG(vLogFileName, camera.getCamBean());
					DBCamStore.getInstance(this).addMediaRec(mediaRec);
					showToast(tipInfo.toString());
				}
			}
			else
			{
				saveRet = mediaManager.saveImageFile(vLogFileName, imgBufSave, imgBufSave.length, null, true, camera.getMediaDirName());
			}
		}
		else
		{	
			if ( nvcP2PComm.m_nDecodeMode == 2 )
			{
				// A count above 0 means an earlier GL snapshot has not been written yet, so this
				// request is refused; the user only gets a toast when the request was interactive.
				if ( liveView.getPendingSnapshotCount() > 0 )  //Wait End Render;
				{
					if ( bShowInfor )
						showToast(getResources().getString(R.string.str_FastOperations));
					return false;
				}
				usingHwRender = true;
				//Render To File
				saveRet = liveView.saveSnapshot(vLogFileName);
			}
			else
			{
				if ( camera != null )
				{
					usingHwRender = false;
					saveRet = camera.takeSnapshot(vLogFileName);
				}
			}

			if ( saveRet ) //Save OK ;Then Add To List
			{
				if ( bShowInfor )
				{
					BeanMediaRec  mediaRec = new BeanMediaRec();
					mediaRec.SetupNewImageSnapshotJPG(vLogFileName, camera.getCamBean());
					DBCamStore.getInstance(this).addMediaRec(mediaRec);
					mediaManager.notifyMediaScan(vLogFileName, camera.getMediaDirName());
					if ( ! usingHwRender )
					{
						mediaManager.notifyMediaScan(vLogFileName, camera.getMediaDirName());
						showToast(getResources().getString(R.string.strinfo_SnapshotSave));
					}
					else
					{
						// The GL view writes the file later, so the scan broadcast and the toast
						// are deferred: MSG_SNAPSHOT_WAIT checks every 200 ms until
						// getPendingSnapshotCount reaches 0.
						snapshotFile = new File(vLogFileName);
						Message msg = Message.obtain();
						msg.what = MSG_SNAPSHOT_WAIT;
						messageHandler.sendMessageDelayed(msg, 200);
					}
				}
			}
		}		
		return saveRet;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	//Message handler	
	long lastTapTime = 0;
	
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * activity; every MSG_ code is handled here, keeping view updates on that one thread.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_FRAME:
				handleFrameMessage(msg);
				break;
			case MSG_TIMERTICK:
				onTimerTick();
				break;
			case MSG_RESOLCHG:
				updateResolutionSelection();
				break;
			case MSG_RECING:
				updateRecordingState();
				break;
			case MSG_LEDCHG:
				updateLedIcons();
				break;
			case MSG_TAPCLK: 
				// The tap path passes null, and onSingleTapUp does not read its event.
				onSingleTapUp(null);
				break;
			case MSG_TALK_RST:
				stopTalk();
				break;
			case MSG_RECORD_START:
				handleRecordStartMsg(msg);
				break;
			case MSG_AUTO_ROTATE:
				toggleOrientation();
				// The flag records that this rotation was automatic, so onStop can undo it.
				autoRotateFlag = true;
				break;
			case MSG_SNAPSHOT_WAIT:
				if ( liveView.getPendingSnapshotCount() == 0 ) //Finish
				{
					if ( snapshotFile != null )
					{
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						intent.setData(Uri.fromFile(snapshotFile));
						sendBroadcast(intent);
						showToast(getResources().getString(R.string.strinfo_SnapshotSave));
						snapshotFile = null;
					}
				}
				else {
					// Render still pending: check again in 200 ms.
					Message msgs = Message.obtain();
					msgs.what = MSG_SNAPSHOT_WAIT;
					messageHandler.sendMessageDelayed(msgs, 200);
				}
				break;
			default:
				break;
			}			
		}
	};
	
	public void onLinkStateChanged(int LinkHandle, int ConnState)
	{
		// Only the connected state of the current link is acted on. Media info is re-requested and the
		// spinner refresh runs on the UI thread.
		if ( camera != null && ( camera.getLinkHandle()==LinkHandle) ) {
			if ( ConnState == nvcP2PComm.LINK_CONNECTED )
			{
				camera.requestMediaInfo();
				Message msg = Message.obtain();
				msg.what = MSG_RESOLCHG;
				messageHandler.sendMessage(msg);				
			}
		}
	}	
	
	/**
	 * Received data of any kind counts toward the rate and resets idleTicks, so a link that
	 * delivers bytes without decoded frames still avoids the timeouts, though frameStarted stays
	 * false.
	 */
	public void onDataReceived(int nDataLen)
	{
		byteCount += nDataLen;
		totalByteCount += nDataLen;
		idleTicks = 0;
	}
	
	public void onCamStatusUpdate(int LinkHandle)
	{
		// Only the current link's status is acted on; the recording indicator refresh is posted as
		// MSG_RECING.
		if ( camera != null &&  ( camera.getLinkHandle()==LinkHandle) )
		{
			Message msg = Message.obtain();
			msg.what = MSG_RECING;
			messageHandler.sendMessage(msg);
		}
	}
	
	
	public void onCamLedChanged(int LinkHandle)
	{
		// Only the current link's LED change is acted on, and the icon refresh is posted as
		// MSG_LEDCHG.
		if ( camera != null &&  ( camera.getLinkHandle()==LinkHandle) )
		{
			Message msg = Message.obtain();
			msg.what = MSG_LEDCHG;
			messageHandler.sendMessage(msg);
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Enter Full Screen, No Title
		
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  			
				
		setContentView(R.layout.activity_cam_live);
       
        mediaManager = new SDCardTool(this);
        
        // The intent must carry a BeanCam under "cam"; ID 0 is treated as no session.
        BeanCam cam = (BeanCam) getIntent().getSerializableExtra("cam");

        if ( cam.getID() == 0 )
        {
        		camera = null;
        }
        else 
        {
        		camera = P2PCamManager.getInstance().getCamera(cam.getID());
        }
        if ( camera != null )
        {
	        	// Starts the session and requests media info, creates the media folder, and builds
	        	// the resolution labels that initViews needs for its adapter.
	        	camera.prepareLive();
	        	camera.startLive();
	        	camera.requestMediaInfo();
	        	mediaManager.prepareMediaDir(camera.getMediaDirName());
	        	initResolutionItems();
        }
        else
        {
        		// no session for this entry: nothing to show
        		finish();
        		// The return matters because every later step dereferences camera.
        		return;
        }
        recording = false;
        totalByteCount = 0;
        initViews();
        // The daemon timer does not keep the process alive.
        tickTimer = new Timer(true);
        tickTimer.schedule(tickTask, 1000, 1000);   //CalcRate Update Timer	        
        
    	idleTicks = 0;
    	
    	// Soft decoding is used for devices that are not HD H.264; the mount mode codes 1 top, 2
    	// wall, 3 desk and 0 none are the same ones the mount buttons send.
    	liveView.setSoftDecodeMode(! camera.devInfo.ISHDH264Device());
    	if( camera.devInfo.isVRCamTopMount() ) {
    		liveView.setVRMountMode(1);
        } else if( camera.devInfo.isVRCamWallMount() ) {
        	liveView.setVRMountMode(2);
        } else if( camera.devInfo.isVRCamDeskMount() ) {
        	liveView.setVRMountMode(3);
        }
        else {
        	liveView.setVRMountMode(0);
        }
        
    	// Frame handling starts only after the views exist, since onVideoFrame draws into
    	// liveView.
    	frameLoopRunning = true;
    	
    	decoderHelper = new DecoderHelper();
	}


	/**
	 * Looks up views, wires listeners and hides optional controls by device capability; it needs
	 * camera and resolutionLabels already set, and ends by syncing the toolbar and the spinner
	 * with device state.
	 */
	void initViews()
	{
        moveDetLevelLabel = (TextView) findViewById(R.id.lbMoveDetLevel);
        liveTimeLabel = (TextView) findViewById(R.id.lbLiveTime);
		liveFpsLabel = (TextView) findViewById(R.id.lbLiveFps);
		// The rate label is visible only when debugMode was set before this screen opened.
		liveFpsLabel.setVisibility(debugMode ? View.VISIBLE : View.GONE);
		
		liveView = (GLESMyCamView) findViewById(R.id.liveImgView);
		liveView.setOnClickListener(this);
		liveView.setLongClickable(true);    
		liveView.setRenderIndex(0);    
        
		recIndicator = (RadioButton) findViewById(R.id.rdRecing);
        recIndicator.setVisibility(View.GONE);

        WindowManager wm = this.getWindowManager(); 
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        
        liveView.viewEventListener = this;   
        liveView.setBackGrdColor(Color.BLACK); 
        gestureDetector.setIsLongpressEnabled(true);
        
        toolFrame      = (FrameLayout) findViewById(R.id.frmLiveTool);
        resolutionSpinner = (Spinner) findViewById(R.id.selLiveResolution);
        brightnessIcon      = (ImageView) findViewById(R.id.imgLiveBrt);
        brightnessBar  = (SeekBar) findViewById(R.id.sekLiveBrt);
        contrastIcon = (ImageView) findViewById(R.id.imgLiveCst);
        contrastBar    	=  (SeekBar) findViewById(R.id.sekLiveCst);
        decodeIcon		=  (ImageView) findViewById(R.id.imgDecode);
        speakerIcon 	=  (ImageView) findViewById(R.id.imgLiveSpk);
        talkIcon   	=  (ImageView) findViewById(R.id.imgLiveTalk);
        snapshotIcon 	=  (ImageView) findViewById(R.id.imgLiveSnapshot);
        recordIcon 		=  (ImageView) findViewById(R.id.imgLiveRec);
        ptzHorizontalIcon	=  (ImageView) findViewById(R.id.imgLivePTZRH);
        ptzVerticalIcon	=  (ImageView) findViewById(R.id.imgLivePTZRV);
        flipHorizontalIcon   	=  (ImageView) findViewById(R.id.imgLiveFlipH);
        flipVerticalIcon   	=  (ImageView) findViewById(R.id.imgLiveFlipV);
        ledIcon    	=  (ImageView) findViewById(R.id.imgLed);
        rgbLedIcon = (ImageView) findViewById(R.id.imgWRGBLed);
        smgIcon 	=  (ImageView) findViewById(R.id.imgSMG);
        topMountIcon =  (ImageView) findViewById(R.id.imgLiveTopMount);
        wallMountIcon =  (ImageView) findViewById(R.id.imgLiveWallMount);
        deskMountIcon =  (ImageView) findViewById(R.id.imgLiveDeskMount);
        vrModeIcon =  (ImageView) findViewById(R.id.imgSwitchVRMode);
        
        brightnessIcon .setOnClickListener(this);
        contrastIcon .setOnClickListener(this);
        decodeIcon.setOnClickListener(this);
        speakerIcon .setOnClickListener(this);
        talkIcon  .setOnClickListener(this);
        snapshotIcon .setOnClickListener(this);
        recordIcon  .setOnClickListener(this);
        ptzHorizontalIcon  .setOnClickListener(this);
        ptzVerticalIcon  .setOnClickListener(this);
        flipHorizontalIcon  .setOnClickListener(this);
        flipVerticalIcon  .setOnClickListener(this);
        ledIcon .setOnClickListener(this);
        rgbLedIcon.setOnClickListener(this);
        smgIcon .setOnClickListener(this);
        topMountIcon .setOnClickListener(this);
        wallMountIcon .setOnClickListener(this);
        deskMountIcon .setOnClickListener(this);
        vrModeIcon .setOnClickListener(this);
        // VR cameras get mount and VR mode buttons in place of PTZ and flip.
        if ( camera.devInfo.isVRCam() ) { //VR UI
        	ptzHorizontalIcon.setVisibility(View.GONE);
        	ptzVerticalIcon.setVisibility(View.GONE);
        	flipHorizontalIcon.setVisibility(View.GONE);
            flipVerticalIcon.setVisibility(View.GONE);
        } else {
        	topMountIcon.setVisibility(View.GONE);
        	wallMountIcon.setVisibility(View.GONE);
            deskMountIcon.setVisibility(View.GONE);
            vrModeIcon.setVisibility(View.GONE);
        }
        if ( camera.devStatus.SupportLEDRGBW() )
        	rgbLedIcon.setVisibility(View.VISIBLE);
        
        talkButton			=  (ImageView) findViewById(R.id.btnChat);               
        // Push-to-talk: a press starts talk, and release or any other action schedules its end;
        // returning false lets the view keep its own handling.
        talkButton.setOnTouchListener(new View.OnTouchListener() {   
            @Override
            public boolean onTouch(View v, MotionEvent event) {
        		CamLiveActivity.this.handleTalkTouch(event);         		
            	return false;
            }
        });   
        talkButton.setVisibility(View.GONE);  
        
        resolutionAdapter  = new ArrayAdapter(this, android.R.layout.simple_spinner_item, resolutionLabels);
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(this);
        
        brightnessBar.setOnSeekBarChangeListener(this);
        contrastBar.setOnSeekBarChangeListener(this);
        
        ledControlLayout = (LinearLayout) findViewById(R.id.layLedCtl);
        ledCtlIcon  = (ImageView) findViewById(R.id.imgLedCtl);
        ledCtlIcon.setOnClickListener(this);
        ledSeekBar = (SeekBar) findViewById(R.id.sekLed);
        ledSeekBar.setOnSeekBarChangeListener(this);
        // The LED, brightness and contrast panels start hidden, and showToolPanel opens one at a
        // time.
        ledControlLayout.setVisibility(View.GONE);
        
        brightnessToolLayout = (LinearLayout) findViewById(R.id.layToolBrt);
        contrastToolLayout = (LinearLayout) findViewById(R.id.layToolCst);
        brightnessToolLayout.setVisibility(View.GONE);
        contrastToolLayout.setVisibility(View.GONE);
        
        brightnessToolIcon  = (ImageView) findViewById(R.id.imgLiveToolBrt);
        contrastToolIcon  = (ImageView) findViewById(R.id.imgLiveToolCst);
        ledToolIcon  = (ImageView) findViewById(R.id.imgLedToolCtl);
        ledToolIcon.setVisibility(View.GONE);
        brightnessToolIcon.setOnClickListener(this);
        contrastToolIcon.setOnClickListener(this);
        ledToolIcon.setOnClickListener(this);
        
        // Hidden, but its text is the camera name that showProgressDialog uses as the dialog
        // title.
        moveDetLevelLabel.setVisibility(View.GONE);
        if ( camera != null )
        {
        	moveDetLevelLabel.setText(camera.getName());
        	camera.refreshConfig();
        }
        else
        {
        	moveDetLevelLabel.setText("");
        }
        liveFpsLabel.setText("");
        updateTimeLabel();
        
        updateToolbarVisibility();
        updateResolutionSelection();
	}
	
	
	/**
	 * Uses the default locale date-time format.
	 */
	void updateTimeLabel()
	{
		Date nowTime = new Date();
		liveTimeLabel.setText(dateFormat.format(nowTime));
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items.
        return true;
	}
    
	@Override
	protected void onResume() {
		super.onResume();

		// A new statistics window begins, so time spent paused does not lower the rate. Requesting
		// an unspecified orientation drops any lock from toggleOrientation; a MSG_AUTO_ROTATE
		// posted in onStart is handled after this returns, so it still takes effect.
		resetStats();
		updateRecordingState();
		refreshLayout();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        camera.startLive();        
        frameLoopRunning = true;
		resumed = true;
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Only frame handling and ticks stop here; the live session keeps running until onStop.
		frameLoopRunning = false;
		resumed = false;
	}
	
	/**
	 * Ends the talk and switches the audio service out of talk mode, unless a new press has set
	 * talkActive again.
	 */
	void stopTalk() {
		if(!talkActive) {
			if(camera.isTalking() ) {
				camera.setTalking(false);
			}
			P2PCommSev sev = P2PCommSev.getInstance();
			if ( sev != null )
				sev.audioCtrl.setTalkMode(false);
			talkButton.setImageResource(R.drawable.btn_talk0);
		}
	}
	
	/**
	 * talkActive is cleared now, but the stop runs 1500 ms later; a press inside that delay sets
	 * the flag again, and the pending stop then does nothing.
	 */
	void resetTalkDelayed() {
		talkActive = false;
		Message msg = Message.obtain();
		msg.what = MSG_TALK_RST;
		messageHandler.sendMessageDelayed(msg, 1500);
	}
	
	/**
	 * ACTION_DOWN starts talk; if the session refuses, its error text is shown and talkActive
	 * stays false. Every other action goes to resetTalkDelayed.
	 */
	public void handleTalkTouch(MotionEvent event) {
    	if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
    		
    		if ( ! camera.setTalking(true) )
    		{
    			showToast(camera.getErrorText());
    		}
    		else
    		{
    			P2PCommSev sev = P2PCommSev.getInstance();
    			if ( sev != null )
    				sev.audioCtrl.setTalkMode(true);
        		talkActive = true;
        		talkButton.setImageResource(R.drawable.btn_talk1);   
    		}
    	}
    	else
    	{
    		resetTalkDelayed();
    	}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	

	public void updateRecordingState()
	{
		// When this screen believes it is recording but the session has no active record, the next
		// frame restarts the recording at its own size; otherwise the indicator follows
		// camera.isRecording.
		if ( recording && ! camera.isRecordActive() )
		{
			pendingRecRestart = true;
		}
		else if ( camera.isRecording )
		{
			recIndicator.setVisibility(View.VISIBLE);
			updateRecordTimer();
		}
		else 
		{
			recIndicator.setVisibility(View.GONE);
			recording = false;			
		}
	}
	
	/**
	 * The start time is taken on the first call that sees camera.isRecording while recording is
	 * still false, so the clock counts from that tick. Example: 3725 s shows 01:02:05.
	 */
	public void updateRecordTimer()
	{
		boolean IsRec = camera != null ? camera.isRecording : false;
		if ( IsRec )
		{		
			if ( recording == false )
			{
				recording = true;
				recordStartTime = new Date();
			}
			
			Date vTime = new Date();
			long nSec = (vTime.getTime()-recordStartTime.getTime())/1000;
			int nHour = (int) (nSec/3600);
			int nMin  = (int) ((nSec%3600)/60);
			int nSecs = (int) (nSec%60);
			recIndicator.setText(String.format("%02d:%02d:%02d", nHour, nMin, nSecs));			
		}
	}
	
	/**
	 * Moves the spinner to the item that matches the device-reported width, and loads the
	 * brightness and contrast bars, while suppressSelectionEvents is raised so listener callbacks
	 * during it are ignored. The spinner is skipped while resolutionCooldown runs. HD and FullHD:
	 * 720 and above picks 0; 400 to 719 picks by encode mode index; 320 to 399 picks 3, or 2 with
	 * three labels; below that picks the last. Others: 480 and above picks 0, 320 and above picks
	 * 1, else 2.
	 */
	public void updateResolutionSelection()
	{

		if ( camera == null )
			return;
		suppressSelectionEvents = true;
		try {
			if ( resolutionCooldown == 0 ) {
				Log.i("RESOLUTION", "----------->UpdateCurrentMediaInfor. Frame_Width:" + camera.devInfo.vdFrame_Width + "; vdFrame_EncodeModeIdx:" + camera.devInfo.vdFrame_EncodeModeIdx+";" + Boolean.toString( camera.devInfo.isVRCam() ));
				if ( camera.devInfo.ISHDDevice() || camera.devInfo.ISFullHDDevice()  ) {
					if ( camera.devInfo.vdFrame_Width >= 720 )
						resolutionSpinner.setSelection(0);
					else if ( camera.devInfo.vdFrame_Width >= 400 ) {
						if ( resolutionLabels.length == 3 ) {
							if ( camera.devInfo.vdFrame_EncodeModeIdx < 2 ) {
								resolutionSpinner.setSelection(0);
							}
							else
								resolutionSpinner.setSelection(1);
						}
						else {
							if ( camera.devInfo.vdFrame_EncodeModeIdx < 2 ) {
								resolutionSpinner.setSelection(1);
							}
							else
								resolutionSpinner.setSelection(2);
						}
					}
					else if ( camera.devInfo.vdFrame_Width >= 320 )
						if ( resolutionLabels.length == 3 )
							resolutionSpinner.setSelection(2);
						else
							resolutionSpinner.setSelection(3);
					else
						resolutionSpinner.setSelection(resolutionLabels.length - 1);
				}
				else {
					if ( camera.devInfo.vdFrame_Width >= 480 )
						resolutionSpinner.setSelection(0);
					else if ( camera.devInfo.vdFrame_Width >= 320 )
						resolutionSpinner.setSelection(1);
					else if ( camera.devInfo.vdFrame_Width < 320 )
						resolutionSpinner.setSelection(2);
					else
						resolutionSpinner.setSelection(0);
				}
			}
			//Brightness value
			if (  camera.devInfo.vdFrame_Brightness >= 0 && camera.devInfo.vdFrame_Brightness <= 100 )
				brightnessBar.setProgress(camera.devInfo.vdFrame_Brightness);
			
			//Contrast value
			if (  camera.devInfo.vdFrame_Contrast  >= 0 && camera.devInfo.vdFrame_Contrast <= 100 )
				contrastBar.setProgress(camera.devInfo.vdFrame_Contrast);
		}
		finally {
			// Lowered in finally so the flag cannot stay set if an update throws.
			suppressSelectionEvents = false;
		}		
	}


	int calcMoveStep(float v)
	{
		v = Math.abs(v);
		int step = (int) (v/20);
		if ( step < 2 )
			step = 2;
		return step;
	}
	
	/**
	 * Stops frame handling, releases the decoder and timer, then saves a silent snapshot as the
	 * camera's logo and asks the camera list, if open, to refresh that camera.
	 */
	@Override
	protected void onDestroy() {
		frameLoopRunning = false;
		resumed = false;
		

	    if ( joinThread != null )
	    {
	    	try {
				joinThread.join(1000);
			} catch (Exception e) {}
	    	joinThread = null;
	    }
	    if ( decoderHelper != null )
	    	decoderHelper.release();
	    if ( tickTimer != null )
	    	tickTimer.cancel();
			    
        if ( mediaManager.isSDCardExist() && camera != null )
        {
        	String logoFileName = mediaManager.getSnapshotFileName(camera.getMediaDirName());
        	if ( saveSnapshot(logoFileName, false) )
        	{
        		Log.d("GLESSnapshotMaker", "m_Cam.UpdateCameraLogo");
        		camera.updateLogo(logoFileName);
        		
        		CamListActivity CamList = CamListActivity.getInstance();
        		if ( CamList != null )
        			CamList.sendUpdateMsg(2000, camera);
        	}
        }		

		frameBitmap = null;

		instance = null;
		
		System.gc();

		super.onDestroy();
	}

	/**
	 * Rotation to landscape is posted rather than done here, so it runs after start;
	 * autoRotateFlag lets onStop undo it. Resets the watchdog and tap state, captures linkMode,
	 * restarts frame handling and shows the loading dialog until the first frame.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		System.gc();
		
		autoRotateFlag = false;
		if(getResources().getConfiguration().orientation !=  Configuration.ORIENTATION_LANDSCAPE){
			Message msg = Message.obtain();
			msg.what = MSG_AUTO_ROTATE;
			messageHandler.sendMessage(msg);
		}

		frameBitmap = null;
		instance = this;
		idleTicks = 0;
		lastTapTime = 0;
		
		refreshLayout();
		
		linkMode = camera.getLinkMode();
		
		resolutionCooldown = 0;
		
		frameLoopRunning = true;		
		resumed = true;
        
        frameStarted = false;
        refreshControls();

		if ( camera != null )
		{
			nvcP2PComm.setP2PDecoderWorkMode(1, camera.getLinkHandle());
		}
		showLiveLoading();
	}

	void showLiveLoading(){
		showProgressDialog(getString(R.string.str_live_loading));
	}
	
	/**
	 * Stops recording and rendering, drops the dialog, and rotates back to portrait if onStart
	 * rotated automatically and the screen is still landscape.
	 */
	@Override
	protected void onStop() {
		frameLoopRunning = false;
		resumed = false;
		
		stopRecording();
		
		liveView.stopRender();
		if ( progressDialog != null )
		{
    		progressDialog.dismiss();
			progressDialog = null;					
		}
		//Undo the automatic rotation done on start
		if ( autoRotateFlag && getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
			toggleOrientation();
			autoRotateFlag = false;
		}
		
		System.gc();		
		
		instance = null;
		super.onStop();
	}
	
	/**
	 * Last JPEG frame drawn; saveSnapshot writes it directly when it is longer than 32 bytes, and
	 * otherwise renders through the view or the session.
	 */
	private byte[] lastFrameBytes = null;

	/**
	 * Size of the last frame, used in logging.
	 */
	private int lastFrameSize = 0;
	
	/**
	 * allowTap is false, so even a short fling is treated as a move.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		this.handleSwipe((int) e1.getX(), (int) e1.getY(), (int) e2.getX(), (int) e2.getY(), false);
		return false;
	}

    /**
     * Starts a new statistics window; totalByteCount is kept.
     */
    public void resetStats()
    {
		byteCount = 0;
		frameCount  = 0;
		elapsedSeconds = 0;
		firstFrameTime = 0;
    }

	/**
	 * A move under 10 px on both axes with allowTap posts MSG_TAPCLK. Otherwise the larger axis
	 * picks the PTZ command and direction, with speed being distance/20 and at least 2: a 130 px
	 * leftward swipe sends command 4 at speed 6, and a 25 px swipe uses 2. A swipe also schedules
	 * the end of an active talk.
	 */
	void handleSwipe(int startX, int startY, int endX, int endY, boolean allowTap) {
        
		int deltaX = Math.abs(startX-endX); 
        int deltaY = Math.abs(startY-endY); 
        float axisRatio = (deltaX>deltaY)?(((float)deltaY/deltaX)*100):(((float)deltaX/deltaY)*100);

        if ((deltaX< 10) && (deltaY < 10) && allowTap) {       
        	Message msg = Message.obtain();
        	msg.what = MSG_TAPCLK; 
        	messageHandler.sendMessage(msg);
        }
        else {
        	if(talkButton.getVisibility()==View.VISIBLE && camera.isTalking()) {
        		resetTalkDelayed();
        	}
        		if ( deltaX>deltaY )
            	{
            		int  iDiv = 20;
            		int iSpeed = Math.abs(deltaX)/iDiv;
            		if ( iSpeed < 2 )
            			iSpeed = 2;
            		if ( startX > endX )
            		{
            			camera.sendPtzCommand(4, iSpeed);
            		}
            		else
            		{
            			camera.sendPtzCommand(5, iSpeed);
            		}
            	}
            	else
            	{
            		int  iDiv = 20;
            		int iSpeed = Math.abs(deltaY)/iDiv;
            		if ( iSpeed < 2 )
            			iSpeed = 2;
            		
            		if ( startY > endY )
            		{
            			camera.sendPtzCommand(2, iSpeed);
            		}
            		else
            		{
            			camera.sendPtzCommand(3, iSpeed);
            		}
            	}  
        }
	}

	/**
	 * Any exception from the superclass call or refreshLayout is ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			
			refreshLayout();
		}
		catch (Exception ex){
		}
	}

	/**
	 * Updates the cached screen size after a layout or orientation change.
	 */
	void refreshLayout() {
		int nOrs = getResources().getConfiguration().orientation;
		if ( nOrs == Configuration.ORIENTATION_LANDSCAPE ) {			
		}		
		else  { 
		}			
		updateScreenSize();
	}

	/**
	 * Requests the opposite of the current orientation and keeps it locked until onResume requests
	 * unspecified.
	 */
	void toggleOrientation() {
		if ( getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE )
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}		
	}

	/**
	 * Dispatches by view identity. Most actions set toolbarTimeout to 10 so the toolbar stays up
	 * for ten more ticks, while a tap on liveView toggles it instead.
	 */
	@Override
	public void onClick(View v) 
	{
		if ( v == liveView )
		{
			if ( toolbarTimeout == 0 )
				toolbarTimeout = 10;
			else
				toolbarTimeout = 0;
			updateToolbarVisibility();
		}
		else if ( v==speakerIcon )
		{
			// Toggles audio by passing the opposite of the current state as the second flag.
			if ( camera.isAudioOn() )
				camera.setAudio(true, false);
			else
				camera.setAudio(true, true);
			
			toolbarTimeout = 10;
			refreshControls();
		}
		else if ( v==decodeIcon )
		{
			showHardDecodeDialog();
		}
		else if ( v==talkIcon )
		{
			// Hiding the talk button also ends talk at once, without the 1500 ms delay.
			if ( talkButton.getVisibility() == View.VISIBLE )
			{
	    		if ( camera.isTalking() )
        			camera.setTalking(false);
    			P2PCommSev sev = P2PCommSev.getInstance();
    			if ( sev != null )
    				sev.audioCtrl.setTalkMode(false);
    			talkButton.setImageResource(R.drawable.btn_talk0);
				talkButton.setVisibility(View.GONE);  
			}
			else
			{
				talkButton.setVisibility(View.VISIBLE);
			}
			toolbarTimeout = 10;
			refreshControls();
		}	
		else if ( v == flipHorizontalIcon ) {  //H
			if ( camera != null )
			{
				camera.setFlip(false, true);
				toolbarTimeout = 10;
			}			
		}
		else if ( v == flipVerticalIcon ) {  //V
			if ( camera != null )
			{
				camera.setFlip(true, false);
				toolbarTimeout = 10;
			}			
		}
		else if ( v==ptzHorizontalIcon )
		{
			if ( camera != null )
			{
				camera.sendPtzCommand(11, 0);
				toolbarTimeout = 10;
			}			
		}
		else if ( v==ptzVerticalIcon )
		{
			if ( camera != null )
			{
				camera.sendPtzCommand(10, 0);
				toolbarTimeout = 10;
			}			
		}
		else if ( v==snapshotIcon )
		{
			if ( mediaManager.isSDCardExist()  && camera != null )
			{
				String jpgImgPath = mediaManager.newSnapshotPath(camera.getMediaDirName());
				saveSnapshot(jpgImgPath, true);
				
				toolbarTimeout = 10;
			}
		}
		else if ( v==recordIcon )
		{
			int recMode = 1;
			if ( camera != null )
			{
				toolbarTimeout = 10;
				if ( camera.isRecording )
				{					
					stopRecording();
					showToast(getResources().getString(R.string.strinfo_RecStop));
				}
				else
				{
					// AVI unless the stream is decoded with OpenGL, then MP4
					if ( camera.isAviRecordPreferred() || decodeMode != 2 )
						recMode = 1;
					else
						recMode = 2;
					
					if ( recMode == 2 )
						currentRecordPath = mediaManager.newRecordPath(camera.getMediaDirName(), ".mp4");
					else if(recMode == 1)
						currentRecordPath = mediaManager.newRecordPath(camera.getMediaDirName(), ".avi");
					else
						currentRecordPath = mediaManager.newDefaultRecordPath(camera.getMediaDirName());
					
					String strImg = currentRecordPath + ".jpg";
					// Once the start succeeds, the frame size is remembered, a media record is
					// added, and a silent snapshot named after the recording plus ".jpg" becomes
					// its thumbnail; computeFps supplies the rate.
					if ( camera.startRecord(currentRecordPath, recMode, computeFps()) )
					{
						recWidth = frameWidth;
						recHeight = frameHeight;
						BeanMediaRec  mediaRec = new BeanMediaRec();
						mediaRec.SetupNewRecordAsf(currentRecordPath, camera.getCamBean());
						DBCamStore.getInstance(this).addMediaRec(mediaRec);
						saveSnapshot(strImg, false);
						showToast(getResources().getString(R.string.strinfo_RecStart));
					}
				}
				// When neither the session nor this screen is recording, which after a stop means
				// the file was just closed, the path is handed to mediaManager.
				if ( ! camera.isRecording  && ! recording )
				{
					mediaManager.addRecordFile(currentRecordPath, camera.getMediaDirName(), 2);
				}
				refreshControls();
			}			
		}
		else if ( v==ledIcon )
		{
			// The icon flips at once from the stored IR LED state, without waiting for the device
			// to confirm.
			if ( camera.devStatus.IRLED_Opened==0 )
			{
				camera.setIrLed(1);
				ledIcon.setImageResource(R.drawable.led_on);
			}
			else
			{
				camera.setIrLed(0);
				ledIcon.setImageResource(R.drawable.led_off);
			}
		}
		else if ( v == rgbLedIcon )
		{
			openLightActivity();
		}
		else if ( v==ledCtlIcon )
		{
			// Turning the PWM LED on reuses the stored level, or 90 when that is below 1, and
			// moves the level bar to match.
			if ( camera.devStatus.isLedPwm0Opened() )
			{
				camera.setLedPwm0(0, camera.devStatus.getLedPwm0Value());				
				ledCtlIcon.setImageResource(R.drawable.btn_led_c);				
				ledToolIcon.setImageResource(R.drawable.btn_led_c);
			}
			else
			{
				ledCtlIcon.setImageResource(R.drawable.btn_led_o);						
				ledToolIcon.setImageResource(R.drawable.btn_led_o);
				byte value = camera.devStatus.getLedPwm0Value();
				if ( value < 1 )
					value = (byte) 90;
				camera.setLedPwm0(1, value);
				ledSeekBar.setProgress(value);
			}
		}
		else if ( v == topMountIcon ) {
			// Each mount button sets its mount mode and a zoom of 1.5.
			liveView.setVRMountMode(1);
	        liveView.setZoom(1.5f);
		}
		else if ( v == wallMountIcon ) {
			liveView.setVRMountMode(2);
	        liveView.setZoom(1.5f);
		}
		else if ( v == deskMountIcon ) {
			liveView.setVRMountMode(3);
	        liveView.setZoom(1.5f);
		}
		else if ( v == vrModeIcon ) {
			liveView.switchVRMode();
		}
		else if ( v == brightnessToolIcon )
		{
			showToolPanel(1);
		}
		else if ( v == contrastToolIcon )
		{
			showToolPanel(2);
		}
		else if ( v==ledToolIcon )
		{
			// With the all-LED switch the tool icon toggles it directly; otherwise it opens the
			// LED level panel.
			if ( camera.devStatus.SupportLedAllSwitch() ) {
				camera.setLedAllSwitch(!camera.devStatus.LEDAllSwitchIsClosed() ? 1 : 0);
				updateLedIcons();
			}
			else
				showToolPanel(3);
		}
		else if ( v == smgIcon && camera.devStatus.ISSupportSMGSw() )
		{
			if( camera.devStatus.ISSMGClosed() ) {
				camera.setSmgOpen(true);
				smgIcon.setImageResource(R.drawable.btn_smg_a);
			}
			else { 
				camera.setSmgOpen(false);
				smgIcon.setImageResource(R.drawable.btn_smg_c);
			}
		}
	}

	/**
	 * Keeps at most one panel visible: the chosen panel toggles and the others hide, so 0 hides
	 * all of them, as when the toolbar closes.
	 */
	void showToolPanel(int panelId)
	{
		if ( panelId == 1 && ! brightnessToolLayout.isShown() )
			brightnessToolLayout.setVisibility(View.VISIBLE);
		else
			brightnessToolLayout.setVisibility(View.GONE);
		
		if ( panelId == 2 && ! contrastToolLayout.isShown() )
			contrastToolLayout.setVisibility(View.VISIBLE);
		else
			contrastToolLayout.setVisibility(View.GONE);
		
		if ( panelId == 3 && ! ledControlLayout.isShown() )
			ledControlLayout.setVisibility(View.VISIBLE);
		else
			ledControlLayout.setVisibility(View.GONE);


	}
	
	/**
	 * The IR LED icon follows SupportLedCtl; for the tool icon, PWM support is checked before the
	 * all-LED switch, and the open state shows btn_led_o.
	 */
	void updateLedIcons()
	{
		int LDOIcon = R.drawable.btn_led_o;
		int LDCIcon = R.drawable.btn_led_c;
		if ( camera != null )
		{
			if ( camera.devStatus.SupportLedCtl() )
			{
				if ( camera.devStatus.IRLED_Opened==0 )
					ledIcon.setImageResource(R.drawable.led_off);
				else
					ledIcon.setImageResource(R.drawable.led_on);
				ledIcon.setVisibility(View.VISIBLE);				
			}
			else
			{
				ledIcon.setVisibility(View.GONE);
			}
			
			if ( camera.devStatus.SupportLedPwm0() )
			{
				ledToolIcon.setVisibility(View.VISIBLE);
				ledSeekBar.setProgress(camera.devStatus.getLedPwm0Value());
				ledCtlIcon.setImageResource( camera.devStatus.isLedPwm0Opened() ? LDOIcon : LDCIcon);				
				ledToolIcon.setImageResource( camera.devStatus.isLedPwm0Opened() ? LDOIcon : LDCIcon);
			}
			else if ( camera.devStatus.SupportLedAllSwitch() )
			{
				ledToolIcon.setVisibility(View.VISIBLE);
				ledToolIcon.setImageResource( camera.devStatus.LEDAllSwitchIsClosed() ? LDCIcon : LDOIcon);				
			}
			else
			{
				ledToolIcon.setVisibility(View.GONE);
			}
		}
	}
	
	void refreshControls()
	{
		if ( camera != null )
		{
			// The status update is requested before the icons are read, and the icons then follow
			// audio, talk, recording, SMG and LED state.
			camera.updateStatus();		
			
			if ( !camera.devStatus.ISSupportSMGSw())
				smgIcon.setVisibility(View.GONE);
			else 
				smgIcon.setImageResource(camera.devStatus.ISSMGClosed() ? R.drawable.btn_smg_c : R.drawable.btn_smg_a);
			if ( ! camera.isAudioOn() )
				speakerIcon.setImageResource(R.drawable.voc_0);
			else
				speakerIcon.setImageResource(R.drawable.voc_1);
			if ( talkButton.getVisibility() == View.GONE )
				talkIcon.setImageResource(R.drawable.mic_0);
			else
				talkIcon.setImageResource(R.drawable.mic_1);
			if ( camera.isRecording )
				recordIcon.setImageResource(R.drawable.live_recing);
			else
				recordIcon.setImageResource(R.drawable.live_rec);
			
			updateLedIcons();
		}		
	}
	
	//EXTs
	final int decodeModeFlag = 6;
	/**
	 * Progress callbacks skipped since the last send; reset when a drag starts.
	 */
	private int seekSkipCount;
	
	/**
	 * Shows the toolbar, after refreshing its icons, when it is hidden and time remains; hides it
	 * and closes the panels when it is shown and the time has run out.
	 */
	void updateToolbarVisibility()
	{
		if ( toolFrame.getVisibility() == View.GONE )
		{
			if ( toolbarTimeout > 0 )
			{
				refreshControls();
				toolFrame.setVisibility(View.VISIBLE);
			}
		}
		else 
		{
			if ( toolbarTimeout < 1 )
			{
				toolFrame.setVisibility(View.GONE);
				showToolPanel(0);
			}
		}
	}
	
	@Override
	public boolean onDown(MotionEvent evt) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {   
	}

	@Override
	public void onShowPress(MotionEvent e) {   
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// While talking, a tap only schedules the end of talk. Otherwise both taps of a double tap
		// toggle the toolbar, so it returns to its earlier state while the screen rotates.
		if ( talkButton.getVisibility()==View.VISIBLE && camera.isTalking() ) {
			resetTalkDelayed();
		}
		else
		{
	        checkDoubleTap();
	                
			if ( toolbarTimeout == 0 )
				toolbarTimeout = 10;
			else
				toolbarTimeout = 0;
			updateToolbarVisibility();
		}
		return false;
	}
	
	/**
	 * Frame rate for a new recording. First choice counts frames since firstFrameTime plus one,
	 * capped at 25: 60 frames in 4000 ms give 16, and 100 frames give 26, capped to 25. Results
	 * outside 4..30 fall through to the fallback.
	 */
	public int computeFps()
	{
        long fps = 25;
        if ( firstFrameTime != 0 && frameCount > 0 )
        {
        	long  delay = System.currentTimeMillis()-firstFrameTime;
            if (  delay > 100 )
            {
            	long frate = frameCount*1000/delay+1;
            	Log.i("CamLive", "Before.Fps--->fps:" + frate);
            	if ( frate <= 25 )
            		fps = frate;
            	if ( fps > 3 && fps < 31 )
            	{
            		Log.i("CamLive", "Fps--->fps:" + fps);
            		return (int)fps;
            	}
            }
        }
		// The fallback is computed once, while realFps is still 0, from the current window's
		// counts plus one. It is capped at 25; a rate of 10 or less gives 20.
		if ( realFps == 0 && elapsedSeconds > 0 )
		{
			realFps = frameCount/elapsedSeconds+1;
		}
		if ( realFps  > 25 )
			realFps = 25;
		if ( realFps <= 10 || realFps >= 31 )
		{
			Log.i("CamLive", "Real Fps--->return 20!");
			return 20;
		}
		else
		{
			Log.i("CamLive", "Real Fps--->m_nRealFps:" + realFps);
			return realFps;
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		// A new drag starts counting from zero, so its first five callbacks are skipped.
		seekSkipCount = 0;
		toolbarTimeout = 10;
	}
		
	/**
	 * Only every sixth progress callback of the user's drag is sent to the camera, to limit traffic.
	 * Example: 12 callbacks send on the 6th and 12th. onStopTrackingTouch sends the final value.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) 
	{
		if ( camera == null )
			return;
		
		// Changes made from code, and those made while suppressSelectionEvents is raised, are not
		// sent; the LED bar is only sent when the drag ends.
		if ( suppressSelectionEvents || !fromUser )
			return;
		
		toolbarTimeout = 10;
		if ( seekSkipCount < 5 )
		{
			seekSkipCount++;
			return;
		}
		seekSkipCount = 0;
		if ( seekBar == brightnessBar )
		{
			camera.setBrightness(progress);
		}
		else if ( seekBar == contrastBar )
		{
			camera.setContrast(progress);
		}		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if ( camera == null )
			return;		
		
		toolbarTimeout = 10;
		if ( seekBar == brightnessBar )
		{
			camera.setBrightness(seekBar.getProgress());
		}
		else if ( seekBar == contrastBar )
		{
			camera.setContrast(seekBar.getProgress());
		}
		else if ( seekBar == ledSeekBar )
		{
			if ( camera.setLedPwm0(1, seekBar.getProgress() ) )
			{
				ledCtlIcon.setImageResource(R.drawable.btn_led_o);
			}
		}
		
	}

	/**
	 * Raised only inside updateResolutionSelection.
	 */
	private boolean suppressSelectionEvents = false;
	/**
	 * Ticks left before updateResolutionSelection may move the spinner again after a user pick.
	 */
	private int resolutionCooldown = 0;
	/**
	 * Bound each time the decoding dialog opens.
	 */
	EsnCheckBox gpuCheckBox;
	TextView gpuStatusText;
	DBCamStore configManager;
	BeanSysCfg sysConfig;
	
	/**
	 * Called from onStop and the record button.
	 */
	void stopRecording() {
		recording = false;
		camera.stopRecord();
	}

	/**
	 * Restarts recording at a new frame size: it stops the record and clears both flags, so
	 * onClick(recordIcon) takes the start branch, which then sets recWidth and recHeight from
	 * frameWidth and frameHeight.
	 */
	void handleRecordStartMsg(Message msg) {
		if ( recording )
		{
			recHeight = msg.arg2;
			recWidth  = msg.arg1;
			camera.stopRecord();
			camera.isRecording = false;
			recording = false;
			onClick(recordIcon);	
		}
		pendingRecRestart = false;		
	}
	
	/**
	 * Only HD H.264 devices are asked for 320x240; others return false.
	 */
	boolean lowerVideoResolution() {
		boolean result = false;
		if ( camera.devInfo.ISHDH264Device() ) {
        	Log.d("CamLiveActivity", "--->SetVideoResluLower");
            result = camera.setVideoResolution(320, 240, 4);
		}
        	
        return result;
	}
	
	/**
	 * A second tap within 400 ms toggles orientation; lastTapTime is left unchanged then, so a
	 * third tap still inside 400 ms of the first toggles again. onStart resets it to 0, so the
	 * first tap never counts as double.
	 */
	boolean checkDoubleTap()
	{
		long tick = System.currentTimeMillis();
        if ( tick - lastTapTime < 400 ) //Double tap switches orientation
        {
        	toggleOrientation();
        }
        else
        {
        	lastTapTime = tick;
        }		
        return false;
	}
	
	/**
	 * Dialogs from showProgressDialog are cancelable, so cancelling one, e.g. with back, finishes
	 * the screen.
	 */
	private ProgressDialog.OnCancelListener progressCancelListener = new ProgressDialog.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			closeActivity();
		}		
	};

	/**
	 * Indeterminate, cancelable dialog titled with the camera name; it replaces the progressDialog
	 * reference, so callers dismiss an old dialog first.
	 */
	void showProgressDialog(String msg)
	{
		progressDialog = ProgressDialog.show(this, moveDetLevelLabel.getText(), msg,
				true, true, progressCancelListener);				
	}
	
	void closeActivity()
	{
		finish();
	}
	
	Toast toast;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode)
		{
		// Back finishes the screen while a dialog reference is held; with none, control falls
		// through to the default handling.
		case KeyEvent.KEYCODE_BACK:
			if ( progressDialog != null )
			{
				closeActivity();
				break;
			}
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public boolean onViewSizeChanged(int nWidth, int nHeight) {
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// A user pick applies at once and starts a 10-tick cooldown, so updateResolutionSelection
		// does not move the spinner back before the device reports the new size.
		if (parent == resolutionSpinner) {
			if (suppressSelectionEvents) {
				return;
			}

			applyResolution(position);
			resolutionCooldown = 10;
		}
	}
	
	/**
	 * Maps a spinner position to a size request and returns the session's result, or false for a
	 * position out of range, no session, or an unmapped case. HD is checked before FullHD; with
	 * three labels the position shifts by one, e.g. position 2 gives setting 3, which is 320x240.
	 * Other devices: 0 gives 640x480, 1 gives 320x240, anything else 160x120.
	 */
	public boolean applyResolution(int position) {
		if (position < 0 || position >= resolutionLabels.length || camera == null) {
			return false;
		}
		if (camera.devInfo.ISHDDevice()) {
			boolean hasThreeResolutions = resolutionLabels.length == 3;
			int setting = hasThreeResolutions ? position + 1 : position;
			switch (setting) {
			case 0:
				return camera.setVideoResolution(1280, 720, 2);
			case 1:
				return camera.setVideoResolution(640, 480, 1);
			case 2:
				return camera.setVideoResolution(640, 480, 3);
			case 3:
				return camera.setVideoSize(320, 240);
			}
		} else if (camera.devInfo.ISFullHDDevice()) {
			boolean hasThreeResolutions = resolutionLabels.length == 3;
			int setting = hasThreeResolutions ? position + 1 : position;
			switch (setting) {
				case 0:
					return camera.setVideoResolution(1920, 1080, 2);
				case 1:
					return camera.setVideoResolution(640, 480, 1);
				case 2:
					return camera.setVideoResolution(640, 480, 3);
				case 3:
					return camera.setVideoSize(320, 240);
			}
		} else {
			int width;
			int height;
			switch (position) {
				case 0:
					width = 640;
					height = 480;
					break;
				case 1:
					width = 320;
					height = 240;
					break;
				case 2:
				default:
					width = 160;
					height = 120;
					break;
			}
			return camera.setVideoSize(width, height);
		}
		return false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{		
	}
	 
	/**
	 * Decodes compressed frame bytes at full size; a failed decode or an exception yields null,
	 * and the stream is closed in every case.
	 */
	Bitmap decodeFrameBitmap(byte[] buffer)
	{	
		Bitmap bitmap = null;
		InputStream in = null ;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();		
    		opt.inSampleSize = 1;
    		opt.inInputShareable = true;
    		opt.inPurgeable = true;
    		in = new ByteArrayInputStream(buffer);
    		bitmap =  new SoftReference<Bitmap>(BitmapFactory.decodeStream(in, null, opt)).get();
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in!=null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return bitmap;
	}
	
}
