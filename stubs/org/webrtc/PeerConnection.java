/*
 * Stand-in for org.webrtc.PeerConnection (the WebRTC engine, whose natives are Android-only).
 * A plain stand-in written for this project: no renderer or real engine is rebuilt, no media, no
 * STUN/TURN (ice servers are kept but never contacted), one data channel per connection.
 *
 * Loopback transport:
 * - The offering side calls createDataChannel(label), then createOffer. The offer names the channel:
 *       v=0 / o=- <id> 2 IN IP4 127.0.0.1 / s=- / t=0 0 /
 *       m=application 9 TCP webrtc-datachannel / a=label:<label>
 * - The answering side's setRemoteDescription(offer) creates that channel (state CONNECTING) and
 *   hands it to Observer.onDataChannel. Its answer has the same lines plus a=ice-pwd:<random token>.
 *   setLocalDescription(answer) "gathers": it listens on 127.0.0.1 on a free TCP port, adds
 *   a=candidate:1 1 tcp 1 127.0.0.1 <port> typ host to the local description (getLocalDescription)
 *   and reports IceGatheringState GATHERING then COMPLETE.
 * - The offering side's setRemoteDescription(answer) connects to the candidate (loopback only) and
 *   sends the token as its first frame; the answering side accepts the first connection that shows
 *   the token (30 s at most, else ICE FAILED). Both sides then go CONNECTED and the channels OPEN.
 * - When the connection ends without a local close, ICE goes DISCONNECTED and the channel CLOSED.
 * SDP callbacks run on the factory's signalling thread; connection, channel state and message
 * callbacks on a thread of each connection.
 */
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Imitates a peer connection that carries a single data channel. Each SDP step is queued on the
 * signalling executor and reads or writes the shared description and channel fields. The link
 * itself runs on its own daemon thread: it accepts on the answering side or connects on the
 * offering side, and both sides then go through run(). run() opens the channel, reports CONNECTED
 * and reads messages until the link ends.
 */
public class PeerConnection {

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    /**
     * Only three callbacks are declared here. The real PeerConnection.Observer also declares
     * others, such as onIceCandidate and onSignalingChange, so this stub never hands out
     * candidates one by one and puts its single candidate into the local description instead.
     */
    public interface Observer {
        void onIceGatheringChange(IceGatheringState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onDataChannel(DataChannel dataChannel);
    }

    private static final int ACCEPT_TIMEOUT_MS = 30000;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final String LABEL = "a=label:";
    private static final String PASSWORD = "a=ice-pwd:";
    private static final String CANDIDATE = "a=candidate:";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ExecutorService signaling;
    private final List<IceServer> iceServers;
    private final Observer observer;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile boolean closed;
    private DataChannel channel;
    private String password;
    private ServerSocket listener;

    PeerConnection(ExecutorService signaling, List<IceServer> iceServers, Observer observer) {
        this.signaling = signaling;
        this.iceServers = new ArrayList<>(iceServers);
        this.observer = observer;
    }

    /**
     * Takes only a label, whereas the real createDataChannel also takes a DataChannel.Init.
     */
    public DataChannel createDataChannel(String label) {
        channel = new DataChannel(label);
        return channel;
    }

    /**
     * Takes no MediaConstraints argument, unlike the real createOffer(SdpObserver,
     * MediaConstraints).
     */
    public void createOffer(final SdpObserver sdpObserver) {
        signaling.execute(new Runnable() {
            @Override
            public void run() {
                if (channel == null) {
                    sdpObserver.onCreateFailure("no data channel to offer");
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                        describe(channel.label(), null)));
            }
        });
    }

