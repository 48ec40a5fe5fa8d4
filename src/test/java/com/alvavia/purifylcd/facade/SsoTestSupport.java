package com.alvavia.purifylcd.facade;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alvavia.ssoandroidconsumer.rtc.SSORequester;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import ssoserver.SsoServer;

/** For the cloud tests: the SSO stand-in on free loopback ports, blocking SSORequester calls, waiting. */
public class SsoTestSupport {

    /** Starts the stand-in and points the app at it (sso.ws, sso.api), as start.sh does. */
    public static SsoServer standIn() throws Exception {
        SsoServer sso = SsoServer.start(0, 0);
        System.setProperty("sso.api", sso.apiUri());
        System.setProperty("sso.ws", sso.wsUri());
        SSORequester.initializeDeviceRequester(RuntimeEnvironment.getApplication()); // as PurifyApp.onCreate, now with the setting
        return sso;
    }

    public static void wifiOn() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs an SSORequester call and returns what its callback got; its onFailure fails the test. */
    public static <T> T call(Consumer<SSORequester.SSOAnswerCallback<T>> request) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        request.accept(new SSORequester.SSOAnswerCallback<T>() {
            public void onSuccess(T response) { result.complete(response); }
            public void onFailure(String error) { result.completeExceptionally(new AssertionError(error)); }
        });
        await(result::isDone, 15000);
        return result.join();
    }

    /** Waits for done, running the main looper meanwhile. */
    public static void await(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
