/*
 * Shows the main sensor reading and its two labels in a screen-saver view. The view inflates a
 * layout and binds its three text views with ButterKnife. While attached to a window it is
 * registered on the default EventBus. Both handlers are sticky and run on the main thread, so
 * registering delivers the last posted value and label events at once and each later one as it
 * arrives. The value is replaced by a placeholder while the device mode is OFF, or until a minute
 * has passed since the offset time kept by the USB command facade.
 */
package com.alvavia.purifylcd.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.events.MainSensorLabelEvent;
import com.alvavia.purifylcd.events.MainSensorValueEvent;
import com.alvavia.purifylcd.facade.UsbCommandFacade;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainSensorScreenSaver extends FrameLayout {

    @BindView(R.id.value)
    TextView mValue;

    @BindView(R.id.main_label)
    TextView mMainLabel;

    @BindView(R.id.sub_label)
    TextView mSubLabel;

    public MainSensorScreenSaver(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is inflated with no parent and then added as the only child, so its root's
        // XML layout params are not applied by this container.
        View layout = inflater.inflate(getLayout(), null);
        ButterKnife.bind(this, layout);
        addView(layout);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMainSensorChange(MainSensorValueEvent value) {
        long time = System.currentTimeMillis();
        // Worked example: offset at 10:00:00.000 and now 10:00:59.000 gives 59000, which is not
        // above 60000, so the placeholder shows. A difference of exactly 60000 also still shows
        // the placeholder.
        boolean minutePassed = (time - UsbCommandFacade.sLastTimeOffSet) > 60000L;
        if(MainActivity.mCurrentMode != ModeRequest.Mode.OFF && minutePassed) {
            mValue.setText(value.getValue());
        } else {
            mValue.setText(getContext().getString(R.string.empty_field_no_point));
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMainSensorLabelChange(MainSensorLabelEvent labelEvent) {
        mMainLabel.setText(labelEvent.getMainLabel());
        mSubLabel.setText(labelEvent.getSubLabel());
    }

    /**
     * Called from init during construction, so an override must return a layout with the same
     * three ids and must not rely on its own subclass fields.
     */
    protected int getLayout() {
        return R.layout.main_sensor_screen_saver_layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attachment, so events are delivered only while the view is on
        // screen; sticky delivery covers anything posted before.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

}
