/*
 * Shows the snapshot records that DBCamStore returns for the current camera filter (ID 0 is
 * labelled as all cameras) in two galleries that share one cursor: a thumbnail strip and a large
 * view. Selecting an image in either gallery selects the same position in the other and updates
 * the detail label. A long press on the large view offers delete, open and share for the selected
 * record. refresh() re-queries the cursor and rebinds both adapters; the activity publishes itself
 * through a static instance between onCreate and onDestroy.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.P2PCam;
import com.zenvonia.p2pComm.P2PCamManager;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.CustomGallery.CustomGallery;
import com.zenvonia.p2pComm.tools.CustomGallery.CustomImageView;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.File;

/**
 * 连动图片抓拍返回的图片显示
 */
public class CamSnapshotView extends Activity implements ImageButton.OnClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, CamSelectDialog.CamSelectListener {

    /**
     * Set only at the end of onCreate and cleared in onDestroy, so getInstance returns null before
     * the views exist and after the activity is destroyed.
     */
    private static CamSnapshotView instance = null;

    public static CamSnapshotView getInstance(){
        return instance;
    }

    /**
     * 大画面
     */
    private CustomGallery showGallery = null;
    /**
     * 选择框
     */
    private Gallery listGallery = null;
    /**
     * 频道过滤器
     */
    private int camId = 0;
    /**
     * 图库列表
     */
    private Cursor cursor = null;

    /**
     * Both adapters are bound to the same cursor, so every reload must hand the new cursor to both
     * before notifying them.
     */
    private DBCamStore camStore = null;
    private ImageSnaptshotApd showAdapter = null;
    private ImageSnaptshotApd listAdapter = null;

    /**
     * 刷新过滤按钮
     */
    private ImageButton reSehButton;
    /**
     * 频道显示
     */
    private TextView cameraLabel = null;

    /**
     * 图信息显示
     */
    private TextView detailLabel = null;

