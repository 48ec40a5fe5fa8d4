package com.alvavia.purifylcd.facade;

import static com.alvavia.purifylcd.facade.SsoTestSupport.await;
import static com.alvavia.purifylcd.facade.SsoTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.db.models.WebRtcRegistrationInfo;
import com.alvavia.purifylcd.events.WebRtcStatus;
import com.alvavia.ssoandroidconsumer.entity.sso.response.AdoptionKeyResponse;
import com.alvavia.ssoandroidconsumer.entity.sso.response.SSOUser;
import com.alvavia.ssoandroidconsumer.rtc.SSORequester;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import ssoserver.SsoServer;

/** T3: a phone's AdoptKey registers the device with the SSO server, then the device keeps a link (S8). */
@RunWith(RobolectricTestRunner.class)
public class CloudAdoptionTest {

    private ActivityController<MainActivity> app;

    @After
    public void stopApp() throws Exception {
        // The second test never starts the app, so app can still be null here.
        if (app != null) ApiTestClient.stopApp(app);
    }

    @Test
    public void adoptKeySavesTheRegistrationRepliesAndLinksTheDevice() throws Exception {
        SsoServer sso = SsoTestSupport.standIn();
        SsoTestSupport.wifiOn();
        app = ApiTestClient.startApp();
        // call waits for the callback and returns the user it is given.
        SSOUser owner = call(cb -> SSORequester.loginWithGoogleToken("owner-token", cb));
        // the login's access token stays out of the log
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("owner-token")));
        AdoptionKeyResponse key = call(cb -> SSORequester.getAdoptionKey("00:11:22:33:44:55", cb));

        ApiTestClient phone = ApiTestClient.open();
        phone.send("{\"t\":110,\"sq\":4,\"k\":\"" + key.adoptionKey + "\"}");
        // Waits up to 10000 ms for the reply that matches the message's type 110 and sequence 4.
        JsonObject reply = phone.await(110, 4, 10000);
        assertNotNull(reply);
        // An r of 0 with no rmsg is the success reply.
        assertEquals(0, reply.get("r").getAsInt());
        assertFalse(reply.has("rmsg"));
        String deviceId;
        try (Realm realm = Realm.getDefaultInstance()) {
            WebRtcRegistrationInfo saved = realm.where(WebRtcRegistrationInfo.class).findFirst();
            // The saved registration names the logged-in owner, and its device id is the one
            // looked for at the server below.
            assertEquals(owner.id, saved.getOwnerId());
            deviceId = saved.getDeviceId();
        }

        // the link authenticates with the saved registration; the cloud icon's status follows it
        await(() -> sso.isOnline(deviceId), 10000);
        await(() -> EventBus.getDefault().getStickyEvent(WebRtcStatus.class).isConnected(), 5000);
        // Dropping every device at the server must flip the sticky status to disconnected.
        sso.dropDevices();
        await(() -> !EventBus.getDefault().getStickyEvent(WebRtcStatus.class).isConnected(), 5000);
        phone.close();
    }

    @Test
    public void aReplyThatIsNotJsonReachesTheCallbackAsAFailure() throws Exception {
        // a proxy in the way answers with its own page
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 502 with an HTML body, so any request the client makes gets non-JSON.
        proxy.createContext("/", exchange -> {
            byte[] page = "<html>Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        // The property is set before the requester is initialized, so the following request goes
        // to the local server's free port.
        System.setProperty("sso.api", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/api/");
        SSORequester.initializeDeviceRequester(RuntimeEnvironment.getApplication());
        CompletableFuture<String> failure = new CompletableFuture<>();
        SSORequester.getAdoptionKey("00:11:22:33:44:55", new SSORequester.SSOAnswerCallback<AdoptionKeyResponse>() {
            // A success completes with null, so the assertion below fails instead of waiting out
            // the timeout.
            public void onSuccess(AdoptionKeyResponse response) { failure.complete(null); }
            public void onFailure(String error) { failure.complete(error); }
        });
        String error = failure.get(10, TimeUnit.SECONDS);
        assertNotNull(error);
        // The error text carries the page's Bad Gateway.
        assertTrue(error.contains("Bad Gateway"));
        proxy.stop(0);
        // Cleared so later tests use the default API address again.
        System.clearProperty("sso.api");
    }
}
