/*
 * Error screen that shows a message passed in through its arguments and closes when its container
 * is tapped, by popping the back stack. Its visible time is bracketed by RingEffect error posts:
 * true in getData and false in onDestroyView.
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

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.events.RingEffect;

import org.greenrobot.eventbus.EventBus;

public class ErrorDialogFragment extends LcdFragment {

    @BindView(R.id.container)
    FrameLayout mContainer;

    @BindView(R.id.error)
    TextView mError;

    @BindView(R.id.subError)
    TextView mSubError;


    /**
     * Stores the message under the class's simple name, the same key that getData and changeError
     * read, so the message is kept with the fragment's arguments.
     */
    public static ErrorDialogFragment newInstance(String error) {
        Bundle args = new Bundle();
        args.putString(ErrorDialogFragment.class.getSimpleName(), error);
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.error_layout;
    }


    @Override
    public void getData() {
        mError.setText(getArguments().getString(ErrorDialogFragment.class.getSimpleName()));
        EventBus.getDefault().post(new RingEffect().setError(true));
    }

    /**
     * Writes the new message into the arguments first, so a later getData shows it even if there
     * is no view yet. The text view is updated at once only while the fragment is added.
     */
    public void changeError(String error) {
        getArguments().putString(ErrorDialogFragment.class.getSimpleName(), error);
        if (isAdded()) {
            mError.setText(getArguments().getString(ErrorDialogFragment.class.getSimpleName()));
        }
    }

    @Override
    public void setListeners() {
        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isAdded check prevents popping once the fragment is detached and has no
                // fragment manager.
                if (isAdded()) {
                    getFragmentManager().popBackStack();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().post(new RingEffect().setError(false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, rootView);
        return rootView;
    }
}
