package com.alvavia.purifylcd.host;

import static com.alvavia.purifylcd.facade.SsoTestSupport.call;

import android.content.Context;

import com.alvavia.purifylcd.facade.SsoTestSupport;
import com.alvavia.ssoandroidconsumer.ChatServer;
import com.alvavia.ssoandroidconsumer.entity.broadcast.sso.SSODeviceList;
import com.alvavia.ssoandroidconsumer.entity.sso.response.AdoptionKeyResponse;
import com.alvavia.ssoandroidconsumer.entity.sso.response.DeviceRegistrationResponse;
import com.alvavia.ssoandroidconsumer.entity.sso.response.SSOAnswerResponse;
import com.alvavia.ssoandroidconsumer.entity.sso.response.SSODevice;
import com.alvavia.ssoandroidconsumer.entity.sso.response.SSOUser;
import com.alvavia.ssoandroidconsumer.rtc.SSORequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The SSO consumer library's example (README, Cloud), run as PanelHost is, with -Dsso.api pointing
 * at the SSO stand-in of a running ./start.sh, after "SsoPhone adopt $API me". As user "me" it signs
 * in, gets an adoption key, registers a device with it, offers a data channel to the panel (the
 * user's other device) and prints what each callback got; it then removes the device it registered
 * (SsoPhone send takes the user's last device) and serves ChatServer on port 8080 until "quit" or
 * the end of input.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SSORequester.initializeDeviceRequester(context);
        String mac = "00:11:22:33:44:55";
        SSOUser user = call(cb -> SSORequester.loginWithGoogleToken("me", cb));
        print("user", user);
        AdoptionKeyResponse key = call(cb -> SSORequester.getAdoptionKey(mac, cb));
        print("adoption key", key);
        DeviceRegistrationResponse registration = call(cb -> SSORequester.registerDevice(key.adoptionKey, mac, cb));
        print("registration", registration);

        String panel = null; // the one SsoPhone adopted
        for (SSODevice device : SsoTestSupport.<SSODeviceList>call(cb -> SSORequester.getDevices(cb)).devices) {
            if (!device.id.equals(registration.deviceId)) {
                panel = device.id;
            }
        }
        PeerConnectionFactory.initialize();
        PeerConnection pc = new PeerConnectionFactory().createPeerConnection(new ArrayList<PeerConnection.IceServer>(), null);
        pc.createDataChannel("api");
        CompletableFuture<SessionDescription> offer = new CompletableFuture<>();
        pc.createOffer(new SdpObserver() {
            public void onCreateSuccess(SessionDescription description) { offer.complete(description); }
            public void onSetSuccess() { }
            public void onCreateFailure(String error) { offer.completeExceptionally(new IllegalStateException(error)); }
            public void onSetFailure(String error) { }
        });
        String sdp = offer.get(10, TimeUnit.SECONDS).description, target = panel;
        SSOAnswerResponse answer = call(cb -> SSORequester.connectToDevice(target, sdp, cb));
        print("answer of " + target, answer);
        call(cb -> SSORequester.removeDevice(registration.deviceId, cb));

        new ChatServer(context);
        System.out.println("ChatServer on port 8080; type quit to stop");
        CompletableFuture<Void> quit = new CompletableFuture<>();
        new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                }
            } catch (IOException ignored) {
            }
            quit.complete(null);
        }).start();
        SsoTestSupport.await(quit::isDone, TimeUnit.DAYS.toMillis(365)); // the main looper keeps running meanwhile
    }

    private static void print(String what, Object reply) {
        System.out.println(what + ": " + SSORequester.mGson.toJson(reply));
    }
}
