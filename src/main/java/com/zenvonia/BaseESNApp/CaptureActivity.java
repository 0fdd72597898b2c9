/*
 * Scans barcodes with the device camera and returns the decoded text to the caller. CameraManager
 * is initialised in onCreate; the camera opens once a preview surface exists, either straight away
 * in onResume or later in surfaceCreated, and a CaptureActivityHandler is then created to drive
 * decoding. When decoding calls handleDecode, the activity beeps and vibrates, returns the text
 * under "bar_code" with RESULT_OK, and finishes. onPause stops the handler and closes the camera;
 * onDestroy shuts down the inactivity timer and releases the beep player.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.iMiniCam.R;
import com.google.zxing.BarcodeFormat;

import java.io.IOException;
import java.util.Vector;

public class CaptureActivity extends Activity implements Callback {
	
	/**
	 * Created by initCamera and nulled in onPause, so it exists only while the camera is open.
	 */
	private CaptureActivityHandler captureHandler;
	private ViewfinderView viewfinder;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to choose between opening
	 * the camera now or waiting for the callback.
	 */
	private boolean hasSurface;
	/**
	 * Both are reset to null on each resume and passed unchanged to the decode handler.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private com.zenvonia.p2pComm.scan.InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;

	private TextView resultView;


	/**
	 * One toast is reused, so a new message replaces the text instead of queueing.
	 */
	public Toast toast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		// Must run before any CameraManager.get() call in the later lifecycle methods.
		com.zenvonia.p2pComm.scan.CameraManager.init(getApplication());
		viewfinder = (ViewfinderView) findViewById(R.id.viewfinder_view);

		resultView = (TextView) findViewById(R.id.txtResult);
		hasSurface = false;
		inactivityTimer = new com.zenvonia.p2pComm.scan.InactivityTimer(this);
	}


    @Override
    protected void onResume() {
        super.onResume();
        // Forces landscape; the check avoids requesting the same orientation again.
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists.
            // Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            // Older platform versions need push buffers on a surface used for camera preview.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(CaptureActivity.AUDIO_SERVICE);
        // The beep is only played in normal ringer mode; silent and vibrate modes turn it off.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The decode handler is stopped before the camera driver closes.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        com.zenvonia.p2pComm.scan.CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {

        // The timer is shut down before the beep player is released.
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * If opening the camera throws, a toast is shown and no handler is created, so getHandler
     * stays null.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            com.zenvonia.p2pComm.scan.CameraManager.get().openDriver(surfaceHolder, this);
        } catch (Exception e) {
            showToast(getResources().getString(R.string.str_camera_callfail));
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);

        }
    }

    public void showToast(String text) {
        if (this.toast == null) {
            this.toast = Toast
                    .makeText(CaptureActivity.this, text, Toast.LENGTH_SHORT);
        } else {
            this.toast.setText(text);
        }
        this.toast.show();
    }
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated callback from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
	public ViewfinderView getViewfinder() {
		return viewfinder;
	}
	/**
	 * May return null while paused or if the camera failed to open.
	 */
	public Handler getHandler() {
		return captureHandler;
	}
	public void drawViewfinder() {
		viewfinder.drawViewfinder();
	}

	/**
	 * setResult delivers the intent to whichever activity started this one for a result; the
	 * component named in it plays no part in where the result goes.
	 */
	public void handleDecode(com.google.zxing.Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		viewfinder.drawResultBitmap(barcode);
		playBeepSoundAndVibrate();

		Intent intent=new Intent(CaptureActivity.this,CamDetailActivity.class);
		intent.putExtra("bar_code", result.getText());
		setResult(RESULT_OK, intent);
		finish();

	}
	
	/**
	 * Builds the player only once and only when beeping is on; volume keys are pointed at the
	 * music stream so they adjust the beep.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				// MediaPlayer volume runs from 0 to 1, so 0.10 plays at one tenth of the stream
				// volume on each channel.
				mediaPlayer.setVolume(0.10f, 0.10f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// When preparing fails the player is dropped, and playBeepSoundAndVibrate then
				// skips the sound.
				mediaPlayer = null;
			}
		}
	}
	/**
	 * Length of the vibration in milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;
	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final OnCompletionListener beepListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
}
