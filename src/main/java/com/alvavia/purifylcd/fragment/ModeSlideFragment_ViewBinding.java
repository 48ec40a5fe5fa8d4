/*
 * Attaches ModeSlideFragment to its layout. The pager and four views are looked up by id and
 * stored in the fragment. The right, change, parent and left views get click listeners that call
 * goToRight, change, select and goToLeft. unbind clears those fields and listeners, and it throws
 * if called a second time.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.alvavia.purifylcd.R;

public class ModeSlideFragment_ViewBinding implements Unbinder {
  private ModeSlideFragment target;

  /**
   * These four references exist only so unbind can detach the listeners.
   */
  private View rightView;

  private View changeView;

  private View parentView;

  private View leftView;

  @UiThread
  public ModeSlideFragment_ViewBinding(final ModeSlideFragment target, View source) {
    this.target = target;

    View view;
    target.mStatusPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mStatusPager'", HorizontalInfiniteCycleViewPager.class);
    view = Utils.findRequiredView(source, R.id.right, "field 'mRight' and method 'goToRight'");
    target.mRight = Utils.castView(view, R.id.right, "field 'mRight'", ImageView.class);
    rightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToRight();
      }
    });
    // mChange and mParent are plain View fields, so the found view is assigned without a cast.
    view = Utils.findRequiredView(source, R.id.change, "field 'mChange' and method 'change'");
    target.mChange = view;
    changeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.change();
      }
    });
    // The fragment's tap detection calls performClick on this view, which reaches select through
    // this listener.
    view = Utils.findRequiredView(source, R.id.parent, "field 'mParent' and method 'select'");
    target.mParent = view;
    parentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.select();
      }
    });
    view = Utils.findRequiredView(source, R.id.left, "field 'mLeft' and method 'goToLeft'");
    target.mLeft = Utils.castView(view, R.id.left, "field 'mLeft'", ImageView.class);
    leftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToLeft();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    ModeSlideFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first is what makes a later unbind throw.
    this.target = null;

    target.mStatusPager = null;
    target.mRight = null;
    target.mChange = null;
    target.mParent = null;
    target.mLeft = null;

    // Each listener holds the fragment, so removing them breaks that link from the views.
    rightView.setOnClickListener(null);
    rightView = null;
    changeView.setOnClickListener(null);
    changeView = null;
    parentView.setOnClickListener(null);
    parentView = null;
    leftView.setOnClickListener(null);
    leftView = null;
  }
}
