/*
 * Shows the get-app layout and pops the back stack when its container is tapped.
 */
package com.alvavia.purifylcd.fragment;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.sound.SoundOnClickListener;

/**
 * Asks the user to install the phone app. A tap anywhere closes it.
 */
public class GetAppDialogFragment extends LcdFragment {

    @BindView(R.id.container)
    FrameLayout mContainer;

    @Override
    public int getLayoutId() {
        return R.layout.get_app_layout;
    }

    /**
     * Left empty: the screen reads no data.
     */
    @Override
    public void getData() {

    }

    @Override
    public void setListeners() {
        mContainer.setOnClickListener(new SoundOnClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // A tap can arrive after the fragment has been removed, when getFragmentManager()
                // would give null; the check skips the pop then.
                if (isAdded()) {
                    getFragmentManager().popBackStack();
                }
            }
        });
    }
}
