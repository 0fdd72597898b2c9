/*
 * Lists snapshot records from DBCamStore, filtered by camera ID, in a two-column grid grouped into
 * sections by CustomSectionedAdapter. The search button opens the camera picker and reloads with
 * the chosen ID. The edit button toggles selection mode, and the delete button removes the
 * selected items. In normal mode a tap opens CamSnapshotViewItem_HDPro with that section's items.
 * The cursor is re-queried on every resume; onStop closes it and drops the adapter, so the next
 * reload builds a fresh adapter and layout manager.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SectionedRecyclerView.CustomSectionedAdapter;
import com.zenvonia.p2pComm.tools.SectionedRecyclerView.SectionedSpanSizeLookup;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class CamSnapshotView_HDPro extends Activity
        implements
        ImageView.OnClickListener,
        CamSelectDialog.CamSelectListener,
        CustomSectionedAdapter.OnSectionItemClickListener  {

    private ImageView searchButton, editButton, deleteButton;
    private CustomSectionedAdapter sectionAdapter;
    private CamSelectDialog camPicker = new CamSelectDialog();
    private DBCamStore camStore = null;
    /**
     * Shared with sectionAdapter; it is closed before each new query and on stop.
     */
    Cursor cursor = null;
    private int camId = 0;
    RecyclerView recycler = null;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_snapshot_view_hdpro);
        camStore = DBCamStore.getInstance(this);
        // On first start the query runs twice: initViews creates the adapter, then onResume
        // re-queries and passes the new cursor through setData.
        initViews();
    }
    private GridView gridView = null;
    private LinearLayout bottomBar = null;


    private void initViews() {
        recycler = (RecyclerView) findViewById(R.id.vwRecycler);
        searchButton = (ImageView) findViewById(R.id.btnReSeh);
        editButton = (ImageView) findViewById(R.id.btnEdit);
        deleteButton = (ImageView) findViewById(R.id.btnDel);
        searchButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        reloadCursor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadCursor();
    }

    /**
     * With no adapter (first start or after onStop) it builds the adapter, click listener and grid
     * layout; otherwise it swaps in the new cursor and refreshes.
     */
    private void reloadCursor() {
        closeCursor();
        cursor = camStore.queryMediaRecs(BeanMediaRec.TYPE_SNAPSHOT,camId);
        if( sectionAdapter == null ){
            sectionAdapter = new CustomSectionedAdapter(this, cursor, new Date());
            sectionAdapter.setOnSectionItemClickListener(this);
            recycler.setAdapter(sectionAdapter);
            // Two columns; SectionedSpanSizeLookup decides how many of the two each position
            // takes.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
            layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(sectionAdapter, layoutManager));
            recycler.setLayoutManager(layoutManager);
        }else{
            sectionAdapter.setData(cursor, new Date());
            sectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping the adapter here forces the next reloadCursor to rebuild it, since the cursor
        // it held is closed.
        sectionAdapter = null;
        closeCursor();
    }
    private void closeCursor(){
        if( cursor != null ) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * 镜头选择对话框确认
     */
    @Override
    public void onCamSelected(int camID, String camName) {
        // Negative IDs are ignored; any other ID becomes the filter for the next query.
        if( camID >= 0 ){
            camId = camID;
            reloadCursor();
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
    public void onClick(View view) {
        if( view == searchButton ) {
            camPicker.show(this.getResources().getString(R.string.str_Cam),
                    this.getResources().getString(R.string.str_AllCam),
                    this,
                    this, false);
        }else if( view == editButton ){
            // The delete button's visibility is set from the mode before the toggle: entering edit
            // mode shows it, leaving hides it.
            boolean bEdit = sectionAdapter.isEditMode();
            deleteButton.setVisibility(bEdit ? View.GONE : View.VISIBLE);
            if( sectionAdapter.isEditMode() ) {
                bEdit = false;
                sectionAdapter.setEditMode(bEdit);
                // Leaving edit mode re-queries, which also notifies the adapter; entering it only
                // redraws.
                reloadCursor();
            }else{
                bEdit = true;
                sectionAdapter.setEditMode(bEdit);
                sectionAdapter.notifyDataSetChanged();
            }
        }else if( view == deleteButton ){
            // After deleting, the screen leaves edit mode and re-queries so the grid shows what is
            // left.
            sectionAdapter.deleteSelected();
            sectionAdapter.setEditMode(false);
            deleteButton.setVisibility(View.GONE);

            reloadCursor();
        }
    }


    @Override
    public void onSectionItemClick(View view, int sectionPosition, int itemPosition) {
        // In edit mode a tap only toggles the item's selection and never opens the viewer.
        if( sectionAdapter.isEditMode()){
            sectionAdapter.toggleSelection(view ,sectionPosition,itemPosition);
        }else{
            // The section list is passed as a Serializable extra, so it must be serializable;
            // itemPosition indexes into that same list.
            List<Object> objects = (List<Object>)sectionAdapter.getSectionItems(sectionPosition);
            BeanMediaRec bean = (BeanMediaRec) sectionAdapter.getItem(sectionPosition,itemPosition);
            if( bean.getMDID() != 0 ){
                Intent intent = new Intent(this, CamSnapshotViewItem_HDPro.class);
                intent.putExtra("bean_recs", (Serializable) objects);
                intent.putExtra("bean_rec_index", itemPosition);
                startActivity(intent);
            }
        }
    }


}
