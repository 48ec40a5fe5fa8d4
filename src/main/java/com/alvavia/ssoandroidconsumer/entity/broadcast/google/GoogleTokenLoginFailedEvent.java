package com.alvavia.ssoandroidconsumer.entity.broadcast.google;

/**
 * The SSO login with a Google token could not reach the server.
 */
public class GoogleTokenLoginFailedEvent {
}
