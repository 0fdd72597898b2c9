/*
 * Runs a LAN device search in repeated rounds and lists each distinct UID that answers, with its
 * latest address. startSearch clears the list and starts a chain of handler messages: each MSG_SEH
 * calls searchOnce, which asks the P2P layer again until the rounds run out and then shows the
 * count. Answers come in on the P2P layer's thread through onSehItemFound and are posted as
 * MSG_FOUND. They are merged into devUids and devIps on the UI thread, so the adapter only reads
 * lists that the UI thread owns. Tapping a row goes through addCam, which saves the UID and closes
 * the screen.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.nvcP2PComm;

import java.util.ArrayList;

/**
 * Searches the LAN for devices and lists the ones that answer (UID and address). A tap adds that
 * UID as a new camera and returns RESULT_OK with "new_uid".
 */
public class CamSehActivity extends Activity implements View.OnClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance gives null whenever no search
	 * screen is alive.
	 */
	private static CamSehActivity instance = null;

	/** The search is asked again every SEH_INTERVAL ms, SEH_ROUNDS times. */
	static final int SEH_INTERVAL = 2000;
	/**
	 * With 2000 ms and 5 rounds a search asks at 0, 2, 4, 6 and 8 s, and the count appears at
	 * about 10 s.
	 */
	static final int SEH_ROUNDS = 5;

	/**
	 * MSG_SEH starts the next round; MSG_FOUND carries one answer as String[]{uid, address}.
	 */
	private static final int MSG_SEH = 1;
	private static final int MSG_FOUND = 2;

	private ListView listView;

	private Button sehButton;

	private TextView stateText;

	private SehDevAdapter adapter;

	/**
	 * Rounds still to ask in the current search; searchOnce counts it down to 0.
	 */
	private int sehRounds = 0;

	/**
	 * True from startSearch until showFound; while it is false, each late answer rewrites the
	 * count text itself.
	 */
	private boolean searching = false;

	private Toast toast = null;

	/** The answers shown, UID and address by row; only the UI thread changes them. */
	private ArrayList<String> devUids = new ArrayList<String>();
	private ArrayList<String> devIps = new ArrayList<String>();

	/**
	 * Gives null once the screen is destroyed, so a caller must check before use.
	 */
	public static CamSehActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_seh);

		listView = (ListView) findViewById(R.id.lstDevs);
		sehButton = (Button) findViewById(R.id.btnSeh);
		stateText = (TextView) findViewById(R.id.lbSehState);
		adapter = new SehDevAdapter();
		listView.setAdapter(adapter);
		sehButton.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes devUids, the same list the adapter draws, so the tapped row and
				// the UID always match.
				addCam(devUids.get(position));
			}
		});
		instance = this;
		startSearch();
	}

	@Override
	protected void onDestroy() {
		instance = null;
		// Drops a pending round so no new search is asked after the screen is gone.
		handler.removeMessages(MSG_SEH);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view == sehButton)
			startSearch();
	}

	void startSearch() {
		devUids.clear();
		devIps.clear();
		adapter.notifyDataSetChanged();
		sehRounds = SEH_ROUNDS;
		searching = true;
		// Removing a pending MSG_SEH keeps a single chain of rounds; without it, pressing Search
		// mid-search would leave the old timer adding rounds of its own.
		handler.removeMessages(MSG_SEH);
		stateText.setText(R.string.str_CamSeh_Searching);
		searchOnce();
	}

	/**
	 * One round: ask, then wait SEH_INTERVAL for the answers; after the last round the count of
	 * devices found is shown (and kept up as late answers come).
	 */
	void searchOnce() {
		if (sehRounds > 0) {
			// Asks first, then counts the round, so SEH_ROUNDS requests are sent in all.
			nvcP2PComm.StartSehP2PDeviceStatus();
			sehRounds--;
			// Either the next round or, when none are left, the count follows after SEH_INTERVAL.
			handler.sendEmptyMessageDelayed(MSG_SEH, SEH_INTERVAL);
		} else
			showFound();
	}

	void showFound() {
		searching = false;
		// The format string gets the number of distinct UIDs; three devices that each answered
		// every round still count as 3.
		stateText.setText(String.format(getString(R.string.str_CamSeh_Found), devUids.size()));
	}

	/**
	 * Called by the P2P layer, from its own thread, for each answer to the search; nIndex is the
	 * answer's place in SehDevList.
	 */
	public void onSehItemFound(String sUID, int nIndex, int bLan) {
		Message msg = Message.obtain();
		msg.what = MSG_FOUND;
		// The address is looked up here by nIndex and both strings travel in the message, so the
		// UI thread never reads SehDevList.
		msg.obj = new String[] { sUID, SehDevList.getDevIp(nIndex) };
		handler.sendMessage(msg);
	}

	/**
	 * The UID must pass the app's UID rule and not be in the camera list yet.
	 */
	void addCam(String uid) {
		// An invalid UID only gets a toast; nothing is saved and the screen stays open.
		if (!AppCustomize.getInstance(this).isValidUid(uid)) {
			showToast(getString(R.string.stralm_UIDInvalid));
			return;
		}
		BeanCam cam = new BeanCam();
		P2PCamManager camManager = P2PCamManager.getInstance();
		// A UID already saved is refused the same way, so the camera list never gets a duplicate.
		if (camManager.isUidExists(uid, cam.getID())) {
			showToast(getString(R.string.stralm_uid_exists));
			return;
		}
		cam.setUID(uid);
		camManager.saveCam(cam);
		showToast(getString(R.string.str_NewDeviceAdded) + uid);

		// The caller receives the added UID under "new_uid" together with RESULT_OK.
		Intent data = new Intent();
		data.putExtra("new_uid", uid);
		setResult(RESULT_OK, data);
		finish();
	}

	void showToast(String text) {
		// One Toast is reused and built on the application context, so quick successive messages
		// replace its text instead of queueing.
		if (toast == null)
			toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		else
			toast.setText(text);
		toast.show();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEH:
				searchOnce();
				break;
			case MSG_FOUND: {
				String[] dev = (String[]) msg.obj;
				// The same UID answering in several rounds keeps one row and only updates its
				// address; a device that answers all 5 rounds shows once.
				int row = devUids.indexOf(dev[0]);
				if (row < 0) {
					devUids.add(dev[0]);
					devIps.add(dev[1]);
				} else
					devIps.set(row, dev[1]);
				adapter.notifyDataSetChanged();
				// After the last round the count is kept current as late answers arrive.
				if (!searching)
					showFound();
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads devUids and devIps directly; a row's id is simply its position.
	 */
	class SehDevAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return devUids.size();
		}

		@Override
		public Object getItem(int position) {
			return devUids.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(CamSehActivity.this)
						.inflate(R.layout.lstitem_seh_dev, parent, false);
			TextView uidText = (TextView) convertView.findViewById(R.id.lbDevUID);
			TextView ipText = (TextView) convertView.findViewById(R.id.lbDevIP);
			String uid = devUids.get(position);
			uidText.setText(uid);
			// A device already in the camera list is marked as added.
			if (P2PCamManager.getInstance().isUidExists(uid, 0))
				ipText.setText(devIps.get(position) + "  " + getString(R.string.str_CamSeh_Added));
			else
				ipText.setText(devIps.get(position));
			return convertView;
		}
	}
}
