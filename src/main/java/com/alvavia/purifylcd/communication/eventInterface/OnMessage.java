package com.alvavia.purifylcd.communication.eventInterface;

import com.crashlytics.android.Crashlytics;
import com.alvavia.models.api.response.ApiResponseWrapper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listener of API messages.
 */
public abstract class OnMessage {

    /**
     * @param msg recived api message.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessage(ApiResponseWrapper msg) {
        // Runs on an EventBus background thread. Exceptions from write are logged to Crashlytics
        // instead of reaching the bus.
        try {
            writeWithLog(msg);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * @param object recived api message.
     */
    private synchronized void writeWithLog(ApiResponseWrapper object) {
        // Synchronized, so calls to write on one listener never overlap even though each event
        // arrives on its own thread.
        write(object);
    }

    /**
     * @param msg api message.
     */
    protected abstract void write(ApiResponseWrapper msg);
}
