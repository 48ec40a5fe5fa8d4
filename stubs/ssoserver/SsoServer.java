/*
 * Stand-in for the SSO server of the cloud (sign-in and device link service). A plain stand-in
 * written for this project, no sign-in service is rebuilt: it listens on 127.0.0.1 only and keeps
 * everything in memory.
 *
 * WebSocket (ws://127.0.0.1:<wsPort>/ws/devices), one BinaryMessage per binary frame
 * (header {"type":"request"|"response","requestId":N}, JSON body; see BinaryMessage):
 *   {"action":"handshake"}                                 → {"success":true}
 *   {"action":"register","macs":[..],"adoptionKey":K,..}   → {deviceId, license, ownerId, authKey}
 *                                                            or {"success":false,"error":"..."}
 *   {"action":"authenticate","deviceId","license","challenge",..}
 *                                                          → {"hash":"<base64 HMAC-SHA256(authKey, challenge)>"},
 *                                                            the link then carries offers for the device;
 *                                                            unknown device/license: {"success":false,"error":"Unable to find device"}
 *   to the device: request {"action":"sdpExchange","offer":SDP}, its response {"success":true,"sdp":ANSWER}.
 * REST (http://127.0.0.1:<restPort>/api/), the paths of SSORequester; errors are {"error":"..."}:
 *   GET  auth/google/token?access_token=T, auth/facebook/token?access_token=T  → user, sets the session cookie
 *        (any non-empty token is taken as a user of that provider)
 *   GET  user/self → user;  POST devices/adoption-key {mac} → {"adoptionKey"}
 *   POST devices/register {adoptionKey, macs} → as the WebSocket "register"
 *   GET  devices → [{id,name,type}];  DELETE devices/{id} → {"success":true}
 *   POST devices/{id}/connect {sdp} → the offer goes to the device's link, its answer comes back
 *        as {"success":true,"sdp":ANSWER}
 * main(port): REST on port, WebSocket on port+1; prints the settings that point the app at it.
 */
package ssoserver;

