/*
 * Carries the exception that made the SSO WebSocket fail.
 */
package com.alvavia.ssoandroidconsumer.entity.broadcast.sso;

/**
 * The SSO WebSocket failed.
 */
public class WsFailureEvent {
    public final Exception exception;

    public WsFailureEvent(Exception exception) {
        this.exception = exception;
    }
}
