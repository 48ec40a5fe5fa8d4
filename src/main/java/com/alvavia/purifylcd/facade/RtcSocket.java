/*
 * Wraps an org.java_websocket client as a WsAbstractClient so that messages travel as binary
 * header/body frames over a WebSocket. forAllHosts loads a bundled keystore into the shared
 * AsyncHttpClient TLS settings, and forUrl opens a new socket for a URL. Incoming binary frames
 * are posted to EventBus and passed to onBinary, and the completed flag tracks whether the socket
 * is open. Subclasses override onOpened and onBinary to react to these events.
 */
package com.alvavia.purifylcd.facade;

import android.content.Context;
import android.os.Looper;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.alvavia.binarymessageandroid.BinaryMessage;
import com.alvavia.purifylcd.R;
import com.alvavia.ssoandroidconsumer.Logger;
import com.alvavia.ssoandroidconsumer.entity.broadcast.ChatDebugOutputEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.sso.WsBinaryMessageEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.sso.WsOpenedEvent;
import com.alvavia.ssoandroidconsumer.entity.websocket.WSRequestHeader;
import com.alvavia.ssoandroidconsumer.websocket.client.WsAbstractClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class RtcSocket extends WsAbstractClient {

    private static final String TAG = RtcSocket.class.getSimpleName();
    /**
     * Passed as the maximum connection count of the shared AsyncHttpClient socket middleware when
     * forAllHosts runs; a later change takes effect only when it runs again.
     */
    public static int MAX_WEBRTC_CLIENTS = 20;
    public WebSocketClient socket;
    /**
     * True between onOpen and onClose; forUrl resets it to false before each new connection, so
     * callers can poll it to see whether the latest connect has finished.
     */
    public AtomicBoolean completed = new AtomicBoolean(false);

    public RtcSocket(String tag) {
        super(tag);
    }

    public RtcSocket forAllHosts(Context context) {
        RtcSocket.setAcceptSSLOnAllHosts(context);
        return this;
    }

    public RtcSocket forUrl(String url) {
        Logger.e(TAG, "Connecting to " + url);
        completed.set(false);
        // Looper.prepare throws if the thread already has a Looper, so it runs only when there is
        // none.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // Returns before the connection opens, since connect works in the background; completed
        // turns true in onOpen.
        request(url);

        return this;
    }

    /**
     * Builds an SSLContext whose trust managers come from the bundled raw keystore and installs it
     * on the default AsyncHttpClient instance, which affects every user of that shared instance in
     * the process. Hostname checks use the platform's default verifier. A load or init failure is
     * printed and leaves the earlier settings in place.
     */
    private static void setAcceptSSLOnAllHosts(Context context) {
        TrustManagerFactory tmf;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream is = context.getResources().openRawResource(R.raw.purifi_keystore)) {
                ts.load(is, "KEYSTORE_PASSWORD".toCharArray());
            }
            tmf.init(ts);
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, tmf.getTrustManagers(), null);
            AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setSSLContext(sslContext);
            AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setTrustManagers(tmf.getTrustManagers());
            AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setConnectAllAddresses(true);
            AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

            // Max client connections
            AsyncHttpClient.getDefaultInstance().getSocketMiddleware().setMaxConnectionCount(MAX_WEBRTC_CLIENTS);


        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException | KeyManagementException e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void request(String url) {
        // Each call replaces the socket field with a new client; the callbacks label their events
        // with the superclass tag, so listeners can tell instances apart.
        socket = new WebSocketClient(URI.create(url)) {

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Logger.e(TAG, "onDAtaAvailable ..open");
                completed.set(true);
                EventBus.getDefault().post(new WsOpenedEvent(tag));
                RtcSocket.this.onOpened(tag);
            }

            @Override
            public void onMessage(String message) {
                // Text frames are only logged; nothing is posted for them.
                Logger.e(TAG, "onDAtaAvailable ..string");
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // A close, local or remote, clears completed through onDisconnectedFromServer,
                // which subclasses can override.
                onDisconnectedFromServer(tag);
            }

            @Override
            public void onError(Exception ex) {
                // Errors are only printed; completed changes only through onOpen and onClose.
                ex.printStackTrace();
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                Logger.e(TAG, "onDAtaAvailable ..binary");
                // Each binary frame goes first to EventBus and then to onBinary.
                WsBinaryMessageEvent msg = new WsBinaryMessageEvent(bytes.array(), tag);
                EventBus.getDefault().post(msg);
                onBinary(msg);
            }
        };

        socket.connect();
    }

    public void onDisconnectedFromServer(String tag) {
        this.completed.set(false);
    }

    public void onOpened(String tag) {
    }

    public void onBinary(WsBinaryMessageEvent msg) {
    }

    @Override
    public void sendJson(Object object) {
        sendJson(object, null);
    }

    @Override
    public void sendJson(Object object, String replyTo) {
        int counter;
        // A reply marked "response" reuses mLastRequestId as its counter; any other replyTo,
        // including null, takes a new value from getNextCounter.
        if (replyTo != null && replyTo.equals("response")) {
            counter = mLastRequestId;
        } else {
            counter = this.getNextCounter();
        }

        String headerString = mGson.toJson(new WSRequestHeader(counter, replyTo));
        String bodyString = mGson.toJson(object);

        Logger.e(TAG, "sending header: " + headerString);
        Logger.e(TAG, "sending body: " + bodyString);

        // BinaryMessage packs header and body into one binary frame; the debug event is posted
        // even when the socket is null and nothing is sent.
        byte[] bytesToSend = BinaryMessage.headerBodyToBytes(headerString, bodyString, false);
        EventBus.getDefault().post(new ChatDebugOutputEvent("header: '" + headerString + "', body: '" + bodyString + "'"));

        if (socket == null) {
            Logger.e(TAG, "SOCKET null on sendJson");
        } else {
            try {
                socket.send(bytesToSend);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the object as Gson text in a text frame, without the header that sendJson adds.
     */
    public void send(Object object) {
        sendString(mGson.toJson(object));
    }

    public void send(byte[] bytes) {
        // A null socket throws here and is caught together with the other send errors, so nothing
        // is sent and only a stack trace is printed.
        try {
            socket.send(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendString(String string) {
        try {
            socket.send(string);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
