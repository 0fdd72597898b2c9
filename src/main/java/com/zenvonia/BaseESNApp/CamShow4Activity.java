/*
 * Fills up to four grid cells with cameras whose video is ready, asks each one for live video and
 * draws the frames it sends. startVideos assigns the cells once, in onCreate. cams maps each cell
 * to its camera, and onVideoFrame searches it to route a frame from the P2P layer's thread,
 * through MSG_FRAME, to that cell's ImageView on the main thread. onDestroy turns live video off
 * for each used cell and empties the map, so frames that arrive later find no cell.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;

/**
 * Live video of up to four online cameras in a 2x2 grid, in the list's order. The P2P layer hands
 * each camera's frames on through onVideoFrame.
 */
public class CamShow4Activity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy; getInstance gives null when no grid is shown.
	 */
	private static CamShow4Activity instance = null;

	private static final int MSG_FRAME = 1;

	private ImageView[] videoViews = new ImageView[4];

	private TextView[] nameViews = new TextView[4];

	/** The camera shown in each cell, null for an empty cell. */
	private P2PCam[] cams = new P2PCam[4];

	public static CamShow4Activity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Keeps the display from sleeping while video plays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_cam_show4);

		videoViews[0] = (ImageView) findViewById(R.id.imgVideo1);
		videoViews[1] = (ImageView) findViewById(R.id.imgVideo2);
		videoViews[2] = (ImageView) findViewById(R.id.imgVideo3);
		videoViews[3] = (ImageView) findViewById(R.id.imgVideo4);
		nameViews[0] = (TextView) findViewById(R.id.lbCam1);
		nameViews[1] = (TextView) findViewById(R.id.lbCam2);
		nameViews[2] = (TextView) findViewById(R.id.lbCam3);
		nameViews[3] = (TextView) findViewById(R.id.lbCam4);
		instance = this;
		startVideos();
	}

	/**
	 * Takes the first four online cameras with video and asks each for its video.
	 */
	void startVideos() {
		P2PCamManager camManager = P2PCamManager.getInstance();
		int cell = 0;
		// Stops at the end of the list or once four cells are filled; cameras past the fourth
		// usable one are never asked.
		for (int i = 0; i < camManager.getCamCount() && cell < 4; i++) {
			P2PCam cam = camManager.getCam(i);
			// Null entries and cameras without ready video are skipped without taking a cell.
			if (cam == null || !cam.isVideoReady())
				continue;
			cam.prepareMedia();
			// A camera whose request fails takes no cell, so the next one moves up: if cameras 0
			// to 5 are ready and 1 fails, the cells get 0, 2, 3 and 4.
			if (cam.requestMedia(true, false)) {
				cams[cell] = cam;
				nameViews[cell].setText(cam.getName());
				cell++;
			}
		}
		// Every cell still empty gets the "no camera" label.
		for (; cell < 4; cell++)
			nameViews[cell].setText(R.string.str_Show4_NoCam);
	}

	@Override
	protected void onDestroy() {
		instance = null;
		// Drops frames still queued so none is decoded after the screen is gone.
		handler.removeMessages(MSG_FRAME);
		for (int i = 0; i < 4; i++) {
			if (cams[i] != null)
				cams[i].setLiveVideo(false);
			cams[i] = null;
		}
		super.onDestroy();
	}

	/**
	 * Called by the P2P layer, from its own thread, with each JPEG frame of a camera's live video.
	 */
	public void onVideoFrame(int camId, byte[] jpeg) {
		for (int i = 0; i < 4; i++) {
			// A frame for a camera not on the grid is dropped; break stops at the first cell
			// showing that camera.
			if (cams[i] != null && cams[i].getCamId() == camId) {
				Message msg = Message.obtain();
				msg.what = MSG_FRAME;
				// arg1 carries the cell index, so the handler needs no second lookup.
				msg.arg1 = i;
				msg.obj = jpeg;
				handler.sendMessage(msg);
				break;
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FRAME: {
				byte[] jpeg = (byte[]) msg.obj;
				// Decoding runs on the main thread; bytes that do not decode give null and the
				// cell keeps its last picture.
				Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
				if (frame != null)
					videoViews[msg.arg1].setImageBitmap(frame);
			}
				break;
			default:
				break;
			}
		}
	};
}
