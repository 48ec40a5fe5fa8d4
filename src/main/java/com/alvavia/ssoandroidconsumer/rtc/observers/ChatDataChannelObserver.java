/*
 * Turns WebRTC data-channel callbacks into EventBus events that carry the tag given at
 * construction, so subscribers can tell channels apart. State changes post only the tag, and each
 * incoming message posts its bytes.
 */
package com.alvavia.ssoandroidconsumer.rtc.observers;

import android.util.Log;

import com.alvavia.ssoandroidconsumer.Logger;
import com.alvavia.ssoandroidconsumer.entity.broadcast.rtc.DataChannelMessageEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.rtc.DataChannelStateChangeEvent;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.DataChannel;

public class ChatDataChannelObserver implements DataChannel.Observer {
    private static final String CLASS_TAG = ChatDataChannelObserver.class.getSimpleName();

    public final String tag;

    public ChatDataChannelObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
        Log.d(CLASS_TAG, "onBufferedAmountChange [" + this.tag + "]: " + previousAmount);
    }

    @Override
    public void onStateChange() {
        Logger.e(CLASS_TAG, "DataChannel: onStateChange for " + this.tag);
        EventBus.getDefault().post(new DataChannelStateChangeEvent(this.tag));
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // ByteBuffer -> byte[]
        byte[] message = new byte[buffer.data.limit()];
        // Copies from the buffer's current position into an array sized by limit(), which takes
        // the whole payload when the position is 0.
        buffer.data.get(message);
        // new String uses the platform default charset, UTF-8 on Android.
        Logger.e(CLASS_TAG, "onMessage for DataChannel '" + this.tag + "': '" + new String(message) + "'");
        EventBus.getDefault().post(new DataChannelMessageEvent(this.tag, message));
    }
}
