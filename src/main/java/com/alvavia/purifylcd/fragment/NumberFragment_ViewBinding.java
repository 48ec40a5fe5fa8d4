/*
 * Connects the number fragment's annotated fields to views in an inflated layout and routes taps
 * on the container to OnDismiss. Missing or mistyped views make the constructor throw with the
 * field's name in the message. The container is kept so that unbind can remove its click listener
 * as well as clear the fields, and calling unbind twice throws.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class NumberFragment_ViewBinding implements Unbinder {
  private NumberFragment target;

  private View containerView;

  @UiThread
  public NumberFragment_ViewBinding(final NumberFragment target, View source) {
    this.target = target;

    target.mNumberLayout = Utils.findRequiredViewAsType(source, R.id.number_layout, "field 'mNumberLayout'", LinearLayout.class);
    target.mClose = Utils.findRequiredViewAsType(source, R.id.change, "field 'mClose'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.container, "field 'mContainer' and method 'OnDismiss'");
    target.mContainer = Utils.castView(view, R.id.container, "field 'mContainer'", FrameLayout.class);
    containerView = view;
    // The debouncing listener drops a click that follows too closely after another, so a double
    // tap requests only one dismiss.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnDismiss();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    NumberFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNumberLayout = null;
    target.mClose = null;
    target.mContainer = null;

    containerView.setOnClickListener(null);
    containerView = null;
  }
}
