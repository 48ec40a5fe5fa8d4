/*
 * Runs a TLS WebSocket server on the device's Wi-Fi address and keeps WebRTC data-channel clients,
 * which are set up through an SSO signalling socket. Text or packet messages from both kinds of
 * client go into dataFromClient. That method forwards them to RequestTransport, or, when this
 * panel holds a master connection, accepts only a few request types. Outgoing responses arrive
 * through write, which sends each one to the WebRTC listeners, the WebSocket clients and the
 * master; PurifyApp.getAResponseOrANotification shapes a copy for each recipient. The server, the
 * master connection, the listener queue and the set of clients that send encrypted packets are
 * static, shared by the server callbacks and the facade, and startServer must set the server
 * before writeAllClients can reach any client.
 */
package com.alvavia.purifylcd.facade;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.format.Formatter;
import android.util.Base64;

import com.badoo.mobile.util.WeakHandler;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonElement;
import com.alvavia.binarymessageandroid.BinaryMessage;
import com.alvavia.models.api.events.Message;
import com.alvavia.models.api.requests.AdoptKey;
import com.alvavia.models.api.requests.ConnectToMasterRequest;
import com.alvavia.models.api.requests.DisconnectFromMasterRequest;
import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.models.api.response.ErrorResponse;
import com.alvavia.models.commands.JsonType;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.communication.eventInterface.OnMessage;
import com.alvavia.purifylcd.communication.parser.ApiPacket;
import com.alvavia.purifylcd.communication.reader.RequestTransport;
import com.alvavia.purifylcd.communication.transformer.ObjectTransformation;
import com.alvavia.purifylcd.db.models.MasterInfo;
import com.alvavia.purifylcd.db.models.WebRtcRegistrationInfo;
import com.alvavia.purifylcd.events.MobileClients;
import com.alvavia.purifylcd.events.WebRTCAuthenticate;
import com.alvavia.purifylcd.events.WebRTCRegister;
import com.alvavia.purifylcd.events.WebRtcStatus;
import com.alvavia.purifylcd.facade.srp.ServerAuthenticationFacade;
import com.alvavia.purifylcd.webrtcutil.MainConfig;
import com.alvavia.ssoandroidconsumer.entity.broadcast.ChatDebugOutputEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.local.ButtonClickEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.sso.WsBinaryMessageEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.sso.WsFailureEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.sso.WsTextMessageEvent;
import com.alvavia.ssoandroidconsumer.entity.sso.response.DeviceRegistrationResponse;
import com.alvavia.ssoandroidconsumer.entity.websocket.WSHandshake;
import com.alvavia.ssoandroidconsumer.entity.websocket.WSHashMessage;
import com.alvavia.ssoandroidconsumer.entity.websocket.WSRequestHeader;
import com.alvavia.ssoandroidconsumer.entity.websocket.WSSDPExchangeAction;
import com.alvavia.ssoandroidconsumer.entity.websocket.WSSDPSuccess;
import com.alvavia.ssoandroidconsumer.rtc.SSOListener;
import com.alvavia.ssoandroidconsumer.rtc.stub.SSOListenerEventCallbackStub;
import com.alvavia.ssoandroidconsumer.util.SSOPojoEntityParser;
import com.alvavia.ssoandroidconsumer.websocket.client.WsKoushClient;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.UUID;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import static com.alvavia.purifylcd.logger.Logger.LogMsg;

/**
 * Extends OnMessage so responses reach it through write; the constructor starts a 10-second timer,
 * startServer brings up the server and WebRTC, and unregister takes down both.
 */
public class WebSocketFacadeReWork extends OnMessage {

    /**
     * Thirty seconds in milliseconds; startServer divides it by 1000 to give
     * setConnectionLostTimeout its value of 30 seconds.
     */
    private static final long DISCONNECT_TIME = 1000 * 30;
    /**
     * Port the TLS WebSocket server binds on the address the Wi-Fi connection reports.
     */
    public static final int PORT = 13124;
    /**
     * Password used both to load the raw keystore and to recover its key in setSelfCertificate.
     */
    public static final String KEYPASS = "0303";
    public static final String TAG = "main";
    /**
     * Static so the server callbacks, postClients and closeOld can reach it; each startServer
     * stops the previous instance through closeOld before replacing it.
     */
    public static PurifiWebSocketServer server;
    /**
     * The connection to this panel's master; while it is non-null, isAlsoSlave is true and both
     * dataFromClient and writeAllClients change their routing.
     */
    private static WebSocket connectionToServer;
    /**
     * Static and kept across restarts: setHandlers only clears pending work when this already
     * exists.
     */
    private static WeakHandler localPongHandler;
    /**
     * Bound to the looper of the first HandlerThread created; later setHandlers calls only clear
     * its queue and never rebind it.
     */
    private static Handler pongHandler;
    /**
     * The pending WebRTC connect task; each createWebRtcConnection unsubscribes the previous one
     * before scheduling a new one.
     */
    private Subscription rtcSubscriber;
    /**
     * Set in the constructor, so unregister can unsubscribe it without a null check.
     */
    private Subscription clientTimer;
    /**
     * Runs on the background HandlerThread that setHandlers creates; unregister clears it.
     */
    Handler pingHandler;
    /**
     * Posts to the main looper; findOwners uses it so the Realm lookup in checkDbForUsers runs
     * there.
     */
    Handler findOwnerHandler;
    /**
     * Generated lazily by getChallenge and reused for every authenticate message this instance
     * sends.
     */
    private String mChallenge;
    private static final String UNABLE_TO_FIND_DEVICE = "Unable to find device";
    /**
     * A concurrent queue, so the loops that remove items while they iterate get no
     * ConcurrentModificationException; it is ordered oldest first, which addWebRtcClient relies on
     * when it trims.
     */
    private static ConcurrentLinkedQueue<SSOListener> mSSOListenersList = new ConcurrentLinkedQueue<>();
    /**
     * Incremented when ICE completes and decremented when closeWebRTCInstanceByTag removes a
     * listener.
     */
    public static int mWebRtcConnected = 0;
    /**
     * Remote-address strings of WebSocket clients whose latest binary packet was encrypted;
     * writeAllClients answers these clients encrypted, and onClose or a plain packet clears the
     * entry.
     */
    private static final Set<String> sEncryptedClients = ConcurrentHashMap.newKeySet();

