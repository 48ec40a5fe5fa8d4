package com.alvavia.ssoandroidconsumer.entity.broadcast.rtc;

import org.webrtc.SessionDescription;

/**
 * The peer connection with this tag created a session description (offer or answer).
 */
public class SessionDescriptionEvent {
    public final SessionDescription sessionDescription;
    public final String tag;

    public SessionDescriptionEvent(SessionDescription sessionDescription, String tag) {
        this.sessionDescription = sessionDescription;
        this.tag = tag;
    }
}
