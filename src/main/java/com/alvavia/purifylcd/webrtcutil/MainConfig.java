package com.alvavia.purifylcd.webrtcutil;

public class MainConfig {
  public static final String SSO_WS_URI = "http://device.example/ws/";
  public static final String SSO_WS_URI_WS = "ws://device.example/ws/";

  public static final String GOOGLE_STUN_SERVER = "stun:stun.l.google.com:19302";

  /**
   * The SSO WebSocket base: SSO_WS_URI_WS, or the one the system property sso.ws names (e.g. a
   * local stand-in).
   */
  public static String ssoWsUri() {
    return System.getProperty("sso.ws", SSO_WS_URI_WS);
  }
}
