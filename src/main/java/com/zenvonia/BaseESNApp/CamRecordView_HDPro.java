/*
 * Shows a three-tab header (local, camera, download) with an indicator bar one third of the screen
 * wide that slides under the selected tab. onCreate binds the views with ButterKnife, starts on
 * the local tab and sizes the bar. Button clicks change tabIndex and move the bar, and onDestroy
 * releases the bindings.
 */
package com.zenvonia.BaseESNApp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.tools.ScreenUtil;

public class CamRecordView_HDPro extends FragmentActivity {

    Unbinder unbinder;

    int tabIndex; //0=Local, 1=Cam, 2=Download,
    final int tabLocal = 0;
    final int tabCam = 1;
    final int tabDownload = 2;

    @BindView(R.id.btnLocal)
    Button m_btnLocal;
    @BindView(R.id.btnCam)
    Button m_btnCam;
    @BindView(R.id.btnDownload)
    Button m_btnDownload;
    @BindView(R.id.vwIndicator)
    View m_vwIndicator;

    /**
     * Clicking the tab that is already selected returns early, so the bar moves only on a real
     * change.
     */
    @OnClick({R.id.btnLocal, R.id.btnCam, R.id.btnDownload})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnLocal:
                if( tabIndex == tabLocal ) return;
                tabIndex = tabLocal;
                break;
            case R.id.btnCam:
                if( tabIndex == tabCam ) return;
                tabIndex = tabCam;
                break;
            case R.id.btnDownload:
                if( tabIndex == tabDownload ) return;
                tabIndex = tabDownload;
                break;
        }
        moveIndicator();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cam_record_view_hdpro);
        unbinder = ButterKnife.bind(this);

        // setupIndicator must run after bind, since it reads m_vwIndicator's layout params.
        tabIndex = tabLocal;
        setupIndicator();

    }

    private int screenWidth;
    private void setupIndicator(){
        computeIndicatorWidth();
        moveIndicator();
    }

    private void moveIndicator(){
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) m_vwIndicator.getLayoutParams();
        // leftMargin is tabIndex times the indicator width (a third of screenWidth), so
        // computeIndicatorWidth must have run first.
        layoutParams.leftMargin = screenWidth / 3 * tabIndex;
        m_vwIndicator.setLayoutParams(layoutParams);
    }

    /**
     * Example: screenWidth 1080 gives a width of 360, and tab 2 gets leftMargin 720. Integer
     * division with 1000 gives a width of 333 and offsets 0, 333 and 666.
     */
    void computeIndicatorWidth(){
        screenWidth = ScreenUtil.getScreenWidth(this);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) m_vwIndicator.getLayoutParams();
        layoutParams.width = screenWidth / 3;
        m_vwIndicator.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        // Clears the bound fields and click listeners before the activity is torn down.
        unbinder.unbind();
        super.onDestroy();
    }

}
