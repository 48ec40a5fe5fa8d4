/*
 * Shows a clock whose hour, minute, AM/PM marker, weekday, day and month text views are filled by
 * a self-rescheduling ticker on the view's Handler. The ticker starts when the view is attached to
 * a window. On detach, pending posts are removed and a stop flag is set, so any run already queued
 * returns at once. Attaching also registers with the default EventBus, whose display-change events
 * switch between the 24-hour and 12-hour formats, and the new format appears on the next tick.
 */
package com.alvavia.purifylcd.views;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alvavia.models.api.requests.ValueDisplayChangeRequest;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;

import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WatchFace extends FrameLayout {
  /**
   * The ticker splits this output by taking the first two characters as the marker, so "PM3:07"
   * gives "PM", "3" and "07".
   */
  private static final String TWELVE_HOUR_FORMAT = "aah:mm";
  private static final String TWENTY_FOUR_HOUR_FORMAT = "k:mm";
  private static final CharSequence EEEE = "EEEE";
  private static final CharSequence MMM = "MMM";
  private static final CharSequence DD = "dd";
  private static final String STRING_FORMAT = "%s ";
  @BindView(R.id.am) TextView mAm;
  @BindView(R.id.time_begin) TextView mTimeBegin;
  @BindView(R.id.time_end) TextView mTimeEnd;
  @BindView(R.id.day) TextView mDay;
  @BindView(R.id.week) TextView mWeek;
  @BindView(R.id.month) TextView mMonth;
  Calendar mCalendar;
  String mFormat;
  /** Handler that reposts the ticker at the start of every second. */
  private Handler mHandler = new Handler();
  private Runnable mTicker;
  private boolean mTickerStopped = false;
  /**
   * getDate reuses this array on every tick, so its contents are overwritten each second.
   */
  CharSequence result[] = new String[3];

  public WatchFace(Context context, AttributeSet attrs) {
    super(context, attrs);
    initClock();
  }

  private void initClock() {
    // The layout is inflated with no parent and then added, so its views sit inside this
    // FrameLayout and are bound from the inflated view.
    final View inflaterView = LayoutInflater.from(getContext()).inflate(getLayout(), null);
    ButterKnife.bind(this, inflaterView);
    addView(inflaterView);

    if (mCalendar == null) {
      mCalendar = Calendar.getInstance();
    }
    setFormat();
  }

  private CharSequence[] getDate() {
    Date day = new Date();
    result[0] = DateFormat.format(EEEE, day);
    result[1] = DateFormat.format(MMM, day);
    result[2] = DateFormat.format(DD, day);
    return result;
  }

  protected int getLayout() {
    return R.layout.minute_hour_view_layout;
  }

  @Override protected void onAttachedToWindow() {
    mTickerStopped = false;
    super.onAttachedToWindow();
    EventBus.getDefault().register(this);

    mTicker = new Runnable() {
      public void run() {
        if (mTickerStopped) return;
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        CharSequence time = DateFormat.format(mFormat, mCalendar);
        CharSequence[] date = getDate();
        mDay.setText(String.format(STRING_FORMAT, date[2]));
        mWeek.setText(String.format(STRING_FORMAT, date[0]));
        mMonth.setText(date[1]);

        if (mFormat.equals(TWELVE_HOUR_FORMAT)) {
          mAm.setVisibility(View.VISIBLE);
          mAm.setText(time.subSequence(0, 2));
          mTimeBegin.setText(time.subSequence(2, time.length() - 3));
          mTimeEnd.setText(time.subSequence(time.length() - 2, time.length()));
        } else {
          mAm.setVisibility(View.GONE);
          // The minutes are always the last two characters, with the colon just before them: for
          // "14:05" the start is (0, 2) = "14" and the end is (3, 5) = "05".
          mTimeBegin.setText(time.subSequence(0, time.length() - 3));
          mTimeEnd.setText(time.subSequence(time.length() - 2, time.length()));
        }

        invalidate();

        long now = SystemClock.uptimeMillis();
        // Aligns the next run to the next whole second of uptime, the clock postAtTime uses: now
        // 12345 gives 12345 + 655 = 13000, and an exact 12000 waits a full second to 13000.
        long next = now + (1000 - now % 1000);
        mHandler.postAtTime(mTicker, next);
      }
    };
    mTicker.run();
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    mHandler.removeCallbacksAndMessages(null);
    mTickerStopped = true;
    EventBus.getDefault().unregister(this);
  }

  private boolean get24HourMode() {
    // 24-hour mode is used whenever imperial measurement is not selected.
    return !PurifyApp.isImperialMeasureSelected();
  }

  private void setFormat() {
    boolean is24Mode = get24HourMode();
    if (is24Mode) {
      mFormat = TWENTY_FOUR_HOUR_FORMAT;
    } else {
      mFormat = TWELVE_HOUR_FORMAT;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onValueDisplayChange(final ValueDisplayChangeRequest displayChangeRequest) {
    setFormat();
  }
}
