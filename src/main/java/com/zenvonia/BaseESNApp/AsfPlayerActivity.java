/*
 * Plays a record into a GL view, either a local file or a file the camera plays back remotely.
 * Both paths end in showFrame on the main thread. Local frames are pulled by a handler message
 * that reschedules itself every FRAME_INTERVAL ms. Remote frames are pushed from the P2P thread
 * through the static instance and posted to the handler. The flags playing and ended drive the
 * button, the status line and what a click does next, and onEnd or a failed start sets ended so
 * the next click starts over.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.nvcP2PComm;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;

import java.io.File;

/**
 * Record player. Extras: "file" (a local record, read frame by frame through nvcP2PComm on a
 * timer) or "camid" + "rmt_file" (a file on the camera's SD card, played remotely: its frames
 * arrive at onPlayFrame and its end at onPlayEnd). One button plays and pauses; after the end it
 * plays again from the start.
 */
public class AsfPlayerActivity extends Activity implements View.OnClickListener {

	/** Set in onCreate and cleared in onDestroy: the P2P layer hands remote frames on through it. */
	private static AsfPlayerActivity instance = null;

	public static AsfPlayerActivity getInstance() {
		return instance;
	}

	private static final int MSG_LOCAL_FRAME = 1;
	private static final int MSG_REMOTE_FRAME = 2;
	private static final int MSG_REMOTE_END = 3;
	/** Local records are shown at this pace (ms a frame). */
	static final int FRAME_INTERVAL = 100;

	private GLESMyCamView playView;
	private TextView titleLabel;
	private TextView statusLabel;
	private Button playButton;
	private Button backButton;

	private String localFile = null;
	private String remoteFile = null;
	private int camId = 0;
	private P2PCam camera = null;
	/** nvcP2PComm record handle of the local file, -1 when closed. */
	private int recHandle = -1;
	private boolean playing = false;
	private boolean ended = false;
	private int frameCount = 0;

	/**
	 * Runs on the main thread, so all drawing and state changes happen there; remote frames that
	 * arrive while paused are dropped rather than queued.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOCAL_FRAME:
				showNextLocalFrame();
				break;
			case MSG_REMOTE_FRAME:
				if (playing)
					showFrame((byte[]) msg.obj);
				break;
			case MSG_REMOTE_END:
				onEnd();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_asf_player);

		playView = (GLESMyCamView) findViewById(R.id.playImgView);
		titleLabel = (TextView) findViewById(R.id.lbPlayTitle);
		statusLabel = (TextView) findViewById(R.id.lbPlayStatus);
		playButton = (Button) findViewById(R.id.btnPlayPause);
		backButton = (Button) findViewById(R.id.btnPlayBack);
		playButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		localFile = getIntent().getStringExtra("file");
		remoteFile = getIntent().getStringExtra("rmt_file");
		camId = getIntent().getIntExtra("camid", 0);
		if (localFile != null) {
			titleLabel.setText(new File(localFile).getName());
		} else if (remoteFile != null) {
			camera = P2PCamManager.getInstance().getCamera(camId);
			titleLabel.setText(camera == null ? remoteFile : String.format("%s[%s]", remoteFile, camera.getName()));
		}
		// Set before startPlay so that the first frames of a remote play, delivered through
		// getInstance, already find this screen.
		instance = this;
		startPlay();
	}

	@Override
	protected void onPause() {
		// Playback does not resume on its own after onPause; the button shows play and the user
		// restarts it.
		if (playing)
			pausePlay();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		instance = null;
		// Removing the pending local step stops the frame loop before its record handle is closed.
		handler.removeMessages(MSG_LOCAL_FRAME);
		closeLocal();
		if (camera != null)
			camera.stopRemotePlay();
		playView.stopRender();
		super.onDestroy();
	}

	/** Plays from the start: opens the local record, or asks the camera to play its file. */
	boolean startPlay() {
		frameCount = 0;
		ended = false;
		boolean ok = false;
		if (localFile != null) {
			// Closing first keeps a replay from leaving the previous handle open.
			closeLocal();
			recHandle = nvcP2PComm.OpenRecFile(localFile);
			ok = recHandle >= 0;
		} else if (camera != null && remoteFile != null) {
			ok = camera.startRemotePlay(remoteFile);
		}
		if (!ok) {
			Toast.makeText(this, R.string.str_player_open_fail, Toast.LENGTH_SHORT).show();
			statusLabel.setText(R.string.str_player_open_fail);
			playButton.setText(R.string.str_player_play);
			// Marking the play ended makes the next click of the button try startPlay again.
			ended = true;
			return false;
		}
		setPlaying(true);
		// Only the local path needs this first step; each step then schedules the next.
		if (localFile != null)
			handler.sendEmptyMessage(MSG_LOCAL_FRAME);
		return true;
	}

	void pausePlay() {
		setPlaying(false);
		// Dropping the queued step is what stops the local loop; resumePlay posts a fresh one.
		handler.removeMessages(MSG_LOCAL_FRAME);
		if (camera != null)
			camera.pauseRemotePlay(true);
	}

	void resumePlay() {
		setPlaying(true);
		if (localFile != null)
			handler.sendEmptyMessage(MSG_LOCAL_FRAME);
		else if (camera != null)
			camera.pauseRemotePlay(false);
	}

	void setPlaying(boolean play) {
		playing = play;
		playButton.setText(play ? R.string.str_player_pause : R.string.str_player_play);
		showStatus();
	}

	void showStatus() {
		String state = getString(ended ? R.string.str_player_end
				: playing ? R.string.str_player_playing : R.string.str_player_paused);
		// For example, at the 42nd frame while playing, the label shows the playing text, two
		// spaces, then 42.
		statusLabel.setText(String.format("%s  %d", state, frameCount));
	}

	/** One timer step of a local record: the next frame, or the end. */
	void showNextLocalFrame() {
		if (!playing || recHandle < 0)
			return;
		byte[] jpeg = nvcP2PComm.ReadRecFrame(recHandle);
		// A null frame marks the end of the record.
		if (jpeg == null) {
			onEnd();
			return;
		}
		showFrame(jpeg);
		handler.sendEmptyMessageDelayed(MSG_LOCAL_FRAME, FRAME_INTERVAL);
	}

	void showFrame(byte[] jpeg) {
		frameCount++;
		playView.drawJpegFrame(jpeg);
		showStatus();
	}

	void onEnd() {
		closeLocal();
		// ended is set before setPlaying so the status it draws shows the end text, not the paused
		// text.
		ended = true;
		setPlaying(false);
	}

	void closeLocal() {
		if (recHandle >= 0) {
			nvcP2PComm.CloseRecFile(recHandle);
			recHandle = -1;
		}
	}

	/** A frame of the remote play, from the P2P layer's thread. */
	public void onPlayFrame(int camId, byte[] jpeg) {
		// Frames for another camera id are ignored, and so is everything while a local file plays,
		// because camera stays null then.
		if (camId == this.camId && camera != null) {
			Message msg = Message.obtain();
			msg.what = MSG_REMOTE_FRAME;
			msg.obj = jpeg;
			handler.sendMessage(msg);
		}
	}

	/** The remote play of camera camId has ended. */
	public void onPlayEnd(int camId) {
		if (camId == this.camId && camera != null)
			handler.sendEmptyMessage(MSG_REMOTE_END);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == playButton) {
			if (ended)
				startPlay();
			else if (playing)
				pausePlay();
			else
				resumePlay();
		}
	}
}
