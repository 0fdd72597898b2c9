/*
 * Lists the record files on the bound camera's remote storage. Count and items come from the
 * camera's recFiles; with no camera the count is 0 and items are null. CamRecordView binds the
 * camera with setCamera, refreshes it with refreshCamera and deletes through deleteItem, which
 * resolves a position to the file's NamePath.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PDataRecFileItem;

public class CamSDCardRecFilesApd extends BaseAdapter {

    /**
     * Public so the screen can reach the bound camera's downloads and progress directly.
     */
    public P2PCam camera = null;
    private Context context = null;


    public CamSDCardRecFilesApd(Context cx) {
        context = cx;
    }


    public void setCamera( P2PCam cam){
        camera = cam;
    }

    /**
     * true stops the search, clears the cached files and starts a new search before updating;
     * false only updates the file list from the camera.
     */
    public void refreshCamera(boolean bRetry){
        if( camera != null ){
            if( bRetry ){
                camera.stopRecSearch();
                camera.clearRecFiles();
                camera.startRecSearch();
            }
            camera.updateRecFiles();
        }
    }


    /**
     * Returns the bound camera's id; 0 when none.
     */
    public int getCameraId(){
        return camera == null ? 0 : camera.getCamId();
    }

    public void deleteRecord(String fileName){
        if( camera != null ) {
            camera.deleteRecFile(fileName);
            notifyDataSetChanged();
        }
    }

    /**
     * Positions without an item are ignored.
     */
    public void deleteItem(int pos){
        P2PDataRecFileItem item = (P2PDataRecFileItem)getItem(pos);
        if( item != null ){
            deleteRecord(item.NamePath);
        }
    }

    @Override
    public int getCount() {
        return camera == null ? 0 : camera.recFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return camera == null ? null : camera.getRecFile(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        // A new row is inflated on every call; convertView is not used.
        itemView = LayoutInflater.from(context).inflate(R.layout.lstitem_rec, null);


        ImageView imgLogo = (ImageView)itemView.findViewById(R.id.imgRecLogo);
        TextView txtCamName = (TextView)itemView.findViewById(R.id.lbMoveDetLevel);
        TextView txtRecFile = (TextView)itemView.findViewById(R.id.lbRecFile);
        TextView txtStatus = (TextView)itemView.findViewById(R.id.lbItemStatus);
        ProgressBar prDownload = (ProgressBar)itemView.findViewById(R.id.prgDownload);
        // The progress bar is hidden for every remote file.
        prDownload.setVisibility(ProgressBar.GONE);

        P2PDataRecFileItem item = (P2PDataRecFileItem)getItem(position);
        if( item != null ){
            // Size is divided by 1024 and shown with two decimals; for example 2560 shows ",
            // 2.50MB".
            String sText = String.format(", %.2fMB", item.Size / 1024f);
            // The lbMoveDetLevel label shows the camera name.
            txtCamName.setText(camera.getName());
            txtRecFile.setText(item.NamePath);
            txtStatus.setText(sText);
        }

        return itemView;
    }
}
