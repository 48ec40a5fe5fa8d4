/*
 * Looks up the views under source, assigns them to NavigationFrameLayout's fields and attaches
 * debouncing click listeners to the four arrows. unbind() nulls the fields and then drops the
 * listeners through the views kept in this binding; calling it twice throws IllegalStateException.
 */
package com.alvavia.purifylcd.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

/**
 * Binds the four arrows, the parent and the bottom text. Each arrow is both a field and a click
 * target routed to onClick(View).
 */
public class NavigationFrameLayout_ViewBinding implements Unbinder {
  private NavigationFrameLayout target;

  /**
   * The four arrow views are kept apart from the target's fields so unbind() can still remove
   * their listeners after those fields are nulled.
   */
  private View bottomView;

  private View topView;

  private View leftView;

  private View rightView;

  @UiThread
  public NavigationFrameLayout_ViewBinding(NavigationFrameLayout target) {
    // With no separate root, the layout searches its own children.
    this(target, target);
  }

  @UiThread
  public NavigationFrameLayout_ViewBinding(final NavigationFrameLayout target, View source) {
    this.target = target;

    View view;
    // findRequiredView followed by castView is used here, rather than a single typed lookup,
    // because the raw view is needed again for the listener and the saved reference. The
    // description names both the field and the click method in the error raised when the view is
    // missing.
    view = Utils.findRequiredView(source, R.id.bottom, "field 'mBottom' and method 'onClick'");
    target.mBottom = Utils.castView(view, R.id.bottom, "field 'mBottom'", ImageView.class);
    bottomView = view;
    // DebouncingOnClickListener ignores a click that follows another too quickly and otherwise
    // calls doClick; the clicked view is passed on so onClick(View) can tell the arrows apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.top, "field 'mTop' and method 'onClick'");
    target.mTop = Utils.castView(view, R.id.top, "field 'mTop'", ImageView.class);
    topView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.left, "field 'mLeft' and method 'onClick'");
    target.mLeft = Utils.castView(view, R.id.left, "field 'mLeft'", ImageView.class);
    leftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.right, "field 'mRight' and method 'onClick'");
    target.mRight = Utils.castView(view, R.id.right, "field 'mRight'", ImageView.class);
    rightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mParent = Utils.findRequiredViewAsType(source, R.id.parent, "field 'mParent'", FrameLayout.class);
    target.mBottomText = Utils.findRequiredViewAsType(source, R.id.bottom_text, "field 'mBottomText'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    NavigationFrameLayout target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBottom = null;
    target.mTop = null;
    target.mLeft = null;
    target.mRight = null;
    target.mParent = null;
    target.mBottomText = null;

    // Removing the listeners stops clicks from reaching a layout whose fields are already null.
    bottomView.setOnClickListener(null);
    bottomView = null;
    topView.setOnClickListener(null);
    topView = null;
    leftView.setOnClickListener(null);
    leftView = null;
    rightView.setOnClickListener(null);
    rightView = null;
  }
}
