/*
 * Drives the mode slide, manual speed, sensor pages, outside weather and device info screens
 * through taps, posted events and dispatched touches, then checks what they show and store. The
 * chosen mode is read back from MainActivity's current mode and the app's sticky cache, the main
 * sensor from Realm, and sounds from the app's SoundPool through its shadow. Each test gets a
 * fresh ScreenDriver, started before and stopped after, so overlays and sticky events do not pass
 * between tests. inTop taps a view inside the overlay now on top of the back stack.
 */
package com.alvavia.purifylcd.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.alvavia.models.api.events.Co2Value;
import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.HumidityValue;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.events.VocValue;
import com.alvavia.models.api.requests.GetWeatherData;
import com.alvavia.models.api.requests.MainSensorRequest;
import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.MainSensor;
import com.alvavia.purifylcd.events.GoRight;
import com.alvavia.purifylcd.events.weather.WeatherData;
import com.google.gson.Gson;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * U2 mode slide, U3 manual speed, U4 sensor pages, U5 outside weather, U6 device info: by touch.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {

    private ScreenDriver panel;

    @Before
    public void start() {
        panel = new ScreenDriver();
    }

    @After
    public void stop() throws Exception {
        panel.stop();
    }

    /**
     * Looking the id up inside the top overlay's view matters because ids such as parent also
     * exist on the main screen.
     */
    private void inTop(int id) {
        panel.tap(panel.top().getView().findViewById(id));
    }

    @Test
    public void modeSlidePicksNightAndManualSpeedSetsTheFan() throws Exception {
        // A tap on the main screen's parent view opens the mode slide.
        panel.tap(R.id.parent);
        assertTrue(panel.top() instanceof ModeSlideFragment);
        inTop(R.id.right);
        inTop(R.id.right);
        ViewPager slots = panel.top().getView().findViewById(R.id.pager);
        // The pager's item index wraps over four modes: item 6, for example, maps to index 2 in
        // parentModes.
        ModeRequest.Mode picked = panel.activity.parentModes.get(slots.getCurrentItem() % 4).getMode();
        // Tapping the slide's own parent view confirms the choice. It must reach both the
        // activity's current mode and the sticky ModeRequest.
        inTop(R.id.parent);
        assertNull(panel.top());
        assertEquals(picked, MainActivity.mCurrentMode);
        assertEquals(picked, PurifyApp.mCashBus.getStickyEvent(ModeRequest.class).getM());

        panel.tap(R.id.parent);
        slots = panel.top().getView().findViewById(R.id.pager);
        // Steps left to slot 0, which here leads to the manual speed screen.
        while (slots.getCurrentItem() % 4 != 0) {
            inTop(R.id.left);
        }
        inTop(R.id.parent);
        ManualSpeedFragment manual = (ManualSpeedFragment) panel.top();
        SeekBar line = manual.getView().findViewById(R.id.line);
        // setProgress alone does not report a user change, so the shadow's listener is called with
        // fromUser set to true.
        line.setProgress(40);
        shadowOf(line).getOnSeekBarChangeListener().onProgressChanged(line, 40, true);
        assertEquals("40% ", ScreenDriver.texts(manual.getView().findViewById(R.id.percent)));
        inTop(R.id.select);
        assertNull(panel.top());
        ModeRequest mode = PurifyApp.mCashBus.getStickyEvent(ModeRequest.class);
        // The new mode reaches the sticky cache asynchronously. The loop polls for up to 10 s of
        // wall time, running the looper and sleeping 100 ms each pass, until the mode is MANUAL
        // with fan speed 40.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && (mode.getM() != ModeRequest.Mode.MANUAL || mode.getFs() == null || mode.getFs() != 40); Thread.sleep(100)) {
            ScreenDriver.idle(100);
            mode = PurifyApp.mCashBus.getStickyEvent(ModeRequest.class);
        }
        assertEquals(ModeRequest.Mode.MANUAL, mode.getM());
        // The fan speed is a Byte, so 40 % is compared as (byte) 40.
        assertEquals(Byte.valueOf((byte) 40), mode.getFs());
    }

    @Test
    public void sensorPagesShowATilePerSensorAndATapChoosesTheMainSensor() {
        ScreenDriver.reading(new TemperatureValue(2350));
        ScreenDriver.reading(new HumidityValue(4710));
        ScreenDriver.reading(new Co2Value(650));
        ScreenDriver.reading(new VocValue(150));
        ScreenDriver.reading(new DustValue(2507));
        // Readings are posted before the overlay opens, and the 1.5 s idle lets its tiles fill.
        panel.tap(R.id.sensors);
        SensorPagerFragment pages = (SensorPagerFragment) panel.top();
        ScreenDriver.idle(1500);
        ViewGroup tiles = pages.getView().findViewById(R.id.all_sensors);
        // One tile per sensor but the main one (dust): temperature, humidity, VOC, CO2.
        String shown = ScreenDriver.texts(tiles);
        assertEquals(shown, 4, tiles.getChildCount());
        assertTrue(shown, shown.contains("Temperature 23.5 °C"));
        // The tile's view id is the sensor's id, and tapping it stores that id as the main sensor.
        panel.tap(tiles.findViewById(MainSensorRequest.Sensors.TEMP.id));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(MainSensorRequest.Sensors.TEMP.id, realm.where(MainSensor.class).findFirst().getSensorMode());
        }

        // GoRight moves the pager one page. Tapping sensors again closes the overlay, and the nav
        // icon returns to the menu drawable.
        panel.post(new GoRight());
        ViewPager pager = pages.getView().findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        panel.tap(R.id.sensors);
        assertNull(panel.top());
        assertEquals(R.drawable.menu, shadowOf(((ImageView) panel.activity.findViewById(R.id.nav_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void outsideWeatherPageShowsWhatAPhoneSent() {
        // The expiry is in epoch seconds, one hour ahead, so the first two observations are
        // current.
        long expires = System.currentTimeMillis() / 1000 + 3600;
        // Posted sticky so the page can read it when it opens; it carries icon code 32, a
        // temperature of 17 and humidity of 63.
        EventBus.getDefault().postSticky(new WeatherData(new Gson().fromJson("{\"observation\":{\"expire_time_gmt\":"
                + expires + ",\"icon_code\":32,\"metric\":{\"temp\":17,\"rh\":63}}}", GetWeatherData.class), "Ljubljana", null));
        panel.tap(R.id.sensors);
        panel.post(new GoRight());
        // The weather page shows the city, temperature and humidity in that order.
        String shown = ScreenDriver.texts(panel.top().getView().findViewById(R.id.pager));
        assertTrue(shown, shown.contains("Ljubljana 17 °C 63 %"));
        ImageView icon = panel.top().getView().findViewById(R.id.pager).findViewById(R.id.weather);
        Drawable sunny = icon.getDrawable();
        assertNotNull("no icon for code 32", sunny);
        // A sticky post reaches the page while it is showing, and the same icon view is updated in
        // place.
        EventBus.getDefault().postSticky(new WeatherData(new Gson().fromJson("{\"observation\":{\"expire_time_gmt\":"
                + expires + ",\"icon_code\":11,\"metric\":{\"temp\":9,\"rh\":90}}}", GetWeatherData.class), "Ljubljana", null));
        assertNotNull("no icon for code 11", icon.getDrawable());
        // Codes of the same kind share one placeholder (and its state); a shower is not a sunny day.
        assertNotSame(sunny.getConstantState(), icon.getDrawable().getConstantState());
        // An observation past its expiry is stale: the page shows no values.
        EventBus.getDefault().postSticky(new WeatherData(new Gson().fromJson("{\"observation\":{\"expire_time_gmt\":"
                + (expires - 7200) + ",\"icon_code\":11,\"metric\":{\"temp\":9,\"rh\":90}}}", GetWeatherData.class), "Ljubljana", null));
        // An expiry one hour in the past (expires − 7200) makes the observation stale, so both
        // values show as --.
        shown = ScreenDriver.texts(panel.top().getView().findViewById(R.id.pager));
        assertTrue(shown, shown.contains("Ljubljana -- --"));
    }

    @Test
    public void deviceInfoShowsTwelveRowsAndAllAfterSevenPullsAtTheTop() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        panel.tap(R.id.top_icon_holder);
        RecyclerView rows = panel.top().getView().findViewById(R.id.recyclerView);
        // Twelve rows before any pull.
        assertEquals(12, rows.getAdapter().getItemCount());
        // dispatchOnScrollStateChanged is private; calling it by reflection simulates drags and
        // idles without touch input.
        Method state = RecyclerView.class.getDeclaredMethod("dispatchOnScrollStateChanged", int.class);
        state.setAccessible(true);
        // A one-element array lets the anonymous observer record the change.
        final boolean[] shown = {false};
        rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown[0] = true;
            }
        });
        // Seven state changes for i = 0 to 6, alternating dragging and idle, starting and ending
        // with dragging.
        for (int i = 0; i < 7; i++) {
            state.invoke(rows, i % 2 == 0 ? RecyclerView.SCROLL_STATE_DRAGGING : RecyclerView.SCROLL_STATE_IDLE);
        }
        assertTrue("the seventh pull shows the full list at once", shown[0]);
        // Frames let the list lay out its new rows, ten more than before.
        panel.frames(300);
        assertEquals(22, rows.getAdapter().getItemCount());

        // A touch on a row is one click: the row's tap sound, then the list's as it closes.
        Field sp = PurifyApp.class.getDeclaredField("sp");
        sp.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) sp.get(null));
        // Earlier plays are cleared so only this touch's sounds are counted.
        sounds.clearPlayed();
        View row = rows.getChildAt(3);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (5, 5) inside the row make one tap.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        panel.frames(300);
        assertNull(panel.top());
        // Two plays of the tap sound: one for the row and one as the list closes.
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.tap).size());
    }
}
