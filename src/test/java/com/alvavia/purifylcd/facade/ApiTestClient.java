/*
 * ApiTestClient (src/test/java/com/alvavia/purifylcd/facade/ApiTestClient.java): a phone for tests.
 * A Java-WebSocket 1.3.9 client over TLS (trusts any certificate: loopback only) to the app's server on
 * wss://127.0.0.1:13124; it sends JSON and unpacks the server's framed binary replies
 * (ApiPacket: "UBN" + flag + LE32 length + body; flag 0 = JSON, flag 2 = bytes split into 512-byte chunks).
 * Usage:
 *   ActivityController<MainActivity> app = ApiTestClient.startApp();   // the app as it starts, server on 13124
 *   ApiTestClient c = ApiTestClient.open();             // blocks until the socket is open
 *   c.send("{\"t\":20,\"sq\":5}");                       // text frame; sendFramed(json) sends a UBN\0 binary frame
 *   JsonObject r = c.await(20, 5, 5000);                // first reply with t=20 and sq=5 (sq null: one without sq)
 *   JsonObject a = c.awaitAny(20, 5000);                // first message with t=20, any sq
 *   byte[] zip = c.awaitBytes(5000);                    // a UBN\2 payload, joined from its chunks
 *   c.received();                                       // every JSON message so far (awaited ones included)
 *   c.tag();                                            // the server's tag for this client ("/127.0.0.1:port")
 *   c.close(); ApiTestClient.stopApp(app);            // in @After: server stopped, activity destroyed, so the
 *                                                     // next test in the same JVM starts clean
 * Waiting idles the paused main looper (ThreadMode.MAIN subscribers run), so call it from the test thread.
 * await* return null on timeout.
 */
package com.alvavia.purifylcd.facade;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvavia.purifylcd.MainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ApiTestClient extends WebSocketClient {

    private final List<JsonObject> received = new ArrayList<>();
    private final List<JsonObject> unclaimed = new ArrayList<>();
    private final List<byte[]> bytes = new ArrayList<>();
    private ByteArrayOutputStream pending;
    private int pendingLength;

    public ApiTestClient() throws Exception {
        super(new URI("wss://127.0.0.1:" + WebSocketFacadeReWork.PORT));
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        setSocket(ssl.getSocketFactory().createSocket());
    }

    public static ActivityController<MainActivity> startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static void stopApp(ActivityController<MainActivity> app) throws Exception {
        app.destroy();
        // EventBus's main-thread poster stays stuck if its message is dropped when the looper resets
        pause(System.currentTimeMillis() + 300);
    }

    public static ApiTestClient open() throws Exception {
        ApiTestClient c = new ApiTestClient();
        if (!c.connectBlocking(10, TimeUnit.SECONDS)) throw new IllegalStateException("no connection to the API server");
        return c;
    }

    public String tag() {
        return "/127.0.0.1:" + getSocket().getLocalPort();
    }

    /** Sends the JSON as a UBN\0 framed binary message, as the phone app does. */
    public void sendFramed(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        send(ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{'U', 'B', 'N', 0}).putInt(body.length).put(body).array());
    }

    public synchronized List<JsonObject> received() {
        return new ArrayList<>(received);
    }

    public JsonObject await(int t, Integer sq, long ms) {
        return take(t, sq, true, ms);
    }

    public JsonObject awaitAny(int t, long ms) {
        return take(t, null, false, ms);
    }

    public byte[] awaitBytes(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            synchronized (this) {
                if (!bytes.isEmpty()) return bytes.remove(0);
            }
        } while (pause(end));
        return null;
    }

    private JsonObject take(int t, Integer sq, boolean matchSq, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            synchronized (this) {
                for (JsonObject o : unclaimed) {
                    boolean sqOk = !matchSq || (sq == null ? !o.has("sq") || o.get("sq").isJsonNull()
                            : o.has("sq") && !o.get("sq").isJsonNull() && o.get("sq").getAsInt() == sq);
                    if (o.get("t").getAsInt() == t && sqOk) {
                        unclaimed.remove(o);
                        return o;
                    }
                }
            }
        } while (pause(end));
        return null;
    }

    private static boolean pause(long end) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            return false;
        }
        return System.currentTimeMillis() < end;
    }

    /** The secretbox key of a phone that talks encrypted, and how many encrypted answers came. */
    public byte[] key;
    public int encrypted;

    @Override
    public synchronized void onMessage(ByteBuffer message) {
        ByteBuffer b = message.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        if (pending != null) {
            byte[] chunk = new byte[Math.min(b.remaining(), pendingLength - pending.size())];
            b.get(chunk);
            pending.write(chunk, 0, chunk.length);
        } else if (b.remaining() >= 8 && b.get() == 'U' && b.get() == 'B' && b.get() == 'N') {
            int flag = b.get();
            int length = b.getInt();
            byte[] body = new byte[Math.min(b.remaining(), length)];
            b.get(body);
            if (flag == 1) {
                // an encrypted answer: Base64 of the secretbox with the session's key
                byte[] box = java.util.Base64.getMimeDecoder().decode(body);
                byte[] nonce = ByteBuffer.allocate(24).putInt(1).array();
                onMessage(new String(new org.abstractj.kalium.crypto.SecretBox(key).decrypt(nonce, box), StandardCharsets.UTF_8));
                encrypted++;
            } else if (flag == 2) {
                pending = new ByteArrayOutputStream();
                pendingLength = length;
                pending.write(body, 0, body.length);
            } else {
                onMessage(new String(body, StandardCharsets.UTF_8));
            }
        }
        if (pending != null && pending.size() >= pendingLength) {
            bytes.add(pending.toByteArray());
            pending = null;
        }
    }

    @Override
    public synchronized void onMessage(String message) {
        JsonObject o = new JsonParser().parse(message).getAsJsonObject();
        received.add(o);
        unclaimed.add(o);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
    }
}
