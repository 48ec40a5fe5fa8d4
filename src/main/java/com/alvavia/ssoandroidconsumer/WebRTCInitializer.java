package com.alvavia.ssoandroidconsumer;

import android.content.Context;

import org.webrtc.PeerConnectionFactory;

/**
 * Sets up the WebRTC engine once per process, before any SSOListener makes a peer connection.
 */
public class WebRTCInitializer {
    private static final String TAG = WebRTCInitializer.class.getSimpleName();

    public static void initialize(Context context) {
        PeerConnectionFactory.initialize();
        Logger.e(TAG, "WebRTC engine initialized");
    }
}
