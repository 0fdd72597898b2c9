/*
 * Shows camera recordings in a list whose source is picked with a spinner: position 0 is local
 * records, 1 is files on a camera's remote SD card, 2 is finished downloads and 3 is downloads in
 * progress, following the order of sourceLabels. refreshView copies the spinner position into
 * sourceMode and swaps the list between a cursor-backed local adapter and the SD-card adapter. A
 * camera dialog sets camId, where 0 means all cameras. A long press opens an action menu for the
 * current mode that deletes, downloads, opens or shares a record. Outside callers reach the screen
 * through the static instance and post messages to handler, which refreshes the lists and runs a
 * 20-second check that reports downloads whose progress has stopped.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.P2PDataRecFileItem;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;
import java.util.Date;

public class CamRecordView extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
                                        , AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener
                                        , CamSelectDialog.CamSelectListener {

    /**
     * Set at the end of onCreate and cleared in onDestroy, so getInstance returns null before the
     * screen is built and after it is destroyed; callers must check for null.
     */
    private static CamRecordView instance = null;
    public static CamRecordView getInstance() {
        return instance;
    }

    private ListView recordList = null;
    private TextView camLabel = null;
    private Spinner sourceSpinner = null;
    private String [] sourceLabels;
    private ArrayAdapter sourceAdapter;
    private ImageButton searchButton;
    private CamRecFilesApd localFilesAdapter;
    private CamSDCardRecFilesApd sdCardFilesAdapter;
    /**
     * Copy of the spinner position, taken in refreshView; the menu, click and throttling code
     * branch on this copy rather than on the spinner.
     */
    private int sourceMode;
    /**
     * Selected camera id. 0 shows the all-cameras label, and in SD-card mode it gives an empty
     * list and opens the camera dialog.
     */
    private int camId = 0;
    /**
     * Cursor over local media records, set by queryRecords. This class owns it and closes it
     * through closeCursor before each requery and on destroy.
     */
    private Cursor cursor = null;
    private CamSelectDialog camDialog = new CamSelectDialog();
    private long menuPos;

    /**
     * Time of the last refresh or posted progress message; throttleRefresh measures its one-second
     * window from here.
     */
    private Date lastUpdate;

    /**
     * Record last long-pressed in a local mode; the menu callbacks read it through getSelectedRec.
     */
    private BeanMediaRec selectedRec = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_record_view);

        localFilesAdapter = new CamRecFilesApd(this);
        sdCardFilesAdapter = new CamSDCardRecFilesApd(this);

        sourceLabels = new String[]{getString(R.string.str_rec_local)
                , getString(R.string.str_rec_rmtsdcard)
                , getString(R.string.str_Downloaded)
                , getString(R.string.str_Downloading)};
        sourceAdapter = new ArrayAdapter(this
                , android.R.layout.simple_spinner_item, sourceLabels);
        sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sourceMode = 0;

        // initViews must run before refreshView, which reads the spinner and list that initViews
        // looks up.
        initViews();
        refreshView();

        instance = this;
    }


    void initViews(){
        searchButton = (ImageButton) findViewById(R.id.btnReSeh);
        searchButton.setOnClickListener(this);

        recordList = (ListView)findViewById(R.id.lstRecordRecList);

        recordList.setAdapter(localFilesAdapter);
        recordList.setOnItemClickListener(this);
        recordList.setOnItemLongClickListener(this);

        camLabel = (TextView)findViewById(R.id.lbSehCamera);
        sourceSpinner = (Spinner)findViewById(R.id.selRecSource);
        sourceSpinner.setAdapter(sourceAdapter);
        sourceSpinner.setOnItemSelectedListener(this);

    }


    /**
     * In SD-card mode the dialog gets an empty all-cameras label and true as its last argument;
     * other modes pass the all-cameras label and false.
     */
    void showCamDialog(){
        if( sourceMode == 1 ){
            camDialog.show(getResources().getString(R.string.str_Cam), "", this, this, true);
        }else{
            camDialog.show(getResources().getString(R.string.str_Cam)
                    , getResources().getString(R.string.str_AllCam)
                    , this, this, false);
        }
    }

    @Override
    public void onClick(View v) {
        if( v == searchButton ){
            showCamDialog();
        }
    }


    @Override
    public void onCamSelected(int id, String camName) {
        // Negative ids are ignored, so camId and the list stay as they were.
        if( id >= 0 ){
            camId = id;
            refreshView();
        }
    }


    @Override
    public void onCamSelectCanceled() {

    }

    @Override
    public void onCamSelectDismissed() {

    }

    @Override
    public void onCamSelectClosed() {

    }

    @Override
    protected void onDestroy() {
        instance = null;
        // Drops pending messages so delayed timeout checks and progress refreshes do not run
        // against a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        closeCursor();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handed to MainActivity and consumed when that activity exists; otherwise default
        // handling applies.
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            MainActivity mainActivity = MainActivity.getInstance();
            if( mainActivity != null ){
                mainActivity.handleBackKey();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Nulls the field after closing, so repeated calls are harmless.
     */
    void closeCursor(){
        if( cursor != null ) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * arg is the code passed through throttleRefresh. This acts only while the spinner shows
     * downloads in progress (3): code 2 requeries through refreshView, and any other code only
     * redraws the rows from the current cursor.
     */
    void onDownloadProgress(int arg){
        if( sourceSpinner.getSelectedItemPosition() == 3 ) {
            if (arg == 2) {
                refreshView();
            } else {
                localFilesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mode 3 queries downloads with status 0, mode 2 with status 1; every other mode uses
     * queryMediaRecs(TYPE_RECORD, camId).
     */
    void queryRecords(){
        // The old cursor is closed first; refreshView then hands the new one to localFilesAdapter.
        closeCursor();

        DBCamStore dbCamStore = DBCamStore.getInstance(this);
        int nmode = sourceSpinner.getSelectedItemPosition();
        if( nmode == 3)
            cursor = dbCamStore.queryMediaRecsByStatus(BeanMediaRec.TYPE_DOWNLOAD, camId, 0);
        else
        if( nmode == 2)
            cursor = dbCamStore.queryMediaRecsByStatus(BeanMediaRec.TYPE_DOWNLOAD, camId, 1);
        else
            cursor = dbCamStore.queryMediaRecs(BeanMediaRec.TYPE_RECORD, camId);
    }


    void showToast(String message){
        Toast.makeText(getApplicationContext(), message
                , Toast.LENGTH_LONG).show();
    }


    public void refreshView(){
        sourceMode = sourceSpinner.getSelectedItemPosition();
        lastUpdate = new Date();
        // With camId 0 the SD adapter gets no camera, so getCount is 0 and the list stays empty
        // until the dialog picks a camera.
        if( sourceMode == 1 ){  //remote rec bin
            if( camId == 0 ) {
                sdCardFilesAdapter.setCamera(null);
                recordList.setAdapter(sdCardFilesAdapter);
                showCamDialog();
            }else{
                // An unknown id leaves the list on its previous adapter. An offline camera is
                // bound and shown without a new search, and an online one gets a restarted search
                // through refreshCamera(true).
                P2PCam cam = P2PCamManager.getInstance().getCamera(camId);
                if ( cam != null ) {
                    sdCardFilesAdapter.setCamera(cam);
                    if (!cam.isOnline()) {
                        showToast(getString(R.string.stralm_CameraOffLine));
                    } else {
                        sdCardFilesAdapter.refreshCamera(true);
                    }
                    recordList.setAdapter(sdCardFilesAdapter);
                }
            }
        }else { //Local rec bin
            // Modes 0, 2 and 3 all show local database records; queryRecords picks the query by
            // spinner position.
            queryRecords();
            recordList.setAdapter(localFilesAdapter);
            localFilesAdapter.setCursor(cursor);
            localFilesAdapter.notifyDataSetChanged();
        }

        // Example: camId 5 with no such camera still updates the label, reading "Unknow cam 5".
        if( camId == 0 ){
            camLabel.setText(R.string.str_AllCam);
        }else {
            P2PCam cam = P2PCamManager.getInstance().getCamera( camId);
            if( cam != null ) {
                camLabel.setText(cam.getName());
            }else{
                camLabel.setText("Unknow cam " + camId);
            }
        }
    }


    BeanMediaRec getSelectedRec(){
        return selectedRec;
    }

    /**
     * Position kept for the dialog callback, which runs after showItemMenu has returned.
     */
    int selectedIndex = 0;
    /**
     * Returns false when there is no item at pos, so the long press is not consumed; otherwise it
     * shows the dialog and returns true. Mode 1 offers Delete and Download, mode 3 offers Delete
     * only, and the other modes offer Delete, Open and Share, so an index means a different action
     * depending on the mode.
     */
    boolean showItemMenu(int pos){
        String[] items;
        if( sourceMode == 1 ) { //remote sdcard
            items = new String [] {
                    getResources().getString(R.string.str_DelRec),
                    getResources().getString(R.string.str_Download),
            };
        }else if( sourceMode == 3 ){
            items = new String []{
                    getResources().getString(R.string.str_DelRec)
            };
        }else {
            items = new String[]{
                    getResources().getString(R.string.str_DelRec),
                    getResources().getString(R.string.str_OpenFiles),
                    getResources().getString(R.string.str_ActionShare)
            };
        }
        selectedIndex = pos;
        Log.i("ApGot", "m_nMnuSelpos:" + menuPos);
        String title;
        if( sourceMode == 1 ) {
            P2PDataRecFileItem item = (P2PDataRecFileItem) sdCardFilesAdapter.getItem(pos);
            if (item == null)
                return false;
            title = item.NamePath;
        }else{
            // selectedRec is updated only in local modes; in SD-card mode it keeps its earlier
            // value and the callbacks use selectedIndex instead.
            selectedRec = (BeanMediaRec)localFilesAdapter.getItem(pos);
            if( selectedRec == null )
                return false;
            title = selectedRec.getMediaTime();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: //Delete record
                        if (sourceMode == 1) {
                            sdCardFilesAdapter.deleteItem(selectedIndex);
                        } else {
                            BeanMediaRec rec = getSelectedRec();
                            // Records with id 0 are skipped. For a download still in progress
                            // (status 0) the camera transfer is cancelled first; then the database
                            // row, the media file and its ".jpg" snapshot are removed, and the
                            // list is requeried.
                            if( rec.getMDID() != 0 ){
                                if( rec.getMediaType() == BeanMediaRec.TYPE_DOWNLOAD ){
                                    if( rec.getStatus() == 0 ) { //是否还在下载?
                                        P2PCam cam = P2PCamManager.getInstance().getCamera(rec.getCamID());
                                        if( cam != null )
                                            cam.cancelDownload(rec.getMediaPath());
                                    }
                                }
                                DBCamStore.getInstance(CamRecordView.this).deleteMediaRec(rec.getMDID());
                                File file = new File(rec.getMediaPath());
                                if( file.exists() )
                                    file.delete();
                                file = new File(rec.getMediaPath() + ".jpg"); //snapshot file delete
                                if( file.exists() )
                                    file.delete();
                                refreshView();
                            }
                        }
                        break;
                    case 1: //Download remote record or open local file
                        // Index 1 is Download in SD-card mode and Open in modes 0 and 2.
                        if (sourceMode != 3 ) {
                            if (sourceMode == 1) {
                                P2PDataRecFileItem item = (P2PDataRecFileItem) sdCardFilesAdapter.getItem(selectedIndex);
                                if (item != null && sdCardFilesAdapter.camera != null) {
                                    // A file already among the camera's downloads only gets a
                                    // toast. When a new download starts, any pending timeout check
                                    // is dropped and a single check is scheduled 20 s ahead, so
                                    // only one check chain runs.
                                    if( sdCardFilesAdapter.camera.findDownload(item.NamePath) != null ){//already exists
                                        showToast(String.format("%s %s", item.NamePath, getString(R.string.str_already_exists)));
                                    }else if (sdCardFilesAdapter.camera.startDownload(item)) {
                                        showToast(String.format("%s %s", item.NamePath, getString(R.string.str_Downloading)));
                                        handler.removeMessages(3);
                                        handler.sendEmptyMessageDelayed(3, 20000);
                                    }
                                }
                            } else {
                                BeanMediaRec rec = getSelectedRec();
                                if( rec.getMDID() != 0 ){
                                    File file = new File(rec.getMediaPath());
                                    if( file.exists() )
                                        SDCardTool.openFile(CamRecordView.this, file);
                                }
                            }
                        }
                        break;
                    case 2: //Share record
                        // Share appears only in the three-item local menus.
                        if( sourceMode != 1 ) {
                            BeanMediaRec rec = getSelectedRec();
                            if( rec.getMDID() != 0 ) {
                                File file = new File(rec.getMediaPath());
                                if( file.exists() )
                                    SDCardTool.shareFile(CamRecordView.this, file );
                            }
                        }
                        break;
                }
            }
        });

        // Cancel only closes the dialog.
        builder.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
        return true;
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return showItemMenu(position);
    }


    /**
     * Created on the main thread, so posted messages are handled there. Codes: 1 SD list changed,
     * 2 download progress (arg1 = code), 3 timeout check, 4 stalled task (arg1 = its media record id).
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch ( msg.what ){
                case 1: //SD卡录像记录有改变, 需要刷新显示
                    // refreshCamera(false) reloads the file list without restarting the search,
                    // then the list redraws.
                    sdCardFilesAdapter.refreshCamera(false);
                    sdCardFilesAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    onDownloadProgress(msg.arg1);
                    break;
                case 3:
                    // Skipped when no camera is bound; in that case the check does not reschedule
                    // itself, which ends the chain.
                    if( sdCardFilesAdapter.camera != null )
                        checkDownloadTimeouts();
                    break;
                case 4:
                    int mdid = msg.arg1;
                    // arg1 is the stalled task's media record id: its row among the downloads
                    // names it; no toast when the row is gone.
                    Cursor downloads = DBCamStore.getInstance(CamRecordView.this).queryMediaRecsByStatus(BeanMediaRec.TYPE_DOWNLOAD, 0, 0);
                    boolean blRet = false;
                    // The loop stops on the matching row and leaves the cursor there, so the next
                    // read returns that same record.
                    while( !blRet && downloads.moveToNext() )
                        blRet = BeanMediaRec.ReadMediaRecFromDB(downloads).getMDID() == mdid;
                    if( blRet ){
                        BeanMediaRec rec = BeanMediaRec.ReadMediaRecFromDB(downloads);
                        if( rec != null ) {
                            String sText = String.format("%s下载超时，请检查SD卡文件是否正常（SD卡可能有坏块无法读取文件内容），并稍后重试。"
                                    , rec.getMediaTime());
                            showToast(sText);
                        }
                    }
                    // Closed whether or not a match was found.
                    downloads.close();
                    break;
            }
        }
    };

    /**
     * A task whose progress has not risen above lastProgress at the same index posts message 4
     * with the task's media record id; lastProgress then keeps this check's progress, and the
     * check runs again 20 s later while downloads remain. Requires sdCardFilesAdapter.camera to be
     * set and lastProgress to have an entry per task.
     */
    private void checkDownloadTimeouts(){
        Log.i("CheckMsg", "20秒后....");
        // Tasks and lastProgress are paired by index. Example: if lastProgress is 40 and the task
        // is still at 40, message 4 is posted and 40 is kept; if it is now at 55, nothing is
        // posted and 55 is stored for the next check.
        for(int i = 0; i < sdCardFilesAdapter.camera.downloadTasks.size(); i++) {
            int progress = sdCardFilesAdapter.camera.downloadTasks.get(i).getProgress();
            Log.i("CheckMsg", "第" + i + "条下载项目, 最新下载:" + progress);
            if( progress <= sdCardFilesAdapter.camera.lastProgress.get(i) ){
                Message msg = Message.obtain();
                msg.arg1 = sdCardFilesAdapter.camera.downloadTasks.get(i).mediaRecId;
                msg.what = 4;
                handler.sendMessage(msg);
            }
            sdCardFilesAdapter.camera.lastProgress.set(i, progress);
        }
        // The chain stops once no tasks remain.
        if( !sdCardFilesAdapter.camera.downloadTasks.isEmpty() )
            handler.sendEmptyMessageDelayed(3, 20000);
    }

    /**
     * getCameraId returns the bound camera's id (0 if none), so only changes for the shown
     * camera reload. The adapter is touched through the handler.
     */
    public void onSdCardRecordChanged(int cid){
        if( sdCardFilesAdapter.getCameraId() == cid ){
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Acts only in mode 3. Code 1 is limited to one message per second measured from lastUpdate;
     * other codes always post. Example: code 1 at 0 ms posts, at 400 ms is dropped and at 1100 ms
     * posts. Each posted message 2 is handled 1 s later and passes code to onDownloadProgress.
     */
    public void throttleRefresh(int cid, int code) {
        if( sourceMode == 3 ){
            Date now = new Date();
            if( lastUpdate == null || code != 1 || now.getTime() - lastUpdate.getTime() >= 1000) {
                lastUpdate = now;
                Message msg = Message.obtain();
                msg.what = 2;
                msg.arg1 = code;
                handler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // SD-card clicks do nothing until a camera is chosen. A known camera without remote play
        // gets the action menu. Otherwise, including an id that is not found, the remote file
        // opens in the player with the camid and rmt_file extras.
        if( sourceMode == 1 ){  //rmtSdCard
            if( camId != 0 ) {
                P2PCam cam = P2PCamManager.getInstance().getCamera( camId );
                if( cam != null && !cam.devInfo.isSupportRemotePlay() ){
                    showItemMenu(position);
                }else{
                    P2PDataRecFileItem item = (P2PDataRecFileItem) sdCardFilesAdapter.getItem(position);
                    if( item != null ){
                        Intent recPlay = new Intent(this, AsfPlayerActivity.class);
                        recPlay.putExtra("camid", camId);
                        recPlay.putExtra("rmt_file", item.NamePath);
                        startActivity(recPlay);
                    }
                }
            }
        }else if( sourceMode == 3 ){
            // Clicks on downloads in progress are ignored.
            return;
        }else {
            BeanMediaRec item = (BeanMediaRec) localFilesAdapter.getItem(position);
            if( item != null ) {
                // Local records play only if the file is still on disk; the player receives the
                // path as "file".
                if( new File(item.getMediaPath()).exists() ){
                    Intent recPlay = new Intent(this, AsfPlayerActivity.class);
                    recPlay.putExtra("file", item.getMediaPath());
                    startActivity(recPlay);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any exception from the superclass handler is caught and dropped.
        try{
            super.onConfigurationChanged(newConfig);
        }catch (Exception e){;}
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each spinner change copies the new position into sourceMode and rebuilds the list.
        refreshView();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