    /**
     * Created during construction, so it runs on the main thread; notifyImageClick posts its
     * what-0 messages here with the clicked CustomImageView as obj.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 0:
                    break;
            }
        }
    };
    /**
     * 频道选择对话框
     */
    private CamSelectDialog camPicker = new CamSelectDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before setContentView adds content, so the title
        // bar is removed first.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_snapshot_view);
        // Order matters: camStore must exist before reloadCursor queries it, and the cursor must
        // exist before initViews hands it to the adapters.
        camStore = DBCamStore.getInstance(this);
        reloadCursor();
        initViews();
        instance = this;
    }

    void initViews(){
        cameraLabel = (TextView)findViewById(R.id.lbSehCamera);
        detailLabel = (TextView)findViewById(R.id.lbImgDetail);
        reSehButton = (ImageButton)findViewById(R.id.btnReSeh);
        reSehButton.setOnClickListener(this);
        listGallery = (Gallery) findViewById(R.id.gyList);
        listAdapter = new ImageSnaptshotApd(this);
        // The thumbnail strip gets 160 and 90 with flag true; the large view below gets 0, 0 and
        // false over the same cursor.
        listAdapter.setData(cursor, 160, 90,true);
        listGallery.setAdapter(listAdapter);
        listGallery.setOnItemSelectedListener(this);
        showGallery = (CustomGallery)findViewById(R.id.gyShow);
        showAdapter = new ImageSnaptshotApd(this);
        showAdapter.setData(cursor, 0, 0,false);
        showGallery.setVerticalFadingEdgeEnabled(false);
        showGallery.setHorizontalFadingEdgeEnabled(false);
        showGallery.setAdapter(showAdapter);
        // Hands the gallery this activity so it can reach notifyImageClick.
        showGallery.setSnapshotView(this);
        showGallery.setOnItemSelectedListener(this);
        showGallery.setOnItemLongClickListener(this);
    }

    @Override
    protected void onDestroy(){
        // Cleared before the cursor closes, so code using getInstance stops reaching this activity
        // first.
        instance = null;
        closeCursor();
        super.onDestroy();
    }

    /**
     * 拦截返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when a MainActivity instance exists and takes it over; otherwise,
        // like every other key, it falls through to the default handling.
        boolean bRet = false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                MainActivity curActivity = MainActivity.getInstance();
                if( curActivity != null)
                {
                    curActivity.handleBackKey();
                    bRet = true;
                }
                break;
        }
        if( bRet == false ){
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    @Override
    protected void onResume(){
        super.onResume();
        updateDetail();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Mirrors the selection into the other gallery, so both always show the same position and
        // getSelectedRec can read from the strip alone.
        if( parent == showGallery )
            listGallery.setSelection(position);
        else
            showGallery.setSelection(position);
        updateDetail();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * 选择图片信息
     */
    BeanMediaRec getSelectedRec(){
        BeanMediaRec bean = null;
        if( cursor == null ){
            bean = new BeanMediaRec();
        }else{
            bean = (BeanMediaRec)listGallery.getSelectedItem();
            if( bean == null )
                bean = new BeanMediaRec();
        }
        return bean;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        boolean bRet = false;
        // Only the large view offers the menu; returning false leaves the long press unconsumed.
        if( adapterView != showGallery )
            return bRet;
        // When the adapter's current media has camera ID 0, no menu is shown.
        if( showAdapter.currentMedia.getCamID() == 0 )
            return bRet;

        // The item order fixes the choice numbers handled below: 0 delete, 1 open, 2 share.
        String items[] = new String[3];
        items[0] = this.getResources().getString(R.string.str_DelSnapshot);
        items[1] = this.getResources().getString(R.string.str_OpenSnapshot);
        items[2] = this.getResources().getString(R.string.str_ActionShare);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(showAdapter.currentMedia.getMediaTime());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choice) {
                switch( choice )
                {
                    case 0: //删除快照
                        // The database row is removed first, then the file if it exists, and
                        // refresh() re-queries so both galleries drop the item.
                        BeanMediaRec bean = getSelectedRec();
                        if( bean.getMDID() != 0 )
                        {
                            DBCamStore.getInstance(CamSnapshotView.this).deleteMediaRec(bean.getMDID());
                            File file = new File(bean.getMediaPath());
                            if( file.exists() )
                                file.delete();
                            refresh();
                        }
                        break;
                    case 1: //打开文件
                        bean = getSelectedRec();
                        if( bean.getMDID() != 0 )
                        {
                            File file = new File( bean.getMediaPath() );
                            if( file.exists() )
                            {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                // Grants the receiving viewer read access to the URI that
                                // SDCardTool builds for the file.
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(SDCardTool.getFileUri(CamSnapshotView.this,file),"image/*");
                                try {
                                    startActivity(intent);
                                }catch (Exception e){
                                }
                            }
                        }
                        break;
                    case 2: //分享文件
                        bean = getSelectedRec();
                        if( bean.getMDID() != 0 )
                        {
                            File file = new File( bean.getMediaPath() );
                            if( file.exists() )
                            {
                                SDCardTool.shareFile(CamSnapshotView.this, file);
                            }
                        }
                        break;
                }
            }
        });
        builder.setNegativeButton(this.getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
        // True marks the long press as consumed once the dialog is up.
        bRet = true;
        return bRet;
    }

    @Override
    public void onClick(View v) {
        if( v == reSehButton ) {
            // The activity serves both as context and as the CamSelectListener that receives the
            // result.
            camPicker.show(this.getResources().getString(R.string.str_Cam),
                    this.getResources().getString(R.string.str_AllCam),
                    this,
                    this, false);
        }
    }

    @Override
    public void onCamSelected(int mID, String camName) {
        // Negative IDs are ignored; any other ID becomes the filter, and refresh() re-queries with
        // it.
        if( mID >= 0 ){
            camId = mID;
            refresh();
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

    /**
     * Nulls the field after closing, so a second call does nothing.
     */
    void closeCursor(){
        if( cursor != null ) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Closes the previous cursor before querying, so at most one cursor is held open at a time.
     */
    void reloadCursor(){
        closeCursor();
        cursor = camStore.queryMediaRecs(BeanMediaRec.TYPE_SNAPSHOT,camId);
    }

    void updateDetail() {
        BeanMediaRec bean = getSelectedRec();
        // An empty record, for example when nothing is selected, clears the label.
        if( bean.getMDID() == 0 ){
            detailLabel.setText("");
        }else{
            detailLabel.setText( bean.getCamName() + " - " + bean.getMediaTime() );
        }
    }

    /**
     * The cursor is reloaded even before initViews has run; the adapters and labels are updated
     * only once they exist.
     */
    public void refresh(){
        reloadCursor();
        if( showAdapter == null )
            return;
        showAdapter.setData(cursor, 0,0,false);
        listAdapter.setData(cursor, 160, 90,true);
        showAdapter.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
        updateDetail();
        //更新显示
        if( camId == 0 ){
            cameraLabel.setText(R.string.str_AllCam);
        }else{
            P2PCam cam = P2PCamManager.getInstance().getCamera(camId);
            if( cam != null ) {
                cameraLabel.setText(cam.getName());
            }else{
                // Shown when the ID is not known to P2PCamManager.
                cameraLabel.setText("Unknow cam " + camId);
            }
        }
    }

    public void notifyImageClick(CustomImageView imageView) {
        // Message.obtain takes a pooled message; what 0 routes it to the matching case in the
        // handler.
        Message msg=Message.obtain();
        msg.what=0;
        msg.obj=imageView;
        handler.sendMessage(msg);
    }
}
