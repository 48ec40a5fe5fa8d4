package com.alvavia.purifylcd.facade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.requests.RangeRequest;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.fragment.ScreenDriver;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Random;

/**
 * A1: the secure WebSocket server as phones use it, with the routing rules its replies follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServerTest {

    private ActivityController<MainActivity> app;
    private ApiTestClient a;
    private ApiTestClient b;

    @Before
    public void start() throws Exception {
        // the device is on Wi-Fi (the phone icon shows beside the Wi-Fi icon), whatever Wi-Fi broadcast comes
        SsoTestSupport.wifiOn();
        app = ApiTestClient.startApp();
        a = ApiTestClient.open();
        b = ApiTestClient.open();
    }

    @After
    public void stop() throws Exception {
        a.close();
        b.close();
        ApiTestClient.stopApp(app);
    }

    @Test
    public void answersTheAskerWithItsSqAndNotifiesAll() throws Exception {
        // sq is kept per type and client: fresh reply objects (StmData) get it back from SequenceIdHandler
        a.send("{\"t\":51,\"sq\":5}");
        b.sendFramed("{\"t\":51,\"sq\":9}");
        a.send("{\"t\":50,\"sq\":6}");
        JsonObject stmA = a.await(51, 5, 10000);
        assertNotNull(stmA);
        assertEquals(0, stmA.get("r").getAsInt());
        assertNotNull(b.await(51, 9, 10000));
        assertNotNull(a.await(50, 6, 10000));

        // a set: the asker gets its answer, the others a copy without sq; a plain read only the asker
        a.send("{\"t\":30,\"sq\":7,\"m\":5}");
        assertEquals(0, a.await(30, 7, 10000).get("r").getAsInt());
        JsonObject copy = b.awaitAny(30, 10000);
        assertEquals(5, copy.get("m").getAsInt());
        assertFalse(copy.has("sq") || copy.has("r"));
        a.send("{\"t\":30,\"sq\":11}");
        assertNotNull(a.await(30, 11, 10000));
        assertNull(b.awaitAny(30, 300));

        // a notification reaches every client; an error reply only its own client
        EventBus.getDefault().post(new ApiResponseWrapper<>(new RangeRequest()));
        assertNotNull(a.await(130, null, 10000));
        assertNotNull(b.await(130, null, 10000));
        RangeRequest error = new RangeRequest();
        error.setSq(8);
        error.setRmsg("failed");
        error.setTag(a.tag());
        EventBus.getDefault().post(new ApiResponseWrapper<>(error));
        assertEquals(1, a.await(130, 8, 10000).get("r").getAsInt());
        Thread.sleep(300);
        for (JsonObject o : b.received()) {
            assertFalse(o.toString(), o.has("sq") && o.get("sq").getAsInt() != 9);
        }

        // big replies go as bytes in 512-byte chunks behind one UBN\2 header
        RangeRequest big = new RangeRequest();
        big.setSq(10);
        big.setTag(a.tag());
        byte[] payload = new byte[1300];
        new Random(1).nextBytes(payload);
        big.setByteFinalMessageToSend(payload);
        EventBus.getDefault().post(new ApiResponseWrapper<>(big));
        assertArrayEquals(payload, a.awaitBytes(5000));

        // the phone icon follows the connected clients
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, app.get().findViewById(R.id.phone).getVisibility());
        // The server library misses a close whose TLS close_notify comes before its own close (its SSL
        // channel ends without an end of stream); only its lost-connection check, every 30 s, then drops
        // the client. A 1 s check keeps that within the wait below.
        ((WebSocketServer) (Object) WebSocketFacadeReWork.server).setConnectionLostTimeout(1);
        a.closeBlocking();
        b.closeBlocking();
        View phone = app.get().findViewById(R.id.phone);
        for (long end = System.currentTimeMillis() + 10000;
             phone.getVisibility() != View.GONE && System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, phone.getVisibility());
    }

    @Test
    public void aMasterGetsTheNotificationsAndTheOthersOnlyReads() throws Exception {
        a.send("{\"t\":61,\"sq\":63,\"name\":\"Kitchen purifier\",\"uuid\":\"m-77\"}");
        a.send("{\"t\":50,\"sq\":64}");
        assertEquals("m-77", a.await(50, 64, 10000).get("muuid").getAsString());
        b.send("{\"t\":30,\"sq\":1,\"m\":5}");
        assertEquals("Invalid Command To A Slave", b.await(30, 1, 10000).get("rmsg").getAsString());
        assertNull("the refused set is not carried out", b.await(30, 1, 1000));
        b.send("{\"t\":50,\"sq\":2}");
        assertNotNull(b.await(50, 2, 10000));

        ScreenDriver.reading(new DustValue(7000));
        assertNotNull(a.await(20, null, 10000));
        b.send("{\"t\":60,\"sq\":3}");
        assertNotNull(b.await(60, 3, 10000));
        assertNull(b.await(20, null, 100));
        b.send("{\"t\":50,\"sq\":5}");
        assertFalse(b.await(50, 5, 10000).has("muuid"));
        b.send("{\"t\":30,\"sq\":4,\"m\":5}");
        assertEquals(0, b.await(30, 4, 10000).get("r").getAsInt());
    }

    @Test
    public void rejectsInvalidJsonAndUnknownTypes() throws Exception {
        a.send("this is no json");
        JsonObject error = a.awaitAny(401, 10000);
        assertEquals("invalid JSON object", error.get("m").getAsString());
        assertEquals(1, error.get("r").getAsInt());
        a.sendFramed("{\"t\":20,");
        assertEquals("invalid JSON object", a.awaitAny(401, 10000).get("m").getAsString());

        a.send("{\"t\":9999,\"sq\":3}");
        assertEquals("No valid type", a.awaitAny(401, 10000).get("rmsg").getAsString());
        Thread.sleep(300);
        assertTrue(b.received().isEmpty());
    }

    @Test
    public void keepsClientsConnectedPastThirtySeconds() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        a.send("{\"t\":130,\"sq\":2}");
        assertNotNull(a.await(130, 2, 10000));
        assertTrue(a.isOpen());
        assertNull(a.awaitAny(401, 100));
    }
}
