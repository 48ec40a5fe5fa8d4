package com.alvavia.purifylcd.facade;

import static com.alvavia.purifylcd.facade.BoardStandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.models.api.requests.RebootRequest;
import com.alvavia.models.api.requests.UpdateRequest;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.DeviceInfo;
import com.alvavia.purifylcd.db.models.Dust;
import com.alvavia.purifylcd.db.models.SensorDataTable;
import com.alvavia.purifylcd.db.models.StmLog;
import com.alvavia.purifylcd.db.models.Temperature;
import com.alvavia.purifylcd.events.DeleteUserData;
import com.alvavia.purifylcd.events.ErrorMessage;
import com.alvavia.purifylcd.events.OnProximityInteraction;
import com.alvavia.purifylcd.events.StartMainUI;
import com.alvavia.purifylcd.util.AirQualityCalculator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import io.realm.Realm;

/**
 * Jobs B1-B5, B7, B8: the app as it starts (MainActivity starts the board link) against the board
 * stand-in on /dev/ttyMT2. One stand-in serves the whole class, as one board serves the panel;
 * the port is the facade's static, so B1 (the first identification) runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardLinkTest {

    /**
     * Static so the one process lives through every test of the class; it is closed in stopBoard.
     */
    private static BoardStandIn board;
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Index into board.lines where this test's output begins.
     */
    private int mark;

    @Before
    public void startApp() throws Exception {
        if (board == null) {
            board = new BoardStandIn("--version", "1.20");
        }
        // b3 turns quiet and hold on; switching both off here keeps one test's board state out of
        // the next.
        board.send("quiet off");
        board.send("hold off");
        mark = board.lines.size();
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Each test starts only after the app has synced with the board and posted a dust reading.
        until("sync and a reading", () -> board.since(mark, "CMD 1 sync") >= 0 && event(DustValue.class) != null, 30);
    }

    @After
    public void stopApp() throws Exception {
        EventBus.getDefault().unregister(this);
        ApiTestClient.stopApp(controller);
    }

    @AfterClass
    public static void stopBoard() throws Exception {
        board.close();
    }

    /**
     * With EventBus's default event inheritance, a subscriber to Object receives every event
     * posted on the default bus.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Test
    public void b1_connectsSyncsAndIdentifiesTheBoard() throws Exception {
        assertTrue(UsbCommandFacade.sConnectionToSTM);
        assertEquals(1, UsbCommandFacade.sProductId);
        assertEquals(1, UsbCommandFacade.stmFwMajor);
        assertEquals(20, UsbCommandFacade.stmFwMinor);
        assertFalse(UsbCommandFacade.sLightVersionState);
        // The sticky StartMainUI event carries the same light/full choice as the static flag.
        assertFalse(EventBus.getDefault().getStickyEvent(StartMainUI.class).isLight());
        try (Realm realm = Realm.getDefaultInstance()) {
            DeviceInfo info = realm.where(DeviceInfo.class).findFirst();
            // The board's version and configuration are also saved in the DeviceInfo row.
            assertEquals(20, info.getStmFwMinor());
            assertEquals(1, info.getCoHwConf());
        }
        // leaving the bootloader state sets the main LED pattern (S1)
        until("main LED pattern", () -> board.since(mark, "SET 29 4") >= 0, 10);
    }

    @Test
    public void b2_readingsReachTheScreensTheCalculatorAndHistory() throws Exception {
        // Waits until every sensor has been read once, so the cached temperature below is set.
        until("all readings", () -> PurifyApp.areAllSensorsRead(), 10);
        assertEquals(2350, PurifyApp.mCashBus.getStickyEvent(TemperatureValue.class).getV());
        // a frame with a bad CRC is dropped, and the frames after it are still read
        board.send("badcrc 7 4444");
        // Dust is typed in whole units: 60 shows as 60.0 on the screen and is stored as 6000 in
        // Dust rows, so events and history carry hundredths.
        board.send("set dust 60");
        until("new dust on the main screen", () -> "60.0".equals(((TextView) activity.findViewById(R.id.dust)).getText().toString()), 20);
        // No DustValue holds 4444, the value sent in the frame with the bad CRC.
        assertTrue(events.stream().noneMatch(e -> e instanceof DustValue && ((DustValue) e).getV() == 4444));
        // A dust level of 60 puts the calculator in the POOR status.
        assertEquals(AirQualityCalculator.Status.POOR, MainActivity.sCalculator.getStatus());
        // the board LED takes the colour of the new status
        until("poor LED colour", () -> board.since(mark, "SET 28 " + ledValue(R.color.led_poor)) >= 0, 10);
        try (Realm realm = Realm.getDefaultInstance()) {
            assertTrue(realm.where(Dust.class).findAll().stream().anyMatch(d -> d.getV() == 6000));
            assertEquals(2350, realm.where(Temperature.class).findAll().last().getV());
            // The history row keeps temperature in degrees, 2350 hundredths becoming 23.5.
            SensorDataTable row = realm.where(SensorDataTable.class).findFirst();
            assertEquals(23.5, row.getTemperature(), 0.001);
            assertNotNull(row.getRpm());
        }
    }

    @Test
    public void b3_flowControlKeepAliveAndReopenWhenTheBoardIsQuiet() throws Exception {
        // The count of lines before hold, so the checks below look only at what follows it.
        int held = board.lines.size();
        board.send("hold on");
        until("resync after no flow release", () -> board.since(held, "CMD 1 sync") >= 0, 20);
        // Takes the lines from held up to, but not including, the first line starting with HELD 1,
        // and keeps the HELD lines among them. One such line means one frame went out and the app
        // then waited.
        List<String> sent = board.lines.subList(held, board.since(held, "HELD 1")).stream()
                .filter(l -> l.startsWith("HELD")).collect(Collectors.toList());
        assertEquals("one frame, then a wait for the flow release: " + sent, 1, sent.size());
        board.send("hold off");
        // START_PORT rows counted before the board goes quiet, so a later reopen shows as a larger
        // count.
        long opened = stmLogs("START_PORT");
        board.send("quiet on");
        // The link must miss at least four polls (NO_PONG rows) and open the port again.
        until("reopen after missed polls", () -> stmLogs("START_PORT") > opened && stmLogs("NO_PONG") >= 4, 30);
        board.send("quiet off");
        board.send("set dust 9");
        // Set to 9 units, the dust event carries 900, so readings have resumed after the reopen.
        until("readings again", () -> events.stream().anyMatch(e -> e instanceof DustValue && ((DustValue) e).getV() == 900), 30);
    }

    @Test
    public void b4_panelCommandsReachTheBoard() throws Exception {
        ModeRequest auto = new ModeRequest(ModeRequest.Mode.AUTO);
        // A sequence number of -1 is the value the board-side requests in b5 and b7 carry as well.
        auto.setSq(-1);
        EventBus.getDefault().post(auto);
        until("auto speed", () -> board.since(mark, "SET 3 85") >= 0, 10);
        assertEquals(ModeRequest.Mode.AUTO, MainActivity.mCurrentMode);
        // The cache keeps the very object that was posted, not a copy.
        assertSame(auto, PurifyApp.mCashBus.getStickyEvent(ModeRequest.class));
        EventBus.getDefault().post(new ModeRequest(ModeRequest.Mode.OFF));
        // OFF shows up as three writes, one of them the LED value 0x05000000, which is ledValue's
        // form with black as the colour.
        until("off", () -> board.since(mark, "SET 45 1") >= 0 && board.since(mark, "SET 3 0") >= 0
                && board.since(mark, "SET 28 " + 0x05000000) >= 0, 10);
        // the screens' minute of cool-down after OFF is not part of this job (its waiting dots would
        // keep the paused main looper busy for that real minute)
        UsbCommandFacade.sLastTimeOffSet = 0;
        EventBus.getDefault().post(new ModeRequest(ModeRequest.Mode.MANUAL, (byte) 40));
        until("manual speed", () -> board.since(mark, "SET 3 40") >= 0, 10);
        // The facade MainActivity itself uses, taken by reflection, so these writes share its port
        // and queue.
        UsbCommandFacade facade = facade();
        // writes in a row each go out with their own register and value
        facade.setColor(0xFF0000, 100, false, null);
        facade.setColor(0x0000FF, 100, false, null);
        facade.setMotorDimming((short) 5);
        facade.setVocUpdateRate((short) 1000);
        facade.setMotorFrequency((byte) 3);
        facade.setLedSetup();
        facade.resetFilter();
        facade.resetSettings();
        facade.resetFactoryStatistics();
        // Each colour write shows as its own SET 28 line, with 0x05 in the top byte over the
        // 24-bit colour. Both lines appearing means the blue write did not replace the red one
        // before it went out.
        until("all commands", () -> board.since(mark, "SET 4 5") >= 0 && board.since(mark, "SET 16 1000") >= 0
                && board.since(mark, "SET 28 " + 0x05FF0000) >= 0 && board.since(mark, "SET 28 " + 0x050000FF) >= 0
                && board.since(mark, "SET 5 31") >= 0
                && board.since(mark, "SET 29 10") >= 0 && board.since(mark, "CMD 10") >= 0
                && board.since(mark, "CMD 8") >= 0 && board.since(mark, "CMD 9") >= 0, 10);
    }

    @Test
    public void b5_boardInterruptsReachTheirHandlers() throws Exception {
        board.send("button short");
        until("update check", () -> event(UpdateRequest.class) != null, 10);
        // The short press posts an UpdateRequest with no ua value and sequence -1.
        assertNull(event(UpdateRequest.class).getUa());
        assertEquals(-1, (int) event(UpdateRequest.class).getSq());
        board.send("button long");
        // event() returns the first match, which is the short press's request, so the long press
        // is sought among all the collected UpdateRequests.
        until("update start", () -> events.stream().anyMatch(e -> e instanceof UpdateRequest && Boolean.TRUE.equals(((UpdateRequest) e).getUa())), 10);
        board.send("button longlong");
        until("delete user data", () -> event(DeleteUserData.class) != null, 10);
        board.send("proximity on");
        // The wake needs both the posted event and the facade's proximity flag.
        until("wake", () -> event(OnProximityInteraction.class) != null && UsbCommandFacade.sProximityActive, 10);
        board.send("jam");
        until("motor jam", () -> event(ErrorMessage.class) != null, 10);
        assertEquals("MOTOR: JAM", event(ErrorMessage.class).getMsg());
    }

    @Test
    public void b7_boardAsksForAReboot() throws Exception {
        board.send("reboot");
        until("end of link and reboot", () -> board.since(mark, "CMD 12") >= 0
                && shadowOf(PurifyApp.sPowerManager).getTimesRebooted() > 0, 10);
        assertEquals(-1, (int) event(RebootRequest.class).getSq());
    }

    @Test
    public void b8_stmLogKeepsEventsAndTenMinuteSnapshots() throws Exception {
        // The connect itself left a row in the STM log.
        assertTrue(stmLogs("stm_app APPLICATION_CONNECTED") > 0);
        board.send("button short");
        until("button row", () -> stmLogs("stm_app BUTTON:SHORT_PRESS") > 0, 10);
        // Moves the paused main looper's clock on ten minutes, so the periodic SENSORDATA snapshot
        // is written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        try (Realm realm = Realm.getDefaultInstance()) {
            String snapshot = realm.where(StmLog.class).findAll().stream().map(StmLog::getV)
                    .filter(v -> v.startsWith("stm_app SENSORDATA:")).findFirst().get();
            // The last DustValue collected, the reading the snapshot should hold.
            DustValue dust = (DustValue) events.stream().filter(e -> e instanceof DustValue).reduce((a, b) -> b).get();
            // Split on colons, the snapshot's field 13 is the dust value as its plain integer
            // text.
            assertEquals(String.valueOf(dust.getV()), snapshot.split(":")[13]);
        }
    }

    private <T> T event(Class<T> clazz) {
        // The first collected event of that type, or null when none has come.
        return events.stream().filter(clazz::isInstance).map(clazz::cast).findFirst().orElse(null);
    }

    private static long stmLogs(String text) {
        // Opens and closes its own Realm each call, so it can run inside until's condition as
        // often as needed.
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(StmLog.class).findAll().stream().filter(l -> l.getV().contains(text)).count();
        }
    }

    private int ledValue(int colour) {
        // The same scaling the facade applies: the resource colour dimmed by the LED brightness
        // percentage.
        int rgb = UsbCommandFacade.manipulateColor(activity.getResources().getColor(colour), UsbCommandFacade.sLedBrightness / 100f);
        return 0x05000000 | (rgb & 0xFFFFFF);
    }

    private UsbCommandFacade facade() throws Exception {
        // The field is private, so it is opened with setAccessible before it is read.
        Field field = MainActivity.class.getDeclaredField("mUsbCommandFacade");
        field.setAccessible(true);
        return (UsbCommandFacade) field.get(activity);
    }
}
