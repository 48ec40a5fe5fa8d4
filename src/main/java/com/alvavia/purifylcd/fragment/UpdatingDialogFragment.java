/*
 * Shows a waiting message whose text travels in the arguments Bundle under the class's simple
 * name: newInstance stores it, getData copies it into the bound TextView, and changeMessage
 * rewrites it. getLayoutId supplies the layout, and onCreateView binds the views with ButterKnife
 * on the root the superclass returns. getData posts a RingEffect with update true on the default
 * EventBus, and onDestroyView posts one with update false, so the two events bracket the time this
 * fragment's view exists.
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

public class UpdatingDialogFragment extends LcdFragment {
    @BindView(R.id.wait) TextView mWait;
    @BindView(R.id.container) FrameLayout mContainer;

    Unbinder unbinder;

    @Override
    public int getLayoutId() {
        return R.layout.updating_layout;
    }

    @Override
    public void getData() {
        // Needs the fragment to be built through newInstance, since getArguments returns null when
        // no arguments were set.
        String message = getArguments().getString(UpdatingDialogFragment.class.getSimpleName());
        if (message != null) {
            mWait.setText(message);
        }

        EventBus.getDefault().post(new RingEffect().setUpdate(true));
    }

    public void changeMessage(String message) {
        // Writing into the arguments keeps the text for getData if the view is not built yet. The
        // view is set directly only while it is bound.
        getArguments().putString(UpdatingDialogFragment.class.getSimpleName(), message);
        if (mWait != null) {
            mWait.setText(getArguments().getString(UpdatingDialogFragment.class.getSimpleName()));
        }
    }

    @Override
    public void setListeners() {

    }

    public static UpdatingDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(UpdatingDialogFragment.class.getSimpleName(), message);
        UpdatingDialogFragment fragment = new UpdatingDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().post(new RingEffect().setUpdate(false));
        // Releases the binding made in onCreateView.
        unbinder.unbind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, root);
        return root;
    }


}
