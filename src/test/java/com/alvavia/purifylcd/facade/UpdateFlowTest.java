package com.alvavia.purifylcd.facade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.widget.TextView;

import com.alvavia.models.api.requests.ChannelRequest;
import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.models.api.requests.UpdateRequest;
import com.alvavia.models.api.requests.UpdatingStatus;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.fragment.DownloadDialogFragment;
import com.alvavia.purifylcd.fragment.UpdateDoneFragment;
import com.alvavia.purifylcd.fragment.UpdateIsAvailableFragment;
import com.alvavia.purifylcd.host.HostDownloadManager;
import com.alvavia.purifylcd.host.HostEnvironment;
import com.alvavia.purifylcd.host.HostInstallSession;
import com.alvavia.purifylcd.host.HostRecoverySystem;
import com.alvavia.purifylcd.host.UpdateHost;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * App and system updates as MainActivity joins them, against the update-server stand-in
 * (stubs/update-server) on loopback, with UpdateHost doing the download manager's and the package
 * installer's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostRecoverySystem.class, HostEnvironment.class, HostInstallSession.class, HostDownloadManager.class})
public class UpdateFlowTest {

    // Record for the running app: its version ID on the release channel with its current build,
    // where %s is the id of its next record and empty means none.
    private static final String APP = "{\"id\":\"" + AppUpdateFacade.APP_VERSION_ID + "\",\"channel\":\"release\","
            + "\"version_build\":\"3-151-g7993955\",\"next\":\"%s\"}";
    // Record for the system, at v2.0.1 to match the firmware version property set in start,
    // chained the same way through %s.
    private static final String SYSTEM = "{\"id\":\"" + PurifyApp.INIT_INCREMENTAL_UPDATE_VERSION_ID
            + "\",\"channel\":\"release\",\"version\":\"v2.0.1\",\"next\":\"%s\"}";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Process server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    // A CopyOnWriteArrayList, so the test thread can scan it while answers are added on whichever
    // thread posts them.
    private final List<MessageSuperObject> answers = new CopyOnWriteArrayList<>();

