/*
 * ButterKnife binding for DownloadDialogFragment. The constructor finds the wait TextView under
 * the given root and stores it in mWait, and unbind clears that field. findRequiredViewAsType
 * throws if the view is missing or of another type.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class DownloadDialogFragment_ViewBinding implements Unbinder {
  private DownloadDialogFragment target;

  @UiThread
  public DownloadDialogFragment_ViewBinding(DownloadDialogFragment target, View source) {
    this.target = target;

    target.mWait = Utils.findRequiredViewAsType(source, R.id.wait, "field 'mWait'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DownloadDialogFragment target = this.target;
    // A second unbind call throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWait = null;
  }
}
