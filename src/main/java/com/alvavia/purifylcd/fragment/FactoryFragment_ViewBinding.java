/*
 * Finds the parent view, keeps it in a private field and sends its taps to the fragment's onClick;
 * unbind detaches that listener so a released fragment gets no more taps.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

/**
 * Routes taps on the parent to onClick. No field on the fragment holds the view.
 */
public class FactoryFragment_ViewBinding implements Unbinder {
  private FactoryFragment target;

  private View parentView;

  @UiThread
  public FactoryFragment_ViewBinding(final FactoryFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.parent, "method 'onClick'");
    parentView = view;
    // The debouncing listener drops a tap that follows another too closely, so onClick runs once
    // per tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Checks the field itself, as there is no local copy; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    parentView.setOnClickListener(null);
    parentView = null;
  }
}
