/*
 * Checks the main screen as the board's readings arrive: the air-quality status and main value,
 * the switch to temperature as the main sensor in metric and imperial units, the Wi-Fi icon after
 * a network broadcast, the off state, and the status ring's colour. Each test builds a
 * ScreenDriver before it runs and stops it afterwards. Teardown also clears the
 * measurement-display property, so imperial units do not carry into a later test. Readings are
 * pushed the way the board's facade posts them, and the looper then runs long enough for the
 * once-a-second redraw.
 */
package com.alvavia.purifylcd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.view.View;
import android.widget.TextView;

import com.alvavia.models.api.events.Co2Value;
import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.HumidityValue;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.events.VocValue;
import com.alvavia.models.api.requests.MainSensorRequest;
import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.events.OffEvent;
import com.alvavia.purifylcd.events.RingEffect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * U1 the main screen from the board's readings, U7 the status ring.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    private ScreenDriver panel;

    @Before
    public void start() {
        panel = new ScreenDriver();
    }

    @After
    public void stop() throws Exception {
        // The property is process-wide, so it is reset before the panel stops and later tests
        // start in metric units.
        SystemProperties.set(PurifyApp.VALUE_MEASURE_DISPLAY, "");
        panel.stop();
    }

    private String text(int id) {
        return ((TextView) panel.activity.findViewById(id)).getText().toString();
    }

    /** The screen redraws from a background thread each second: the text once it shows, or as it is after 5 s. */
    private String textWhen(int id, String expected) {
        // Wall-clock time bounds the wait because the redraw runs on a background thread. Each
        // pass advances the main looper 100 ms so the updates it posts reach the views.
        long end = System.currentTimeMillis() + 5000;
        while (!expected.equals(text(id)) && System.currentTimeMillis() < end) {
            ScreenDriver.idle(100);
        }
        // The last text is returned even on timeout, so the caller's assertEquals prints what was
        // actually shown.
        return text(id);
    }

    private static void readings(int dust) {
        // Raw values are scaled: temperature 2350 shows as 23.5 °C, and dust 2507 shows as 25.1
        // below.
        ScreenDriver.reading(new TemperatureValue(2350));
        ScreenDriver.reading(new HumidityValue(4710));
        ScreenDriver.reading(new Co2Value(650));
        ScreenDriver.reading(new VocValue(150));
        ScreenDriver.reading(new DustValue(dust));
        // 2.5 s of looper time spans at least two of the one-second redraws.
        ScreenDriver.idle(2500);
    }

    @Test
    public void showsAirQualityMainValueStatusIconsAndOffState() {
        // a phone's mode read before any mode is chosen: the screen goes on redrawing
        panel.post(new ModeRequest());
        // Dust 2507 rates as the inferior status. texts joins each visible text view with a
        // trailing space, hence "PM 2.5 " at the end.
        readings(2507);
        assertEquals(panel.activity.getString(R.string.inferior), text(R.id.status));
        assertEquals("25.1 PM 2.5 ", ScreenDriver.texts(panel.activity.findViewById(R.id.sensors)));

        // Temperature made the main sensor (as a tile tap does): °C, then °F when imperial is set.
        MainSensorRequest temperature = new MainSensorRequest(MainSensorRequest.Sensors.TEMP);
        temperature.setSq(-1);
        panel.post(temperature);
        ScreenDriver.idle(1100);
        assertEquals("23.5 °C", textWhen(R.id.dust, "23.5 °C"));
        assertEquals("T", text(R.id.main_label));
        // Setting the property to 1 switches to imperial units: 23.5 × 9/5 + 32 = 74.3 °F on the
        // next redraw.
        SystemProperties.set(PurifyApp.VALUE_MEASURE_DISPLAY, "1");
        ScreenDriver.idle(1100);
        assertEquals("74.3 °F", textWhen(R.id.dust, "74.3 °F"));

        // Wi-Fi connected with a full signal: the full Wi-Fi icon.
        Context context = panel.activity.getApplicationContext();
        // The shadows make the connectivity and Wi-Fi services report a connected Wi-Fi network
        // with an RSSI of −45 dBm.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-45);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The icon is still hidden before the broadcast, so the shadowed service state alone does
        // not show it.
        assertEquals(View.GONE, panel.activity.findViewById(R.id.wifi).getVisibility());
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        ScreenDriver.idle(200);
        assertEquals(View.VISIBLE, panel.activity.findViewById(R.id.wifi).getVisibility());
        // getCreatedFromResId names the drawable resource the icon was built from.
        assertEquals(R.drawable.wifi, shadowOf(((android.widget.ImageView) panel.activity.findViewById(R.id.wifi)).getDrawable()).getCreatedFromResId());

        // post runs the looper for 200 ms, which is enough for the off view to replace the sensor
        // row.
        panel.post(new OffEvent(true));
        assertEquals(View.VISIBLE, panel.activity.findViewById(R.id.offState).getVisibility());
        assertEquals(View.GONE, panel.activity.findViewById(R.id.sensors).getVisibility());
    }

    @Test
    public void ringShowsTheStatusColourAndTheScreensEffects() {
        // Dust 6000 rates worse than 2507 and turns the ring orange-red.
        readings(6000);
        assertRing(R.color.orange_red);
        // An update effect turns the ring cerulean, and clearing it restores the status colour.
        // Each post is followed by 2 s so the colour can settle.
        panel.post(new RingEffect().setUpdate(true));
        ScreenDriver.idle(2000);
        assertRing(R.color.cerulean);
        panel.post(new RingEffect().setUpdate(false));
        ScreenDriver.idle(2000);
        assertRing(R.color.orange_red);
    }

    private void assertRing(int colour) {
        View ring = panel.activity.findViewById(R.id.ring);
        // Draws the ring view offscreen at its laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(bitmap));
        int radius = panel.activity.getResources().getDimensionPixelSize(R.dimen.status_ring_dimen);
        // Samples the single pixel one ring radius to the right of the view's centre.
        int shown = bitmap.getPixel(ring.getWidth() / 2 + radius, ring.getHeight() / 2);
        int expected = panel.activity.getResources().getColor(colour);
        int distance = 0;
        // Sums the absolute differences of the blue, green and red bytes (shifts 0, 8 and 16) and
        // ignores alpha. A total under 90 passes, so channel errors of 20, 30 and 30 (sum 80) are
        // tolerated.
        for (int shift = 0; shift <= 16; shift += 8) {
            distance += Math.abs(((shown >> shift) & 0xff) - ((expected >> shift) & 0xff));
        }
        assertTrue(Integer.toHexString(shown) + " is not " + Integer.toHexString(expected), distance < 90);
    }
}
