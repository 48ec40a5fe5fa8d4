/*
 * Stand-in for org.webrtc.PeerConnectionFactory (the WebRTC engine, whose natives are Android-only).
 * A plain stand-in written for this project: no renderer or real engine is rebuilt. initialize()
 * starts the one signalling thread that every peer connection reports its SDP results on; a
 * factory can be made only after it.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {

    private static ExecutorService sSignalingThread;

    public static synchronized void initialize() {
        if (sSignalingThread == null) {
            sSignalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "webrtc-signaling");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
    }

    private final ExecutorService signaling;

    public PeerConnectionFactory() {
        synchronized (PeerConnectionFactory.class) {
            if (sSignalingThread == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize() was not called");
            }
            signaling = sSignalingThread;
        }
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(signaling, iceServers, observer);
    }
}
