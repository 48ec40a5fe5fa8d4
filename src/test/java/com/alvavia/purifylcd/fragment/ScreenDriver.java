package com.alvavia.purifylcd.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.facade.ApiTestClient;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Drives the panel in the screens' tests: starts and stops the program, runs its looper, posts
 * what the board posts, taps views and reads what a screen shows.
 */
public final class ScreenDriver {

    final ActivityController<MainActivity> app;
    final MainActivity activity;

    ScreenDriver() {
        // Frames at the pace of the clock: the ring's and screen saver's animations restart
        // themselves, which would otherwise run without end at one instant.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        app = ApiTestClient.startApp();
        activity = app.get();
        idle(200);
    }

    void stop() throws Exception {
        ApiTestClient.stopApp(app);
        EventBus.getDefault().removeAllStickyEvents();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A reading as the board's facade posts it: in the sticky cache and on the bus. */
    public static void reading(Object value) {
        PurifyApp.mCashBus.postSticky(value);
        EventBus.getDefault().post(value);
    }

    void post(Object event) {
        EventBus.getDefault().post(event);
        idle(200);
    }

    void tap(int id) {
        tap(activity.findViewById(id));
    }

    void tap(View view) {
        view.performClick();
        frames(300);
    }

    /** Runs the looper and draws the screen each frame, as the device does (scrolls move on draw). */
    void frames(long ms) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < ms; t += 16) {
            idle(16);
            root.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
            root.draw(new Canvas(bitmap));
        }
    }

    /** The overlay on top of the back stack (tag = back stack name = class name), or null. */
    Fragment top() {
        FragmentManager manager = activity.getSupportFragmentManager();
        manager.executePendingTransactions();
        int index = manager.getBackStackEntryCount() - 1;
        return index < 0 ? null : manager.findFragmentByTag(manager.getBackStackEntryAt(index).getName());
    }

    /** Every text a view shows, in order. */
    static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() ? ((TextView) view).getText() + " " : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
