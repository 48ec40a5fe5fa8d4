/*
 * Shows the update-finished screen and switches the ring effect into update mode for as long as
 * the view exists. getData posts a RingEffect with update set, and onDestroyView posts one with
 * update cleared, so the two posts pair up around the view's lifetime.
 */
package com.alvavia.purifylcd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.events.RingEffect;

import org.greenrobot.eventbus.EventBus;

public class UpdateDoneFragment extends LcdFragment {
    @BindView(R.id.wait)
    TextView mWait;

    Unbinder unbinder;

    @BindView(R.id.container)
    FrameLayout mContainer;

    @Override
    public int getLayoutId() {
        return R.layout.update_done_layout;
    }

    @Override
    public void getData() {
        EventBus.getDefault().post(new RingEffect()
                .setUpdate(true));
    }

    @Override
    public void setListeners() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().post(new RingEffect().setUpdate(false));
        // The unbinder is set in onCreateView, which must have run before this.
        unbinder.unbind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }
}
