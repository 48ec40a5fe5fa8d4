/*
 * Shows a label made of the static UsbCommandFacade.sCurrentM3Counter followed by " m" and a small
 * raised "3", and refreshes it once a second. init inflates the layout from getLayout, binds
 * mValue, draws the label once, then starts a Runnable that reposts itself on the Handler.
 * Detaching removes every pending callback, which stops the loop, and attaching starts it again.
 */
package com.alvavia.purifylcd.views;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.facade.UsbCommandFacade;

public class AirPurifiedScreenSaver extends FrameLayout {

    private static final long ONE_SECOND = 1000;
    @BindView(R.id.value)
    TextView mValue;
    final Handler handler = new Handler();
    private SpannableStringBuilder cs;

    public AirPurifiedScreenSaver(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        // The unit suffix is built only once and appended on each refresh; both spans cover index
        // 0 to 1, which is the single "3".
        cs = new SpannableStringBuilder("3");
        cs.setSpan(new SuperscriptSpan(), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs.setSpan(new RelativeSizeSpan(0.55f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        View view = LayoutInflater.from(getContext()).inflate(getLayout(), null);
        ButterKnife.bind(this, view);
        addView(view);
        setLabel();
        setTimer();
    }

    private void setTimer() {
        // A single post keeps refreshing for as long as the view exists, because each run
        // schedules itself again one second later; only removeCallbacksAndMessages ends it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setLabel();
                handler.postDelayed(this, ONE_SECOND);
            }
        }, ONE_SECOND);
    }

    private void setLabel() {

        // A new builder is made on every tick, because appending to the old one would keep adding
        // text; the counter is read fresh each time.
        SpannableStringBuilder main = new SpannableStringBuilder(UsbCommandFacade.sCurrentM3Counter + " m");
        main.append(cs);

        mValue.setText(main);
    }

    /**
     * Subclasses can return another layout, but it must still hold a TextView with id value,
     * because init binds mValue from it.
     */
    protected int getLayout() {
        return R.layout.air_purified_screen_saver_layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach removed the timer, so it is started again; a pending one is replaced.
        handler.removeCallbacksAndMessages(null);
        setTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        handler.removeCallbacksAndMessages(null);
    }
}
