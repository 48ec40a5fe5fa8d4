/*
 * Finds the container view, keeps it in a private field and forwards its taps to the fragment's
 * onClick; unbind removes the listener and drops both references.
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
 * Routes taps on the container to onClick. No field on the fragment holds the view.
 */
public class NotifyFragment_ViewBinding implements Unbinder {
  private NotifyFragment target;

  private View containerView;

  @UiThread
  public NotifyFragment_ViewBinding(final NotifyFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the layout lacks this id, before any listener is set.
    view = Utils.findRequiredView(source, R.id.container, "method 'onClick'");
    containerView = view;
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
    // A second unbind throws, so the listener is removed only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    containerView.setOnClickListener(null);
    containerView = null;
  }
}
