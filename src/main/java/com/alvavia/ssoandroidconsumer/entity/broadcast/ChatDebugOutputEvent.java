package com.alvavia.ssoandroidconsumer.entity.broadcast;

/**
 * Text for the debug output of the SSO/WebRTC exchange.
 */
public class ChatDebugOutputEvent {
    public final String content;

    public ChatDebugOutputEvent(String content) {
        this.content = content;
    }
}
