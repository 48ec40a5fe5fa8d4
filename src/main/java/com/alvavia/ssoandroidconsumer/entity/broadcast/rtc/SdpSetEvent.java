package com.alvavia.ssoandroidconsumer.entity.broadcast.rtc;

/**
 * A local or remote session description was set on the peer connection with this tag.
 */
public class SdpSetEvent {
    public final String tag;

    public SdpSetEvent(String tag) {
        this.tag = tag;
    }
}
