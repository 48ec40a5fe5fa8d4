/*
 * Wires a MainScreenFragment to the views of its inflated layout. The constructor looks up each
 * required view by id, stores it in the fragment's fields, and attaches click listeners that
 * forward to showSensorFragment, showModeFragment and showInfoDialog. unbind reverses this by
 * clearing the fields and detaching the three listeners, and it may be called only once per
 * binding.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.views.ModeImageView;

public class MainScreenFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the binding as already released.
   */
  private MainScreenFragment target;

  /**
   * The sensors, parent and top icon views are kept only so unbind can remove their click
   * listeners.
   */
  private View sensorsView;

  private View parentView;

  private View topIconHolderView;

  @UiThread
  public MainScreenFragment_ViewBinding(final MainScreenFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the quoted field if the id is absent from the layout
    // or the view is not of the given type, so a layout mismatch surfaces here rather than as a
    // later null.
    target.mStatus = Utils.findRequiredViewAsType(source, R.id.status, "field 'mStatus'", TextView.class);
    target.mMainValue = Utils.findRequiredViewAsType(source, R.id.dust, "field 'mMainValue'", TextView.class);
    target.mSettingsIcon = Utils.findRequiredViewAsType(source, R.id.settings_icon, "field 'mSettingsIcon'", ModeImageView.class);
    target.mWifi = Utils.findRequiredViewAsType(source, R.id.wifi, "field 'mWifi'", ImageView.class);
    target.mWebRtc = Utils.findRequiredViewAsType(source, R.id.webRtc, "field 'mWebRtc'", ImageView.class);
    target.mPhone = Utils.findRequiredViewAsType(source, R.id.phone, "field 'mPhone'", ImageView.class);
    target.mMainLabel = Utils.findRequiredViewAsType(source, R.id.main_label, "field 'mMainLabel'", TextView.class);
    target.mSubLabel = Utils.findRequiredViewAsType(source, R.id.sub_label, "field 'mSubLabel'", TextView.class);
    target.mSilent = Utils.findRequiredViewAsType(source, R.id.silent, "field 'mSilent'", ImageView.class);
    target.mDotsHolder = Utils.findRequiredViewAsType(source, R.id.dots_holder, "field 'mDotsHolder'", FrameLayout.class);
    target.mNavIcon = Utils.findRequiredViewAsType(source, R.id.nav_icon, "field 'mNavIcon'", ImageView.class);
    // The sensors view is both a field and a click target, so it is fetched once untyped for the
    // listener and cast separately for the field.
    view = Utils.findRequiredView(source, R.id.sensors, "field 'mSensors' and method 'showSensorFragment'");
    target.mSensors = Utils.castView(view, R.id.sensors, "field 'mSensors'", RelativeLayout.class);
    sensorsView = view;
    // The debouncing listener filters rapid repeat clicks, so a quick double tap does not open the
    // sensor screen twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showSensorFragment();
      }
    });
    target.mOffState = Utils.findRequiredViewAsType(source, R.id.offState, "field 'mOffState'", ImageView.class);
    target.mStatusLabel = Utils.findRequiredView(source, R.id.statusLabel, "field 'mStatusLabel'");
    view = Utils.findRequiredView(source, R.id.parent, "method 'showModeFragment'");
    parentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showModeFragment();
      }
    });
    view = Utils.findRequiredView(source, R.id.top_icon_holder, "method 'showInfoDialog'");
    topIconHolderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showInfoDialog();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    MainScreenFragment target = this.target;
    // Copying target into a local and nulling the field first makes a second unbind throw instead
    // of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStatus = null;
    target.mMainValue = null;
    target.mSettingsIcon = null;
    target.mWifi = null;
    target.mWebRtc = null;
    target.mPhone = null;
    target.mMainLabel = null;
    target.mSubLabel = null;
    target.mSilent = null;
    target.mDotsHolder = null;
    target.mNavIcon = null;
    target.mSensors = null;
    target.mOffState = null;
    target.mStatusLabel = null;

    // Removing each listener releases the view's reference to the fragment held by the anonymous
    // class.
    sensorsView.setOnClickListener(null);
    sensorsView = null;
    parentView.setOnClickListener(null);
    parentView = null;
    topIconHolderView.setOnClickListener(null);
    topIconHolderView = null;
  }
}
