package com.alvavia.ssoandroidconsumer.entity.broadcast.sso;

/**
 * A text frame arrived on the SSO WebSocket.
 */
public class WsTextMessageEvent {
    public final String string;

    public WsTextMessageEvent(String string) {
        this.string = string;
    }
}
