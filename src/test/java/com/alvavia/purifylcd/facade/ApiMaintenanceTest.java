/*
 * Sends maintenance requests over the WebSocket and checks the results: a type 300 request
 * answered by a binary archive, echo and status replies, an unanswered type 1, and two requests
 * that reboot the device. Reboots are counted by Robolectric's PowerManager shadow, and the
 * password row is read back through Realm.
 */
package com.alvavia.purifylcd.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.UserPasswordDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import io.realm.Realm;

/**
 * A12 maintenance and A13 master/slave, asked by a phone over the WebSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiMaintenanceTest {

    private ActivityController<MainActivity> app;
    private ApiTestClient phone;

    @Before
    public void start() throws Exception {
        app = ApiTestClient.startApp();
        phone = ApiTestClient.open();
    }

    @After
    public void stop() throws Exception {
        phone.close();
        ApiTestClient.stopApp(app);
    }

    @Test
    public void runsMaintenanceRequests() throws Exception {
        phone.send("{\"t\":300,\"sq\":1}");
        byte[] zip = phone.awaitBytes(30000);
        // A ZIP archive begins with the bytes 'P' 'K'; the 30 s wait allows time to build it.
        assertTrue(zip != null && zip[0] == 'P' && zip[1] == 'K');

        phone.send("{\"t\":310,\"sq\":2,\"e\":1}");
        assertEquals(1, phone.await(310, 2, 10000).get("e").getAsInt());
        phone.send("{\"t\":320,\"sq\":3}");
        assertEquals(0, phone.await(320, 3, 10000).get("r").getAsInt());
        phone.send("{\"t\":1,\"sq\":4}");
        // Type 1 gets no answer within 300 ms.
        assertNull(phone.awaitAny(1, 300));

        PurifyApp purifyApp = (PurifyApp) app.get().getApplication();
        purifyApp.replace(new UserPasswordDb("secret"));
        phone.send("{\"t\":221,\"sq\":5}");
        assertEquals(0, phone.await(221, 5, 10000).get("r").getAsInt());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertNull(realm.where(UserPasswordDb.class).findFirst());
        }
        // The reboot after type 221 runs on the paused main looper, so the test advances it 2 s
        // before counting; the password row is already gone by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PowerManager power = (PowerManager) purifyApp.getSystemService(Context.POWER_SERVICE);
        assertEquals(1, shadowOf(power).getTimesRebooted());
        phone.send("{\"t\":220,\"sq\":6}");
        assertEquals(0, phone.await(220, 6, 10000).get("r").getAsInt());
        // The type 220 request has added the second reboot by the time its reply is read.
        assertEquals(2, shadowOf(power).getTimesRebooted());
        assertNull(phone.awaitAny(401, 100));
    }
}
