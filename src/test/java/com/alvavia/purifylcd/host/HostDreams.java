package com.alvavia.purifylcd.host;

import android.content.Context;
import android.os.PowerManager;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alvavia.purifylcd.DayDreamService;
import com.android.internal.policy.PhoneWindow;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;

/**
 * The host's dream manager for the start command: PowerManager.nap (the board link's dimmer calls
 * it) starts the panel's dream, DayDreamService, in a window of its own, as the system would; a
 * touch wakes it.
 */
@Implements(PowerManager.class)
public class HostDreams extends ShadowPowerManager {

    private static volatile boolean sNapRequested;
    private static ServiceController<DayDreamService> sDream;
    private static View sRoot;

    @Implementation
    protected void nap(long time) {
        sNapRequested = true;
    }

    /**
     * The dream's window while it dreams, else null. Called on the main thread of the host.
     */
    static View dreamingView() throws Exception {
        if (sNapRequested && sDream == null) {
            sDream = Robolectric.buildService(DayDreamService.class).create();
            DayDreamService dream = sDream.get();
            PhoneWindow window = new PhoneWindow(dream);
            window.requestFeature(Window.FEATURE_NO_TITLE);
            Field field = DreamService.class.getDeclaredField("mWindow");
            field.setAccessible(true);
            field.set(dream, window);
            WindowManager manager = (WindowManager) dream.getSystemService(Context.WINDOW_SERVICE);
            window.setWindowManager(manager, null, "dream");
            sRoot = window.getDecorView();
            manager.addView(sRoot, window.getAttributes());
            dream.onAttachedToWindow();
        }
        return sRoot;
    }

    /**
     * A touch ends the dream; true when there was one (the touch only wakes the panel).
     */
    static boolean wake() {
        sNapRequested = false;
        if (sDream == null) {
            return false;
        }
        DayDreamService dream = sDream.get();
        dream.onDetachedFromWindow();
        ((WindowManager) dream.getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(sRoot);
        sDream.destroy();
        sDream = null;
        sRoot = null;
        return true;
    }
}
