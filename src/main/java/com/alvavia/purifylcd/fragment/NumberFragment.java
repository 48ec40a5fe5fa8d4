/*
 * Displays a randomly generated eight-digit key, one styled box per digit, and checks keys sent in
 * by KeyEnteredRequest events against it. A match dismisses the screen and echoes the request back
 * as the reply. A miss replies with an error code and blocks further attempts for as many seconds
 * as there have been misses so far. While blocked, each incoming request gets a too-many-tries
 * error instead of being checked. Key state is changed on the main thread, through the main-thread
 * subscriber and a handler on the main looper.
 */
package com.alvavia.purifylcd.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.badoo.mobile.util.WeakHandler;
import com.alvavia.models.api.requests.KeyEnteredRequest;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.purifylcd.BuildConfig;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.sound.SoundOnClickListener;

import java.security.SecureRandom;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NumberFragment extends LcdFragment {
    private static final int WRONG_KEY = 2;
    private static final int TO_MANY_TRIES_ERROR = 3;
    @BindView(R.id.number_layout)
    LinearLayout mNumberLayout;
    @BindView(R.id.change)
    TextView mClose;
    @BindView(R.id.container)
    FrameLayout mContainer;
    /**
     * Zero until getData runs, and a key of 0 is never accepted.
     */
    private int mRandomKey;
    /**
     * Misses since the last correct key; each one lengthens the lockout by a second.
     */
    private int mWrongTries;
    /**
     * False during a lockout, set back to true by mKeyRunner when the delay ends.
     */
    private boolean mRequestReadyToReceive = true;
    private WeakHandler mKeyHandler = new WeakHandler(Looper.getMainLooper());

    public NumberFragment() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.generated_number_layout;
    }

    @Override
    public void getData() {
        mNumberLayout.removeAllViews();
        // Replaces any previous key and its digit boxes, so a repeated call shows only the new
        // key.
        mRandomKey = genRandomNumber();
        String stringKey = String.valueOf(mRandomKey);
        for (int i = 0; i < stringKey.length(); i++) {
            mNumberLayout.addView(getTextView(String.valueOf(stringKey.charAt(i))));
        }
    }

    /**
     * Returns null when the fragment is detached, because the context and resources are needed to
     * build and style the box.
     */
    private View getTextView(String c) {
        TextView textView = null;
        if (isAdded()){
        textView = new TextView(getActivity());
        textView.setBackground(getResources().getDrawable(R.drawable.round_rectangle));
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setWidth(getResources().getDimensionPixelSize(R.dimen.number_width));
        textView.setHeight(getResources().getDimensionPixelSize(R.dimen.number_height));
        textView.setText(c);
    }
        return textView;
    }

    public int genRandomNumber() {
        if(BuildConfig.DEBUG){
            return 33333333;
        }
        Random r = new SecureRandom();
        // The first factor is 1..9 times ten million and the remainder is 0..9,999,999, so the key
        // always lies in 10,000,000..99,999,999, eight digits; e.g. draws 3 and 1234567 give
        // 41,234,567. Debug builds return a fixed key instead.
        return ((1 + r.nextInt(9)) * 10000000 + r.nextInt(10000000));
    }

    @Override
    public void setListeners() {
        mClose.setOnClickListener(new SoundOnClickListener(){
            @Override
            public void onClick(View v) {
                super.onClick(v);
                OnDismiss();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyEnteredRequest(KeyEnteredRequest request) {
        if (!request.isResponseType()) { // this is for Incoming request.
            if (!mRequestReadyToReceive) {
                request.setRmsg("To many tries, will accept after " + mWrongTries + " sUpTimeSeconds", TO_MANY_TRIES_ERROR);
                MainActivity.postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
                return;
            }

            if (mRandomKey != 0 && ((request.getK() == mRandomKey))) {
                mWrongTries = 0;
                mRequestReadyToReceive = true;
                OnDismiss();
                MainActivity.postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
            } else {
                mWrongTries++;
                // The third miss in a row, for example, blocks requests for 3000 ms.
                keyRequestTimer(mWrongTries * 1000);
                request.setRmsg("Wrong Key", WRONG_KEY);
                MainActivity.postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
                return;
            }
        }
    }

    private void keyRequestTimer(int time) {
        mRequestReadyToReceive = false;
        // Removing any pending re-enable first keeps only one timer, so the new delay replaces an
        // earlier one.
        mKeyHandler.removeCallbacks(mKeyRunner);
        mKeyHandler.postDelayed(mKeyRunner, time);
    }

    private Runnable mKeyRunner = new Runnable() {
        @Override
        public void run() {
            mRequestReadyToReceive = true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, v);
        return v;
    }

    @OnClick(R.id.container)
    public void OnDismiss() {
        if (isAdded()){
            getFragmentManager().popBackStack();
        }
    }
}
