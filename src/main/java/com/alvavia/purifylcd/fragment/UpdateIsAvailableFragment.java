/*
 * Offers an available update with two buttons. Back plays the click listener's handling and pops
 * the back stack. Select plays the accept sound, posts an UpdateRequest with sq -1 and ua true on
 * the default EventBus, unregisters this fragment and pops the back stack. While the fragment is
 * registered, any UpdateRequest delivered to it also closes the screen if it is still attached.
 */
package com.alvavia.purifylcd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alvavia.models.api.requests.UpdateRequest;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.sound.SoundOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UpdateIsAvailableFragment extends LcdFragment{

    @BindView(R.id.select)
    FrameLayout mSelect;
    @BindView(R.id.back)
    FrameLayout mBack;
    @BindView(R.id.container)
    FrameLayout mContainer;

    @Override
    public int getLayoutId() {
        return R.layout.update_is_available_layout;
    }

    @Override
    public void getData() {

    }

    @Override
    public void setListeners() {
        mBack.setOnClickListener(new SoundOnClickListener(){
            @Override
            public void onClick(View view) {
                super.onClick(view);
                goBack();
            }
        });

        mSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PurifyApp.playAccept();
                UpdateRequest r = new UpdateRequest();
                r.setSq(-1);
                r.setUa(true);
                EventBus.getDefault().post(r);
                // Unregistering stops later UpdateRequest events from reaching onRequestCalled
                // once this screen is leaving.
                EventBus.getDefault().unregister(UpdateIsAvailableFragment.this);
                goBack();
            }
        });
    }

    @Subscribe
    public void onRequestCalled(UpdateRequest r){
        // The isAdded check keeps a detached fragment from popping the back stack.
        if(isAdded()){
            goBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, v);
        return v;
    }

    private void goBack(){
        getFragmentManager().popBackStack();
    }
}
