/*
 * Connects the mode carousel fragment's annotated fields to views in an inflated layout and later
 * releases them. The constructor looks up each id in the source view and casts it to the field's
 * type. It fails with an exception naming the field if a view is missing or of the wrong type.
 * unbind drops the target and every field reference, and a second call throws because the target
 * is already null.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.alvavia.purifylcd.R;

public class ModeSlideInnerFragment_ViewBinding implements Unbinder {
  private ModeSlideInnerFragment target;

  @UiThread
  public ModeSlideInnerFragment_ViewBinding(ModeSlideInnerFragment target, View source) {
    this.target = target;

    target.mLeft = Utils.findRequiredViewAsType(source, R.id.left, "field 'mLeft'", ImageView.class);
    target.mStatusPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mStatusPager'", HorizontalInfiniteCycleViewPager.class);
    target.mRight = Utils.findRequiredViewAsType(source, R.id.right, "field 'mRight'", ImageView.class);
    target.mChange = Utils.findRequiredViewAsType(source, R.id.change, "field 'mChange'", TextView.class);
    // mParent is declared as a plain View, so it is looked up without a cast.
    target.mParent = Utils.findRequiredView(source, R.id.parent, "field 'mParent'");
    target.mAuto = Utils.findRequiredViewAsType(source, R.id.auto, "field 'mAuto'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ModeSlideInnerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLeft = null;
    target.mStatusPager = null;
    target.mRight = null;
    target.mChange = null;
    target.mParent = null;
    target.mAuto = null;
  }
}
