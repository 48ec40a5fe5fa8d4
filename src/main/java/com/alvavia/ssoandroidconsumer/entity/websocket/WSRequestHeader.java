package com.alvavia.ssoandroidconsumer.entity.websocket;

/**
 * Header of every BinaryMessage on the SSO WebSocket: {"type":"request","requestId":N} for a
 * message that starts an exchange, {"type":"response","requestId":N} for a reply to the request
 * with that id.
 */
public class WSRequestHeader {
    public String type;
    public int requestId;

    public WSRequestHeader(int requestId, String replyTo) {
        this.requestId = requestId;
        this.type = (replyTo != null) ? replyTo : "request";
    }
}
