/*
 * Connects UpdatingDialogFragment to its layout: the constructor looks up the wait text and the
 * container frame under source and stores them in the fragment's fields. unbind() clears those
 * fields and the binding's own reference, and calling it a second time throws
 * IllegalStateException.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class UpdatingDialogFragment_ViewBinding implements Unbinder {
  private UpdatingDialogFragment target;

  @UiThread
  public UpdatingDialogFragment_ViewBinding(UpdatingDialogFragment target, View source) {
    this.target = target;

    target.mWait = Utils.findRequiredViewAsType(source, R.id.wait, "field 'mWait'", TextView.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UpdatingDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWait = null;
    target.mContainer = null;
  }
}