    private void start(String... records) throws Exception {
        // The records are joined into one JSON array, which the server reads from the folder.
        Files.write(new File(dir.getRoot(), "firmware.json").toPath(), ("[" + String.join(",", records) + "]").getBytes());
        server = new ProcessBuilder("python3", "stubs/update-server/server.py", dir.getRoot().getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server's first stdout line carries its URL as the second space-separated word;
        // readLine blocks until the server has printed it.
        String url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[1];
        SystemProperties.set(AppUpdateFacade.UPDATE_SERVER_SETTING, url);
        // The running system version that the system check starts from, which makes getCs report
        // 2.0.1.
        SystemProperties.set("ro.ubnt.firmware.version", "2.0.1");
        // the sandbox keeps statics from test to test, while download ids start again at 1
        ReflectionHelpers.setStaticField(IncrementalUpdateFacade.class, "downloadID", -1L);
        // setup takes the activity through create, start and resume before any request is posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Registered after the activity exists; onAnswer then collects every wrapped answer on the
        // bus.
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        // Unregistering keeps this test instance from receiving events from later tests.
        EventBus.getDefault().unregister(this);
        controller.destroy();
        // In the last test the server is already gone; destroy is called again here regardless.
        server.destroy();
    }

    @Subscribe
    public void onAnswer(ApiResponseWrapper<?> answer) {
        // Stores the object inside the wrapper; ask finds its own request among these with
        // contains, so the answer is matched against the posted object.
        answers.add(answer.getResponse());
    }

    // Stamps the sequence number, posts the request and waits until it comes back answered; the
    // same object is returned with the fields the app filled in.
    private <T extends MessageSuperObject> T ask(T request, int sq) throws InterruptedException {
        request.setSq(sq);
        EventBus.getDefault().post(request);
        waitFor(() -> answers.contains(request));
        return request;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds, each moving UpdateHost one step and the looper 50 ms of simulated
        // time and then sleeping 20 ms: about 6 s real and 15 s simulated before assertTrue fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            UpdateHost.step(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean shown(Class<?> screen) {
        // Screens are looked up by fragment tag, which is the class's full name.
        return activity.getSupportFragmentManager().findFragmentByTag(screen.getName()) != null;
    }

    private PowerManager power() {
        return (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    }

    @Test
    public void appUpdateOnTheChosenChannelIsFoundDownloadedAndInstalled() throws Exception {
        byte[] apk = "the next app".getBytes();
        Files.write(new File(dir.getRoot(), "next.apk").toPath(), apk);
        // The release record points to app-2, a beta build with a file, while the system record
        // has no next, so no system update exists.
        start(String.format(APP, "app-2"), "{\"id\":\"app-2\",\"channel\":\"beta\",\"version_build\":\"3-152-g0000001\",\"file\":\"next.apk\"}",
                String.format(SYSTEM, ""));

        // on release, the beta build is no update
        assertNull(ask(new UpdateRequest(), 1).getNa());
        // Switching to beta is answered with the channel echoed back.
        ChannelRequest channel = new ChannelRequest();
        channel.setCh("beta");
        assertEquals("beta", ask(channel, 2).getCh());
        // On beta the chain now reaches app-2: ca is the current build, na the beta build, ns
        // stays null, and the update-available screen opens.
        UpdateRequest check = ask(new UpdateRequest(), 3);
        assertEquals("3-151-g7993955", check.getCa());
        assertEquals("3-152-g0000001", check.getNa());
        assertNull(check.getNs());
        assertTrue(shown(UpdateIsAvailableFragment.class));

        // accepted on the screen: download with progress, install, relaunch alarms, reboot
        activity.getSupportFragmentManager().findFragmentByTag(UpdateIsAvailableFragment.class.getName())
                .getView().findViewById(R.id.select).performClick();
        // Runs the click's posted work before the status polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        UpdatingStatus status = new UpdatingStatus();
        status.setSq(4);
        // Re-posts the status, sq 4, up to 200 times until the app sets p to 0.
        for (int i = 0; i < 200 && status.getP() != 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            EventBus.getDefault().post(status);
        }
        assertEquals(0, status.getP());
        // The dialog is shown and exactly one reboot has been requested before the file and
        // progress are checked.
        waitFor(() -> shown(DownloadDialogFragment.class) && shadowOf(power()).getTimesRebooted() == 1);
        // The downloaded file under the app's external files directory holds exactly the bytes the
        // server had.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getExternalFilesDir(null), AppUpdateFacade.FILE_NAME).toPath()));
        TextView progress = activity.getSupportFragmentManager().findFragmentByTag(DownloadDialogFragment.class.getName())
                .getView().findViewById(R.id.wait);
        // The progress text must reach its final form, ending with 100% and a space.
        waitFor(() -> progress.getText().toString().endsWith("100% "));
        // The install marks the next launch as the first after an update and schedules an alarm.
        assertTrue(PurifyApp.isFirstLaunchAfterUpdate());
        assertNotNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // Posted again after the reboot, the same status object comes back with p set to -1.
        EventBus.getDefault().post(status);
        assertEquals(-1, status.getP());
    }

    @Test
    public void systemUpdateIsFoundDownloadedAndHandedToRecovery() throws Exception {
        File ota = new File(dir.getRoot(), "ota.zip");
        // A small valid zip holding one 4096-byte entry, so the download and hand-off can be
        // compared byte for byte.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ota))) {
            zip.putNextEntry(new ZipEntry("payload.bin"));
            zip.write(new byte[4096]);
        }
        // no app record: the server answers 404, which is no app update
        start(String.format(SYSTEM, "sys-2"), "{\"id\":\"sys-2\",\"channel\":\"release\",\"version\":\"v2.1.0\",\"file\":\"ota.zip\"}");

        UpdateRequest request = new UpdateRequest();
        // us asks for the system check as well; with no app record the server returns 404, which
        // leaves na null.
        request.setUs(true);
        ask(request, 5);
        assertNull(request.getNa());
        // cs is the property value 2.0.1, and ns is v2.1.0 without its leading v.
        assertEquals("2.0.1", request.getCs());
        assertEquals("2.1.0", request.getNs());
        assertTrue(shown(DownloadDialogFragment.class));

        // The download completes only through waitFor's UpdateHost steps; the file handed to
        // recovery is then checked.
        waitFor(() -> !HostRecoverySystem.installed.isEmpty());
        File handed = HostRecoverySystem.installed.get(0);
        // The file handed over must sit directly in the download cache directory and match the
        // zip's bytes.
        assertEquals(Environment.getDownloadCacheDirectory(), handed.getParentFile());
        assertArrayEquals(Files.readAllBytes(ota.toPath()), Files.readAllBytes(handed.toPath()));
        assertTrue(PurifyApp.isFirstLaunchAfterUpdate());
        // The first reboot requested uses the recovery-update reason.
        assertEquals(PowerManager.REBOOT_RECOVERY_UPDATE, shadowOf(power()).getRebootReasons().get(0));
    }

    @Test
    public void malformedRepliesAreAnsweredAndAFailedDownloadEndsTheDialog() throws Exception {
        // the app's next build is not in the dash-separated form the check compares
        start(String.format(APP, "app-odd"), "{\"id\":\"app-odd\",\"channel\":\"release\",\"version_build\":\"3.152\"}",
                String.format(SYSTEM, ""));
        // A build of 3.152 is not in the dash-separated form, so the check answers with an rmsg
        // instead of an update.
        assertNotNull(ask(new UpdateRequest(), 8).getRmsg());

        // no app record; the system's next version is no string
        Files.write(new File(dir.getRoot(), "firmware.json").toPath(), ("[" + String.format(SYSTEM, "sys-odd")
                + ",{\"id\":\"sys-odd\",\"channel\":\"release\",\"version\":{\"major\":2}}]").getBytes());
        // firmware.json is rewritten while the server runs, and the next check reads the new
        // records; a version given as an object yields an rmsg.
        assertNotNull(ask(new UpdateRequest(), 9).getRmsg());

        // a system update whose file the server does not have: the download fails and the dialog goes
        Files.write(new File(dir.getRoot(), "firmware.json").toPath(), ("[" + String.format(SYSTEM, "sys-2")
                + ",{\"id\":\"sys-2\",\"channel\":\"release\",\"version\":\"v2.1.0\"}]").getBytes());
        // This record has no file, so the download fails after the version is reported.
        UpdateRequest system = new UpdateRequest();
        system.setUs(true);
        assertEquals("2.1.0", ask(system, 10).getNs());
        assertTrue(shown(DownloadDialogFragment.class));
        // The failed download closes the dialog, which waitFor observes.
        waitFor(() -> !shown(DownloadDialogFragment.class));
    }

    @Test
    public void updateDoneShownAfterAnUpdateThenNoUpdateAndAnUnreachableServerAnswered() throws Exception {
        // Set before start, so the activity finds the flag when it launches.
        PurifyApp.setWasUpdate(true);
        // the app is on the next build already: the check looks one step further from it
        start(String.format(APP, "app-same"), "{\"id\":\"app-same\",\"channel\":\"release\",\"version_build\":\"3-151-g7993955\"}",
                String.format(SYSTEM, "sys-same"), "{\"id\":\"sys-same\",\"channel\":\"release\",\"version\":\"v2.0.1\"}");
        // Runs the launch work that shows the update-done screen and clears the first-launch flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(UpdateDoneFragment.class));
        assertFalse(PurifyApp.isFirstLaunchAfterUpdate());

        // Both next records match the running versions, so neither side reports an update and no
        // message or screen appears.
        UpdateRequest check = ask(new UpdateRequest(), 6);
        assertNull(check.getNa());
        assertNull(check.getNs());
        assertNull(check.getRmsg());
        assertFalse(shown(UpdateIsAvailableFragment.class));

        server.destroy();
        // waitFor makes sure the process has exited before the next request.
        server.waitFor();
        UpdateRequest unreachable = ask(new UpdateRequest(), 7);
        // An unreachable server is answered with r 1 and a message rather than left unanswered.
        assertEquals(Integer.valueOf(1), unreachable.getR());
        assertNotNull(unreachable.getRmsg());
        assertFalse(shown(UpdateIsAvailableFragment.class));

        // After 10 s of simulated time the update-done screen has gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(shown(UpdateDoneFragment.class));
    }
}
