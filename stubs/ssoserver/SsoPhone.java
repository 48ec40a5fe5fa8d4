/*
 * Stand-in for the phone app's cloud side, to drive the SSO stand-in (SsoServer) and the panel by
 * hand. A plain stand-in written for this project, loopback only:
 *   SsoPhone adopt <api> <token>        signs in (Google token), gets an adoption key and sends it to
 *                                       the panel's API (wss://127.0.0.1:13124) as AdoptKey; prints the reply
 *   SsoPhone send <api> <token> <json>  signs in, offers a WebRTC data channel to the user's device
 *                                       through the SSO server (devices/{id}/connect), sends the JSON
 *                                       on it and prints the first message that comes back
 * <api> is the SSO stand-in's REST base, e.g. http://127.0.0.1:18480/api/
 */
package ssoserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SsoPhone {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String PANEL_API = "wss://127.0.0.1:13124";

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || (args[0].equals("send") && args.length < 4)) {
            System.err.println("usage: SsoPhone adopt <api> <token> | SsoPhone send <api> <token> <json>");
            System.exit(2);
        }
        String api = args[1];
        OkHttpClient http = signedIn(api, args[2]);
        String reply = args[0].equals("adopt") ? adopt(http, api) : send(http, api, args[3]);
        System.out.println(reply);
        System.exit(0);
    }

    private static OkHttpClient signedIn(String api, String token) throws Exception {
        final Map<String, List<Cookie>> cookies = new HashMap<>();
        OkHttpClient http = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                cookies.put(url.host(), list);
            }

            public List<Cookie> loadForRequest(HttpUrl url) {
                return cookies.getOrDefault(url.host(), new ArrayList<>());
            }
        }).readTimeout(60, TimeUnit.SECONDS).build();
        call(http, new Request.Builder().url(api + "auth/google/token?access_token=" + token).build());
        return http;
    }

    private static String call(OkHttpClient http, Request request) throws Exception {
        try (Response response = http.newCall(request).execute()) {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IllegalStateException(request.url() + ": " + body);
            }
            return body;
        }
    }

    private static String adopt(OkHttpClient http, String api) throws Exception {
        String key = JsonParser.parseString(call(http, new Request.Builder().url(api + "devices/adoption-key")
                .post(RequestBody.create(JSON, "{\"mac\":null}")).build())).getAsJsonObject().get("adoptionKey").getAsString();
        System.out.println("adoption key " + key);
        final CompletableFuture<String> reply = new CompletableFuture<>();
        WebSocketClient panel = new WebSocketClient(new URI(PANEL_API)) {
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
            }

            public void onMessage(ByteBuffer bytes) {
                // the panel's framing: "UBN", a flag, a little-endian length, the JSON
                ByteBuffer b = bytes.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                b.position(4);
                byte[] json = new byte[Math.min(b.getInt(), b.remaining())];
                b.get(json);
                String text = new String(json, StandardCharsets.UTF_8);
                if (text.contains("\"t\":110")) {
                    reply.complete(text);
                }
            }

            public void onClose(int code, String reason, boolean remote) {
                reply.complete("closed: " + reason);
            }

            public void onError(Exception ex) {
                reply.complete("error: " + ex);
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        panel.setSocket(ssl.getSocketFactory().createSocket());
        if (!panel.connectBlocking(10, TimeUnit.SECONDS)) {
            return "no connection to the panel";
        }
        panel.send("{\"t\":110,\"sq\":1,\"k\":\"" + key + "\"}");
        return reply.get(30, TimeUnit.SECONDS);
    }

    private static String send(OkHttpClient http, String api, String json) throws Exception {
        JsonArray devices = JsonParser.parseString(call(http, new Request.Builder().url(api + "devices").build())).getAsJsonArray();
        if (devices.size() == 0) {
            return "no device adopted by this user";
        }
        String deviceId = devices.get(devices.size() - 1).getAsJsonObject().get("id").getAsString();
        PeerConnectionFactory.initialize();
        PeerConnection pc = new PeerConnectionFactory().createPeerConnection(new ArrayList<PeerConnection.IceServer>(),
                new PeerConnection.Observer() {
                    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                    }

                    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                    }

                    public void onDataChannel(DataChannel dataChannel) {
                    }
                });
        final DataChannel channel = pc.createDataChannel("api");
        final CompletableFuture<Void> open = new CompletableFuture<>();
        final CompletableFuture<String> reply = new CompletableFuture<>();
        channel.registerObserver(new DataChannel.Observer() {
            public void onBufferedAmountChange(long previousAmount) {
            }

            public void onStateChange() {
                if (channel.state() == DataChannel.State.OPEN) {
                    open.complete(null);
                }
            }

            public void onMessage(DataChannel.Buffer buffer) {
                reply.complete(StandardCharsets.UTF_8.decode(buffer.data).toString());
            }
        });
        final CompletableFuture<SessionDescription> offer = new CompletableFuture<>();
        pc.createOffer(new Sdp(offer));
        pc.setLocalDescription(new Sdp(null), offer.get(10, TimeUnit.SECONDS));
        JsonObject connect = new JsonObject();
        connect.addProperty("sdp", offer.get().description);
        JsonObject answer = JsonParser.parseString(call(http, new Request.Builder().url(api + "devices/" + deviceId + "/connect")
                .post(RequestBody.create(JSON, connect.toString())).build())).getAsJsonObject();
        pc.setRemoteDescription(new Sdp(null), new SessionDescription(SessionDescription.Type.ANSWER, answer.get("sdp").getAsString()));
        open.get(15, TimeUnit.SECONDS);
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8)), false));
        String result = reply.get(30, TimeUnit.SECONDS);
        pc.close();
        return result;
    }

    private static class Sdp implements SdpObserver {
        private final CompletableFuture<SessionDescription> created;

        Sdp(CompletableFuture<SessionDescription> created) {
            this.created = created;
        }

        public void onCreateSuccess(SessionDescription description) {
            created.complete(description);
        }

        public void onSetSuccess() {
        }

        public void onCreateFailure(String error) {
            created.completeExceptionally(new IllegalStateException(error));
        }

        public void onSetFailure(String error) {
            System.err.println("SDP: " + error);
        }
    }
}
