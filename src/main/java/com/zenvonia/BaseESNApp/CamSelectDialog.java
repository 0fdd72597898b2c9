/*
 * Shows a list dialog of the saved cameras, loaded from DBCamStore fresh on each call, optionally
 * headed by an "all" entry with id 0. ids and names are filled in step, so the row index the
 * dialog reports selects both the id and the label given to the listener. Each way of closing goes
 * to its own listener method. Because an AlertDialog is dismissed after a pick, after Cancel and
 * after Back, onCamSelectDismissed also follows the other three calls.
 */
package com.zenvonia.BaseESNApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one of the saved cameras, or all of them (camera id 0).
 */
public class CamSelectDialog {
	public interface CamSelectListener {
		/**
		 * A camera was picked; id 0 (named by the "all cameras" label) for all of them.
		 */
		void onCamSelected(int camId, String camName);

		/**
		 * The Cancel button was pressed.
		 */
		void onCamSelectCanceled();

		/**
		 * The dialog went away, whatever closed it.
		 */
		void onCamSelectDismissed();

		/**
		 * The dialog was closed with Back or a touch outside it.
		 */
		void onCamSelectClosed();
	}

	/**
	 * @param allCamLabel label of the "all cameras" entry
	 * @param noAllEntry  true leaves the "all cameras" entry out
	 */
	public void show(String title, final String allCamLabel, Context context, final CamSelectListener listener,
			boolean noAllEntry) {
		// Parallel lists: entry i of ids belongs to entry i of names.
		final List<Integer> ids = new ArrayList<Integer>();
		final List<String> names = new ArrayList<String>();
		if (!noAllEntry) {
			// Put first when present, so row 0 is then "all".
			ids.add(0);
			names.add(allCamLabel);
		}
		for (BeanCam cam : DBCamStore.getInstance(context).loadCams()) {
			ids.add(cam.getID());
			// A camera added from a search has no name yet: its UID stands for it (P2PCam.getName).
			names.add(cam.getName().length() > 0 ? cam.getName() : cam.getUID());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row; with the "all" entry present, row 0 gives id 0 and
				// allCamLabel.
				listener.onCamSelected(ids.get(which), names.get(which));
			}
		});
		// Uses the platform's own Cancel label rather than an app string.
		builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onCamSelectCanceled();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCamSelectClosed();
			}
		});
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				listener.onCamSelectDismissed();
			}
		});
		// Nothing is kept between calls: each show builds a new dialog from a new load of the
		// cameras.
		builder.show();
	}
}
