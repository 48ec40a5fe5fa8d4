package com.alvavia.purifylcd.webrtcutil;

public class MainConfig {
  public static final String SSO_WS_URI = "http://device.example/ws/";
  public static final String SSO_WS_URI_WS = "ws://device.example/ws/";

  public static final String GOOGLE_STUN_SERVER = "stun:stun.l.google.com:19302";
}
