/*
 * Checks that the dream service shows each of six screen-saver variants, chosen through
 * PurifyApp.setDreamVariant, with values posted beforehand as sticky events. Each round builds a
 * new DayDreamService, gives it a PhoneWindow by reflection and adds that window to the window
 * manager before calling onAttachedToWindow, so the service starts as the system would start it.
 * The round then lays the tree out at 480 by 480 and checks the displayed child, the doze
 * brightness, the animation, the text and the drawn pixels. Last, it detaches and removes
 * everything so the next round starts empty.
 */
package com.alvavia.purifylcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alvavia.models.api.events.HumidityValue;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.requests.GetWeatherData;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.AutoLight;
import com.alvavia.purifylcd.events.MainSensorLabelEvent;
import com.alvavia.purifylcd.events.MainSensorValueEvent;
import com.alvavia.purifylcd.events.weather.WeatherData;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.android.internal.policy.PhoneWindow;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * U8: the screen saver shows the variant the setting names (A6 sets it), each with its data.
 * The system gives a dream its window; here the service gets one and is attached as the system would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h480dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayDreamServiceTest {

    @Test
    public void showsEachOfTheSixVariantsWithItsData() throws Exception {
        // Frames at the pace of the clock: the float animation restarts itself without end.
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, frames come only as the looper clock moves on, 16 ms
        // apart. idleFor of two seconds then runs about 125 frames (2000 / 16) and returns,
        // instead of looping on an animation that keeps scheduling its next frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // All values are posted sticky before any dream is built, so each of the six services can
        // read them when it subscribes. The shows array below expects 2350 to appear as 23.5.
        PurifyApp.mCashBus.postSticky(new TemperatureValue(2350));
        PurifyApp.mCashBus.postSticky(new HumidityValue(4710));
        UsbCommandFacade.sCurrentM3Counter = 42;
        EventBus.getDefault().postSticky(new MainSensorValueEvent("12.3"));
        EventBus.getDefault().postSticky(new MainSensorLabelEvent("2.5", "PM"));
        // Epoch seconds one hour from now, so the observation's expire time lies in the future
        // while the test runs.
        long expires = System.currentTimeMillis() / 1000 + 3600;
        EventBus.getDefault().postSticky(new WeatherData(new Gson().fromJson("{\"observation\":{\"expire_time_gmt\":"
                + expires + ",\"icon_code\":32,\"metric\":{\"temp\":17,\"rh\":63}}}", GetWeatherData.class), "Ljubljana", null));
        // Expected text for each variant index. null means no substring is checked; variant 1 is
        // checked by a pattern instead. The other entries pair with the values posted above:
        // temperature 23.5, counter 42, sensor value 12.3 and weather temperature 17.
        String[] shows = {null, null, "23.5", "42", "12.3", "17"};
        for (int variant = 0; variant < shows.length; variant++) {
            // Set before the service is built, so the new service picks up this variant.
            PurifyApp.setDreamVariant(String.valueOf(variant));
            if (variant == 5) {
                // The last one dreams with the light set by hand.
                ((PurifyApp) RuntimeEnvironment.getApplication()).replace(new AutoLight(false));
            }
            DayDreamService dream = Robolectric.buildService(DayDreamService.class).create().get();
            PhoneWindow window = new PhoneWindow(dream);
            // DreamService keeps its window in the private field mWindow. Setting it by reflection
            // gives the service a window to put its content in.
            Field field = DreamService.class.getDeclaredField("mWindow");
            field.setAccessible(true);
            field.set(dream, window);
            WindowManager manager = (WindowManager) dream.getSystemService(Context.WINDOW_SERVICE);
            window.setWindowManager(manager, null, "dream");
            // The decor view is added to the window manager first, so it is already attached when
            // onAttachedToWindow runs.
            manager.addView(window.getDecorView(), window.getAttributes());
            dream.onAttachedToWindow();
            // Two seconds of main-looper time run the posted work and the paused choreographer's
            // frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            View root = window.getDecorView();
            // Measured and laid out by hand at exactly 480 by 480 pixels. Under the mdpi qualifier
            // one dp is one pixel, so this is the whole configured screen.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 480);
            ViewFlipper switcher = root.findViewById(R.id.switcher);
            // The ViewFlipper's displayed child index must equal the variant number, 0 to 5.
            assertEquals(variant, switcher.getDisplayedChild());
            // The light is automatic (no AutoLight kept) but in the last: the dream dozes dark.
            if (variant < 5) {
                assertFalse(dream.isScreenBright());
            }
            // Doze brightness is nonzero only for variant 5, whose AutoLight(false) was put in
            // before that service was built.
            assertEquals(variant == 5, dream.getDozeScreenBrightness() != 0);
            View shown = switcher.getCurrentView();
            assertTrue(shown.getAnimation() != null);
            // Gathers the text of every TextView in the shown subtree, each followed by a space.
            String text = texts(shown);
            if (variant == 1) {
                // Variant 1 has no fixed value. The pattern only requires two separate runs of two
                // digits anywhere in the text, and (?s) lets .* cross line breaks.
                assertTrue(text, text.matches("(?s).*\\d\\d.*\\d\\d.*"));
            } else if (shows[variant] != null) {
                assertTrue(variant + ": " + text, text.contains(shows[variant]));
            }
            if (variant == 5) {
                assertNotNull("no weather icon", ((ImageView) shown.findViewById(R.id.weather_image)).getDrawable());
            }
            if (variant == 2 || variant == 3) {
                // Detached and attached again (its window taken and given back): it still refreshes.
                manager.removeViewImmediate(root);
                manager.addView(root, window.getAttributes());
                if (variant == 2) {
                    // A new value after reattaching: 2410 must show as 24.1, and counter 43 as 43.
                    PurifyApp.mCashBus.postSticky(new TemperatureValue(2410));
                } else {
                    UsbCommandFacade.sCurrentM3Counter = 43;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                assertTrue(texts(shown), texts(shown).contains(variant == 2 ? "24.1" : "43"));
            }
            Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // lit counts sampled pixels above the brightness threshold. More than 100 of them
            // rules out a blank or all-dark frame.
            assertTrue("variant " + variant + " draws nothing", lit(bitmap) > 100);
            // Detaches the service and removes the decor view, so the next round's service finds
            // no leftover view in the manager.
            dream.onDetachedFromWindow();
            manager.removeViewImmediate(root);
        }
    }

    /**
     * Walks the subtree depth-first in child order. Views that are neither a TextView nor a
     * ViewGroup add nothing, so an empty string means the subtree holds no text.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static int lit(Bitmap bitmap) {
        int lit = 0;
        // Samples every third pixel in row-major order: i runs 0, 3, 6 … below 230400, which gives
        // 76800 samples, with x = i % 480 and y = i / 480. For example, i = 483 is pixel (3, 1).
        for (int i = 0; i < 480 * 480; i += 3) {
            int p = bitmap.getPixel(i % 480, i / 480);
            // Shift binds tighter than &, so this sums red, green and blue, each 0 to 255. A
            // sample counts when the sum exceeds 150; mid-grey 0x606060 sums to 288 and counts.
            lit += (p >> 16 & 0xff) + (p >> 8 & 0xff) + (p & 0xff) > 150 ? 1 : 0;
        }
        return lit;
    }
}
