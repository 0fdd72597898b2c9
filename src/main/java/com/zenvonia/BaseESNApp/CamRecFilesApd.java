/*
 * Adapts a cursor of media records to list rows. getItem moves the shared cursor to the row and
 * reads a BeanMediaRec from it. getView shows the record's camera, file name, time and thumbnail,
 * and a row still downloading also shows a progress bar taken from its camera's running
 * DownloadTask. The cursor is set from outside, and a new one needs notifyDataSetChanged before
 * the list follows it.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.DownloadTask;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.ThumbnailUtil;

import java.io.File;

/**
 * Rows of CamRecordView's local, downloaded and downloading lists, one media record a row of the
 * cursor CamRecordView owns (it closes the cursor; a closed or missing one shows no rows).
 */
public class CamRecFilesApd extends BaseAdapter {

	private Context context = null;
	private Cursor cursor = null;

	public CamRecFilesApd(Context cx) {
		context = cx;
	}

	public void setCursor(Cursor cur) {
		// Only the reference is kept; no refresh is triggered here.
		cursor = cur;
	}

	@Override
	public int getCount() {
		return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
	}

	/**
	 * The BeanMediaRec of the row, or null past the end.
	 */
	@Override
	public Object getItem(int position) {
		// Because getCount is checked first, a null or closed cursor is never moved here.
		if (position < 0 || position >= getCount() || !cursor.moveToPosition(position))
			return null;
		return BeanMediaRec.ReadMediaRecFromDB(cursor);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static boolean isDownloading(BeanMediaRec rec) {
		// A download record with status 0 counts as one still in progress.
		return rec.getMediaType() == BeanMediaRec.TYPE_DOWNLOAD && rec.getStatus() == 0;
	}

	/**
	 * Progress (0..100) of the download a downloading row stands for, found on its camera by the
	 * record's local file; -1 when no task runs for it.
	 */
	static int getTaskProgress(BeanMediaRec rec) {
		P2PCam cam = P2PCamManager.getInstance().getCamera(rec.getCamID());
		// The task is matched by the record's local path, so a camera that is gone, or one with no
		// such task, gives -1.
		DownloadTask task = cam == null ? null : cam.findDownload(rec.getMediaPath());
		return task == null ? -1 : task.getProgress();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null)
			itemView = LayoutInflater.from(context).inflate(R.layout.lstitem_rec, parent, false);

		ImageView imgLogo = (ImageView) itemView.findViewById(R.id.imgRecLogo);
		TextView txtCamName = (TextView) itemView.findViewById(R.id.lbMoveDetLevel);
		TextView txtRecFile = (TextView) itemView.findViewById(R.id.lbRecFile);
		TextView txtStatus = (TextView) itemView.findViewById(R.id.lbItemStatus);
		ProgressBar prDownload = (ProgressBar) itemView.findViewById(R.id.prgDownload);
		// Hidden first so a reused row does not keep the bar of a previous record.
		prDownload.setVisibility(ProgressBar.GONE);

		BeanMediaRec rec = (BeanMediaRec) getItem(position);
		if (rec != null) {
			txtCamName.setText(rec.getCamName());
			txtRecFile.setText(new File(rec.getMediaPath()).getName());
			txtStatus.setText(rec.getMediaTime());
			// The record's first frame is kept beside it as <file>.jpg.
			Bitmap thumb = ThumbnailUtil.loadBitmap(rec.getMediaPath() + ".jpg", 0, 0);
			if (thumb != null)
				imgLogo.setImageBitmap(thumb);
			else
				imgLogo.setImageResource(android.R.drawable.ic_media_play);
			if (isDownloading(rec)) {
				int progress = getTaskProgress(rec);
				// A downloading record whose task is no longer found shows no bar.
				if (progress >= 0) {
					prDownload.setMax(100);
					prDownload.setProgress(progress);
					prDownload.setVisibility(ProgressBar.VISIBLE);
				}
			}
		}
		return itemView;
	}

}
