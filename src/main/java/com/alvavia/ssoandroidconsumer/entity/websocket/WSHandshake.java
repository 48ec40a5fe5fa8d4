package com.alvavia.ssoandroidconsumer.entity.websocket;

/**
 * First message a device sends on a new SSO WebSocket: {"action":"handshake"}.
 */
public class WSHandshake {
    public final String action;

    public WSHandshake() {
        this.action = "handshake";
    }
}