    /**
     * Takes no MediaConstraints argument, unlike the real createAnswer(SdpObserver,
     * MediaConstraints).
     */
    public void createAnswer(final SdpObserver sdpObserver) {
        signaling.execute(new Runnable() {
            @Override
            public void run() {
                if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("no remote offer to answer");
                    return;
                }
                password = newPassword();
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        describe(channel.label(), password)));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription description) {
        signaling.execute(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    sdpObserver.onSetFailure("peer connection is closed");
                    return;
                }
                if (description.type == SessionDescription.Type.ANSWER) {
                    try {
                        listener = new ServerSocket();
                        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                        listener.setSoTimeout(ACCEPT_TIMEOUT_MS);
                    } catch (IOException e) {
                        sdpObserver.onSetFailure("cannot listen on loopback: " + e.getMessage());
                        return;
                    }
                }
                localDescription = description;
                sdpObserver.onSetSuccess();
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                if (description.type == SessionDescription.Type.ANSWER) {
                    localDescription = new SessionDescription(description.type, description.description
                            + CANDIDATE + "1 1 tcp 1 127.0.0.1 " + listener.getLocalPort() + " typ host\r\n");
                    startThread(new Runnable() {
                        @Override
                        public void run() {
                            acceptPeer();
                        }
                    });
                }
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription description) {
        signaling.execute(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    sdpObserver.onSetFailure("peer connection is closed");
                    return;
                }
                if (description.type == SessionDescription.Type.OFFER) {
                    String label = value(description.description, LABEL);
                    if (label == null) {
                        sdpObserver.onSetFailure("offer has no data channel");
                        return;
                    }
                    remoteDescription = description;
                    channel = new DataChannel(label);
                    observer.onDataChannel(channel);
                    sdpObserver.onSetSuccess();
                } else {
                    final String token = value(description.description, PASSWORD);
                    String candidate = value(description.description, CANDIDATE);
                    String[] parts = candidate == null ? new String[0] : candidate.split(" ");
                    if (channel == null || token == null || parts.length < 6) {
                        sdpObserver.onSetFailure("answer has no data channel candidate");
                        return;
                    }
                    final String host = parts[4];
                    final int port = Integer.parseInt(parts[5]);
                    remoteDescription = description;
                    sdpObserver.onSetSuccess();
                    startThread(new Runnable() {
                        @Override
                        public void run() {
                            connectPeer(host, port, token);
                        }
                    });
                }
            }
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public void close() {
        closed = true;
        iceState = IceConnectionState.CLOSED;
        closeListener();
        if (channel != null) {
            channel.close();
        }
    }

    private void acceptPeer() {
        Socket socket = null;
        try {
            while (socket == null) {
                Socket candidate = listener.accept();
                try {
                    candidate.setSoTimeout(5000);
                    DataInputStream in = new DataInputStream(candidate.getInputStream());
                    in.read();
                    String shown = new String(DataChannel.readPayload(in), StandardCharsets.UTF_8);
                    candidate.setSoTimeout(0);
                    if (shown.equals(password)) {
                        socket = candidate;
                    } else {
                        candidate.close();
                    }
                } catch (IOException e) {
                    candidate.close();
                }
            }
        } catch (SocketTimeoutException e) {
            lost(IceConnectionState.FAILED);
            return;
        } catch (IOException e) {
            // listener closed by close(), or broken
            if (!closed) {
                lost(IceConnectionState.FAILED);
            }
            return;
        } finally {
            closeListener();
        }
        run(socket);
    }

    private void connectPeer(String host, int port, String token) {
        Socket socket = new Socket();
        try {
            InetAddress address = InetAddress.getByName(host);
            if (!address.isLoopbackAddress()) {
                throw new IOException("this stand-in connects over loopback only");
            }
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            DataChannel.writeFrame(new DataOutputStream(socket.getOutputStream()), 0,
                    token.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (!closed) {
                lost(IceConnectionState.FAILED);
            }
            return;
        }
        run(socket);
    }

    private void run(Socket socket) {
        try {
            if (closed || !channel.open(socket)) {
                socket.close();
                return;
            }
        } catch (IOException e) {
            lost(IceConnectionState.FAILED);
            return;
        }
        setIceState(IceConnectionState.CONNECTED);
        if (channel.readMessages() && !closed) {
            lost(IceConnectionState.DISCONNECTED);
        }
    }

    private void lost(IceConnectionState state) {
        setIceState(state);
        channel.lost();
    }

    private void setIceState(IceConnectionState state) {
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    private void closeListener() {
        ServerSocket current = listener;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "webrtc-loopback");
        thread.setDaemon(true);
        thread.start();
    }

    private static String describe(String label, String password) {
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(Math.abs(RANDOM.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("m=application 9 TCP webrtc-datachannel\r\n")
                .append(LABEL).append(label).append("\r\n");
        if (password != null) {
            sdp.append(PASSWORD).append(password).append("\r\n");
        }
        return sdp.toString();
    }

    private static String value(String sdp, String prefix) {
        if (sdp == null) {
            return null;
        }
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    private static String newPassword() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
