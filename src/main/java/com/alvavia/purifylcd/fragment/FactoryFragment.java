/*
 * Shows the hold-to-reset layout and closes itself when its parent view is clicked. It loads no
 * data and sets no listeners of its own.
 */
package com.alvavia.purifylcd.fragment;

import butterknife.OnClick;

import com.alvavia.purifylcd.R;

public class FactoryFragment extends LcdFragment {

    @Override
    public int getLayoutId() {
        return R.layout.hold_to_reset_layout;
    }

    @Override
    public void getData() {

    }

    @Override
    public void setListeners() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @OnClick(R.id.parent)
    public void onClick() {
        // Pops the back stack only while the fragment is added, because a detached fragment has no
        // fragment manager.
        if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }
}
