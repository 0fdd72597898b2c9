/*
 * Binds CamSnapshotViewItem_HDPro to its layout: the constructor looks up each view by ID, casts
 * it, stores it in the matching field, loads the drawables and title string, and attaches click
 * listeners that call onBtnBackClicked and onBtnDelClicked. unbind() reverses the view part once:
 * it nulls the view fields, detaches both listeners and drops the target, and throws if called
 * again.
 */
package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.tools.CustomGallery.CustomGallery;

public class CamSnapshotViewItem_HDPro_ViewBinding implements Unbinder {
    /**
     * Non-null until unbind; null is what marks the bindings as cleared.
     */
    private CamSnapshotViewItem_HDPro target;

    /**
     * Kept only so unbind can detach the listeners attached in the constructor.
     */
    private View backView;
    private View delView;

    @UiThread
    public CamSnapshotViewItem_HDPro_ViewBinding(final CamSnapshotViewItem_HDPro target, View source) {
        this.target = target;

        View view;
        // ButterKnife throws when a required view is missing or has the wrong type; the quoted
        // field name appears in that error.
        target.m_lbTitle = Utils.findRequiredViewAsType(source, R.id.lbSehCamera, "field 'm_lbTitle'", TextView.class);
        target.m_lbDetail = Utils.findRequiredViewAsType(source, R.id.lbImgDetail, "field 'm_lbDetail'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btnBack, "field 'm_btnBack' and method 'onBtnBackClicked'");
        target.m_btnBack = Utils.castView(view, R.id.btnBack, "field 'm_btnBack'", ImageButton.class);
        backView = view;
        // The debouncing listener filters rapid repeat clicks before calling back into the
        // activity.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnBackClicked();
            }
        });
        target.m_gyShow = Utils.findRequiredViewAsType(source, R.id.gyShow, "field 'm_gyShow'", CustomGallery.class);
        view = Utils.findRequiredView(source, R.id.btnReSeh, "field 'm_btnDel' and method 'onBtnDelClicked'");
        target.m_btnDel =  Utils.castView(view, R.id.btnReSeh, "field 'm_btnDel'", ImageButton.class);
        delView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnDelClicked();
            }
        });


        Context context = source.getContext();
        Resources res = context.getResources();
        // ContextCompat loads the drawable in a way that works across platform versions.
        target.m_imgDel = ContextCompat.getDrawable(context,R.drawable.file_del);
        target.m_imgBack = ContextCompat.getDrawable(context,R.drawable.back);

        target.m_strTitle= res.getString(R.string.str_Snapshot);
    }

    @CallSuper
    @Override
    public void unbind() {
        CamSnapshotViewItem_HDPro target = this.target;
        // A second unbind call fails here instead of clearing fields again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Only the view fields are nulled; the drawable and string fields keep their values.
        target.m_lbTitle = null;
        target.m_lbDetail = null;
        target.m_btnBack = null;
        target.m_gyShow = null;
        target.m_btnDel = null;


        // Detaching the listeners releases the anonymous classes that hold the target.
        backView.setOnClickListener(null);
        backView = null;
        delView.setOnClickListener(null);
        delView = null;
    }
}
