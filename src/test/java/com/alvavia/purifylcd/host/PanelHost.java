package com.alvavia.purifylcd.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.facade.AppUpdateFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host of the panel program under Robolectric (the start command runs it outside surefire so
 * that it can read standard input). It does the device's part and no more: it starts PurifyApp and
 * MainActivity, runs the main looper in step with real time, writes the screen to a PNG after each
 * input and every few seconds, and turns typed lines into touches:
 * {@code tap X Y}, {@code swipe X1 Y1 X2 Y2}, {@code back}, {@code quit}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PanelHost.SCREEN, shadows = {HostDreams.class, HostRecoverySystem.class, HostEnvironment.class, HostInstallSession.class, HostDownloadManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelHost {

    public static final String SCREEN = "w480dp-h480dp-mdpi";
    private static final long STEP_MS = 50;
    private static final long SHOT_EVERY_MS = 3000;

    private final File shot = new File(System.getProperty("panel.screen", "target/screen.png"));
    private final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
    private MainActivity activity;

    @Test
    public void run() throws Exception {
        if (System.getProperty("panel.update.server") != null) {
            // the update-server stand-in (start.sh starts it)
            android.os.SystemProperties.set(AppUpdateFacade.UPDATE_SERVER_SETTING, System.getProperty("panel.update.server"));
        }
        if (System.getProperty("sso.ws") != null) {
            // the SSO stand-in (start.sh starts it) is reached over the panel's Wi-Fi
            shadowOf((android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                    .setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                            android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        }
        // the device's Bluetooth MAC (device info, NSD)
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        // the device's Wi-Fi radio: the visible networks are listed in a file (see HostWifi)
        HostWifi.install(org.robolectric.RuntimeEnvironment.getApplication(), new File("target/wifi-networks.txt"));
        // Frames at the pace of the clock: the ring's "show me" and the screen saver restart their
        // animations, which would otherwise run without end at one instant.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the device's Bluetooth comes on after the facade asks for it (the BLE server waits for this)
        activity.sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_ON));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.add(line.trim());
                }
            } catch (Exception ignored) {
            }
            input.add("quit");
        }, "panel-input");
        reader.setDaemon(true);
        reader.start();
        System.out.println("panel started; screen at " + shot.getAbsolutePath());
        long lastShot = 0;
        while (true) {
            String line = input.poll(STEP_MS, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            UpdateHost.step(activity);
            if (line != null && !line.isEmpty()) {
                if (!handle(line.split("\\s+"))) {
                    break;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
                writeScreen();
                lastShot = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastShot > SHOT_EVERY_MS) {
                writeScreen();
                lastShot = System.currentTimeMillis();
            }
        }
        controller.pause().stop().destroy();
        System.exit(0);
    }

    private boolean handle(String[] cmd) {
        try {
            if (!cmd[0].equals("quit") && HostDreams.wake()) {
                return true;
            }
            switch (cmd[0]) {
                case "tap":
                    touch(MotionEvent.ACTION_DOWN, f(cmd[1]), f(cmd[2]));
                    touch(MotionEvent.ACTION_UP, f(cmd[1]), f(cmd[2]));
                    break;
                case "swipe":
                    float x1 = f(cmd[1]), y1 = f(cmd[2]), x2 = f(cmd[3]), y2 = f(cmd[4]);
                    touch(MotionEvent.ACTION_DOWN, x1, y1);
                    for (int i = 1; i <= 10; i++) {
                        touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
                    }
                    touch(MotionEvent.ACTION_UP, x2, y2);
                    break;
                case "back":
                    activity.onBackPressed();
                    break;
                case "quit":
                    return false;
                default:
                    System.out.println("unknown input: " + String.join(" ", cmd));
            }
        } catch (RuntimeException e) {
            System.out.println("input failed: " + e);
        }
        return true;
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    private long downTime;

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private void writeScreen() {
        View root = activity.getWindow().getDecorView();
        try {
            View dream = HostDreams.dreamingView();
            if (dream != null) {
                dream.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
                dream.layout(0, 0, root.getWidth(), root.getHeight());
                root = dream;
            }
        } catch (Exception e) {
            System.out.println("dream not shown: " + e);
        }
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File tmp = new File(shot.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            System.out.println("screen not written: " + e);
            return;
        }
        tmp.renameTo(shot);
    }
}
