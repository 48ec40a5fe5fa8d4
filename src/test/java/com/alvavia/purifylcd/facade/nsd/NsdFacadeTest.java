/*
 * Checks the network service discovery advert that the app registers when it starts. A
 * TestScheduler is installed as RxJava's computation scheduler before the app starts, so the
 * renewal timer runs on virtual time the test advances by hand. The facade is read from the
 * activity by reflection. ShadowNsdManager finds the listener currently registered under the
 * service's name and type. Each renewal registers a new listener, so a change in listener identity
 * shows that a renewal happened. advance first drains the facade's single background thread, so a
 * timer scheduled there exists before the clock moves.
 */
package com.alvavia.purifylcd.facade.nsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.facade.ApiTestClient;
import com.alvavia.purifylcd.facade.WebSocketFacadeReWork;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNsdManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * T2: the NSD advert the app registers at start, renewed every 300 s (15 s after a failure).
 */
@RunWith(RobolectricTestRunner.class)
public class NsdFacadeTest {

    private ActivityController<MainActivity> app;

    /**
     * Virtual clock handed to RxJava by the hook; time moves only through advanceTimeBy.
     */
    private final TestScheduler clock = new TestScheduler();
    private NsdFacade facade;

    /**
     * RxJavaHooks.reset restores the default schedulers so later tests run on real time.
     */
    @After
    public void resetClock() throws Exception {
        ApiTestClient.stopApp(app);
        RxJavaHooks.reset();
    }

    @Test
    public void registersTheServiceWithItsAttributesAndRenewsIt() throws Exception {
        // Must be set before startApp, or the timer would be created on the real computation
        // scheduler.
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        app = ApiTestClient.startApp();
        MainActivity activity = app.get();
        facade = (NsdFacade) field(MainActivity.class, "mNsdFacade").get(activity);
        ShadowNsdManager nsd = shadowOf((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName(PurifyApp.getName());
        // Name and type must equal what the app registered, or the shadow returns no listener.
        key.setServiceType("_ubntpurifi._tcp.");

        NsdManager.RegistrationListener first = nsd.getRegistrationListener(key);
        NsdServiceInfo info = nsd.getRegisteredServiceInfo(first);
        // The advert carries the WebSocket port and the uuid and sn attributes as UTF-8 bytes.
        assertEquals(WebSocketFacadeReWork.PORT, info.getPort());
        assertEquals(PurifyApp.getUUID(), new String(info.getAttributes().get("uuid"), StandardCharsets.UTF_8));
        assertEquals(PurifyApp.getSerial(), new String(info.getAttributes().get("sn"), StandardCharsets.UTF_8));

        // renamed, the device no longer sends its serial with the next renewal
        BluetoothAdapter.getDefaultAdapter().setName("Kitchen");
        // 299 s is one second short of the 300 s period, so the first listener is still the
        // registered one.
        advance(299);
        assertSame(first, nsd.getRegistrationListener(key));
        // The 300th second triggers the renewal, and the re-registered advert no longer has an sn
        // attribute after the rename.
        advance(1);
        NsdManager.RegistrationListener second = nsd.getRegistrationListener(key);
        assertNotSame(first, second);
        assertFalse(nsd.getRegisteredServiceInfo(second).getAttributes().containsKey("sn"));

        // a failed registration is tried again after 15 s
        second.onRegistrationFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
        advance(14);
        assertSame(second, nsd.getRegistrationListener(key));
        advance(1);
        assertNotSame(second, nsd.getRegistrationListener(key));
    }

    /** Lets the renewal timer be set on the facade's thread, then moves the clock on. */
    private void advance(int seconds) throws Exception {
        ((ExecutorService) field(NsdFacade.class, "singleBackgroundThread").get(facade)).submit(() -> { }).get();
        // Moves only the virtual clock; due timer tasks run on the test thread during this call.
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
    }

    /**
     * Reflective access to a private field, made accessible so its value can be read.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