    /**
     * SSO signalling sockets keyed by the tag given to onOpened; sendWebRtcStatus reports whether
     * the map holds any entry.
     */
    private HashMap<String, RtcSocket> webRtcServerConnections = new HashMap<>();


    /**
     * Created with the looper of the constructing thread, which must have one; it only runs the
     * delayed reconnects from createWebRtcConnectionWithDelay.
     */
    private Handler webRtcConnection = new Handler();

    private HandlerThread handlerThread;
    private Looper looper;
    /**
     * Tag given to the SSO authentication socket that createWebRtcConnection builds.
     */
    private final static String AUTH_KEY = "AuthConnection";

    /**
     * The long-lived signalling socket to the SSO devices endpoint; it carries the handshake,
     * authenticate and SDP exchange messages.
     */
    private RtcSocket authConnection;

    /**
     * The timer starts before any server exists; postClients reports zero WebSocket connections
     * while server is null.
     */
    public WebSocketFacadeReWork() {
        postClientWithTimer();
    }

    /**
     * Handlers are set up and any old server and master link closed before the new server binds,
     * so the port is free and isAlsoSlave starts false.
     */
    public void startServer() {
        setHandlers();
        closeOld();


        // Registers for the master, adoption and SSO events handled by the @Subscribe methods
        // below.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new Message("Start server"));
        try {


            WebSocketImpl.DEBUG = true;
            WifiManager wm = (WifiManager) PurifyApp.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Formats the integer address WifiManager reports as a dotted string for the bind
            // address.
            String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());


            // The server holds the facade only through a weak reference, so its callbacks check
            // ref.get() before dispatching.
            server = new PurifiWebSocketServer(new InetSocketAddress(ip, PORT), new WeakReference<>(this));
            // Lets a restart bind the same port at once, while the previous socket may still be
            // closing.
            server.setReuseAddr(true);
            server.setConnectionLostTimeout((int) (DISCONNECT_TIME / 1000));
            // Every client connection is wrapped in TLS, using the context that setSelfCertificate
            // builds.
            server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(
                    setSelfCertificate()));
            server.start();
            LogMsg("WS SERVER PORT-" + server.getPort() + " ADDRESS-" + server.getAddress().toString());

        } catch (UnknownHostException e) {
            // Each failure below is only logged, so startServer returns normally and WebRTC setup
            // still runs.
            LogMsg("WS Exception");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }


        // WebRTC starts whether or not the WebSocket server came up.
        initializeWebRTCSockets();

    }

    /**
     * The same raw keystore serves as the key store and the trust store; the resource is opened
     * twice because each load reads a stream to its end.
     */
    private SSLContext setSelfCertificate() throws KeyManagementException, CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, UnrecoverableKeyException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(PurifyApp.getContext().getResources().openRawResource(R.raw.purifi_keystore), KEYPASS.toCharArray());
        kmf.init(ks, KEYPASS.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
        ts.load(PurifyApp.getContext().getResources().openRawResource(R.raw.purifi_keystore), KEYPASS.toCharArray());
        tmf.init(ts);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets JSSE use its default source of randomness.
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * Each call starts a fresh HandlerThread; unregister quits only the most recent one.
     */
    private void setHandlers() {
        // Gives the calling thread a looper if it has none, for handlers that bind to it.
        if (Looper.myLooper() == null)
            Looper.prepare();

        handlerThread = new HandlerThread("WebSocketFacade", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        pingHandler = new Handler(looper);
        findOwnerHandler = new Handler(Looper.getMainLooper());


        if (pongHandler == null) {
            pongHandler = new Handler(looper);
        } else {
            pongHandler.removeCallbacksAndMessages(null);
        }


        // Kept across calls like pongHandler; only its queued callbacks are dropped.
        if (localPongHandler == null) {
            localPongHandler = new WeakHandler();
        } else {
            localPongHandler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Closes each listener that has a data channel, empties the queue, then posts the new client
     * counts.
     */
    public void removeAllClients() {
        for (SSOListener item : mSSOListenersList) {
            DataChannel dataChannel = item.getDc();
            if (dataChannel != null)
                item.close();

            // Removing during iteration is allowed by ConcurrentLinkedQueue's weakly consistent
            // iterator.
            mSSOListenersList.remove(item);
        }

        postClients();

    }

    /**
     * Posts the client counts only when post is true and returns false in every case; clientName
     * is not read.
     */
    private static boolean checkIfListRemoveNeeded(String clientName, boolean post) {
        if (post) {
            postClients();
        }
        return false;
    }


    /**
     * Runs on the main thread, and only for incoming requests; a response of the same type passes
     * through without effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestToConnectToMaster(final ConnectToMasterRequest request) {
        if (!request.isResponseType()) {
            try {
                // Gives the main thread a looper if it has none, before the Realm save.
                if (Looper.myLooper() == null)
                    Looper.prepare();

                ((PurifyApp) PurifyApp.getContext()).save(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        final MasterInfo info = new MasterInfo();
                        info.setName(request.getName());
                        info.setUuid(request.getUuid());
                        realm.copyToRealmOrUpdate(info);
                    }
                });
                // the connection that asked becomes this panel's master
                for (WebSocket client : server.connections()) {
                    // Matches on InetSocketAddress.toString, the same string the server callbacks
                    // pass as tag; if no connection matches, connectionToServer keeps its previous
                    // value.
                    if (client.getRemoteSocketAddress().toString().equals(request.getTag()))
                        connectionToServer = client;
                }

            } catch (Exception e) {
                // A failure, such as a null server, is returned to the requester with the
                // exception's message; success posts no reply here.
                request.setRmsg(e.getMessage());
                EventBus.getDefault().post(new ApiResponseWrapper<>(request));
            }
        }
    }


    /**
     * Deletes the stored MasterInfo rows only; callers close the socket separately through
     * stopConnectionToServer.
     */
    public static void deleteMyMaster() {

        ((PurifyApp) PurifyApp.getContext()).delete(MasterInfo.class);

    }


    /**
     * Reads the optional sequence number, then either forwards the message with its tag or, in
     * slave mode, answers locally through onSend.
     */
    private void dataFromClient(JsonElement jsonMSg, final Action1<MessageSuperObject> onSend, final String tag) {

        final String seqFieldName = "sq";

        int id = 0;
        // The message is already known to be a JSON object, because every caller runs isJsonObject
        // first.
        JsonElement seqId = jsonMSg.getAsJsonObject().get(seqFieldName);

        if (seqId != null) {
            try {
                // {"sq":7} gives 7; {"sq":"7"} is a string primitive, so id stays 0; {"sq":{}}
                // makes getAsJsonPrimitive throw IllegalStateException, which is logged, and id
                // stays 0.
                if (seqId.getAsJsonPrimitive().isNumber()) {
                    id = seqId.getAsInt();
                }

            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        // An id of 0 means no sequence number, and replies built below then leave sq unset.
        final int finalId = id;
        final JsonType type;
        // Only three history requests, the full-data request and the disconnect request are
        // handled when a master exists; any other type is refused.
        if (isAlsoSlave()) {
            // A type RequestTransport cannot recognise gives null, which skips the switch and ends
            // in the refusal with a null type.
            if ((type = RequestTransport.getJsonType(jsonMSg)) != null) {
                switch (type) {
                    case GET_DEVICE_FULL_DATA:
                        RequestTransport.transport(jsonMSg, tag);
                        return;
                    case GET_VOC_HISTORY_REQUEST:
                        RequestTransport.transport(jsonMSg, tag);
                        return;
                    case GET_DUST_HISTORY_REQUEST:
                        RequestTransport.transport(jsonMSg, tag);
                        return;
                    case GET_CO2_HISTORY_REQUEST:
                        RequestTransport.transport(jsonMSg, tag);
                        return;

                    case DISCONNECT_FROM_MASTER_REQUEST:
                        // The master record is dropped and the master socket closed before the
                        // acknowledgement goes back on the requesting channel, with sq echoed when
                        // one was sent.
                        deleteMyMaster();
                        stopConnectionToServer();

                        DisconnectFromMasterRequest disconnect = new DisconnectFromMasterRequest();
                        if (finalId != 0) {
                            disconnect.setSq(finalId);
                        }

                        onSend.call(disconnect);
                        return;

                }
            }


            // A type not listed above with sq 12 gets back a SlaveAnswer carrying that type, the
            // message below and sq 12.
            MessageSuperObject invalid = new SlaveAnswer(type);

            invalid.setRmsg("Invalid Command To A Slave");

            if (finalId != 0) {
                invalid.setSq(finalId);
            }
            onSend.call(invalid);
            return;
        }


        // Outside slave mode every message is forwarded, and the tag lets the eventual response be
        // routed back to its sender.
        RequestTransport.transport(jsonMSg, tag);

    }


    private void postClientWithTimer() {
        // RxJava's interval waits one full period before its first tick, so the first post comes
        // about 10 seconds after construction.
        clientTimer = Observable.interval(10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Long, Object>() {
                    @Override
                    public Object call(Long aLong) {

                        postClients();
                        sendWebRtcStatus();


                        return null;
                    }
                })
                .subscribe();

    }

    /**
     * Validates with org.json before Gson parses the text; "[1]" or "abc" throws JSONException, so
     * an ErrorResponse tagged for the sender is posted and false returned.
     */
    private boolean isJsonObject(String msg, String tag) {
        try {
            new JSONObject(msg);

            return true;
        } catch (JSONException ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
            ErrorResponse error = new ErrorResponse("invalid JSON object");
            error.setTag(tag);
            EventBus.getDefault().post(new ApiResponseWrapper<>(error));
        }
        return false;
    }

    /**
     * Stops the timers first, then the handler thread, the pending reconnect, the server and the
     * WebRTC listeners, and unregisters from EventBus last.
     */
    public void unregister() {
        if (rtcSubscriber != null && !rtcSubscriber.isUnsubscribed())
            rtcSubscriber.unsubscribe();
        clientTimer.unsubscribe();

        LogMsg("WS UNREGISTER");

        if (handlerThread != null) {
            // The thread is quit first and the pending messages cleared afterwards; pingHandler
            // and findOwnerHandler exist only once setHandlers has run, which this null check
            // stands for.
            handlerThread.quit();

            pingHandler.removeCallbacksAndMessages(null);
            findOwnerHandler.removeCallbacksAndMessages(null);

        }
        webRtcConnection.removeCallbacksAndMessages(null);
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Closes each listener's data channel and empties the queue, as removeAllClients does, but
        // without posting client counts.
        for (SSOListener item : mSSOListenersList) {
            item.getDc().close();
            LogMsg("WEBRTC UNREGISTER");
            mSSOListenersList.remove(item);
        }

        EventBus.getDefault().unregister(this);

    }

    /**
     * A slave's refusal, of the request's type (a named class: Gson writes an anonymous one as null).
     */
    private static final class SlaveAnswer extends MessageSuperObject {
        /**
         * Carries the refused request's type so the client can tell which request was answered.
         */
        SlaveAnswer(JsonType type) {
            setType(type);
        }

        /**
         * Reports ERROR as the object type, apart from the request type set in the constructor.
         */
        @Override
        protected JsonType setObjectType() {
            return JsonType.ERROR;
        }
    }

    /**
     * True only while a master connection is held.
     */
    private static boolean isAlsoSlave() {
        return connectionToServer != null;
    }

    /**
     * Static, and does not null server; startServer replaces it right after calling this.
     */
    private static void closeOld() {
        if (connectionToServer != null)
            connectionToServer.close();

        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        connectionToServer = null;
    }

    /**
     * Closes and forgets the master link without touching the server or its other clients.
     */
    private static void stopConnectionToServer() {
        if (connectionToServer != null)
            connectionToServer.close();

        connectionToServer = null;
    }


    /**
     * Its callbacks run on the WebSocket library's threads and reach the facade through the weak
     * reference.
     */
    private final static class PurifiWebSocketServer extends WebSocketServer {
        private WeakReference<WebSocketFacadeReWork> ref;

        /**
         * Binds the wildcard address on the given port; startServer uses the address form below
         * instead.
         */
        public PurifiWebSocketServer(int port, WeakReference<WebSocketFacadeReWork> ref) throws UnknownHostException {
            super(new InetSocketAddress(port));
            this.ref = ref;
        }

        public PurifiWebSocketServer(InetSocketAddress address, WeakReference<WebSocketFacadeReWork> ref) throws UnknownHostException {
            super(address);
            this.ref = ref;

        }

        @Override
        public void onOpen(final WebSocket webSocket, ClientHandshake handshake) {

            // Fallback label for logging when the socket or its address is unavailable.
            String clientName = "NAME NOT AVAILABLE";
            if (webSocket != null) {
                InetSocketAddress addr = webSocket.getRemoteSocketAddress();
                if (addr != null)
                    clientName = addr.toString();
            }
            LogMsg("WS CL-" + clientName + " ON OPEN ");

            // An incoming connection whose address string, host and port, equals the master's
            // drops the master record and closes the master link.
            if (connectionToServer != null) {
                String serverName = connectionToServer.getRemoteSocketAddress().toString();

                if (serverName.equals(clientName)) {
                    deleteMyMaster();
                    stopConnectionToServer();
                }
            }

            // Passes false, so it posts nothing; postClients at the end of this method posts the
            // counts.
            checkIfListRemoveNeeded(clientName, false);

            EventBus.getDefault().post(new Message("Connected"));
            postClients();
        }


        @Override
        public void onClose(WebSocket webSocket, int code, String reason, boolean remote) {

            EventBus.getDefault().post(new Message("disconnected"));
            // String.valueOf gives "null" instead of throwing if the address is already gone.
            String clientTag = String.valueOf(webSocket.getRemoteSocketAddress());
            // The encryption flag and the SRP session are both keyed by the same address string,
            // so both are cleared together.
            sEncryptedClients.remove(clientTag);
            ServerAuthenticationFacade.removeSession(clientTag);
            LogMsg("WS CL ON CLOSE " + reason);
            postClients();

        }


        /**
         * Text frames are validated, parsed and dispatched; direct replies go back through
         * toByteArrayForCameraDaemon without encryption.
         */
        @Override
        public void onMessage(final WebSocket webSocket, String commandFromClient) {
            // Returns early if the facade has been collected, or if the text is not a JSON object;
            // in the second case isJsonObject has already posted the error.
            if (ref.get() == null || !ref.get().isJsonObject(commandFromClient, webSocket.getRemoteSocketAddress().toString()))
                return;
            JsonElement jsonMSg = PurifyApp.gson.fromJson(commandFromClient, JsonElement.class);

            if (ref.get() != null) {
                ref.get().dataFromClient(jsonMSg, new Action1<MessageSuperObject>() {
                    @Override
                    public void call(MessageSuperObject object) {
                        webSocket.send(ObjectTransformation.toByteArrayForCameraDaemon(object));
                    }
                }, webSocket.getRemoteSocketAddress().toString());
            }
        }


        /**
         * Binary frames are decoded by ApiPacket; whether a packet was encrypted decides how
         * writeAllClients answers this client later.
         */
        @Override
        public void onMessage(final WebSocket webSocket, ByteBuffer message) {
            super.onMessage(webSocket, message);


            String clientName = "NAME NOT AVAILABLE";
            if (webSocket != null) {
                InetSocketAddress addr = webSocket.getRemoteSocketAddress();
                if (addr != null)
                    clientName = addr.toString();

            }
            try {


                // Builds from the whole backing array of the buffer, labelled with the client's
                // address.
                final ApiPacket packet = ApiPacket.Builder.build(message.array(), clientName);
                final String commandFromClient = packet.getContent();
                // a client that talks encrypted is answered encrypted
                if (packet.isEncrypted()) {
                    // The flag follows the client's latest packet: an encrypted packet sets it and
                    // a plain one clears it.
                    sEncryptedClients.add(webSocket.getRemoteSocketAddress().toString());
                } else {
                    sEncryptedClients.remove(webSocket.getRemoteSocketAddress().toString());
                }

                LogMsg("WS CL-" + clientName + " PCK IN <-- " + commandFromClient);
                // Unlike the text path, ref.get() is not checked here, so a collected facade
                // throws and the catch below handles it.
                if (!ref.get().isJsonObject(commandFromClient, webSocket.getRemoteSocketAddress().toString()))
                    return;
                JsonElement jsonMSg = PurifyApp.gson.fromJson(commandFromClient, JsonElement.class);


                ref.get().dataFromClient(jsonMSg, new Action1<MessageSuperObject>() {
                    @Override
                    public void call(MessageSuperObject object) {
                        webSocket.send(ObjectTransformation.toByteArrayForCameraDaemon(object));
                    }
                }, webSocket.getRemoteSocketAddress().toString());


            } catch (Exception e) {
                // Any exception in decoding or dispatch ends here and is only printed.
                e.printStackTrace();
            }

        }

        @Override
        public void onError(WebSocket conn, Exception ex) {

            LogMsg("WS CL ERROR");
        }

        @Override
        public void onStart() {
            LogMsg("WS START");
        }
    }


    /**
     * Uses the message's final byte form as the override; when that is null, writeAllClients sends
     * the JSON form.
     */
    private synchronized void writeAllClients(final MessageSuperObject msg, final String tag) {
        writeAllClients(msg, tag, msg.getByteFinalMessageToSend());
    }

    /**
     * Synchronized on the facade, so two broadcasts do not interleave their per-client sends.
     */
    private synchronized void writeAllClients(final MessageSuperObject msg, final String tag, final byte[] overrideSendMsg) {
        try {
            // Nothing is attempted with no connections; a null server throws here and the catch
            // below logs it.
            if (server.connections().size() != 0) {
                for (final WebSocket client : server.connections()) {
                    final String clientTag = client.getRemoteSocketAddress().toString();
                    // a slave answers its clients' requests; its notifications go to the master alone
                    if (isAlsoSlave() && !clientTag.equals(tag))
                        continue;

                    ((PurifyApp) PurifyApp.getContext()).getAResponseOrANotification(tag, clientTag, msg, msg.getClass(), new PurifyApp.MessageCallback(client) {
                        // PurifyApp decides for each client whether it gets this message, and
                        // hands back a clone or null.
                        @Override
                        public void onMsgReady(final MessageSuperObject msgClone) {
                            if (msgClone != null) {


                                // The WebSocket given to the MessageCallback constructor, the
                                // client this copy is for.
                                final WebSocket endClient = getWifiClient();
                                String clientName = "NAME NOT AVAILABLE";

                                if (endClient != null) {
                                    InetSocketAddress addr = endClient.getRemoteSocketAddress();
                                    if (addr != null)
                                        clientName = addr.toString();
                                }

                                // With no override the clone is sent as JSON in one frame,
                                // encrypted if the client's last packet was encrypted.
                                if (overrideSendMsg == null) {
                                    final JsonElement msg = PurifyApp.gson.toJsonTree(msgClone);

                                    LogMsg("WS CL-" + clientName + " PCK OUT --> " + msg.toString());

                                    // For a client in sEncryptedClients, the JSON text is
                                    // encrypted for that client's address before framing; others
                                    // get the plain framed JSON.
                                    byte[] msgBytes = sEncryptedClients.contains(clientTag)
                                            ? ObjectTransformation.toByteArrayForCameraDaemonEncrypted(ApiPacket.encrypt(msg.toString(), clientTag))
                                            : ObjectTransformation.toByteArrayForCameraDaemon(msg);


                                    // Sends only if the socket is still open, so a client that
                                    // closed between the loop and this callback is skipped.
                                    if (endClient.isOpen())
                                        endClient.send(msgBytes);
                                } else {
                                    LogMsg("WS CL-" + clientName + " WRITE - BYTE STREAM");
                                    // Override bytes are framed once and then sent as a series of
                                    // 512-byte messages.
                                    getLogChunks(overrideSendMsg, new Action1<byte[]>() {
                                        @Override
                                        public void call(byte[] bytes) {
                                            if (endClient.isOpen())
                                                endClient.send(bytes);
                                        }
                                    });
                                    LogMsg("WS CL-" + clientName + " BINARY SENT ");
                                }
                            }
                        }
                    });


                }
            }
        } catch (Exception e) {


            // Exceptions without a message, such as some NullPointerExceptions, are logged with a
            // generic text instead.
            if (e.getMessage() != null) {
                e.printStackTrace();
                LogMsg("WS EXCEPTION-" + e.getMessage());
            } else {

                LogMsg("WS WRITE EXCEPTION");
            }

        }
    }


    /**
     * Frames the raw bytes with toByteArrayForCameraDaemon first, then passes each 512-byte chunk
     * to action in order.
     */
    private void getLogChunks(byte[] msg, Action1<byte[]> action) {
        byte[] getSendByte = ObjectTransformation.toByteArrayForCameraDaemon(msg);

        byte[][] sendByte = divideArray(getSendByte, 512);

        for (int i = 0; i < sendByte.length; i++) {
            action.call(sendByte[i]);
        }
    }


    /**
     * chunksize must be positive; an empty source gives zero rows, and every row is chunksize
     * long, so the last one is zero-padded.
     */
    public static byte[][] divideArray(byte[] source, int chunksize) {

        // For 1300 bytes in chunks of 512: ceil(1300 / 512.0) = ceil(2.54) = 3 rows of 512 bytes
        // each.
        byte[][] ret = new byte[(int) Math.ceil(source.length / (double) chunksize)][chunksize];

        int start = 0;

        for (int i = 0; i < ret.length; i++) {
            // Continuing the example, the third row gets 1300 − 1024 = 276 bytes, and its last 236
            // bytes stay zero.
            if (start + chunksize > source.length) {
                System.arraycopy(source, start, ret[i], 0, source.length - start);
            } else {
                System.arraycopy(source, start, ret[i], 0, chunksize);
            }
            start += chunksize;
        }

        return ret;

    }


    public void sendMessageWebRTC(MessageSuperObject msg, String tag) {
        // Uses the message's final byte form as the override, as writeAllClients does.
        sendMessageWebRTC(msg, tag, msg.getByteFinalMessageToSend());
    }

    /**
     * Prunes closed listeners as it goes, and sends each open one its own clone, as a JSON string
     * or as 512-byte chunks of the override.
     */
    public void sendMessageWebRTC(MessageSuperObject msg, String tag, byte[] overrideSendMsg) {
        for (final SSOListener client : mSSOListenersList) {
            // A listener whose channel is closed or closing is disposed and removed instead of
            // being sent to.
            if (removeAndCloseWebRTCInstance(mSSOListenersList, client)) {
                LogMsg("WEBRTC CL-" + client.toString() + " REMOVED");
                continue;
            }

            // The listener's tag lets PurifyApp decide whether this listener receives the message.
            String clientTag = client.tag;

            ((PurifyApp) PurifyApp.getContext()).getAResponseOrANotification(tag, clientTag, msg, msg.getClass(), new PurifyApp.MessageCallback(client) {
                @Override
                public void onMsgReady(MessageSuperObject msgClone) {
                    if (msgClone != null) {

                        final SSOListener listener = getSSOListener();
                        // Only an OPEN data channel is written to; a listener still connecting is
                        // skipped this time.
                        if (listener.getDc().state().equals(DataChannel.State.OPEN)) {

                            if (overrideSendMsg == null) {
                                listener.sendString(PurifyApp.gson.toJson(msgClone));
                            } else {
                                getLogChunks(overrideSendMsg, new Action1<byte[]>() {
                                    @Override
                                    public void call(byte[] bytes) {
                                        listener.sendBytes(bytes);
                                    }
                                });
                            }
                        }
                    }
                }
            });

        }


    }


    /**
     * Counts WebSocket connections, null-safe for server, and marks WebRTC open if any listener's
     * channel is OPEN; the result goes out as MobileClients.
     */
    private static void postClients() {

        int wsConnections = 0;

        if (server != null) {
            wsConnections = server.connections().size();
        }
        LogMsg("ALL CLIENTS: WS-" + wsConnections + " WEBRTC-" + mSSOListenersList.size());
        boolean rtcOpen = false;


        for (SSOListener client : mSSOListenersList) {
            // Stops at the first open channel, because one is enough to set rtcOpen.
            if (client.getDc().state() == DataChannel.State.OPEN) {
                rtcOpen = true;
                break;
            }
        }
        EventBus.getDefault().post(new MobileClients(rtcOpen, wsConnections));
    }

    /**
     * Returns true after closing, disposing and removing the listener, so the caller skips it; any
     * other state returns false and leaves it in place.
     */
    private boolean removeAndCloseWebRTCInstance(ConcurrentLinkedQueue<SSOListener> queue, SSOListener listener) {
        if (listener.getDc() != null &&
                (listener.getDc().state() == DataChannel.State.CLOSED ||
                        listener.getDc().state() == DataChannel.State.CLOSING)) {

            listener.getDc().close();
            listener.getDc().dispose();
            queue.remove(listener);
            postClients();
            return true;
        }

        return false;
    }

    /**
     * Only the first listener with this tag is closed; the counter drops by one and the counts are
     * posted.
     */
    private void closeWebRTCInstanceByTag(String tag) {
        for (SSOListener instance : mSSOListenersList) {
            if (instance.tag.equals(tag)) {
                instance.getDc().close();
                LogMsg("WEBRTC CLOSE/REMOVE-" + tag);
                mSSOListenersList.remove(instance);
                mWebRtcConnected--;
                postClients();
                break;
            }
        }
    }


    /**
     * Sends the raw framed form without encryption; does nothing while no master is held.
     */
    public static void writeMaster(MessageSuperObject msg) {
        if (connectionToServer != null)
            connectionToServer.send(ObjectTransformation.toByteArrayForCameraDaemon(msg));
    }


    @Override
    public void write(ApiResponseWrapper object) {


        // The tag names the client that asked; the WebRTC and WebSocket paths both use it to
        // decide who receives a copy.
        MessageSuperObject msgObject = object.getResponse();
        final String tag = msgObject.getTag();
        // WebRTC listeners get the message first, then WebSocket clients, then the master.
        sendMessageWebRTC(msgObject, tag);
        writeAllClients(msgObject, tag);

        ((PurifyApp) PurifyApp.getContext()).getAResponseOrANotification(null, null, msgObject, msgObject.getClass(), new PurifyApp.MessageCallback() {
            @Override
            public void onMsgReady(MessageSuperObject msgClone) {
                if (msgClone != null) {

                    WebSocketFacadeReWork.writeMaster(msgClone);

                }
            }
        });

    }


    /**
     * Connects to the SSO server only when a registration is stored; otherwise WebRTC waits for an
     * adoption key.
     */
    public void initializeWebRTCSockets() {
        try (Realm realm = Realm.getDefaultInstance()) {
            WebRtcRegistrationInfo client = realm.where(WebRtcRegistrationInfo.class).findFirst();
            if (client != null) {
                createWebRtcConnection();
            } else {
                LogMsg("WEBRTC REGISTRATION EMPTY. NO CLIENTS FOUND");
            }
        }
    }

    /**
     * Uses the last stored registration, the newest, which the adoption path keeps as the only
     * row.
     */
    private void checkDbForUsers() {
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<WebRtcRegistrationInfo> webRtcClients = realm.where(WebRtcRegistrationInfo.class).findAll();

            if (webRtcClients != null && !webRtcClients.isEmpty()) {
                WebRtcRegistrationInfo item = webRtcClients.last();
                if (item != null) {
                    LogMsg("WEBRTC INIT DB CLIENT FOUND " + item.getOwnerId());
                    sendIdAndLicense(item);
                }
            }
        }
    }

    /**
     * Goes on only when the device id, license and owner id are all present.
     */
    private void sendIdAndLicense(WebRtcRegistrationInfo response) {
        String id = response.getDeviceId();
        String license = response.getLicense();
        String ownerId = response.getOwnerId();
        if (id != null && license != null && ownerId != null) {
            LogMsg("WEBRTC INIT SENDING ID LICENSE");
            sendIdAndLicense(id, license, ownerId);
        } else {
            LogMsg("WEBRTC INIT DB SOME OF DB IS EMPTY");
        }
    }

    /**
     * Re-handshakes over authConnection when no open socket is held for this owner; the handshake
     * carries none of the three values, and the authenticate in onBinary reads them again from
     * Realm.
     */
    private void sendIdAndLicense(String id, String license, String ownerId) {
        if (webRtcServerConnections.get(ownerId) == null
                || webRtcServerConnections.get(ownerId).socket == null
                || !webRtcServerConnections.get(ownerId).socket.isOpen()) {
            // Drops a stale or closed entry before the new handshake.
            webRtcServerConnections.remove(ownerId);

            if (authConnection != null) {
                LogMsg("WEBRTC HANDSHAKE " + id);
                WSHandshake handShake = new WSHandshake();
                authConnection.sendJson(handShake);
            }
        }
    }

    /**
     * Cancels any pending connect, then on PurifyApp.sScheduler either closes an open
     * authentication socket or builds a new one, but only while Wi-Fi is connected.
     */
    private void createWebRtcConnection() {
        if (rtcSubscriber != null && !rtcSubscriber.isUnsubscribed()) {
            rtcSubscriber.unsubscribe();
        }

        rtcSubscriber =
                Observable.fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        ConnectivityManager connManager = (ConnectivityManager) PurifyApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        // With Wi-Fi down nothing happens and no retry is scheduled here; an
                        // exception in this block goes to the error handler, which retries after a
                        // second.
                        if (mWifi.isConnected()) {
                            LogMsg("WEBRTC CREATE CONNECTION");
                            // An open socket is closed, and no new one is built in this pass.
                            if (authConnection != null && authConnection.socket != null && authConnection.socket.isOpen()) {
                                authConnection.socket.close();
                            } else {
                                authConnection = new RtcSocket(AUTH_KEY) {
                                    @Override
                                    public void onOpened(String tag) {
                                        LogMsg("WEBRTC CONNECTION OPEN");
                                        webRtcServerConnections.put(tag, this);
                                        sendWebRtcStatus();
                                        findOwners();
                                    }

                                    @Override
                                    public void onBinary(WsBinaryMessageEvent msg) {
                                        // Parsed only for the log; onWsBinaryMessage parses again
                                        // and handles SDP exchange requests.
                                        BinaryMessage resp = BinaryMessage.parse(msg.bytes);
                                        LogMsg("WEBRTC onBinary " + resp.getBodyContent());
                                        Object body = onWsBinaryMessage(msg, this);
                                        if (body != null && body.getClass().equals(WSSDPSuccess.class)) {
                                            WSSDPSuccess response = (WSSDPSuccess) body;
                                            // A failure whose error contains the not-found text
                                            // wipes every stored registration; any other
                                            // WSSDPSuccess, successful or not, leads to an
                                            // authenticate.
                                            if (!response.success && response.error != null && response.error.contains(UNABLE_TO_FIND_DEVICE)) {
                                                try (Realm instance = Realm.getDefaultInstance()) {
                                                    instance.beginTransaction();
                                                    instance.delete(WebRtcRegistrationInfo.class);
                                                    instance.commitTransaction();
                                                }
                                            } else {
                                                String uuid = PurifyApp.getUUID();
                                                try (Realm instance = Realm.getDefaultInstance()) {
                                                    RealmResults<WebRtcRegistrationInfo> clients = instance.where(WebRtcRegistrationInfo.class).findAll();
                                                    if (!clients.isEmpty()) {

                                                        String id = clients.last().getDeviceId();
                                                        String lic = clients.last().getLicense();
                                                        // The same challenge is reused across reconnects of
                                                        // this facade instance.
                                                        String challenge = getChallenge();
                                                        WebRTCAuthenticate authenticate = new WebRTCAuthenticate(id, lic, uuid, challenge, "purifi");
                                                        // Gives this socket a fresh random tag before
                                                        // authenticating; approveIncomingConnectionRequest
                                                        // later names WebRTC listeners after this tag.
                                                        tag = UUID.randomUUID().toString();
                                                        sendJson(authenticate);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onDisconnectedFromServer(String tag) {
                                        LogMsg("WEBRTC ON DISCONNECT FROM SERVER 0");
                                        webRtcServerConnections.values().remove(this);
                                        sendWebRtcStatus();
                                        try (Realm instance = Realm.getDefaultInstance()) {
                                            RealmResults<WebRtcRegistrationInfo> clients = instance.where(WebRtcRegistrationInfo.class).findAll();
                                            if (!clients.isEmpty()) {
                                                clients.last().getDeviceId();
                                                clients.last().getLicense();
                                                LogMsg("WEBRTC ON DISCONNECT FROM SERVER 1");
                                                createWebRtcConnectionWithDelay();
                                            }
                                        }
                                    }
                                };
                                // Opens the socket to the devices endpoint under the configured
                                // SSO WebSocket base.
                                authConnection.forUrl(MainConfig.ssoWsUri() + "devices");
                            }
                        }

                        return null;
                    }
                })
                        .subscribeOn(PurifyApp.sScheduler)
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object o) {

                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Crashlytics.logException(throwable);
                                throwable.printStackTrace();
                                createWebRtcConnectionWithDelay();
                            }
                        });
    }

    /**
     * Pending reconnects are cleared first, so repeated failures leave at most one retry queued
     * for 1000 ms.
     */
    private void createWebRtcConnectionWithDelay() {
        webRtcConnection.removeCallbacksAndMessages(null);
        webRtcConnection.postDelayed(new Runnable() {
            @Override
            public void run() {
                createWebRtcConnection();
            }
        }, 1000);
    }

    private void findOwners() {
        // Posted to the main looper, where checkDbForUsers reads Realm.
        findOwnerHandler.post(new Runnable() {
            @Override
            public void run() {
                checkDbForUsers();
            }
        });
    }

    private void sendWebRtcStatus() {
        // Sticky, so a subscriber that registers later still gets the latest status.
        EventBus.getDefault().postSticky(new WebRtcStatus(webRtcServerConnections.values().size() > 0));
    }

    private String getChallenge() {
        if (mChallenge == null) {
            // 32 seed bytes encode to 44 Base64 characters; Android's Base64.DEFAULT also appends
            // a line break.
            mChallenge = Base64.encodeToString(new SecureRandom().generateSeed(32), Base64.DEFAULT);
        }

        return mChallenge;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWsFailed(WsFailureEvent event) {

        // A null event logs an empty message.
        LogMsg("WS ON WS FAILED: " + ((event != null) ? event.exception.getMessage() : ""));


    }


    /**
     * Parses the header and body, records the request id, answers SDP exchange requests, and
     * returns the parsed body even when the header is null.
     */
    public Object onWsBinaryMessage(WsBinaryMessageEvent event, RtcSocket client) {
        debugOutputIncomingWsBinaryMessage(event);

        BinaryMessage message = BinaryMessage.parse(event.bytes);
        final WSRequestHeader header = SSOPojoEntityParser.parseBinaryMessageHeader(message.getHeaderContent());
        Object messageFromServerObject = SSOPojoEntityParser.parseMessageFromServer(message.getBodyContent());

        if (header != null) {
            // Handling depends on the header: with a null header the body is still returned but
            // not acted on.
            optionallyMarkLastRequestId(header, client);

            if (messageFromServerObject != null) {
                if (messageFromServerObject.getClass().equals(WSSDPExchangeAction.class)) {
                    approveIncomingConnectionRequest((WSSDPExchangeAction) messageFromServerObject, client);
                    LogMsg("WEBRTC RECEIVED SDP EXCHANGE REQUEST");
                } else if (messageFromServerObject.getClass().equals(WSHashMessage.class)) {
                    LogMsg("WEBRTC RECEIVED SERVER HASH");
                } else {
                    LogMsg("WEBRTC RECEIVED UNKNOWN SERVER MSG: " + messageFromServerObject.getClass().getSimpleName() + "'" + message.getBodyContent() + "'");
                }
            }
        }

        return messageFromServerObject;


    }

    @Deprecated
    private void optionallyMarkLastRequestId(WSRequestHeader header, RtcSocket client) {
        if (header.type != null && header.type.equals("request") && header.requestId > 0) {
            client.setLastRequestId(header.requestId);
        }
    }


    private void debugOutputIncomingWsBinaryMessage(WsBinaryMessageEvent event) {
        // Parses the bytes a second time just to log them.
        LogMsg("WS RECEIVED BINARY MESSAGE LEN: [" + event.bytes.length + " BYTES]");

        LogMsg("WS RECEIVED BINARY MESSAGE-" + BinaryMessage.parse(event.bytes).toString());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWsTextMessage(WsTextMessageEvent event) {
        // Text frames from the SSO server are only logged.
        LogMsg("WS ON TEXT MESSAGE: '" + event.string + "'");


    }


    /**
     * Uses a short-lived socket: on open it sends a handshake, the first reply triggers the
     * registration request, and the second reply carries the registration that is stored.
     */
    private void requestRegistration(final AdoptKey adoptKey) {
        new RtcSocket("") {
            private boolean readyForRegister;

            @Override
            public void onOpened(String tag) {

                LogMsg("WEBRTC ON OPEN");
                WSHandshake handShake = new WSHandshake();

                // Marks that the next binary reply is the handshake answer, not the registration
                // result.
                readyForRegister = true;

                sendJson(handShake);
            }

            @Override
            public void onBinary(WsBinaryMessageEvent msg) {
                if (readyForRegister) {
                    BinaryMessage body = BinaryMessage.parse(msg.bytes);
                    LogMsg("WEBRTC ON REGISTER " + body.getBodyContent());
                    // Registers this device by its full Bluetooth MAC together with the offered
                    // adoption key.
                    WebRTCRegister register = new WebRTCRegister(PurifyApp.getFullBtMac(), adoptKey.getK(), "purifi");
                    sendJson(register);
                    readyForRegister = false;
                } else {
                    BinaryMessage body = BinaryMessage.parse(msg.bytes);
                    LogMsg("WEBRTC ON ID RESPONSE " + body.getBodyContent());
                    final DeviceRegistrationResponse response = mGson.fromJson(body.getBodyContent(), DeviceRegistrationResponse.class);
                    String id = response.deviceId;
                    String license = response.license;
                    String ownerId = response.ownerId;
                    // All three fields must be present for the registration to be stored;
                    // otherwise the server's reply is returned to the requester as the error
                    // message.
                    if (id != null && license != null && ownerId != null) {

                        if (Looper.myLooper() == null)
                            Looper.prepare();

                        ((PurifyApp) PurifyApp.getContext()).save(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {


                                // A stored row with the same owner, auth key and license means the
                                // device is already adopted.
                                WebRtcRegistrationInfo toEdit = realm.where(WebRtcRegistrationInfo.class
                                ).equalTo("ownerId", response.ownerId)
                                        .equalTo("authKey", response.authKey)
                                        .equalTo("license", response.license)
                                        .findFirst();
                                if (toEdit == null) {
                                    // Deletes all older rows first, so at most one registration is
                                    // kept.
                                    realm.where(WebRtcRegistrationInfo.class).findAll().deleteAllFromRealm();

                                    toEdit = new WebRtcRegistrationInfo();
                                    toEdit.setAuthKey(response.authKey);
                                    toEdit.setDeviceId(response.deviceId);
                                    toEdit.setLicense(response.license);
                                    toEdit.setOwnerId(response.ownerId);

                                    realm.copyToRealmOrUpdate(toEdit);

                                    LogMsg("WEBRTC CLIENT REGISTER START");
                                    EventBus.getDefault().post(new ApiResponseWrapper<>(adoptKey));

                                    // Reconnects the authentication socket so the new registration
                                    // is used at once.
                                    createWebRtcConnection();

                                } else {
                                    LogMsg("WEBRTC ALREADY ADOPTED");
                                    // Re-adoption with the same data is still acknowledged, as a
                                    // success.
                                    EventBus.getDefault().post(new ApiResponseWrapper<>(adoptKey));

                                }

                            }
                        });


                    } else {
                        LogMsg("WEBRTC SOME OF DB IS EMPTY ON REGISTRATION");
                        // The server's raw reply goes back as the error message.
                        adoptKey.setRmsg(body.getBodyContent());
                        EventBus.getDefault().post(new ApiResponseWrapper<>(adoptKey));

                    }
                    // the registration is answered: this socket is done
                    socket.close();


                }

            }

            @Override
            public void onDisconnectedFromServer(String tag) {
                LogMsg("WEBRTC ON DICONNECT FROM SEVER");
                if (socket != null)
                    socket.close();
            }
        }.forUrl(MainConfig.ssoWsUri() + "devices");
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetAdoptionKey(final AdoptKey key) {
        // Only requests start a registration; the response posted by requestRegistration returns
        // here and is ignored.
        if (!key.isResponseType()) {
            LogMsg("WEBRTC ON ADOPTION KEY OFFER: '" + key.getK() + "'");
            requestRegistration(key);
        }
    }

    /**
     * Keeps one listener per signalling tag: the previous one is closed, and a new client listener
     * answers the offer.
     */
    private void approveIncomingConnectionRequest(final WSSDPExchangeAction exchange, final RtcSocket client) {
        final String tag = client.tag;

        closeWebRTCInstanceByTag(tag);

        final SSOListener listener = new SSOListener(tag).asClient();

        SSOListenerEventCallbackStub connectionCallback = new SSOListenerEventCallbackStub() {
            @Override
            public void onIceCompleted(String localSDP) {
                // The listener is counted and queued only once ICE completes; the answer SDP then
                // goes back as a "response".
                mWebRtcConnected++;
                addWebRtcClient(listener);
                client.sendJson(new WSSDPSuccess(true, localSDP), "response");

                LogMsg("WEBRTC ON ICE COMPLETED-" + this.tag);
            }


            @Override
            public void onIceDisconnected() {
                super.onIceDisconnected();
                // Removes the listener by tag, which also decrements the connection counter.
                closeWebRTCInstanceByTag(this.tag);

                LogMsg("WEBRTC ON ICE DICONNECTED-" + this.tag);
            }

            @Override
            public void onDataChannelOpened() {
                super.onDataChannelOpened();
                LogMsg("WEBRTC ON CLIENT CONNECTED");
            }

            @Override
            public void onDataChannelDataArrived(byte[] data) {
                // Decodes the bytes with the platform default charset.
                String msg = new String(data);

                if (isJsonObject(msg, this.tag)) {

                    JsonElement json = PurifyApp.gson.fromJson(msg, JsonElement.class);


                    // Direct replies from dataFromClient, such as a slave refusal or a disconnect
                    // acknowledgement, are only logged here; forwarded requests carry this.tag,
                    // which write and sendMessageWebRTC use to decide who gets the response.
                    dataFromClient(json, new Action1<MessageSuperObject>() {
                        @Override
                        public void call(MessageSuperObject object) {
                            LogMsg("WEBRTC WRONG JSON");
                        }
                    }, this.tag);
                }


            }
        };

        // The callback is attached before approveIncoming, so no ICE event comes too early to be
        // handled.
        listener.withCallback(connectionCallback);


        EventBus.getDefault().post(new Message("approving incoming connection"));
        listener.approveIncoming(exchange.offer);

    }

    /**
     * Queues the listener and trims the oldest when the queue exceeds the cap; with a cap of 3,
     * adding a fourth closes the first.
     */
    private void addWebRtcClient(final SSOListener rtcSocket) {
        LogMsg("WEBRTC ON ADD CLIENT");
        mSSOListenersList.add(rtcSocket);

        if (mSSOListenersList.size() > WsKoushClient.MAX_WEBRTC_CLIENTS) {
            // poll removes the head, the oldest listener; the remove call after it then finds
            // nothing left to remove.
            SSOListener instance = mSSOListenersList.poll();
            instance.getDc().close();
            LogMsg("WEBRTC TOO MUCH CLIENTS REMOVE");

            mSSOListenersList.remove(instance);
        }


        LogMsg("WEBRTC ADD CONNECTION");

        postClients();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatDebugEvent(ChatDebugOutputEvent event) {

        // Debug output from the SSO chat layer is written to the SSO library's logger.
        com.alvavia.ssoandroidconsumer.Logger.e(TAG, "'" + event.content + "'");


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onButtonClickArrived(ButtonClickEvent event) {
        // Forwards button clicks to the app as a plain Message.
        EventBus.getDefault().post(new Message("Button clicked:" + event.button));

    }
}
