/*
 * Relays SDP results to EventBus with the construction tag. A created description posts a debug
 * text event and a SessionDescriptionEvent, and a successful set posts SdpSetEvent. Both failure
 * callbacks only log, so no event reaches subscribers for them.
 */
package com.alvavia.ssoandroidconsumer.rtc.observers;

import android.util.Log;

import com.alvavia.ssoandroidconsumer.entity.broadcast.ChatDebugOutputEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.rtc.SdpSetEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.rtc.SessionDescriptionEvent;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class ChatSdpObserver implements SdpObserver {
    private static final String TAG = ChatSdpObserver.class.getSimpleName();

    public final String tag;

    public ChatSdpObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        EventBus.getDefault().post(new ChatDebugOutputEvent("Created a sessionDescription for [\'" + tag + "\']: \'" + sessionDescription.description + "\'"));
        // Pairs the description with the tag so subscribers can tell which exchange produced it.
        EventBus.getDefault().post(new SessionDescriptionEvent(sessionDescription, tag));
    }

    @Override
    public void onSetSuccess() {
        Log.e(TAG, "onSetSuccess() for [" + tag + "]");
        EventBus.getDefault().post(new SdpSetEvent(tag));
    }

    @Override
    public void onCreateFailure(String s) {
        Log.e(TAG, "onCreateFailure() [" + tag + "] " + s);
    }

    @Override
    public void onSetFailure(String s) {
        Log.e(TAG, "onSetFailure() [" + tag + "] " + s);
    }
}
