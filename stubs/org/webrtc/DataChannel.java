/*
 * Stand-in for org.webrtc.DataChannel (the WebRTC engine, whose natives are Android-only).
 * A plain stand-in written for this project: no renderer or real engine is rebuilt.
 *
 * The channel is one TCP connection on the loopback interface, opened by PeerConnection (see there).
 * Each message on it is a frame: 1 byte kind (0 = text, 1 = binary), 4 bytes payload length
 * (big-endian), then the payload. The observer is called on the connection's own thread for
 * state changes and messages from the peer, and on the caller's thread for a local close().
 */
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class DataChannel {

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private Socket socket;
    private DataOutputStream out;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        this.observer = null;
    }

    /**
     * Returns false when the channel is not open or the write failed.
     */
    public boolean send(Buffer buffer) {
        ByteBuffer data = buffer.data.duplicate();
        byte[] payload = new byte[data.remaining()];
        data.get(payload);
        synchronized (this) {
            if (state != State.OPEN) {
                return false;
            }
            try {
                writeFrame(out, buffer.binary ? 1 : 0, payload);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    public void close() {
        Socket toClose;
        synchronized (this) {
            if (state == State.CLOSING || state == State.CLOSED) {
                return;
            }
            state = State.CLOSING;
            toClose = socket;
        }
        notifyStateChange();
        if (toClose != null) {
            try {
                toClose.close();
            } catch (IOException ignored) {
            }
        }
        state = State.CLOSED;
        notifyStateChange();
    }

    public void dispose() {
        close();
        observer = null;
    }

    /**
     * Called by PeerConnection once the loopback connection stands. Returns false when the channel
     * was closed meanwhile.
     */
    boolean open(Socket connected) throws IOException {
        synchronized (this) {
            if (state != State.CONNECTING) {
                return false;
            }
            socket = connected;
            out = new DataOutputStream(connected.getOutputStream());
            state = State.OPEN;
        }
        notifyStateChange();
        return true;
    }

    /**
     * Delivers the peer's messages until the connection ends. Returns true when the peer went away
     * (or the connection broke), false when this side closed the channel.
     */
    boolean readMessages() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int kind = in.read();
                if (kind < 0) {
                    break;
                }
                byte[] payload = readPayload(in);
                Observer current = observer;
                if (current != null) {
                    current.onMessage(new Buffer(ByteBuffer.wrap(payload), kind == 1));
                }
            }
        } catch (IOException ignored) {
            // a broken connection ends the channel like a clean end of stream
        }
        synchronized (this) {
            if (state == State.CLOSING || state == State.CLOSED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The connection was lost or never made: the channel ends without a local close().
     */
    void lost() {
        Socket toClose;
        synchronized (this) {
            if (state == State.CLOSED) {
                return;
            }
            state = State.CLOSED;
            toClose = socket;
        }
        if (toClose != null) {
            try {
                toClose.close();
            } catch (IOException ignored) {
            }
        }
        notifyStateChange();
    }

    private void notifyStateChange() {
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }

    static void writeFrame(DataOutputStream out, int kind, byte[] payload) throws IOException {
        out.writeByte(kind);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    static byte[] readPayload(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new EOFException("bad frame length " + length);
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }
}
