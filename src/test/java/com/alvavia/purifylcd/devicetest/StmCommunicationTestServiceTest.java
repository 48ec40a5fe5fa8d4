/*
 * Runs the board test end to end against a BoardStandIn. It records each line the app sends in
 * board.lines and can send lines to the app, while the app's progress shows as broadcast actions
 * collected by reports. until is given a label for its failure message, a condition and a limit.
 * Positions in board.lines taken before an action (mark, stopped) let checks look only at lines
 * sent after that action.
 */
package com.alvavia.purifylcd.devicetest;

import static com.alvavia.purifylcd.facade.BoardStandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.devicetest.receiver.StmCommunicationTestEventReceiver;
import com.alvavia.purifylcd.devicetest.service.StmCommunicationTestService;
import com.alvavia.purifylcd.facade.BoardStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The factory board test: a broadcast to StmCommunicationTestEventReceiver starts
 * StmCommunicationTestService, which opens the board (stand-in) and runs the motor and LED test.
 */
@RunWith(RobolectricTestRunner.class)
public class StmCommunicationTestServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Actions of every broadcast the application has sent so far, in order, skipping those without
     * an action.
     */
    private List<String> reports() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction() != null) actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void motorAndLedTestAgainstTheBoard() throws Exception {
        try (BoardStandIn board = new BoardStandIn("--version", "1.20")) {
            app.sendBroadcast(new Intent().setComponent(new ComponentName(app, StmCommunicationTestEventReceiver.class)));
            shadowOf(Looper.getMainLooper()).idle();
            // The receiver must have started StmCommunicationTestService. Robolectric records the
            // start but does not run the service, so the service is built and created from that
            // intent.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(StmCommunicationTestService.class.getName(), started.getComponent().getClassName());
            ServiceController<StmCommunicationTestService> service = Robolectric.buildService(StmCommunicationTestService.class, started).create();
            try {
                until("SERIAL_OPEN and BASE_VERSION", () -> reports().contains("SERIAL_OPEN") && reports().contains("BASE_VERSION"), 30);
            } catch (AssertionError e) {
                throw new AssertionError(e.getMessage() + "; board: " + board.lines + "; broadcasts: " + reports());
            }
            assertTrue(reports().contains("SERIAL_SERVICE_LAUNCHED"));

            // the main LED shows the result colour (CPU factor 1, full brightness)
            int mark = board.lines.size();
            app.sendBroadcast(new Intent("LED_CHANGE_REQUEST").putExtra(StmCommunicationTestService.LED_MAIN_STATE, "fail"));
            // The expected command: the led_poor colour with its top byte masked off, OR'd with
            // 0x05000000, written in decimal after SET 28.
            String colour = "SET 28 " + (0x05000000 | (app.getColor(R.color.led_poor) & 0xFFFFFF));
            until(colour, () -> board.since(mark, colour) >= 0, 10);

            // motor: spin up past 3500 rpm, then the app stops it and waits for 1200 rpm or less
            app.sendBroadcast(new Intent("MOTOR_START_TEST"));
            until("speed 100", () -> board.lines.contains("SET 3 100"), 10);
            board.send("set rpm 3600");
            // The stop must come after speed 100, so the last SET 3 1 must sit later than the
            // first SET 3 100.
            until("the stop (speed 0, sent as 1)", () -> board.lines.lastIndexOf("SET 3 1") > board.lines.indexOf("SET 3 100"), 15);
            // 900 rpm is at or below 1200, so the app should report success and never failure.
            board.send("set rpm 900");
            until("MOTOR_TEST_SUCCESS", () -> reports().contains("MOTOR_TEST_SUCCESS"), 15);
            assertTrue(!reports().contains("MOTOR_TEST_FAIL"));

            // the LED refresh does not outlive the service
            service.destroy();
            // From here on no SET 28 may appear. Three seconds of main-looper time plus a second
            // of real time give any timer or thread the chance to send one.
            int stopped = board.lines.size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Thread.sleep(1000);
            assertEquals(-1, board.since(stopped, "SET 28"));
        }
    }
}