import com.alvavia.binarymessageandroid.BinaryMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SsoServer {

    private static final String SESSION = "sso_session";
    private static final String NO_DEVICE = "Unable to find device";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();

    private static class User {
        String id, name, email;
    }

    private static class Device {
        String id, name, type, license, ownerId, authKey;
    }

    /** One device WebSocket. */
    private static class Link {
        final WebSocket socket;
        final AtomicInteger requestIds = new AtomicInteger();
        final Map<Integer, CompletableFuture<JsonObject>> pending = new ConcurrentHashMap<>();
        volatile String deviceId;

        Link(WebSocket socket) {
            this.socket = socket;
        }
    }

    private final Map<String, User> usersByToken = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> adoptionKeys = new ConcurrentHashMap<>(); // key → owner id
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<WebSocket, Link> links = new ConcurrentHashMap<>();
    private final Map<String, Link> online = new ConcurrentHashMap<>(); // device id → its link
    private HttpServer http;
    private WebSocketServer ws;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18480;
        SsoServer server = start(port, port + 1);
        System.out.println("SSO stand-in: -Dsso.api=" + server.apiUri() + " -Dsso.ws=" + server.wsUri());
    }

    /** Ports 0 take free ones. */
    public static SsoServer start(int restPort, int wsPort) throws Exception {
        SsoServer server = new SsoServer();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server.http = HttpServer.create(new InetSocketAddress(loopback, restPort), 0);
        server.http.createContext("/api/", server::handleRest);
        server.http.setExecutor(Executors.newCachedThreadPool());
        server.http.start();
        final CountDownLatch started = new CountDownLatch(1);
        server.ws = server.new DeviceSockets(new InetSocketAddress(loopback, wsPort), started);
        server.ws.setReuseAddr(true);
        server.ws.start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("WebSocket server did not start");
        }
        return server;
    }

    public String apiUri() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public String wsUri() {
        return "ws://127.0.0.1:" + ws.getPort() + "/ws/";
    }

    public boolean isOnline(String deviceId) {
        return deviceId != null && online.containsKey(deviceId);
    }

    /** Closes every device link, as when the server goes away. */
    public void dropDevices() {
        for (Link link : links.values()) {
            link.socket.close();
        }
    }

    public void stop() throws Exception {
        http.stop(0);
        ws.stop();
    }

    // ---- shared by the WebSocket and REST ----

    private JsonObject register(String adoptionKey, JsonElement macs, String type) {
        String ownerId = adoptionKey == null ? null : adoptionKeys.remove(adoptionKey);
        if (ownerId == null) {
            return error("Invalid adoption key");
        }
        Device device = new Device();
        device.id = UUID.randomUUID().toString();
        device.type = type == null ? "device" : type;
        device.name = device.type + " " + (macs != null && macs.isJsonArray() && macs.getAsJsonArray().size() > 0
                && !macs.getAsJsonArray().get(0).isJsonNull() ? macs.getAsJsonArray().get(0).getAsString() : device.id);
        device.license = token();
        device.ownerId = ownerId;
        device.authKey = token();
        devices.put(device.id, device);
        log("registered device " + device.id + " of owner " + ownerId);
        JsonObject result = new JsonObject();
        result.addProperty("deviceId", device.id);
        result.addProperty("license", device.license);
        result.addProperty("ownerId", device.ownerId);
        result.addProperty("authKey", device.authKey);
        return result;
    }

    private static JsonObject error(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("success", false);
        result.addProperty("error", message);
        return result;
    }

    private static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject object(String text) {
        try {
            JsonElement json = JsonParser.parseString(text);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void log(String message) {
        System.out.println("[sso-server] " + message);
    }

    // ---- WebSocket of the devices ----

    private class DeviceSockets extends WebSocketServer {
        private final CountDownLatch started;

        DeviceSockets(InetSocketAddress address, CountDownLatch started) {
            super(address);
            this.started = started;
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            links.put(conn, new Link(conn));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Link link = links.remove(conn);
            if (link != null && link.deviceId != null) {
                online.remove(link.deviceId, link);
                log("device " + link.deviceId + " went offline");
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // devices speak in binary messages only
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer bytes) {
            Link link = links.get(conn);
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            BinaryMessage message;
            try {
                message = BinaryMessage.parse(data);
            } catch (IllegalArgumentException e) {
                log("bad frame: " + e.getMessage());
                return;
            }
            JsonObject header = object(message.getHeaderContent());
            JsonObject body = object(message.getBodyContent());
            if (link == null || header == null || body == null || !header.has("requestId")) {
                return;
            }
            int requestId = header.get("requestId").getAsInt();
            if ("response".equals(text(header, "type"))) {
                CompletableFuture<JsonObject> answer = link.pending.remove(requestId);
                if (answer != null) {
                    answer.complete(body);
                }
                return;
            }
            String action = String.valueOf(text(body, "action"));
            JsonObject reply;
            switch (action) {
                case "handshake":
                    reply = new JsonObject();
                    reply.addProperty("success", true);
                    break;
                case "register":
                    reply = register(text(body, "adoptionKey"), body.get("macs"), text(body, "type"));
                    break;
                case "authenticate":
                    reply = authenticate(link, body);
                    break;
                default:
                    reply = error("Unknown action " + action);
            }
            send(link, "response", requestId, reply);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            log("WebSocket error: " + ex);
        }
    }

    private JsonObject authenticate(Link link, JsonObject body) {
        Device device = devices.get(String.valueOf(text(body, "deviceId")));
        String challenge = text(body, "challenge");
        if (device == null || !device.license.equals(text(body, "license")) || challenge == null) {
            return error(NO_DEVICE);
        }
        link.deviceId = device.id;
        Link old = online.put(device.id, link);
        if (old != null && old != link) {
            old.socket.close();
        }
        log("device " + device.id + " authenticated");
        JsonObject reply = new JsonObject();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(device.authKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            reply.addProperty("hash", Base64.getEncoder().encodeToString(
                    mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private static void send(Link link, String type, int requestId, JsonObject body) {
        JsonObject header = new JsonObject();
        header.addProperty("type", type);
        header.addProperty("requestId", requestId);
        if (link.socket.isOpen()) {
            link.socket.send(BinaryMessage.headerBodyToBytes(header.toString(), body.toString(), false));
        }
    }

    /** Hands a phone's offer to the device and waits for its answer. */
    private JsonObject connect(Device device, String offer) throws InterruptedException {
        Link link = online.get(device.id);
        if (link == null) {
            return error("Device is offline");
        }
        int requestId = link.requestIds.incrementAndGet();
        CompletableFuture<JsonObject> answer = new CompletableFuture<>();
        link.pending.put(requestId, answer);
        JsonObject exchange = new JsonObject();
        exchange.addProperty("action", "sdpExchange");
        exchange.addProperty("offer", offer);
        send(link, "request", requestId, exchange);
        JsonObject reply;
        try {
            reply = answer.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            link.pending.remove(requestId);
            return error("Device did not answer");
        }
        if (reply.has("success") && reply.get("success").getAsBoolean() && text(reply, "sdp") != null) {
            JsonObject result = new JsonObject();
            result.addProperty("success", true);
            result.addProperty("sdp", text(reply, "sdp"));
            return result;
        }
        return error(text(reply, "error") == null ? "Device refused the offer" : text(reply, "error"));
    }

    // ---- REST ----

    private void handleRest(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        JsonObject body;
        try (InputStream in = exchange.getRequestBody()) {
            body = object(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        User user = sessions.get(String.valueOf(cookie(exchange, SESSION)));
        String[] parts = path.split("/");
        int status = 200;
        JsonElement reply;
        try {
            if (method.equals("GET") && (path.equals("auth/google/token") || path.equals("auth/facebook/token"))) {
                String token = query(exchange, "access_token");
                if (token == null || token.isEmpty()) {
                    status = 401;
                    reply = error("Invalid token");
                } else {
                    user = usersByToken.computeIfAbsent(parts[1] + ":" + token, key -> newUser(parts[1]));
                    String session = token();
                    sessions.put(session, user);
                    exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; Path=/; HttpOnly");
                    reply = GSON.toJsonTree(user);
                }
            } else if (method.equals("POST") && path.equals("devices/register")) {
                reply = register(text(body, "adoptionKey"), body == null ? null : body.get("macs"), null);
            } else if (user == null) {
                status = 401;
                reply = error("Not signed in");
            } else if (method.equals("GET") && path.equals("user/self")) {
                reply = GSON.toJsonTree(user);
            } else if (method.equals("POST") && path.equals("devices/adoption-key")) {
                String key = token().substring(0, 8);
                adoptionKeys.put(key, user.id);
                JsonObject result = new JsonObject();
                result.addProperty("adoptionKey", key);
                reply = result;
            } else if (method.equals("GET") && path.equals("devices")) {
                JsonArray list = new JsonArray();
                for (Device device : devices.values()) {
                    if (device.ownerId.equals(user.id)) {
                        JsonObject item = new JsonObject();
                        item.addProperty("id", device.id);
                        item.addProperty("name", device.name);
                        item.addProperty("type", device.type);
                        list.add(item);
                    }
                }
                reply = list;
            } else if (parts.length >= 2 && parts[0].equals("devices")) {
                Device device = devices.get(parts[1]);
                if (device == null || !device.ownerId.equals(user.id)) {
                    status = 404;
                    reply = error(NO_DEVICE);
                } else if (method.equals("DELETE") && parts.length == 2) {
                    devices.remove(device.id);
                    Link link = online.remove(device.id);
                    if (link != null) {
                        link.socket.close();
                    }
                    JsonObject result = new JsonObject();
                    result.addProperty("success", true);
                    reply = result;
                } else if (method.equals("POST") && parts.length == 3 && parts[2].equals("connect")
                        && text(body, "sdp") != null) {
                    reply = connect(device, text(body, "sdp"));
                } else {
                    status = 404;
                    reply = error("Not found");
                }
            } else {
                status = 404;
                reply = error("Not found");
            }
        } catch (InterruptedException e) {
            status = 500;
            reply = error("Interrupted");
        }
        if (reply.isJsonObject() && reply.getAsJsonObject().has("error") && status == 200) {
            status = 400;
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private User newUser(String provider) {
        User user = new User();
        user.id = UUID.randomUUID().toString();
        user.name = provider + " user " + (usersByToken.size() + 1);
        user.email = user.id.substring(0, 8) + "@" + provider + ".invalid";
        return user;
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) {
                    return kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return null;
    }
}
