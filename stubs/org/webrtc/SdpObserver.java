/*
 * Stand-in for org.webrtc.SdpObserver (the WebRTC engine, whose natives are Android-only).
 * A plain stand-in written for this project: no renderer or real engine is rebuilt.
 * PeerConnection calls it on its signalling thread.
 */
package org.webrtc;

public interface SdpObserver {

    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
