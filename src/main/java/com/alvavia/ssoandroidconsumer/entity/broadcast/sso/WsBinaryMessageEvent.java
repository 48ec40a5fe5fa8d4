package com.alvavia.ssoandroidconsumer.entity.broadcast.sso;

/**
 * A binary frame (a BinaryMessage) arrived on the SSO WebSocket of the client with this tag.
 */
public class WsBinaryMessageEvent {
    public final byte[] bytes;
    public final String tag;

    public WsBinaryMessageEvent(byte[] bytes, String tag) {
        this.bytes = bytes;
        this.tag = tag;
    }
}
