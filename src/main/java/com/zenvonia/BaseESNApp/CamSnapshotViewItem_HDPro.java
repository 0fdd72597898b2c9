/*
 * Full-screen viewer for a list of snapshot records passed in the "bean_recs" extra, starting at
 * the position in "bean_rec_index". ButterKnife fills the annotated view, drawable and string
 * fields, and the generated binding wires the back and delete buttons to the two click methods.
 * The gallery is backed by an ImageSnaptshotApd over that list; index tracks the shown item and is
 * kept in range after a delete. The bindings are released in onDestroy.
 */
package com.zenvonia.BaseESNApp;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindDrawable;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.CustomGallery.CustomGallery;

import java.util.List;

public class CamSnapshotViewItem_HDPro extends Activity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener{


    @BindView(R.id.btnBack)
    ImageButton m_btnBack;
    @BindView(R.id.lbSehCamera)
    TextView m_lbTitle;
    @BindView(R.id.lbImgDetail)
    TextView m_lbDetail;

    @BindDrawable(R.drawable.file_del)
    Drawable m_imgDel;
    @BindDrawable(R.drawable.back)
    Drawable m_imgBack;
    @BindString(R.string.str_Snapshot)
    String m_strTitle;

    @BindView(R.id.gyShow)
    CustomGallery m_gyShow;
    @BindView(R.id.btnReSeh)
    ImageButton m_btnDel; //删除按钮

    /**
     * The list from the intent; it stays null if the extra is absent, and index then only feeds
     * the gallery selection.
     */
    private List<Object> recs = null;
    private int index = 0;

    @OnClick(R.id.btnBack)
    public void onBtnBackClicked() {
        this.finish();
    }

    @OnClick(R.id.btnReSeh)
    public void onBtnDelClicked() {
        // After removal the next item moves into this slot; the index wraps to 0 once it reaches
        // the new count. Example: 3 items, delete at 2 → count 2, index 2 ≥ 2 → 0.
        if (adapter != null)
        {
            adapter.removeItem(index);
            if( index >= adapter.getCount() )
                index = 0;
            // The gallery is moved to the clamped index before the adapter is told its data
            // changed.
            m_gyShow.setSelection(index);
            adapter.notifyDataSetChanged();
        }
    }
    private Unbinder unbinder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_snapshot_item_view);
        // Binding must follow setContentView so the IDs resolve; it assigns every annotated field
        // and the click handlers.
        unbinder = ButterKnife.bind(this);
        // Unchecked cast: the extra is taken to be a list whose elements are BeanMediaRec.
        recs = (List<Object>) getIntent().getSerializableExtra("bean_recs");
        // A missing index defaults to 0, the first record.
        index = getIntent().getIntExtra("bean_rec_index", 0);
        initViews();
    }
    private ImageSnaptshotApd adapter;
    /**
     * The detail shows the media time only when index is inside the list and that record's MDID is
     * non-zero; otherwise it stays empty.
     */
    private void initViews(){
        m_lbTitle.setText(m_strTitle);


        String strDetail = "";
        if( recs != null ) {
            if( index < recs.size()) {
                BeanMediaRec bean = (BeanMediaRec) recs.get(index);
                if (bean.getMDID() != 0) {
                    strDetail = bean.getMediaTime();
                }
            }
        }
        Log.i("ImageScale", "Activity....strDetail:" + strDetail);
        m_lbDetail.setText(strDetail);
        m_btnDel.setImageDrawable(m_imgDel);
        m_btnBack.setImageDrawable(m_imgBack);
        // The adapter is built over the same recs list, so positions in the gallery match list
        // indices.
        adapter = new ImageSnaptshotApd(this, 1, recs, false);
        m_gyShow.setAdapter(adapter);
        // Starts the gallery on the record passed in the intent.
        m_gyShow.setSelection(index);
        m_gyShow.setVerticalFadingEdgeEnabled(false);
        m_gyShow.setHorizontalFadingEdgeEnabled(false);
        m_gyShow.setOnItemSelectedListener(this);
        m_gyShow.setOnItemLongClickListener(this);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the bound fields after the activity's own teardown; unbinding twice throws.
        unbinder.unbind();
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.i("ImageScale", "Activity....onItemSelected:" + position);
        // index follows the gallery so the delete button acts on the record shown.
        index = position;
        BeanMediaRec bean = (BeanMediaRec) recs.get(index);
        if (bean != null) {
            m_lbDetail.setText(bean.getMediaTime());
        } else {
            m_lbDetail.setText("");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Long presses are not consumed, so the gallery keeps its default handling.
        return false;
    }


}
