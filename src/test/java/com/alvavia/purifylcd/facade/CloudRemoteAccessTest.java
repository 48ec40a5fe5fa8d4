package com.alvavia.purifylcd.facade;

import static com.alvavia.purifylcd.facade.SsoTestSupport.await;
import static com.alvavia.purifylcd.facade.SsoTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.WebRtcRegistrationInfo;
import com.alvavia.ssoandroidconsumer.entity.sso.response.AdoptionKeyResponse;
import com.alvavia.ssoandroidconsumer.entity.sso.response.DeviceRegistrationResponse;
import com.alvavia.ssoandroidconsumer.entity.sso.response.SSOAnswerResponse;
import com.alvavia.ssoandroidconsumer.rtc.SSORequester;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import ssoserver.SsoServer;

/** T4: an adopted device authenticates, answers a phone's offer passed on by the SSO server, and serves the API on the data channel. */
@RunWith(RobolectricTestRunner.class)
public class CloudRemoteAccessTest {

    private ActivityController<MainActivity> app;

    @After
    public void stopApp() throws Exception {
        ApiTestClient.stopApp(app);
    }

    @Test
    public void offerIsAnsweredAndTheDataChannelCarriesRequestsAndReplies() throws Exception {
        SsoServer sso = SsoTestSupport.standIn();
        SsoTestSupport.wifiOn();
        // call blocks until the callback answers and turns onFailure into a test failure, so these
        // three requests run strictly in order, each after the previous one succeeded.
        call(cb -> SSORequester.loginWithGoogleToken("owner-token", cb));
        AdoptionKeyResponse key = call(cb -> SSORequester.getAdoptionKey("00:11:22:33:44:55", cb));
        // Uses the key just issued and the same MAC address it was requested for; the response
        // supplies the device ID, license, owner and auth key stored next.
        DeviceRegistrationResponse reg = call(cb -> SSORequester.registerDevice(key.adoptionKey, "00:11:22:33:44:55", cb));
        ((PurifyApp) PurifyApp.getContext()).save(realm -> {
            WebRtcRegistrationInfo info = new WebRtcRegistrationInfo();
            info.setDeviceId(reg.deviceId);
            info.setLicense(reg.license);
            info.setOwnerId(reg.ownerId);
            info.setAuthKey(reg.authKey);
            realm.copyToRealmOrUpdate(info);
        });
        app = ApiTestClient.startApp();
        await(() -> sso.isOnline(reg.deviceId), 10000);

        // the phone: an offer with a data channel, sent through the SSO server
        PeerConnection pc = new PeerConnectionFactory().createPeerConnection(new ArrayList<>(), new PeerConnection.Observer() {
            // The phone side needs no ICE or connection-state handling, and its channel is created
            // locally, so these callbacks are left empty.
            public void onIceGatheringChange(PeerConnection.IceGatheringState s) { }
            public void onIceConnectionChange(PeerConnection.IceConnectionState s) { }
            public void onDataChannel(DataChannel dc) { }
        });
        // Created before createOffer so that the offer SDP describes a data channel for the device
        // to answer.
        DataChannel dc = pc.createDataChannel("api");
        // A concurrent queue, because onMessage runs on a WebRTC thread while the test thread
        // polls it.
        ConcurrentLinkedQueue<String> received = new ConcurrentLinkedQueue<>();
        dc.registerObserver(new DataChannel.Observer() {
            public void onBufferedAmountChange(long previous) { }
            public void onStateChange() { }
            // Each incoming buffer is decoded as UTF-8 text and queued as one message.
            public void onMessage(DataChannel.Buffer b) { received.add(StandardCharsets.UTF_8.decode(b.data).toString()); }
        });
        // createOffer reports through a callback, so the future turns it into a blocking get for
        // the test thread.
        CompletableFuture<SessionDescription> offer = new CompletableFuture<>();
        pc.createOffer(new Sdp() { public void onCreateSuccess(SessionDescription d) { offer.complete(d); } });
        String offerSdp = offer.get().description;
        // The offer becomes the local description before it is relayed; any set failure surfaces
        // as an AssertionError from Sdp.
        pc.setLocalDescription(new Sdp(), offer.get());
        SSOAnswerResponse answer = call(cb -> SSORequester.connectToDevice(reg.deviceId, offerSdp, cb));
        assertTrue(answer.success);
        // The bare answer text is wrapped as an ANSWER description to complete the negotiation.
        pc.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.ANSWER, answer.sdp));
        await(() -> dc.state() == DataChannel.State.OPEN, 10000);

        // a request on the channel gets its reply there: an unknown adoption key brings back the server's message
        dc.send(new DataChannel.Buffer(ByteBuffer.wrap("{\"t\":110,\"sq\":9,\"k\":\"not-a-key\"}".getBytes(StandardCharsets.UTF_8)), false));
        // Waits for the first message only; exactly one reply is expected for this request.
        await(() -> !received.isEmpty(), 10000);
        JsonObject reply = JsonParser.parseString(received.poll()).getAsJsonObject();
        assertEquals(110, reply.get("t").getAsInt());
        // The sequence number 9 from the request comes back unchanged, tying the reply to that
        // request.
        assertEquals(9, reply.get("sq").getAsInt());
        assertEquals(1, reply.get("r").getAsInt());
        assertTrue(reply.get("rmsg").getAsString().contains("Invalid adoption key"));
        pc.close();
    }

    /**
     * Shared SdpObserver that ignores success and turns any create or set failure into an
     * AssertionError; the offer observer overrides only onCreateSuccess.
     */
    private static class Sdp implements SdpObserver {
        public void onCreateSuccess(SessionDescription d) { }
        public void onSetSuccess() { }
        public void onCreateFailure(String e) { throw new AssertionError(e); }
        public void onSetFailure(String e) { throw new AssertionError(e); }
    }
}
