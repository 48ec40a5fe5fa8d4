/*
 * Drives the app through ApiTestClient as a phone would. Each ask sends one JSON request with a
 * type number t and a rising sequence number sq, waits for the reply with the same pair, and
 * checks its result code r. A request with only t and sq reads settings back. A request with
 * fields changes them, and the test then checks the effect on PurifyApp, the event bus, Realm, the
 * audio service, the default time zone or the main screen's views. Each test starts its own app
 * and client in @Before and closes them in @After.
 */
package com.alvavia.purifylcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.Light;
import com.alvavia.models.api.events.MotorDimming;
import com.alvavia.models.api.events.MotorFrequency;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.GeoData;
import com.alvavia.purifylcd.db.models.LedLightState;
import com.alvavia.purifylcd.db.models.SaveDbRoomsRequest;
import com.alvavia.purifylcd.events.RoomNameEvent;
import com.alvavia.purifylcd.events.weather.WeatherData;
import com.alvavia.purifylcd.facade.ApiTestClient;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.alvavia.purifylcd.util.NameValidator;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.HandlerPoster;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A phone sets the fan (A5), the display, light and sound (A6), and homes, place, weather and owner
 * (A10) over the secure WebSocket: each request is answered and its change reaches the board link or
 * shows on the panel.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSettingsApiTest {

    private ActivityController<MainActivity> app;
    private ApiTestClient client;
    private int sq;
    /**
     * The last motor events seen by the subscriber methods. They are volatile so that writes made
     * on the thread the bus delivers on are visible to the test thread.
     */
    private volatile MotorDimming dimming;
    private volatile MotorFrequency frequency;

    @Before
    public void start() throws Exception {
        // The bus outlives each test's main looper: a message for its main-thread poster dropped with
        // the last test's looper would leave the poster waiting for ever.
        Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
        poster.setAccessible(true);
        Field active = HandlerPoster.class.getDeclaredField("handlerActive");
        active.setAccessible(true);
        active.set(poster.get(EventBus.getDefault()), false);
        app = ApiTestClient.startApp();
        client = ApiTestClient.open();
    }

    @After
    public void stop() throws Exception {
        client.close();
        ApiTestClient.stopApp(app);
    }

    @Subscribe
    public void onDimming(MotorDimming event) {
        dimming = event;
    }

    @Subscribe
    public void onFrequency(MotorFrequency event) {
        frequency = event;
    }

    /**
     * Sends {"t":t,"sq":sq} plus any extra fields and returns the reply with the same t and sq,
     * waiting up to 5000 ms. For example, the first ask(10, "\"d\":300", 0) sends
     * {"t":10,"sq":1,"d":300}. sq rises with every call in a test, so each request gets its own
     * number. Fails when no reply comes or when r differs from the expected code.
     */
    private JsonObject ask(int t, String fields, int r) {
        sq++;
        client.send("{\"t\":" + t + ",\"sq\":" + sq + (fields.isEmpty() ? "" : "," + fields) + "}");
        JsonObject reply = client.await(t, sq, 5000);
        assertNotNull("no reply to " + t, reply);
        assertEquals(reply.toString(), r, reply.get("r").getAsInt());
        return reply;
    }

    @Test
    public void fanSettingsReachTheBoardAndSimulationFeedsReadings() {
        // Registered before the requests, so onDimming and onFrequency record the motor events the
        // requests cause.
        EventBus.getDefault().register(this);
        ask(10, "\"d\":300", 0);
        assertEquals(300, dimming.getV());
        ask(11, "\"f\":3", 0);
        assertEquals(31, frequency.getV());

        // Model 1 (as the board reports it) has sensor ranges: readings arrive within them.
        UsbCommandFacade.sProductId = 1;
        assertEquals(1, ask(120, "\"s\":1", 0).get("s").getAsInt());
        // Used only as a pause of up to 300 ms so simulated readings can arrive; its result is not
        // checked.
        client.await(-1, null, 300);
        // The reading is a sticky event on PurifyApp.mCashBus, not on the default bus.
        DustValue dust = PurifyApp.mCashBus.getStickyEvent(DustValue.class);
        assertTrue(dust != null && dust.getV() >= 0 && dust.getV() <= 30000);
        // Switches the simulation off and unregisters, so neither outlasts this test.
        ask(120, "\"s\":0", 0);
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void displayLightAndSoundChangesShowOnThePanel() {
        MainActivity activity = app.get();
        PurifyApp purifyApp = (PurifyApp) activity.getApplication();

        // Manual brightness at 40 (a = 0) gives an app brightness of 102. A read of type 160
        // returns the stored p and a.
        ask(160, "\"p\":40,\"a\":0", 0);
        assertEquals(102, purifyApp.getBrightness());
        JsonObject brightness = ask(160, "", 0);
        assertEquals(40, brightness.get("p").getAsInt());
        assertEquals(0, brightness.get("a").getAsInt());
        ask(160, "\"a\":1", 0);
        // With automatic brightness on, a Light reading of 0 posted on the bus gives brightness
        // 12.
        EventBus.getDefault().post(new Light(0));
        assertEquals(12, purifyApp.getBrightness());

        ask(190, "\"lv\":7", 0);
        // The volume request sets the music stream of the audio service; this is checked directly,
        // then read back over the socket.
        assertEquals(7, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7, ask(190, "", 0).get("lv").getAsInt());

        ask(230, "\"im\":true", 0);
        assertTrue(PurifyApp.isImperialMeasureSelected());
        ask(230, "\"im\":false", 0);
        assertFalse(PurifyApp.isImperialMeasureSelected());

        ask(260, "\"v\":\"3\"", 0);
        assertEquals("3", PurifyApp.getDreamVariant());

        // uT is the current time in epoch seconds. The request changes the JVM's default time
        // zone, which a read of type 150 then reports.
        ask(150, "\"tZ\":\"Asia/Tokyo\",\"uT\":" + System.currentTimeMillis() / 1000, 0);
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        assertEquals("Asia/Tokyo", ask(150, "", 0).get("tZ").getAsString());

        // Type 180 is kept in Realm: the first LedLightState row holds level 30 with automatic
        // off.
        ask(180, "\"a\":0,\"p\":30", 0);
        try (Realm realm = Realm.getDefaultInstance()) {
            LedLightState led = realm.where(LedLightState.class).findFirst();
            assertEquals(30, led.getLightLevel().intValue());
            assertFalse(led.isAuto());
        }

        // A silent time around now: screen off and the silent icon on the main screen; removed: back.
        Calendar now = Calendar.getInstance();
        // Minutes since midnight. fr is one minute before now and to is two minutes after, wrapped
        // by % 1440, so the window covers now even across midnight. At 23:59 (minute 1439), fr is
        // 1438 and to is 1.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        ask(151, "\"fr\":" + (minute + 1439) % 1440 + ",\"to\":" + (minute + 2) % 1440 + ",\"on\":1", 0);
        assertEquals(0, purifyApp.getBrightness());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.silent).getVisibility());
        assertEquals(1, ask(151, "", 0).get("on").getAsInt());
        ask(151, "\"on\":0", 0);
        assertEquals(View.GONE, activity.findViewById(R.id.silent).getVisibility());
        assertTrue(purifyApp.getBrightness() > 0);
    }

    /**
     * Homes request with %s as the second room's name. sr names r2, and the test expects
     * RoomNameEvent to carry r2's name.
     */
    private static final String HOMES = "\"sh\":\"h1\",\"sr\":\"r2\",\"rev\":3,\"p\":[{\"n\":\"Home\",\"uid\":\"h1\",\"r\":"
            + "[{\"n\":\"Kitchen\",\"uid\":\"r1\"},{\"n\":\"%s\",\"uid\":\"r2\"}]}]";

    @Test
    public void homesPlaceAndWeatherReachThePanelAndBadNamesAreRefused() {
        ask(100, String.format(HOMES, "Bedroom 2"), 0);
        assertEquals("Bedroom 2", EventBus.getDefault().getStickyEvent(RoomNameEvent.class).getName());
        JsonObject homes = ask(100, "", 0);
        assertEquals("r2", homes.get("sr").getAsString());
        assertEquals("Bedroom 2", homes.getAsJsonArray("p").get(0).getAsJsonObject()
                .getAsJsonArray("r").get(1).getAsJsonObject().get("n").getAsString());

        // A name containing < and > is refused with r = 1 and the validator's message. The sticky
        // event and the stored rooms keep the earlier name, so a refused request changes nothing.
        JsonObject refused = ask(100, String.format(HOMES, "Bed<room>"), 1);
        assertEquals(NameValidator.PROHIBITED_CHARACTERS, refused.get("rmsg").getAsString());
        assertEquals("Bedroom 2", EventBus.getDefault().getStickyEvent(RoomNameEvent.class).getName());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals("Bedroom 2", realm.where(SaveDbRoomsRequest.class).findFirst().getP().get(0).getR().get(1).getN());
        }

        // The place (type 280) is stored in Realm as GeoData. The weather sent next (type 281) is
        // expected to carry that place's name.
        ask(280, "\"lt\":\"46.05\",\"ln\":\"14.5\",\"lc\":\"Ljubljana\",\"lg\":\"sl\"", 0);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals("Ljubljana", realm.where(GeoData.class).findFirst().getLca());
        }
        ask(281, "\"metadata\":{\"units\":\"m\",\"language\":\"sl\"},\"observation\":{\"icon_code\":26,"
                + "\"expire_time_gmt\":1700000000,\"metric\":{\"temp\":7,\"rh\":80,\"feels_like\":5}}", 0);
        WeatherData weather = EventBus.getDefault().getStickyEvent(WeatherData.class);
        assertEquals("Ljubljana", weather.getPlace());
        assertEquals(1700000000, weather.getObservation().getExpireTimeGmt().intValue());
        assertEquals(26, weather.getObservation().getIconCode().intValue());

        // No owner is set at first, so the read has no o field. Setting one is refused with r = 1.
        assertNull(ask(290, "", 0).get("o"));
        ask(290, "\"o\":\"owner-1\"", 1);
    }
}
