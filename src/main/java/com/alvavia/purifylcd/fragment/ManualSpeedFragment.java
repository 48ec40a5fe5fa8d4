/*
 * Shows a percent seek bar for a manual fan speed and sends the chosen speed as a ModeRequest on
 * the default EventBus. User drags flow through postMotorSpeed into a 200 ms debounced stream that
 * posts the shared request from an IO thread. Speed reports arriving through onMotorSpeed go
 * through a 600 ms debounced stream that updates the bar on the main thread, but only when the
 * user has not touched it for two seconds. The select button sends the current value and closes
 * this screen along with the one beneath it.
 */
package com.alvavia.purifylcd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.alvavia.purifylcd.sound.SoundOnClickListener;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

@EFragment
public class ManualSpeedFragment extends LcdFragment {

    @BindView(R.id.line)
    SeekBar mSeekBar;
    @BindView(R.id.percent)
    TextView mPercent;
    @BindView(R.id.select)
    View mChange;
    @BindView(R.id.back)
    View mBack;
    @BindView(R.id.parent)
    FrameLayout mParent;
    /**
     * subject carries incoming speed reports to the bar, and postSubject carries user choices out
     * to the bus; both are created lazily on first use.
     */
    private PublishSubject<Byte> subject,postSubject;
    private Subscription progressSubscriber;
    /**
     * One request is reused for every post, with sq fixed at -1; only fs and r change per send.
     */
    private ModeRequest request;
    /**
     * Holds the last speed handed on and is shared by postMotorSpeed and postSpeed to skip
     * repeats; -1 lets the first value through.
     */
    private int mLastValue = -1;

    private ModeRequest.Mode mMode;
    private int mValue;
    /**
     * Wall-clock time of the last user drag, used to hold off incoming reports for 2000 ms.
     */
    private long mLastTimeChangedFromUser;

    @Override
    public int getLayoutId() {
        return R.layout.manual_speed_layout;
    }

    @Override
    public void getData() {
        // Seeds the screen from the sticky ModeRequest already on the app's bus; a null event is
        // ignored by onMotorSpeed.
        onMotorSpeed(PurifyApp.mCashBus.getStickyEvent(ModeRequest.class));
        mSeekBar.setBackgroundDrawable(null);
        request = new ModeRequest(ModeRequest.Mode.MANUAL, (byte) 0);
        request.setSq(-1);
        mSeekBar.setMax(100);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress below 1 is shown and sent as 1, so the effective range is 1 to 100.
                    if (progress < 1)
                        progress = 1;
                    mLastTimeChangedFromUser = System.currentTimeMillis();
                    mBack.setVisibility(View.GONE);
                    mPercent.setText(MessageFormat.format("{0}%", progress));

                    postMotorSpeed(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Background
    protected synchronized void postMotorSpeed(int value) {
        mValue = value;
        // Repeated values, such as several callbacks at the same position, are dropped before they
        // reach the debounce.
        if (mLastValue != mValue) {
            mLastValue = mValue;
            postProgress((byte) mValue);

        }
    }

    private synchronized void postSpeed(int value) {
        // Skipped when value equals the last one handed on, because the drag path has already
        // passed that speed to the debounced stream.
        if (mLastValue != value) {
            mLastValue = value;
            request.setFs((byte) value);
            request.setR(null);
            EventBus.getDefault().post(request);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMotorSpeed(ModeRequest modeRequest) {
        if (modeRequest != null) {
            mMode = modeRequest.getM();
            // A request without a mode falls back to the activity's current mode, and a mode
            // without a speed falls back to the last speed reported over USB.
            if (mMode == null)
                mMode = MainActivity.mCurrentMode;
            Byte fs = mMode.getFs();
            if (fs == null) {
                fs = UsbCommandFacade.sCurrentSpeed;
            }
            if (mPercent != null) {
                // The label and bar are set directly only while the label is still empty, which is
                // the first report after the view is built; later reports go through the debounce
                // in setProgress.
                if (mPercent.getText().toString().trim().equals("")) {
                    mPercent.setText(MessageFormat.format("{0}%", fs));
                    mSeekBar.setProgress(fs);
                }
            }
            setProgress(fs);
            mSeekBar.setVisibility(View.VISIBLE);
        }

    }

    private void setProgress(final byte fs) {
        if (subject == null) {
            subject = PublishSubject.create();
            // Reports are debounced by 600 ms and applied only if the last drag was at least 2000
            // ms ago and the bar is not pressed. For example, with a drag at t = 0, a report at
            // 1000 ms fires at 1600 ms and is discarded, while a report at 1500 ms fires at 2100
            // ms and is shown.
            progressSubscriber = subject.debounce(600, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Byte>() {
                @Override
                public void call(Byte number) {
                    if (System.currentTimeMillis() - mLastTimeChangedFromUser >= 2000)
                        if (mSeekBar != null && !mSeekBar.isPressed()) {
                            mPercent.setText(MessageFormat.format("{0}%", number));
                            mSeekBar.setProgress(number);
                        }
                }
            });
        }
        subject.onNext(fs);
    }

    private void postProgress(final byte fs) {
       if (postSubject == null) {
            postSubject = PublishSubject.create();
            // Only the last value before a 200 ms quiet gap is posted, so dragging through 40, 41
            // and 42 within 200 ms sends just 42.
            postSubject.debounce(200, TimeUnit.MILLISECONDS).observeOn(Schedulers.io()).subscribe(new Action1<Byte>() {
                @Override
                public void call(Byte number) {
                    request.setFs(number);
                    request.setR(null);
                    EventBus.getDefault().post(request);
                }
            });
        }
        postSubject.onNext(fs);
    }

    @Override
    public void setListeners() {
        mChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurifyApp.playAccept();
                postSpeed(getProgress());
                goBack();
            }
        });
        mBack.setOnClickListener(new SoundOnClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                getFragmentManager().popBackStack();
            }
        });
        // An empty listener makes the background clickable, so taps on it are consumed instead of
        // reaching views underneath.
        mParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Pops two back-stack entries, which removes this screen and the one it was opened from.
     */
    private void goBack() {
        getFragmentManager().popBackStack();
        getFragmentManager().popBackStack();
    }

    private int getProgress() {
        int result = mSeekBar.getProgress();
        if (result < 1)
            result = 1;
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    private void unRegister(){
        if (progressSubscriber != null && !progressSubscriber.isUnsubscribed())
            progressSubscriber.unsubscribe();
        // A new view subscribes afresh in setProgress.
        subject = null;

    }

    @Override
    public void onDestroyView() {
        unRegister();
        super.onDestroyView();
    }
}
