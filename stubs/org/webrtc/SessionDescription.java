/*
 * Stand-in for org.webrtc.SessionDescription (the WebRTC engine, whose natives are Android-only).
 * A plain stand-in written for this project: no renderer or real engine is rebuilt. The description
 * text is the stand-in's own loopback "SDP" (see PeerConnection).
 */
package org.webrtc;

public class SessionDescription {

    public enum Type {
        OFFER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
