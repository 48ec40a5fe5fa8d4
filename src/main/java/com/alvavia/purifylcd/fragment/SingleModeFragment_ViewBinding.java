/*
 * Assigns SingleModeFragment's four view fields from the inflated layout by id and sets them back
 * to null on unbind. The fragment's views can therefore be used only between the constructor and
 * unbind.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class SingleModeFragment_ViewBinding implements Unbinder {
  private SingleModeFragment target;

  @UiThread
  public SingleModeFragment_ViewBinding(SingleModeFragment target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing from the layout or if the view found has a different
    // type.
    target.mText = Utils.findRequiredViewAsType(source, R.id.mode_name, "field 'mText'", TextView.class);
    target.mParent = Utils.findRequiredViewAsType(source, R.id.parent, "field 'mParent'", FrameLayout.class);
    target.mIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mIcon'", ImageView.class);
    target.mInfo = Utils.findRequiredViewAsType(source, R.id.info, "field 'mInfo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SingleModeFragment target = this.target;
    // A second unbind throws, because the first call cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mText = null;
    target.mParent = null;
    target.mIcon = null;
    target.mInfo = null;
  }
}
