package com.alvavia.purifylcd.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Base of every screen. Inflates getLayoutId() and binds it, then, once the subclass has bound its
 * own views, calls getData() and setListeners() and registers the screen on the default EventBus.
 * The registration ends in onDestroyView.
 */
public abstract class LcdFragment extends Fragment {

    public abstract int getLayoutId();

    /**
     * Fills the views. Runs after onCreateView, so the bound fields are set.
     */
    public abstract void getData();

    public abstract void setListeners();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Binds the fields and click handlers even for screens that never call bind themselves.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getData();
        setListeners();
        // Registered last: sticky events are delivered at once and their handlers use the views.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // A screen without any @Subscribe method has nothing to receive.
        }
    }

    @Override
    public void onDestroyView() {
        // A screen may already have unregistered itself.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }
}
