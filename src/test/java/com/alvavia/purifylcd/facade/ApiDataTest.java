/*
 * Drives a live app through a TLS WebSocket client, as a phone does, and checks the JSON answers
 * for live sensor values, VOC and temperature history, and device data. Each test gets a fresh
 * MainActivity and client in start(), and stop() tears both down. Readings are injected through
 * ScreenDriver, while history rows and a password row are written through PurifyApp.replace.
 * Device counters are set directly on UsbCommandFacade's static fields before the matching request
 * goes out.
 */
package com.alvavia.purifylcd.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.requests.GetVocHistoryRequest;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.FilterStatus;
import com.alvavia.purifylcd.db.models.GraphModel;
import com.alvavia.purifylcd.db.models.IdInterface;
import com.alvavia.purifylcd.db.models.Temperature;
import com.alvavia.purifylcd.db.models.UserPasswordDb;
import com.alvavia.purifylcd.db.models.VOC;
import com.alvavia.purifylcd.fragment.ScreenDriver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import io.realm.Realm;

/**
 * A2 live sensors, A3 history, A4 device data, asked by a phone over the WebSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiDataTest {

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
    public void sendsLiveSensorsAndOnlyChangedValues() throws Exception {
        ScreenDriver.reading(new DustValue(1234));
        // An unsolicited type 20 message, matched with a null sq, carries the new dust value.
        assertEquals(1234, phone.await(20, null, 10000).get("dl").getAsInt());
        ScreenDriver.reading(new DustValue(1234));
        ScreenDriver.reading(new TemperatureValue(2350));
        JsonObject change;
        // Reads pushed changes until the temperature one arrives; none may repeat dl, because the
        // second 1234 reading did not change it.
        do {
            change = phone.await(20, null, 10000);
            assertFalse(change.toString(), change.has("dl"));
        } while (!change.has("tp"));

        // An explicit read with sq 4 returns the whole current state with both values, not just
        // the changes.
        phone.send("{\"t\":20,\"sq\":4}");
        JsonObject sensor = phone.await(20, 4, 10000);
        assertEquals(0, sensor.get("r").getAsInt());
        assertEquals(1234, sensor.get("dl").getAsInt());
        assertEquals(2350, sensor.get("tp").getAsInt());
        assertTrue(sensor.has("et"));
    }

    /**
     * Builds a history row aged ageMs before now; the type bound lets one helper fill both VOC and
     * Temperature rows. For example, 40_000 gives a row 40 seconds old.
     */
    private static <E extends GraphModel & IdInterface> E row(E row, long id, int v, long ageMs) {
        row.setId(id);
        row.setV(v);
        row.setD(new Date(System.currentTimeMillis() - ageMs));
        return row;
    }

    @Test
    public void answersHistoryByPeriodAndByDates() throws Exception {
        PurifyApp purifyApp = (PurifyApp) app.get().getApplication();
        // The three rows are 40 s, 20 s and 10 min old; the first entry's 200 is the mean of 100
        // and 300, the two rows under a minute old.
        purifyApp.replace(row(new VOC(), 1, 100, 40_000));
        purifyApp.replace(row(new VOC(), 2, 300, 20_000));
        purifyApp.replace(row(new VOC(), 3, 999, 600_000));

        phone.send("{\"t\":80,\"sq\":1,\"p\":1,\"c\":1}");
        JsonArray minutes = phone.await(80, 1, 10000).getAsJsonArray("v");
        assertEquals(2, minutes.size());
        assertEquals(200, minutes.get(0).getAsJsonObject().get("v").getAsInt());

        // The range is in epoch seconds. From 900 to 30 seconds ago it holds the 40 s and 10 min
        // rows but not the 20 s one, so there are two entries, summing to 100 + 999 in either
        // order.
        long now = System.currentTimeMillis() / 1000;
        phone.send("{\"t\":80,\"sq\":2,\"s\":" + (now - 900) + ",\"e\":" + (now - 30) + "}");
        JsonArray range = phone.await(80, 2, 10000).getAsJsonArray("v");
        assertEquals(2, range.size());
        assertEquals(999 + 100, range.get(0).getAsJsonObject().get("v").getAsInt()
                + range.get(1).getAsJsonObject().get("v").getAsInt());
        // a phone that builds its range with the request's constructor (to-date first)
        GetVocHistoryRequest built = new GetVocHistoryRequest(new Date((now - 30) * 1000), new Date((now - 900) * 1000), 0);
        // The dates are built in milliseconds, hence the * 1000. Sq 7 lets await pick this reply,
        // which must still hold the same two rows.
        built.setSq(7);
        phone.send(PurifyApp.gson.toJson(built));
        assertEquals(2, phone.await(80, 7, 10000).getAsJsonArray("v").size());

        phone.send("{\"t\":85,\"sq\":3,\"p\":3,\"c\":2}");
        assertEquals(3, phone.await(85, 3, 10000).getAsJsonArray("v").size());

        // temperature rows hold hundredths of a degree: 23.50 °C goes out as 74.30 °F
        purifyApp.replace(row(new Temperature(), 4, 2350, 20_000));
        // With im true the 2350 row reads back converted: 2350 × 9 / 5 + 3200 = 7430.
        phone.send("{\"t\":230,\"sq\":4,\"im\":true}");
        assertNotNull(phone.await(230, 4, 10000));
        phone.send("{\"t\":83,\"sq\":5,\"p\":1,\"c\":1}");
        assertEquals(7430, phone.await(83, 5, 10000).getAsJsonArray("v").get(0).getAsJsonObject().get("v").getAsInt());
        // Switches im back off after the check.
        phone.send("{\"t\":230,\"sq\":6,\"im\":false}");
        assertNotNull(phone.await(230, 6, 10000));
    }

    @Test
    public void answersDeviceData() throws Exception {
        ((PurifyApp) app.get().getApplication()).replace(new UserPasswordDb("secret"));
        // These static values are set before any request, and the replies below echo them.
        UsbCommandFacade.sProductId = 1;
        UsbCommandFacade.stmFwMinor = 20;
        UsbCommandFacade.sCurrentGlobalUptime = 500;
        UsbCommandFacade.sCurrentM3Counter = 42;
        UsbCommandFacade.sCurrentUgCounter = 7;
        UsbCommandFacade.sCurrentFilterUptime = 1234;

        phone.send("{\"t\":50,\"sq\":1}");
        JsonObject full = phone.await(50, 1, 10000);
        assertEquals(PurifyApp.getUUID(), full.get("uuid").getAsString());
        assertEquals(PurifyApp.getName(), full.get("bn").getAsString());
        // pw is true because a password row was stored at the start of this test.
        assertTrue(full.get("pw").getAsBoolean());

        phone.send("{\"t\":51,\"sq\":2}");
        JsonObject stm = phone.await(51, 2, 10000);
        assertEquals(1, stm.get("pId").getAsInt());
        assertEquals(20, stm.get("stmFwMinor").getAsInt());

        phone.send("{\"t\":130,\"sq\":3}");
        assertEquals(6000, phone.await(130, 3, 10000).get("rpx").getAsInt());

        phone.send("{\"t\":250,\"sq\":4}");
        JsonObject stats = phone.await(250, 4, 10000);
        // gt, af and dc echo the global uptime, M3 counter and Ug counter set above.
        assertEquals(500, stats.get("gt").getAsInt());
        assertEquals(42, stats.get("af").getAsInt());
        assertEquals(7, stats.get("dc").getAsInt());

        phone.send("{\"t\":200,\"sq\":5}");
        // The filter reply reports 1234 minutes and also stores them in the FilterStatus row. The
        // row is read back through a Realm instance that try-with-resources closes.
        assertEquals(1234, phone.await(200, 5, 10000).get("m").getAsLong());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(1234, realm.where(FilterStatus.class).findFirst().getMinutesWorked());
        }
        // No 401 error message may be waiting after the whole exchange.
        assertNull(phone.awaitAny(401, 100));
    }
}
