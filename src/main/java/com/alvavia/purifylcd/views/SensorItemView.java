/*
 * Tile for one sensor in a list. It shows the sensor's name, unit and value, plus a
 * CircleQualityView of quality dots. A click posts a MainSensorRequest on the default EventBus for
 * the sensor that matches this view's id. Only the one-argument constructor inflates and binds the
 * layout; with the XML constructor the fields stay null and setValue does nothing. For the first
 * minute after the USB offset time the value is hidden, and the dots count down the seconds left
 * instead of showing the sensor status.
 */
package com.alvavia.purifylcd.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alvavia.models.api.requests.MainSensorRequest;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.db.models.SensorItem;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.alvavia.purifylcd.sound.SoundOnClickListener;

import org.greenrobot.eventbus.EventBus;

public class SensorItemView extends FrameLayout {
    @BindView(R.id.name)
    TextView mName;

    @BindView(R.id.value)
    TextView mValue;

    @BindView(R.id.dots)
    CircleQualityView mDots;

    @BindView(R.id.extension)
    TextView mExtension;

    @BindView(R.id.values)
    LinearLayout mValues;

    private Unbinder unbind;

    private Animation anim;

    public SensorItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SensorItemView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.sensor_item_layout, null);
        setBackground(getResources().getDrawable(R.drawable.touch_effect));
        unbind = ButterKnife.bind(this, layout);
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.wiggle);

        addView(layout);
        setOnClickListener(new SoundOnClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // The view id is mapped to a sensor type, so each tile must be given its sensor's
                // id before it can be clicked.
                MainSensorRequest request = new MainSensorRequest(MainSensorRequest.Sensors.getTypeById(SensorItemView.this.getId()));
                request.setSq(-1);
                EventBus.getDefault().post(request);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        super.dispatchDraw(canvas);
    }

    public void setValue(SensorItem item) {
        if(mName != null) {
            mName.setText(item.getName());
            mExtension.setText(item.getExtension());
            mDots.setVisibility(View.VISIBLE);
            long time = System.currentTimeMillis();
            // Milliseconds since the offset time; more than 60000 means the real reading is shown.
            long sub = time - UsbCommandFacade.sLastTimeOffSet;
            boolean minutePassed = sub > 60000L;
            if(!minutePassed) {
                // Integer division happens before the conversion to float. Example: sub 15400
                // gives (60000−15400)/1000 = 44, so 44 of 60 seconds are left on the dial.
                float left = ((60000L - sub) / 1000L);
                mDots.setCurrentTimeLeft((int) left);
                mDots.setMaxTime(60);
                mValue.setText(getContext().getString(R.string.empty_field_no_point));
                // While the value is hidden, -1 is passed as the status and the item's speed is
                // kept.
                mDots.setStatus(-1, item.getSpeed());
            }else {
                mValue.setText(item.getValue());
                mDots.setStatus(item.getStatus(), item.getSpeed());
                mDots.setCurrentTimeLeft(item.getTimeLeft());
                mDots.setMaxTime(item.getMaxTime());
            }
            // mLastValue is set only here and never cleared, so the wiggle plays once, on the
            // first value shown.
            if(mLastValue == null) {
                animateValue();
                mLastValue = item;
            }

        }
    }

    private void animateValue() {
        mValues.startAnimation(anim);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The catch absorbs the exception a second unbind throws, for example if the view is
        // detached twice.
        try {
            if(unbind != null) {
                unbind.unbind();
            }
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private SensorItem mLastValue;
}
