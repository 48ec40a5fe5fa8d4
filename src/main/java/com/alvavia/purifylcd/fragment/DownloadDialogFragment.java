/*
 * Full-screen download progress view. It shows the latest percentage, follows new DownloadProgress
 * events, and pops itself off the back stack when a DownloadInstallError arrives. A RingEffect
 * with download set to true is posted when data loads, and one set to false when the view is
 * destroyed, so the two posts bracket the time this screen is shown.
 */
package com.alvavia.purifylcd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.events.DownloadInstallError;
import com.alvavia.purifylcd.events.RingEffect;
import com.alvavia.purifylcd.events.update.DownloadProgress;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadDialogFragment extends LcdFragment {

    @BindView(R.id.wait)
    TextView mWait;


    @Override
    public int getLayoutId() {
        return R.layout.downloading_layout;
    }

    @Override
    public void getData() {
        // Starts from the last sticky progress on PurifyApp.mCashBus, so text appears before the
        // next event. A stored value of 100 or more, or no stored value, leaves the layout's own
        // text.
        DownloadProgress progress = PurifyApp.mCashBus.getStickyEvent(DownloadProgress.class);
        if (progress != null) {
            if (progress.getProgress() < 100) {
                setProgress(progress);
            }
        }
        EventBus.getDefault().post(new RingEffect().setDownload(true));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void progress(DownloadProgress progress) {
        // Skips events that arrive while the fragment is not added, because getString needs a
        // host.
        if (isAdded()) {
            setProgress(progress);
        }
    }

    /**
     * Priority 1 makes EventBus deliver the error here before any default-priority subscribers on
     * the same posting thread.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void progress(DownloadInstallError error) {
        getFragmentManager().popBackStack();
    }

    private void setProgress(DownloadProgress progress) {
        // Example: progress 42 gives the please_wait text followed by '...42% ', with a trailing
        // space.
        String s = getString(R.string.please_wait) + "..." + progress.getProgress() + "% ";
        mWait.setText(s);
    }

    @Override
    public void setListeners() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().post(new RingEffect().setDownload(false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, rootView);
        return rootView;
    }
}
