/*
 * Shows a notification screen and toggles a ring effect over the event bus: on when the data step
 * runs, off once its view is destroyed. Tapping the container pops the back stack, but only while
 * the fragment is still attached.
 */
package com.alvavia.purifylcd.fragment;

import butterknife.OnClick;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.events.RingEffect;

import org.greenrobot.eventbus.EventBus;

public class NotifyFragment extends LcdFragment{

    public NotifyFragment() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.notify_layout;
    }

    @Override
    public void getData() {
        EventBus.getDefault().post(new RingEffect().setNotify(true));
    }

    @Override
    public void setListeners() {

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().post(new RingEffect().setNotify(false));
    }

    @OnClick(R.id.container)
    public void onClick() {
        if (isAdded()){
            getFragmentManager().popBackStack();
        }
    }
}
