/*
 * Binds P2PCamManager's cameras, by position, to list rows in a compact or a large layout. getView
 * reuses a row only when its ViewHolder has the current style. It then fills in the snapshot, the
 * name, the coloured status and the buttons that fit the device. Every button carries its row's
 * P2PCam as its tag, and the adapter, as the one click listener, passes that camera to
 * camItemListener by button id. Count and items are read from the manager on each call, so
 * notifyDataSetChanged is enough to show a changed list.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.P2PDataDevInfo;
import com.zenvonia.p2pComm.tools.SDCardTool;
import com.zenvonia.p2pComm.tools.ThumbnailUtil;

/**
 * One row per camera of P2PCamManager, in the manager's order: the camera's last snapshot (or a
 * placeholder), its name, its status text and the buttons its kind of device offers. The buttons
 * hand the row's camera to camItemListener.
 */
public class CamListAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Callbacks for the row buttons, each given the row's camera; onClick ignores their boolean
	 * results.
	 */
	public interface CamItemListener {
		boolean onCamMenu(P2PCam cam);

		boolean onCamToggle(P2PCam cam);

		boolean onCamLedToggle(P2PCam cam);

		boolean onCamLightClick(P2PCam cam);
	}

	public CamItemListener camItemListener;

	private LayoutInflater inflater;

	private SDCardTool sdCardTool;

	private boolean largeView = false;

	/**
	 * Colour of the status and toggle texts: green for online or on, grey otherwise.
	 */
	static final int CLR_ON = Color.rgb(0, 150, 60);
	static final int CLR_OFF = Color.GRAY;

	public CamListAdapter(Context context, CamItemListener listener) {
		this.camItemListener = listener;
		this.inflater = LayoutInflater.from(context);
		this.sdCardTool = new SDCardTool(context);
	}

	/**
	 * Large rows show the snapshot across the row, compact rows a small one beside the name.
	 */
	public void setLargeView(boolean large) {
		largeView = large;
		// Redrawing makes getView inflate rows of the new style, since each holder remembers the
		// style it was built for.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return P2PCamManager.getInstance().getCamCount();
	}

	@Override
	public Object getItem(int position) {
		return P2PCamManager.getInstance().getCam(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift when the manager's list changes.
		return position;
	}

	static class ViewHolder {
		boolean large;
		ImageView snapshotView;
		TextView nameText, statusText;
		Button menuButton, switchButton, ledButton, lightButton;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null)
			holder = (ViewHolder) convertView.getTag();
		// A row of the other style is not reused after setLargeView.
		if (holder == null || holder.large != largeView) {
			convertView = inflater.inflate(largeView ? R.layout.lstitem_cam_large
					: R.layout.lstitem_cam, parent, false);
			holder = new ViewHolder();
			holder.large = largeView;
			holder.snapshotView = (ImageView) convertView.findViewById(R.id.imgSnapshot);
			holder.nameText = (TextView) convertView.findViewById(R.id.lbCamName);
			holder.statusText = (TextView) convertView.findViewById(R.id.lbCamStatus);
			holder.menuButton = (Button) convertView.findViewById(R.id.btnCamMenu);
			holder.switchButton = (Button) convertView.findViewById(R.id.btnCamSwitch);
			holder.ledButton = (Button) convertView.findViewById(R.id.btnCamLed);
			holder.lightButton = (Button) convertView.findViewById(R.id.btnCamLight);
			// Listeners are set once for each inflated row; only the tags change when the row is
			// bound again.
			holder.menuButton.setOnClickListener(this);
			holder.switchButton.setOnClickListener(this);
			holder.ledButton.setOnClickListener(this);
			holder.lightButton.setOnClickListener(this);
			convertView.setTag(holder);
		}
		P2PCam cam = (P2PCam) getItem(position);
		// A position the manager no longer has returns the row without binding it.
		if (cam == null)
			return convertView;

		// The snapshot is read from its file on every bind; with no file, the placeholder replaces
		// whatever image a reused row held.
		Bitmap snapshot = ThumbnailUtil.loadBitmap(sdCardTool.getSnapshotFileName(cam.getUID()), 0, 0);
		if (snapshot != null)
			holder.snapshotView.setImageBitmap(snapshot);
		else
			holder.snapshotView.setImageResource(R.drawable.cam_snapshot_none);

		holder.nameText.setText(cam.getName());
		String status = cam.getStatusText();
		// The counters of command and data replies show while the debug info is switched on.
		if (P2PCam.showDebugInfo)
			status = status + " (" + cam.getCmdRecvCount() + "/" + cam.getDataRecvCount() + ")";
		// With the debug info on, a status text S after 12 command and 340 data replies reads "S
		// (12/340)".
		holder.statusText.setText(status);
		holder.statusText.setTextColor(cam.isOnline() ? CLR_ON : CLR_OFF);

		// The tags tell onClick which camera a button belongs to; they are set again on every bind
		// because rows are reused.
		holder.menuButton.setTag(cam);
		holder.switchButton.setTag(cam);
		holder.ledButton.setTag(cam);
		holder.lightButton.setTag(cam);

		// A plug has its switch; camera types 2 and 4 have the LED the list toggles; an RGBW or
		// ES90PIR lamp has the light screen.
		if (cam.isPlugDevice()) {
			holder.switchButton.setVisibility(View.VISIBLE);
			boolean on = cam.isSwitchOn();
			holder.switchButton.setText(on ? R.string.str_CamItem_SwitchOn : R.string.str_CamItem_SwitchOff);
			holder.switchButton.setTextColor(on ? CLR_ON : CLR_OFF);
		} else
			holder.switchButton.setVisibility(View.GONE);

		int devType = cam.getDevType();
		if (devType == P2PDataDevInfo.TYPE_LIGHT || devType == P2PDataDevInfo.TYPE_IRCAM) {
			holder.ledButton.setVisibility(View.VISIBLE);
			// A light's button switches the light (CamListActivity.onCamLedToggle).
			boolean ledOn = devType == P2PDataDevInfo.TYPE_LIGHT ? cam.isSwitchOn() : cam.devStatus.IRLED_Opened != 0;
			holder.ledButton.setText(ledOn ? R.string.str_CamItem_LedOn : R.string.str_CamItem_LedOff);
			holder.ledButton.setTextColor(ledOn ? CLR_ON : CLR_OFF);
		} else
			holder.ledButton.setVisibility(View.GONE);

		if (cam.devStatus.SupportLEDRGBW() || cam.devInfo.isDeviceES90PIR())
			holder.lightButton.setVisibility(View.VISIBLE);
		else
			holder.lightButton.setVisibility(View.GONE);
		return convertView;
	}

	@Override
	public void onClick(View view) {
		// Every button gets a camera tag in getView, so a missing tag or a missing listener means
		// the click is dropped.
		P2PCam cam = (P2PCam) view.getTag();
		if (cam == null || camItemListener == null)
			return;
		// The button's id, not the holder, selects the callback, so all rows share this one
		// listener.
		int id = view.getId();
		if (id == R.id.btnCamMenu)
			camItemListener.onCamMenu(cam);
		else if (id == R.id.btnCamSwitch)
			camItemListener.onCamToggle(cam);
		else if (id == R.id.btnCamLed)
			camItemListener.onCamLedToggle(cam);
		else if (id == R.id.btnCamLight)
			camItemListener.onCamLightClick(cam);
	}
}
