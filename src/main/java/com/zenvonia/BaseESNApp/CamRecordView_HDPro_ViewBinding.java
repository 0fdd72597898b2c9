/*
 * Connects CamRecordView_HDPro to its layout. The constructor looks up the indicator and the three
 * tab buttons in the source view, stores them in the activity's fields and routes each button's
 * clicks through a debouncing listener to onViewClicked. unbind reverses this by nulling the
 * fields and removing the listeners.
 */
package com.zenvonia.BaseESNApp;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvonia.iMiniCam.R;

public class CamRecordView_HDPro_ViewBinding implements Unbinder {
  private CamRecordView_HDPro target;

  /**
   * Button views are kept only so unbind can remove their listeners.
   */
  private View localView;
  private View camView;
  private View downloadView;

  @UiThread
  public CamRecordView_HDPro_ViewBinding(final CamRecordView_HDPro target, View source) {
    this.target = target;

    // Required lookups throw when the id is absent instead of storing null.
    target.m_vwIndicator = Utils.findRequiredView(source, R.id.vwIndicator, "field 'm_vwIndicator'");
    View view;
    view = Utils.findRequiredView(source, R.id.btnLocal, "field 'm_btnLocal' and method 'onViewClicked'");
    target.m_btnLocal = Utils.castView(view, R.id.btnLocal, "field 'm_btnLocal'", Button.class);
    localView = view;
    // DebouncingOnClickListener drops quick repeat clicks, so a double tap reaches onViewClicked
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCam, "field 'm_btnCam' and method 'onViewClicked'");
    target.m_btnCam = Utils.castView(view, R.id.btnCam, "field 'm_btnCam'", Button.class);
    camView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDownload, "field 'm_btnDownload' and method 'onViewClicked'");
    target.m_btnDownload = Utils.castView(view, R.id.btnDownload, "field 'm_btnDownload'", Button.class);
    downloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CamRecordView_HDPro target = this.target;
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_vwIndicator = null;
    target.m_btnLocal = null;
    target.m_btnCam = null;
    target.m_btnDownload = null;

    localView.setOnClickListener(null);
    localView = null;
    camView.setOnClickListener(null);
    camView = null;
    downloadView.setOnClickListener(null);
    downloadView = null;
  }
}
