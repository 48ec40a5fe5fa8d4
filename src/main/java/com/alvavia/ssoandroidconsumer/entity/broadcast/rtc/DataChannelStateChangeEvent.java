package com.alvavia.ssoandroidconsumer.entity.broadcast.rtc;

/**
 * The state of the data channel with this tag changed; read the new state from the channel.
 */
public class DataChannelStateChangeEvent {
    public final String tag;

    public DataChannelStateChangeEvent(String tag) {
        this.tag = tag;
    }
}
