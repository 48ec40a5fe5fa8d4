package com.alvavia.ssoandroidconsumer.entity.broadcast.rtc;

/**
 * A message arrived on the data channel with this tag.
 */
public class DataChannelMessageEvent {
    public final String tag;
    public final byte[] message;

    public DataChannelMessageEvent(String tag, byte[] message) {
        this.tag = tag;
        this.message = message;
    }
}
