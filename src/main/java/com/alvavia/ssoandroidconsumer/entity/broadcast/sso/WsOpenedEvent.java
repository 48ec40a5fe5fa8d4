package com.alvavia.ssoandroidconsumer.entity.broadcast.sso;

/**
 * The SSO WebSocket of the client with this tag is open.
 */
public class WsOpenedEvent {
    public final String tag;

    public WsOpenedEvent(String tag) {
        this.tag = tag;
    }
}
