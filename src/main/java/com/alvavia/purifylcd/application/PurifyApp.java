/*
 * Boots the device app and then serves as a static hub for the rest of the program. onCreate
 * configures system settings and screen state, loads sounds, starts crash and hang reporting,
 * opens the Realm database (deleting it and relaunching if setup fails), and starts a background
 * CPU-temperature poll. Other code then calls its helpers for sounds and volume, system-property
 * flags (update state, channel, IDs, units, dream variant), Realm saves with id rotation, graph
 * queries, message conversion and support-zip export. Shared static state includes mContext, the
 * SoundPool ids, mAudioManager, sPowerManager, mUUID, mScreenOff, sCpuTemp and mCashBus. Most
 * static helpers depend on fields that onCreate sets, so onCreate must run first.
 */
package com.alvavia.purifylcd.application;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.support.v7.widget.AppCompatDrawableManager;
import android.text.format.DateFormat;

import com.badoo.mobile.util.WeakHandler;
import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.opencsv.CSVWriter;
import com.alvavia.models.api.events.Co2Value;
import com.alvavia.models.api.events.CoValue;
import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.HumidityValue;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.events.VocValue;
import com.alvavia.models.api.requests.GetFullDeviceData;
import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.models.api.response.GraphValue;
import com.alvavia.purifylcd.DayDreamService;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.db.models.GraphModel;
import com.alvavia.purifylcd.db.models.IdInterface;
import com.alvavia.purifylcd.db.models.MacCompanies;
import com.alvavia.purifylcd.db.models.MasterInfo;
import com.alvavia.purifylcd.db.models.SensorDataTable;
import com.alvavia.purifylcd.db.models.StmLog;
import com.alvavia.purifylcd.db.models.Temperature;
import com.alvavia.purifylcd.db.models.UniqueUUID;
import com.alvavia.purifylcd.db.models.UserPasswordDb;
import com.alvavia.purifylcd.events.OnProximityInteraction;
import com.alvavia.purifylcd.facade.PinFacade;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.alvavia.purifylcd.facade.WebSocketFacadeReWork;
import com.alvavia.purifylcd.logger.Logger;
import com.alvavia.purifylcd.migration.Migration;
import com.alvavia.purifylcd.util.CacheBus;
import com.alvavia.purifylcd.util.RealmInspectorModulesProvider;
import com.alvavia.ssoandroidconsumer.WebRTCInitializer;
import com.alvavia.ssoandroidconsumer.rtc.SSOListener;
import com.alvavia.ssoandroidconsumer.rtc.SSORequester;

import io.fabric.sdk.android.Fabric;
import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.WebSocket;

import rx.Scheduler;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PurifyApp extends Application {

    private static final String TAG = PurifyApp.class.getSimpleName();

    /**
     * Rx scheduler backed by a fixed pool with one thread per available processor. It is created
     * in onCreate and is null before then.
     */
    public static Scheduler sScheduler;

    public static final int DEFAULT_INNER_SEQUENCE = -1;

    /**
     * System property keys. SystemProperties.get returns the given default, or an empty string,
     * when a key is unset.
     */
    public static final String CHECK_VERSION_ON_START = "persist.sys.up.start";
    public static final String SYSTEM_UPDATE_RECHECK_TIME = "persist.sys.rt";
    public static final String CUSTOM_ANDROID_SYSTEM_ID = "persist.sys.cst.id";
    private static final String COLOR_ID = "persist.sys.clr.id";
    private static final String RECOVERY_DIR = "/storage/emulated/0/Android/data/com.alvavia.purifylcd/files/";

    /**
     * Realm schema version for mRealmConfig. A stored file with a higher version is deleted at
     * startup by checkIfDbVersionIsOlderThanCurrent, and a lower version is upgraded through
     * Migration.
     */
    private static final long DB_VERSION = 39L;
    /**
     * Floor on the 0–255 scale used by setBrightness, so a 1% request (2.55) becomes 5 rather than
     * rounding toward 0. setDisplayOff does not pass through this floor.
     */
    private static final int MIN_BRIGHTNESS = 5;
    public static final int YEAR_IN_MINUTES = 262080;

    //SENSOR LEVELS
    public static final int CO2_ACCEPTABLE = 1000;
    /**
     * Sorted by value, the CO2 levels run BASE 500, HEALTHY 700, ACCEPTABLE 1000, DANGEROUS 2500
     * and MAX 5000. The declaration order is alphabetical, not by size.
     */
    public static final int CO2_BASE = 500;
    public static final int CO2_DANGEROUS = 2500;
    public static final int CO2_HEALTHY = 700;
    public static final int CO2_MAX = 5000;

    /**
     * By value, CO runs GOOD 2, ACCEPTABLE 4, MARGINAL 6, UNHEALTHY 10 and MAX 16.
     */
    public static final int CO_ACCEPTABLE = 4;
    public static final int CO_GOOD = 2;
    public static final int CO_MARGINAL = 6;
    public static final int CO_MAX = 16;
    public static final int CO_UNHEALTHY = 10;

    /**
     * By value, the dust bands run NO 4.0, LIGHT about 11.8, MODERATE 18.5, HIGH about 50.13 and
     * MAX 150.4. AGGRESSIVENESS sits apart from that scale.
     */
    public static final double DUST_AGGRESSIVENESS = 3.0;
    public static final double DUST_HIGH_POLLUTION = 50.13333333333333;
    public static final double DUST_LIGHT_POLLUTION = 11.799999999999999;
    public static final double DUST_MAX = 150.4;
    public static final double DUST_MODERATE_POLLUTION = 18.5;
    public static final double DUST_NO_POLLUTION = 4.0;

    /**
     * Humidity bands nest around EXCELLENT 50, each wider than the last: GOOD 45–55, FAIR 40–60,
     * INFERIOR 35–70 and POOR 30–80.
     */
    public static final double HUMID_EXCELLENT = 50.0;
    public static final double HUMID_FAIR_MAX = 60.0;
    public static final double HUMID_FAIR_MIN = 40.0;
    public static final double HUMID_GOOD_MAX = 55.0;
    public static final double HUMID_GOOD_MIN = 45.0;
    public static final double HUMID_INFERIOR_MAX = 70.0;
    public static final double HUMID_INFERIOR_MIN = 35.0;
    public static final double HUMID_POOR_MAX = 80.0;
    public static final double HUMID_POOR_MIN = 30.0;

    public static final double HYSTERESIS_CO = 0.5;
    public static final double HYSTERESIS_CO2 = 100.0;
    public static final double HYSTERESIS_DUST = 200.0;
    public static final double HYSTERESIS_HUMID = 20.0;
    public static final double HYSTERESIS_TEMP = 20.0;
    public static final double HYSTERESIS_VOC = 100.0;

    /**
     * Temperature bands nest around EXCELLENT 24.5: GOOD 22.4–25.5, FAIR 21.5–26.5, INFERIOR
     * 20.5–27.5 and POOR 19.5–27.6.
     */
    public static final double TEMP_EXCELLENT = 24.5;
    public static final double TEMP_FAIR_MAX = 26.5;
    public static final double TEMP_FAIR_MIN = 21.5;
    public static final double TEMP_GOOD_MAX = 25.5;
    public static final double TEMP_GOOD_MIN = 22.4;
    public static final double TEMP_INFERIOR_MAX = 27.5;
    public static final double TEMP_INFERIOR_MIN = 20.5;
    public static final double TEMP_POOR_MAX = 27.6;
    public static final double TEMP_POOR_MIN = 19.5;

    /**
     * VOC levels rise in steps of 100: IDEAL 200, GOOD 300, ACCEPTABLE 400, MARGINAL 500 and
     * UNHEALTHY 600.
     */
    public static final int VOC_ACCEPTABLE = 400;
    public static final int VOC_GOOD = 300;
    public static final int VOC_IDEAL = 200;
    public static final int VOC_MARGINAL = 500;
    public static final int VOC_UNHEALTHY = 600;

    /**
     * Shared static formatter. SimpleDateFormat keeps mutable state, so callers that format from
     * several threads must coordinate among themselves.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Gson reuses the formatter's pattern, so Date fields serialize as "yyyy-MM-dd HH:mm:ss.SSS".
     * getAResponseOrANotification uses this instance to round-trip objects between message
     * classes.
     */
    public static Gson gson = new GsonBuilder().setDateFormat(PurifyApp.timeFormat.toPattern()).create();

    /**
     * True only when the property is exactly "1". Unset gives "0", and any other value gives
     * false.
     */
    public static boolean isAlwaysUpdatingEnabled() {
        return SystemProperties.get(ALWAYS_UPDATING_CONSTANT, "0").equals("1");
    }

    public static boolean checkVersionOnStart() {
        return SystemProperties.get(CHECK_VERSION_ON_START, "0").equals("1");
    }

    /**
     * Only on API 21 and 22, looks up AppCompatDrawableManager's nested delegate classes by name
     * through reflection and registers a vector inflate delegate under the tag "vector". Any
     * reflection failure is printed and ignored, leaving the manager as it was. Because the
     * members are found by string, a support library that renames them makes this do nothing.
     */
    private void useCompatVectorIfNeeded() {
        //vectors compat for Lollipop

        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)) {
            try {
                final AppCompatDrawableManager manager = AppCompatDrawableManager.get();
                Class<?> delegateClass =
                        Class.forName("android.support.v7.widget.AppCompatDrawableManager$InflateDelegate");
                final Class<?> clazz =
                        Class.forName("android.support.v7.widget.AppCompatDrawableManager$VdcInflateDelegate");
                Constructor<?> defaultConstructor = clazz.getDeclaredConstructor();
                // setAccessible lets the constructor be called even if it is not public.
                defaultConstructor.setAccessible(true);
                final Object instance = defaultConstructor.newInstance();
                Method addDelegateMethod = AppCompatDrawableManager.class.getDeclaredMethod("addDelegate", String.class, delegateClass);
                // Same for addDelegate, which is looked up with getDeclaredMethod and so may be
                // non-public.
                addDelegateMethod.setAccessible(true);
                addDelegateMethod.invoke(manager, "vector", instance);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Handler on the "CPU" HandlerThread. startCpuChecker creates it once, and cpuRunner
     * reschedules itself on it.
     */
    private WeakHandler cpuHandler;
    private HandlerThread handlerThread;
    /**
     * getCpuTemp parses the first output line of this command as a number and divides it by 1000
     * to get sCpuTemp.
     */
    private static final String THERMAL_COMMAND = "cat /sys/class/thermal/thermal_zone1/temp";
    /**
     * ledLightAdjustmentOnCpu scales linearly between this level and CPU_MAX_CRIT_LEVEL.
     */
    private static final float CPU_FIRST_CRIT_LEVEL = 60;
    private static final int CPU_MAX_CRIT_LEVEL = 75;


    /**
     * Set in onCreate through getBtManager. getBleClients reads it.
     */
    private static BluetoothManager bluetoothManager;
    /**
     * elapsedRealtime at onCreate, which keeps counting through deep sleep.
     */
    public static long sUptimeStart;

    /**
     * Default Realm configuration built in onCreate. It is also the file that gets compacted, or
     * deleted on startup failure.
     */
    public static RealmConfiguration mRealmConfig;

    /**
     * Creates a pool allowing up to 10 simultaneous streams on the music stream and stores each
     * sample id that load returns. Loading is asynchronous, so a play call made before a sample
     * finishes loading may be silent. It needs mContext, which onCreate assigns before calling
     * this.
     */
    private static void setSounds() {

        sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        startSound = sp.load(mContext, R.raw.start_sound, 1);
        swipeSound = sp.load(mContext, R.raw.sw, 1);
        bicycleSound = sp.load(mContext, R.raw.bicycle_bell, 1);
        tapSound = sp.load(mContext, R.raw.tap, 1);
        indicatorSound = sp.load(mContext, R.raw.update_indicator, 1);
        accept = sp.load(mContext, R.raw.accept, 1);
        alert = sp.load(mContext, R.raw.co_alert, 1);
    }

    @Override
    public void onCreate() {
        // One worker thread per available processor.
        sScheduler = Schedulers.from(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()));
        useCompatVectorIfNeeded();
        // Assigned early because getBtManager, setLibJingle, setSounds and SSORequester below all
        // read mContext.
        mContext = getApplicationContext();

        // The returned service is discarded; the call only fetches it.
        getSystemService(Context.CONNECTIVITY_SERVICE);

        //FORCE TO START ADB SERVER IF NEEDS
        startAdb();

        // Must follow the mContext assignment, since getBtManager reads it.
        getBtManager();

        sUptimeStart = SystemClock.elapsedRealtime();

        // Turns accelerometer rotation off and pins user rotation to 0, and sets location mode to
        // high accuracy. Writing secure settings needs system-level permission.
        Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        Settings.Secure.putInt(getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Settings.System.putInt(getContentResolver(), Settings.System.USER_ROTATION, 0);

        // setDefaults catches any exception, so a failure to set the dream component does not stop
        // startup.
        setDefaults();
        setLibJingle();

        // Starts the CPU temperature poll, which repeats every CPU_TIME (10 s).
        startCpuChecker();

        removeScreenLock();

        // reboot and turnOn dereference sPowerManager, so they must not run before this point.
        sPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Null when no raw resource name starts with "pfa_".
        mHexValueVersion = getHexName();

        Fabric.with(this, new Crashlytics());

        // With this listener set, a detected main-thread hang is reported to Crashlytics and
        // printed, not rethrown.
        new ANRWatchDog().setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                Crashlytics.logException(error);

                error.printStackTrace();
            }
        }).start();

        // Realm.init must precede any configuration or instance use, including the version check
        // just below.
        Realm.init(this);

        // Runs before mRealmConfig is built, so a file with a newer schema is removed before
        // migration could be attempted on it.
        checkIfDbVersionIsOlderThanCurrent();

        setSounds();

        // Older files are upgraded to DB_VERSION by Migration.
        mRealmConfig = new RealmConfiguration
                .Builder()
                .schemaVersion(DB_VERSION).migration(new Migration()).build();

        // If setting the default, compacting or initDbObjects throws, the database file is deleted
        // and restart ends the process. Code after this block runs only on success.
        try {

            Realm.setDefaultConfiguration(mRealmConfig);
            Realm.compactRealm(mRealmConfig);
            initDbObjects();

        } catch (Exception e) {
            Realm.deleteRealm(mRealmConfig);
            restart(e);
        }


        SSORequester.initializeDeviceRequester(mContext);



        // On first start mScreenOff is false, so brightness is left alone here. The call still
        // sets the screen timeout to Integer.MAX_VALUE and unmutes, which is a no-op while mIsMute
        // is false.
        setNormalTimeMode();

        // super.onCreate is called last, after all of the setup above.
        super.onCreate();
    }




    /**
     * val is a percentage: brightness = val / 100 × 255. For example 40 gives 102, and 1 gives
     * 2.55, which is raised to MIN_BRIGHTNESS 5. While the screen is off the request is ignored
     * unless only is true; callDisplayToggle passes true when restoring. Synchronized with
     * changeDisplayBrightness on the instance.
     */
    public synchronized void setBrightness(int val, boolean only) {
        if (mScreenOff && !only) return;

        double brightness = (val / 100.0) * 255.0;

        if (brightness < MIN_BRIGHTNESS) {
            brightness = MIN_BRIGHTNESS;
        }

        changeDisplayBrightness((int) brightness);
    }

    /**
     * Switches to manual mode first, because the SCREEN_BRIGHTNESS value only takes effect in
     * manual mode. Failures, such as a missing settings permission, go to Crashlytics and are
     * otherwise ignored.
     */
    private synchronized void changeDisplayBrightness(int val) {
        try {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, val);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Writes 0 directly, skipping both the MIN_BRIGHTNESS floor and the mScreenOff check in
     * setBrightness.
     */
    public void setDisplayOff() {
        changeDisplayBrightness(0);
    }

    /**
     * Returns the raw 0–255 setting, or 0 when it is not found.
     */
    public int getBrightness() {
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return brightness;
    }

    /**
     * Parses the property as an int. Unset, "0" and non-numeric values all give 0, because parse
     * errors are swallowed.
     */
    public static int getColorId() {
        int colorId = 0;
        try {
            String colorIdStr = SystemProperties.get(COLOR_ID, "0");
            if (!colorIdStr.equals("0"))
                colorId = Integer.valueOf(colorIdStr);
        } catch (Exception ignored) {
        }

        return colorId;
    }


    /**
     * Opens the default-named file as a DynamicRealm, which reads the stored schema version
     * without validating it against the model classes. A version above DB_VERSION causes the whole
     * file to be deleted, losing its data. The instance is closed before deleting, because an open
     * file cannot be deleted.
     */
    private void checkIfDbVersionIsOlderThanCurrent() {
        RealmConfiguration tempConfig = new RealmConfiguration.Builder().build();
        DynamicRealm templockRealm = DynamicRealm.getInstance(tempConfig);
        long version = templockRealm.getVersion();

        templockRealm.close();
        if (version > DB_VERSION) {
            Logger.LogMsg("REALM DELETE OLD VERSION");
            Realm.deleteRealm(tempConfig);
        }
    }

    private void getBtManager() {
        bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
    }


    /**
     * Registers Stetho with a Realm inspector (up to 10,000,000 rows, newest first), then loads or
     * creates the device UUID. It runs inside onCreate's try, so a failure here also deletes the
     * database and restarts.
     */
    public void initDbObjects() {

        Stetho.initialize(
                Stetho.newInitializerBuilder(this)
                        .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                        .enableWebKitInspector(
                                //Realm Support
                                RealmInspectorModulesProvider.builder(this)
                                        .withLimit(10000000)
                                        .withDescendingOrder()
                                        .build()
                        )
                        .build());

        setUniqueUUID();

    }

    /**
     * Schedules the launch intent 100 ms ahead with an RTC alarm, cancelling any pending intent
     * with the same id, then exits with status 2. RTC alarms do not wake a sleeping device.
     */
    private void restart(Throwable e) {
        Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
        int mPendingIntentId = 0;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(2);
    }


    /**
     * Bluetooth name set on first run. It is the fallback in getLocalBluetoothName and the prefix
     * in getName.
     */
    private final static String DEFAULT_NAME = "ULABS PuriFi";

    private static Context mContext;

    public static PowerManager sPowerManager;

    /**
     * mUUID stays null until setUniqueUUID runs during onCreate.
     */
    private static UniqueUUID mUnique;
    private static BluetoothAdapter mBluetoothAdapter;
    private static String mUUID;

    private static int startSound;
    private static int swipeSound;
    private static int bicycleSound;
    private static int tapSound;
    private static int indicatorSound;
    private static int accept;
    private static int alert;

    private static SoundPool sp;

    public static Context getContext() {
        return mContext;
    }

    /**
     * Starts a su shell and writes commands that set the adb TCP port to 5555 and restart adbd. It
     * needs a root su binary; if exec fails, the IOException is printed. The method does not wait
     * for the shell. Closing its stdin afterwards gives the shell end-of-input once it has read
     * the commands.
     */
    public static void startAdb() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("setprop service.adb.tcp.port 5555\n");
            os.writeBytes("stop adbd\n");
            os.writeBytes("start adbd\n");
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (process != null) {

                    process.getInputStream().close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static void playTap() {
        // Volume 0.9 on both channels, priority 0, no loop, normal rate; every play helper below
        // uses the same arguments.
        sp.play(tapSound, 0.9f, 0.9f, 0, 0, 1.0f);
    }

    public static void playSwipe() {
        sp.play(swipeSound, 0.9f, 0.9f, 0, 0, 1.0f);
    }

    public static void playIndicator() {
        sp.play(indicatorSound, 0.9f, 0.9f, 0, 0, 1.0f);
    }

    public static void playBicycle() {
        sp.play(bicycleSound, 0.9f, 0.9f, 0, 0, 1.0f);
    }

    public static void playAccept() {
        sp.play(accept, 0.9f, 0.9f, 0, 0, 1.0f);
    }

    /**
     * Created during field initialization, so it posts to the looper of the thread that constructs
     * the Application.
     */
    private WeakHandler alertHandler = new WeakHandler();
    /**
     * Keeps repeated playAlert calls from starting a second repeating loop.
     */
    private boolean mCoAlertRunning;
    /**
     * Plays the alert and reposts itself every 500 ms until stopAlert removes it.
     */
    private Runnable alertRunner = new Runnable() {
        @Override
        public void run() {
            sp.play(alert, 0.9f, 0.9f, 0, 0, 1.0f);
            alertHandler.postDelayed(this, 500);
        }
    };

    /**
     * Raises music volume to maximum and unmutes on every call, even while the alert is already
     * running. The first sound plays 500 ms after the first call. Later calls while running do not
     * reset that timing.
     */
    public void playAlert() {

        setMaxSoundVolume();

        if (!mCoAlertRunning) {
            alertHandler.removeCallbacksAndMessages(null);
            mCoAlertRunning = true;
            alertHandler.postDelayed(alertRunner, 500);
        }
    }

    /**
     * A null token removes every pending callback on alertHandler. The volume stays at the maximum
     * set by playAlert.
     */
    public void stopAlert() {
        alertHandler.removeCallbacksAndMessages(null);
        mCoAlertRunning = false;
    }

    private static boolean alreadyStarted = false;

    /**
     * Plays at most once per process, because alreadyStarted is static and never reset.
     */
    public static void playStarting() {
        if (!alreadyStarted) {
            alreadyStarted = true;
            sp.play(startSound, 0.9f, 0.9f, 0, 0, 1.0f);
        }
    }

    /**
     * Reuses the first stored UniqueUUID. Otherwise it generates a random UUID, renames the
     * Bluetooth adapter to DEFAULT_NAME and stores it. The id therefore stays stable across
     * launches until the database file is deleted, after which a new one is made.
     */
    public void setUniqueUUID() {
        Logger.LogMsg("DEVICE SET UNIQUE UUID");
        try (Realm realm = Realm.getDefaultInstance()) {
            UniqueUUID temp = realm.where(UniqueUUID.class).findFirst();
            if (temp == null) {
                mUnique = new UniqueUUID(UUID.randomUUID().toString());
                mUUID = mUnique.getUuid();
                if (BluetoothAdapter.getDefaultAdapter() != null)
                    BluetoothAdapter.getDefaultAdapter().setName(DEFAULT_NAME);
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(mUnique);
                realm.commitTransaction();
            } else {
                mUUID = temp.getUuid();

            }
        }
    }

    public static String getUUID() {
        return mUUID;
    }

    public static String getName() {
        String uuid = getUUID();
        // Uses the last three UUID characters, upper-cased by %S. A UUID ending "e6f" gives
        // DEFAULT_NAME followed by " [E6F]".
        return (uuid.isEmpty()) ? "UUID not ready yet" : String.format("%s [%S]", DEFAULT_NAME, uuid.substring(uuid.length() - 3, uuid.length()));
    }

    /**
     * DEFAULT_NAME has no brackets and is under 16 characters, so it passes through
     * getLocalBluetoothName unchanged and the comparison is exact.
     */
    public static boolean isNameDefault() {
        return getLocalBluetoothName().equals(DEFAULT_NAME);
    }

    /**
     * Caches the default adapter lazily. With no adapter or a null name it returns DEFAULT_NAME.
     * Otherwise it strips '[' and ']' and keeps at most 16 characters. The getName form, 12
     * characters plus " [E6F]", becomes 16 characters ending " E6F" and is kept whole.
     */
    public static String getLocalBluetoothName() {

        if (mBluetoothAdapter == null)
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        String result;

        if (mBluetoothAdapter == null)
            result = DEFAULT_NAME;
        else {
            result = mBluetoothAdapter.getName();
            if (result == null) {
                result = DEFAULT_NAME;
            } else {
                result = result.replace("[", "").replace("]", "");
                if (result.length() > 15) {
                    result = result.substring(0, 16);
                }
            }

        }

        return result;
    }

    public static String getFullBtMac() {
        return BluetoothAdapter.getDefaultAdapter().getAddress();
    }

    /**
     * Inserts, or updates by primary key, in its own transaction.
     */
    public <E extends RealmModel> void replace(E clazzn) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(clazzn);
            realm.commitTransaction();
        }
    }

    /**
     * Assigns the id inside the transaction, so the count and max read by getNextDbClassId match
     * the insert. Any id already on the object is overwritten. Tables are trimmed at
     * MAX_TABLE_SIZE 40000.
     */
    public <E extends RealmModel & IdInterface> void saveIdModel(E object) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (realm == null) return;
            realm.beginTransaction();
            object.setId(getNextDbClassId(realm, object.getClass(), MAX_TABLE_SIZE));
            realm.copyToRealmOrUpdate(object);
            realm.commitTransaction();
        }
    }

    /**
     * Returns 1 for an empty table and max id + 1 below maxSize. At or over maxSize it first
     * deletes rows near the lowest id, then returns max + 1. It must be called inside a
     * transaction, because it can delete. The RealmQuery is re-run by max, so it sees the
     * deletions.
     */
    public <E extends RealmModel> long getNextDbClassId(Realm realm, Class<E> clazz, long maxSize) {
        if (realm == null) return 0;
        RealmQuery<E> result = realm.where(clazz);
        long nextId = 1;
        long count = result.count();
        if (count == 0) {
            nextId = 1;
        } else if (count >= maxSize) {
            long min = result.min("id").longValue();
            final int COUNT = 50;
            final int STEP = 100;
            final int SIZE_TO_REMOVE = 2000;
            int counter = 0;
            // removes blocks of ids from the oldest part of the table
            while (counter < SIZE_TO_REMOVE) {
                final int begin = counter;
                final long from = min + begin;
                final long to = COUNT + from;
                RealmResults<E> objectsToDelete = realm.where(clazz).between("id", from, to).findAll();
                objectsToDelete.deleteAllFromRealm();
                counter += STEP;
            }
            Number id = result.max("id");
            nextId = id == null ? nextId : id.longValue() + 1;

        } else {
            Number id = result.max("id");
            nextId = id == null ? nextId : id.longValue() + 1;
        }

        return nextId;
    }

    private static final long MAX_TABLE_SIZE = 40000;


    /**
     * StmLog rows are trimmed at this count instead of MAX_TABLE_SIZE.
     */
    private static final long MAX_STM_SIZE = 10000;

    /**
     * Begins a transaction only if none is open. If the thread's Realm is already in one, this
     * call joins it, and its commit ends that transaction as well. Synchronized with save and
     * delete on the instance.
     */
    public synchronized void saveBulkStm(StmLog object) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (realm == null) return;
            if (!realm.isInTransaction())
                realm.beginTransaction();

            object.setId(getNextDbClassId(realm, object.getClass(), MAX_STM_SIZE));
            realm.copyToRealmOrUpdate(object);

            realm.commitTransaction();
        }
    }

    /**
     * The body runs inside the transaction, and one commit follows it. Exceptions are printed and
     * sent to Crashlytics, not rethrown, so the caller gets no failure signal.
     */
    public synchronized <E extends RealmModel> void save(Realm.Transaction transaction) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (!realm.isInTransaction()) {
                realm.beginTransaction();
            }
            transaction.execute(realm);
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Deletes every object of the given class, joining an open transaction if there is one.
     */
    public synchronized <E extends Class<? extends RealmModel>> void delete(E clazzn) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (realm == null) return;
            if (!realm.isInTransaction()) {
                realm.beginTransaction();
            }
            realm.delete(clazzn);
            realm.commitTransaction();
        }
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * Buckets of 1440 minutes; showHours and showMinutes use 60 and 1 minute.
     */
    public <E extends RealmModel & GraphModel> void showDays(final int days, Class<E> clazz, Action1<List<GraphValue>> result) {
        filterDataByInt(24 * 60, days, clazz, result);
    }

    public <E extends RealmModel & GraphModel> void showHours(final int hours, Class<E> clazz, Action1<List<GraphValue>> result) {
        filterDataByInt(60, hours, clazz, result);
    }

    public <E extends RealmModel & GraphModel> void showMinutes(final int minutes, Class<E> clazz, Action1<List<GraphValue>> result) {
        filterDataByInt(1, minutes, clazz, result);
    }

    /**
     * Produces count + 1 buckets, oldest first. Bucket i covers from i×multiplier to
     * (i−1)×multiplier minutes ago, and the i = 0 bucket reaches multiplier minutes past now. For
     * example, showHours(3) gives buckets starting 3 h, 2 h and 1 h ago and now. Each bucket holds
     * the average of v truncated to int, stamped with its start time in seconds. Temperature is
     * converted when imperial units are selected.
     */
    public <E extends RealmModel & GraphModel> void filterDataByInt(final int multiplier, final int count, Class<E> clazz, Action1<List<GraphValue>> result) {
        try (Realm realm = Realm.getDefaultInstance()) {
            List<GraphValue> data = new ArrayList<>();
            final boolean isTemperature = clazz.getName().equals(Temperature.class.getName());
            final boolean isImperial = isImperialMeasureSelected();
            if (realm == null) {

                    result.call(data);
            }
            long start = System.currentTimeMillis();
            for (int i = count; i >= 0; i--) {
                // getPastDate reads the clock on each call, so bucket edges drift by the loop's
                // run time.
                Date from = getPastDate(i * multiplier);
                Date to = getPastDate((i - 1) * multiplier);
                double value = realm.where(clazz).between("d", from, to).average("v");
                if (isTemperature && isImperial) {
                    // The average is truncated to int before the ×100 Fahrenheit conversion.
                    data.add(new GraphValue((int) getFahrenheitOrReturnCelsius100((int) value), from.getTime() / 1000));
                } else {
                    data.add(new GraphValue((int) value, from.getTime() / 1000));
                }
            }


                Logger.LogMsg("GET CHART DATA-" + ((System.currentTimeMillis() - start) / 1000.0));
                result.call(data);

        }
    }

    /**
     * Bounds are strict, so rows exactly at from or to are excluded. A null bound leaves that side
     * open. limit null or 0 keeps every row. The result is passed to the callback, not returned.
     */
    public <E extends RealmModel & GraphModel> void filterDataByDate(Date from, Date to, Integer limit, Class<E> clazz, Action1<List<GraphValue>> result) {
        try (Realm realm = Realm.getDefaultInstance()) {
            List<GraphValue> data = new ArrayList<>();
            final boolean isTemperature = clazz.getName().equals(Temperature.class.getName());
            final boolean isImperial = isImperialMeasureSelected();

            if (realm == null) {

                    result.call(data);
                    return;
            }

                RealmQuery<E> realmQuery = realm.where(clazz);

                if (from != null) {
                    realmQuery = realmQuery.greaterThan("d", from);
                }

                if (to != null) {
                    realmQuery = realmQuery.lessThan("d", to);
                }

                RealmResults<E> results = realmQuery.findAll();
                final int unconvertedSize = results.size();
                // Integer division. With 1000 rows and limit 300, cellSize is 3, keeping 334
                // points. With fewer rows than limit it is 0, and the else branch copies every
                // row.
                final int cellSize = limit == null || limit == 0 ? 1 : unconvertedSize / limit;

            if (cellSize > 0) {
                for (int i = 0; i < unconvertedSize; i++) {
                    boolean needToAdd = false;
                    if (i % cellSize == 0) {
                        needToAdd = true;
                    } else if (i == unconvertedSize - 1) {
                        data.remove(data.size() - 1);
                        needToAdd = true;
                    }

                    if (needToAdd) {
                        E model = results.get(i);

                        if (isTemperature && isImperial) {
                            data.add(new GraphValue((int) getFahrenheitOrReturnCelsius100((int) model.getV()), model.getD().getTime() / 1000, model.isNew()));
                        } else {
                            data.add(new GraphValue(model.getV(), model.getD().getTime() / 1000, model.isNew()));
                        }
                    }
                }

            } else {
                for (E model : results) {
                    if (isTemperature && isImperial) {
                        data.add(new GraphValue((int) getFahrenheitOrReturnCelsius100((int) model.getV()), model.getD().getTime() / 1000, model.isNew()));
                    } else {
                        data.add(new GraphValue(model.getV(), model.getD().getTime() / 1000, model.isNew()));
                    }
                }
            }


                result.call(data);

        }
    }

    /**
     * Carries where a reply should go: a WebSocket client, an SSOListener, or neither with the
     * no-argument constructor. The getter for an unset target returns null.
     */
    public abstract static class MessageCallback {

        private WebSocket socket;
        private SSOListener mSSOListener;

        public MessageCallback(WebSocket socket) {
            this.socket = socket;
        }

        public MessageCallback(SSOListener SSOListener) {
            mSSOListener = SSOListener;
        }

        public MessageCallback() {

        }

        public abstract void onMsgReady(MessageSuperObject object);

        public WebSocket getWifiClient() {
            return socket;
        }

        public SSOListener getSSOListener() {
            return mSSOListener;
        }
    }

    /**
     * Date is an absolute instant, and GMT has no daylight shifts, so subtracting minutes is
     * exact. A negative argument moves the result forward.
     */
    private static Date getPastDate(int minutes) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT-0"));
        calendar.add(Calendar.MINUTE, -minutes);
        return calendar.getTime();
    }

    /**
     * Checks in order: a notification is passed through as-is. A matching action is converted to
     * responseClass with a missing r set to 0. A nonzero r on the object gives null. A
     * transform-to-notification object is converted with r, rmsg and sq cleared. Anything else
     * gives null. Conversion is a Gson JSON round trip, so only fields with matching JSON names
     * carry over. If any step throws, it is logged and the callback is not called.
     */
    public <T extends MessageSuperObject> void getAResponseOrANotification(String requestAction, String responseAction, MessageSuperObject object, Class<T> responseClass, MessageCallback callback) {

        try {
            if (object.isNotification()) {
                callback.onMsgReady(object);
            } else if (requestAction != null && requestAction.equals(responseAction)) {
                String json = gson.toJson(object);
                T response = gson.fromJson(json, responseClass);

                if (response.getR() == null) {
                    response.setR(0);
                }

                callback.onMsgReady(response);
            } else if (object.getR() != null && object.getR() != 0) {
                Logger.LogMsg("NOTIFICATION HAS ERROR r!=0");
                callback.onMsgReady(null);
            } else if (object.isTransformToNotification()) {
                String json = gson.toJson(object);
                T response = gson.fromJson(json, responseClass);
                response.setR(null);
                response.setRmsg(null);
                response.setSq(null);
                callback.onMsgReady(response);
            } else {
                callback.onMsgReady(null);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Logger.LogMsg("NOTIFICATION EXCEPTION-" + e.getMessage());
        }

    }

    /**
     * Incremented by setWasUpdate each time it records an update.
     */
    public static final String UPDATE_COUNT = "persist.sys.upd.cnt";

    private void setDefaults() {
        try {
            setDefaultDream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built once at class load from the external storage root.
     */
    public static final String LOG_PATH = Environment.getExternalStorageDirectory() + "/purifilog.txt";
    public static final String LOG_KERNEL_PATH = Environment.getExternalStorageDirectory() + "/purifikernel.txt";

    /**
     * Deletes any previous file, dumps the logcat buffer with "logcat -d" (which exits after
     * dumping), and writes it between START and END marker lines. The File object is returned even
     * when writing failed, so it may point to an empty or partial file.
     */
    public static File writeLogFile() {
        File file = null;
        Logger.LogMsg("LOG SYSTEM");

        Process process = null;
        FileOutputStream fOut = null;

        try {
            file = new File(LOG_PATH);

            if (file.exists()) {
                file.delete();
            }

            file = new File(LOG_PATH);
            file.createNewFile();

            String command = "logcat -d";
            process = Runtime.getRuntime().exec(command);

            InputStreamReader input = new InputStreamReader(process.getInputStream());
            BufferedReader reader = new BufferedReader(input);
            String line = "";

            CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date());

            fOut = new FileOutputStream(file);
            OutputStreamWriter outputStream = new OutputStreamWriter(fOut);

            if (file.exists() && outputStream != null) {
                outputStream.append("LOG SYSTEM" + " START-" + date + "\n");
                Logger.LogMsg("LOG SYSTEM START-" + date);
            }

            Boolean processLine = true;
            while (processLine) {
                line = reader.readLine();
                if (line == null) {
                    processLine = false;
                    if (file.exists() && outputStream != null) {
                        outputStream.append("LOG SYSTEM END" + "\n");
                        Logger.LogMsg("LOG SYSTEM END");
                    }
                } else {
                    line += "\n";
                    if (file.exists() && outputStream != null)
                        outputStream.append(line);
                }
            }

            if (file.exists() && outputStream != null) {
                // Closing the writer flushes its buffered characters into fOut. The later close of
                // fOut, here and in finally, repeats a close, which FileOutputStream tolerates.
                outputStream.close();
                fOut.flush();
                fOut.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            Logger.LogMsg("LOG SYSTEM EXCEPTION 1-" + e);
        } finally {
            try {
                // closed here too, for a read that failed midway
                if (fOut != null) {
                    fOut.close();
                }
                if (process != null) {

                    process.getInputStream().close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.LogMsg("LOG SYSTEM EXCEPTION 2-" + e);
            }
        }
        return file;
    }

    /**
     * Same flow as writeLogFile, but it captures dmesg output into LOG_KERNEL_PATH with KERNEL
     * markers.
     */
    public static File writeKernelLogFile() {
        File file = null;

        Process process = null;
        FileOutputStream fOut = null;

        try {
            file = new File(LOG_KERNEL_PATH);

            if (file.exists()) {
                file.delete();
            }

            file = new File(LOG_KERNEL_PATH);
            file.createNewFile();
            String command = "dmesg";

            process = Runtime.getRuntime().exec(command);
            InputStreamReader input = new InputStreamReader(process.getInputStream());
            BufferedReader reader = new BufferedReader(input);

            String line = "";

            CharSequence date = DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date());

            fOut = new FileOutputStream(file);
            OutputStreamWriter outputStream = new OutputStreamWriter(fOut);

            if (file.exists() && outputStream != null) {
                outputStream.append("LOG KERNEL" + " START-" + date + "\n");
                Logger.LogMsg("LOG KERNEL START-" + date);
            }

            Boolean processLine = true;

            while (processLine) {
                line = reader.readLine();
                if (line == null) {
                    processLine = false;
                    if (file.exists() && outputStream != null) {
                        outputStream.append("LOG KERNEL" + " END" + "\n");
                        Logger.LogMsg("LOG KERNEL END");
                    }
                } else {
                    line += "\n";
                    if (file.exists() && outputStream != null)
                        outputStream.append(line);
                }
            }

            if (file.exists() && outputStream != null) {
                outputStream.close();
                fOut.flush();
                fOut.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
            Logger.LogMsg("LOG KERNEL EXCEPTION 1-" + e);
        } finally {
            try {
                // closed here too, for a read that failed midway
                if (fOut != null) {
                    fOut.close();
                }
                if (process != null) {
                    process.getInputStream().close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.LogMsg("LOG KERNEL EXCEPTION 2-" + e);
            }
        }

        return file;
    }

    /**
     * Returns "Not Available" when package info is missing. It needs mContext, which is set in
     * onCreate.
     */
    public static String getAppVersion() {
        PackageManager manager = getContext().getPackageManager();
        PackageInfo info = null;
        String mVersionName = "Not Available";

        try {
            info = manager.getPackageInfo(getContext().getPackageName(), 0);
            mVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return mVersionName;
    }


    private final static String APP_ID = "persist.sys.plcd.id";

    /**
     * When the property is unset or empty, it writes INIT_UPDATE_VERSION_ID into it and returns
     * that value, so later calls read the stored id.
     */
    public static String getAppId() {
        String id = SystemProperties.get(APP_ID);
        if (id == null || id.isEmpty()) {
            setAppId(INIT_UPDATE_VERSION_ID);
            id = INIT_UPDATE_VERSION_ID;
        }
        return id;
    }

    /**
     * Writes the pin off through PinFacade first, because PowerManager.reboot does not return. A
     * null reason requests a normal reboot.
     */
    public static void reboot() {
        new PinFacade().writePin24Off();
        sPowerManager.reboot(null);
    }

    /**
     * true sets the flag to "1" and increments the counter, for example "3" to "4". A non-numeric
     * count is logged and left unchanged. false clears the flag and leaves the counter alone.
     */
    public static void setWasUpdate(final boolean was) {

        if (was) {
            SystemProperties.set(UPDATE, "1");
            try {
                Integer intValue = Integer.valueOf(SystemProperties.get(UPDATE_COUNT, "0"));
                intValue += 1;
                SystemProperties.set(UPDATE_COUNT, String.valueOf(intValue));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            SystemProperties.set(UPDATE, "0");
        }

    }

    /**
     * True only when mCashBus holds sticky values for temperature, humidity, CO2, VOC and dust. A
     * CO value is also required, but only when the hardware reports CO support.
     */
    public static boolean areAllSensorsRead() {
        boolean allSensorsRead = false;

        TemperatureValue tempValue = mCashBus.getStickyEvent(TemperatureValue.class);

        if (tempValue != null) {

            HumidityValue humidityValue = mCashBus.getStickyEvent(HumidityValue.class);
            if (humidityValue != null) {

                Co2Value co2Value = mCashBus.getStickyEvent(Co2Value.class);
                if (co2Value != null) {

                    CoValue coValue = mCashBus.getStickyEvent(CoValue.class);
                    if ((!UsbCommandFacade.hasCoSupport()) || (coValue != null)) {

                        VocValue vocValue = mCashBus.getStickyEvent(VocValue.class);
                        if (vocValue != null) {

                            DustValue dustValue = mCashBus.getStickyEvent(DustValue.class);
                            if (dustValue != null) {

                                allSensorsRead = true;
                            }
                        }
                    }
                }
            }
        }

        return allSensorsRead;
    }


    public static final String ALWAYS_UPDATING_CONSTANT = "persist.sys.up.test";


    public static boolean isFirstLaunchAfterUpdate() {
        return SystemProperties.get(UPDATE, "0").equals("1");
    }

    public final static String DREAM = "persist.sys.plcd.dream";

    /**
     * Defaults to "1" when unset.
     */
    public static String getDreamVariant() {
        return SystemProperties.get(DREAM, "1");
    }

    public static void setDreamVariant(String variant) {
        SystemProperties.set(DREAM, variant);
    }

    public static void setAppId(String id) {
        SystemProperties.set(APP_ID, id);
    }

    /**
     * Android lets ro. properties be written only while unset, which matches setSystemId being
     * called only when the id is empty.
     */
    private final static String SYSTEM_ID = "ro.ubnt.firmware.id";
    private final static String SYSTEM_VERSION = "ro.ubnt.firmware.version";
    public static final String INIT_UPDATE_VERSION_ID = "e30f475b-aa56-4fbf-9e23-a9ae7d4b7b1e";

    /**
     * With fake set and the id "LOCAL_BUILD", it returns INIT_INCREMENTAL_UPDATE_VERSION_ID
     * without storing it. An unset or empty id is stored as that value and returned. Otherwise it
     * returns the stored id.
     */
    public static String getSystemId(boolean fake) {
        String id = SystemProperties.get(SYSTEM_ID);
        if (fake && id != null && id.equals("LOCAL_BUILD")) {
            id = INIT_INCREMENTAL_UPDATE_VERSION_ID;
        } else if (id == null || id.isEmpty()) {
            setSystemId(INIT_INCREMENTAL_UPDATE_VERSION_ID);
            id = INIT_INCREMENTAL_UPDATE_VERSION_ID;
        }
        return id;
    }

    public static String getSystemVersion() {
        return SystemProperties.get(SYSTEM_VERSION);
    }

    public static String getSystemId() {
        return getSystemId(false);
    }


    public final static String INIT_INCREMENTAL_UPDATE_VERSION_ID = "c6b11e8a-4642-4c91-ba38-dca7e2dd23bf";

    public static void setSystemId(String id) {
        SystemProperties.set(SYSTEM_ID, id);
    }

    /**
     * Clears the clock package's preferred activities, then registers this app's DayDreamService
     * as the preferred handler for the dream service action from a set of two components.
     * Exceptions here are caught by setDefaults.
     */
    private void setDefaultDream() {
        PackageManager pm = getPackageManager();
        IntentFilter f = new IntentFilter();
        f.addAction("android.service.dreams.DreamService");

        Context context = getApplicationContext();
        ComponentName defaultDream = new ComponentName(context.getPackageName(), DayDreamService.class.getName());
        ComponentName testActivity1 = new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock");
        ComponentName[] set = {testActivity1, defaultDream};

        pm.clearPackagePreferredActivities("com.android.deskclock");
        pm.replacePreferredActivity(f, IntentFilter.MATCH_CATEGORY_EMPTY, set, defaultDream);
    }

    /**
     * Disables the keyguard through the KeyguardLock API, so no lock screen appears.
     */
    private void removeScreenLock() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");
        keyguardLock.disableKeyguard();
    }

    /**
     * Restores brightness only if turnOffScreen had set mScreenOff. Integer.MAX_VALUE as the
     * timeout keeps the screen from timing out.
     */
    public void setNormalTimeMode() {


        callDisplayToggle(false);

        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);

        setUnMute();
    }

    public void setSilentTimeMode() {

        // Skipped while the light version state is set; see turnOffScreen.
        turnOffScreen();

        setMute();
    }

    public void setMaxSoundVolume() {

        // Flag 0 changes the volume without showing system UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        setUnMute();

    }

    /**
     * When the light version state is set, this does nothing. Otherwise it marks the screen off,
     * so setBrightness ignores non-forced calls, then writes brightness 0.
     */
    public void turnOffScreen() {
        if(!UsbCommandFacade.sLightVersionState) {
            mScreenOff = true;
            setDisplayOff();
        }
    }


    /**
     * userActivity resets the system's inactivity timer, and the event lets subscribers react.
     * Brightness is not changed here.
     */
    public static void turnOn() {
        sPowerManager.userActivity(SystemClock.uptimeMillis(), false);
        EventBus.getDefault().post(new OnProximityInteraction());
    }

    /**
     * true turns the screen off. false restores it only if it was off, converting sEndBrightness
     * as a percentage (100 gives 255) with only = true to pass the mScreenOff guard, then clears
     * the flag.
     */
    public void callDisplayToggle(boolean isOff) {

        if (isOff) {
            turnOffScreen();
        } else if (mScreenOff) {
            setBrightness((int) sEndBrightness, true);
            mScreenOff = false;
        }

    }

    /**
     * Percentage, not a 0–255 value, since it is passed to setBrightness.
     */
    public static double sEndBrightness = 100;

    /**
     * Uses an empty MasterInfo when no candidate is given, and sets the password flag whenever a
     * UserPasswordDb is supplied. Getting the version name can throw NameNotFoundException to the
     * caller. WebRTC counts as connected when the facade's counter is above zero.
     */
    public GetFullDeviceData getFullDeviceData(Boolean isUpdating, MasterInfo candidate, UserPasswordDb db) throws PackageManager.NameNotFoundException {
        MasterInfo master = new MasterInfo();

        if (candidate != null)
            master = candidate;

        boolean isPassword = db != null;

        WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Removes every 'v', so "v1.2.3" becomes "1.2.3". An unset property yields an empty
        // string.
        String SysVersion = getSystemVersion().replace("v", "");

        int ip = mWifiManager.getConnectionInfo().getIpAddress();
        final String wifiIp = (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                ((ip >> 24) & 0xFF);

        final String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        GetFullDeviceData info = new GetFullDeviceData(
                getName(),
                getFullBtMac(),
                getSerial(),
                getUUID(),
                master.getName(),
                master.getUuid(),
                versionName,
                SysVersion,
                0,
                WebSocketFacadeReWork.mWebRtcConnected > 0,
                isUpdating,
                isPassword,
                mWifiManager.getConnectionInfo().getMacAddress(),
                wifiIp,
                getColorId(),
                UsbCommandFacade.sProductId,
                UsbCommandFacade.stmHwv,
                UsbCommandFacade.stmFwMajor,
                UsbCommandFacade.stmFwMinor,
                UsbCommandFacade.coHwConf,
                UsbCommandFacade.coPcbVers,
                UsbCommandFacade.coFwMajor,
                UsbCommandFacade.coFwMinor,
                UsbCommandFacade.coCalib

        );

        return info;
    }

    /**
     * Mute requests made through setStreamMute are counted per caller, so this flag keeps setMute
     * and setUnMute calls paired rather than stacking.
     */
    private boolean mIsMute;

    private void setMute() {
        if (mIsMute) return;
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        mIsMute = true;
    }

    private void setUnMute() {
        if (!mIsMute) return;
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        mIsMute = false;
    }

    /**
     * A tap plays at most once per 100 ms, so a burst of level changes produces one click. The
     * level goes to AudioManager as given, whose music range is 0 to getStreamMaxVolume.
     */
    public void setSoundLevel(int level) {
        setUnMute();
        long currentTime = System.currentTimeMillis();

        if (currentTime - mLastSoundRequest > 100) {
            playTap();
            mLastSoundRequest = currentTime;
        }

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);

    }

    public int getSoundLevel() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private static AudioManager mAudioManager;
    /**
     * Time of the last tap played by setSoundLevel, in ms. It starts at 0, so the first call
     * always taps.
     */
    long mLastSoundRequest;
    /**
     * Static, shared by setBrightness, turnOffScreen and callDisplayToggle.
     */
    private static boolean mScreenOff;
    public static byte[] mHexValueVersion;

    /**
     * Takes the first raw resource whose name starts with "pfa_", strips that prefix, and parses
     * each "_"-separated part as a byte; "pfa_1_4_12" gives {1, 4, 12}. Fewer than three parts
     * leave trailing zeros. Extra parts or values outside −128..127 throw, which is logged, and
     * the scan moves on, with a later match reusing the same array. Reflection does not fix the
     * field order. Returns null when no name matches.
     */
    public byte[] getHexName() {
        byte[] result = new byte[3];
        Field[] raws = R.raw.class.getFields();
        for (int i = 0; i < raws.length; i++) {
            try {
                String name = raws[i].getName();
                if (name.startsWith("pfa_")) {
                    name = name.replaceAll("pfa_", "");
                    String[] arr = name.split("_");
                    for (int j = 0; j < arr.length; j++) {
                        result[j] = Byte.valueOf(arr[j]);
                    }

                    return result;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

        }

        return null;
    }

    private static final String UPDATE = "persist.sys.plcd.update";
    private static final String CHANNEL = "persist.sys.plcd.channel";

    /**
     * Accepts the property only when it is "release", "beta" or "alpha". Anything else, or unset,
     * falls back to sDownloadChannel.
     */
    public static String getDownloadChannel() {

        String channel = SystemProperties.get(CHANNEL, null);

        if (channel == null || ((!channel.equals("release")) && (!channel.equals("beta")) && (!channel.equals("alpha"))))
            channel = sDownloadChannel;

        return channel;
    }

    /**
     * Stores any string; getDownloadChannel later ignores values it does not recognize.
     */
    public static void setChannel(String channel) {
        SystemProperties.set(CHANNEL, channel);
    }

    public static String sDownloadChannel = "release";

    /**
     * In milliseconds. It is both the CPU poll interval and how long a built support zip is
     * reused.
     */
    private static final long CPU_TIME = 10000;
    /**
     * Any non-empty value of this property selects imperial units.
     */
    public static String VALUE_MEASURE_DISPLAY = "persist.sys.plcd.display";

    /**
     * Creates only the last folder level, then writes or overwrites support.zip. Null entries are
     * skipped. Each entry is named after the text following the last '/', and two files with the
     * same name make putNextEntry throw a ZipException. A missing input file throws an IOException
     * to the caller.
     */
    public static File zip(String[] _files, String filepath) throws IOException {
        Logger.LogMsg("SUPPORT ZIP START-" + filepath);
        File folder = new File(filepath);
        if (!folder.exists())
            folder.mkdir();

        File file = new File(filepath, "support.zip");

        BufferedInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(file)));
        try {
            // Reused for every file; each read fills at most ZIP_BUFFER_SIZE bytes.
            byte data[] = new byte[ZIP_BUFFER_SIZE];
            for (int i = 0; i < _files.length; i++) {
                if (_files[i] == null) continue;
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, ZIP_BUFFER_SIZE);
                Logger.LogMsg("SUPPORT ZIP File-" + i + "-" + _files[i] + " Len-" + origin.available());
                try {
                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, ZIP_BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        } finally {
            out.close();
        }
        Logger.LogMsg("SUPPORT ZIP END-" + filepath);
        return file;
    }

    private static final int ZIP_BUFFER_SIZE = 8192;
    /**
     * Caps each CSV export at the newest 4000 rows.
     */
    private static final int LOG_MAX_COLUMN_SIZE = 4000;

    /**
     * Cache for getSupportZip. mLastCreationTime starts at 0, so the first call always builds.
     */
    static File mFile;
    static long mLastCreationTime;
    static byte[] mFileStream;


    /**
     * Within CPU_TIME (10 s) of the last successful build, it hands back the cached bytes and
     * file. Otherwise it exports the newest 4000 sensor and STM rows to CSV, captures logcat and
     * dmesg, zips the four files and caches the result. On a zip or read failure both callbacks
     * get null and the cache time is not updated, so the next call rebuilds.
     */
    public static void getSupportZip(Action1<byte[]> callback, Action1<File> callbackFile) {

        Logger.LogMsg("SUPPORT ZIP GATHER DATA");

        if ((System.currentTimeMillis() - mLastCreationTime) < CPU_TIME) {
            if (callback != null)
                callback.call(mFileStream);
            if (callbackFile != null)
                callbackFile.call(mFile);
        } else {
            try (Realm realm = Realm.getDefaultInstance()) {
                List<SensorDataTable> result = realm.where(SensorDataTable.class).findAllSorted("date", Sort.DESCENDING);

                if (result.size() > LOG_MAX_COLUMN_SIZE) {
                    result = result.subList(0, LOG_MAX_COLUMN_SIZE);
                }

                List<StmLog> resultStm = realm.where(StmLog.class).findAllSorted("date", Sort.DESCENDING);
                if (resultStm.size() > LOG_MAX_COLUMN_SIZE) {
                    resultStm = resultStm.subList(0, LOG_MAX_COLUMN_SIZE);
                }

                List<String[]> list = sensorDataToList(result);
                List<String[]> stmList = stmDataToList(resultStm);

                // Fixed slots for graph, stm, logcat and kernel. zip skips any slot left null.
                String[] files = new String[4];

                File graph = stringListToExcelFile(list, "graph.csv");
                File stm = stringListToExcelFile(stmList, "stm.csv");
                File logcat = writeLogFile();
                File kernelmsg = writeKernelLogFile();


                if (graph != null)
                    files[0] = graph.getAbsolutePath();
                if (stm != null)
                    files[1] = stm.getAbsolutePath();
                if (logcat != null)
                    files[2] = logcat.getAbsolutePath();
                if (kernelmsg != null)
                    files[3] = kernelmsg.getAbsolutePath();
                try {
                    mFile = zip(files, Environment.getExternalStorageDirectory().getAbsolutePath() + "/zip/");
                    // the cache holds both forms, for a later call with either callback
                    mFileStream = fullyReadFileToBytes(mFile);
                    mLastCreationTime = System.currentTimeMillis();
                    if (callback != null) {
                        callback.call(mFileStream);
                    }
                    if (callbackFile != null)
                        callbackFile.call(mFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null)
                        callback.call(null);
                    if (callbackFile != null)
                        callbackFile.call(null);
                }
            }
        }
    }

    /**
     * Makes one read of the file's full length, then loops on any remainder. With a 10000-byte
     * file and a first read of 8192, the remaining 1808 bytes are read into tmpBuff and copied in
     * at offset 8192. Read errors are logged and a partly filled array is returned. An error
     * opening the file is thrown.
     */
    private static byte[] fullyReadFileToBytes(File f) throws IOException {
        int size = (int) f.length();
        byte bytes[] = new byte[size];
        byte tmpBuff[] = new byte[size];

        FileInputStream fis = new FileInputStream(f);
        int read;
        try {
            read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
            Logger.LogMsg("FILE READ EXCEPTION-" + e.getMessage());
        } finally {
            fis.close();
        }

        return bytes;
    }

    /**
     * Writes into an "excel" folder at the external storage root. FileWriter truncates an existing
     * file, so each export replaces the last. The File object is returned even if writing failed.
     */
    private static File stringListToExcelFile(List<String[]> data, String fileName) {
        File file = null;
        CSVWriter writer;
        try {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/excel/";
            File folder = new File(filePath);
            if (!folder.exists())
                folder.mkdir();

            file = new File(filePath, fileName);

            if (!file.exists()) {
                file.createNewFile();
            }


            if (file.exists()) {
                writer = new CSVWriter(new FileWriter(file), ',');
                writer.writeAll(data);
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Starts with an 18-column header row. Each data row must keep the same column order.
     * String.valueOf turns null values into "null".
     */
    private static List<String[]> sensorDataToList(List<SensorDataTable> data) {
        List<String[]> sensorData = new ArrayList<>();
        String arr[] = {"date", "co", "dust", "humidity", "voc", "temperature", "co2", "coQ", "dustQ", "humidQ", "vocQ", "tempQ", "co2Q", "mode", "motorSpeed", "rpm", "selectedSensor", "baseValue"};
        sensorData.add(arr);
        Logger.LogMsg("GET SENSOR DATA-" + data.size());
        for (SensorDataTable item : data) {
            String str[] = {String.valueOf(item.getDate()), String.valueOf(item.getCo()), String.valueOf(item.getDust()), String.valueOf(item.getHumidity()), String.valueOf(item.getVoc()), String.valueOf(item.getTemperature()), String.valueOf(item.getCo2()), String.valueOf(item.getCoQ()), String.valueOf(item.getDustQ()), String.valueOf(item.getHumidQ()), String.valueOf(item.getVocQ()), String.valueOf(item.getTempQ()), String.valueOf(item.getCo2Q()), String.valueOf(item.getMode()), String.valueOf(item.getMotorSpeed()), String.valueOf(item.getRpm()), String.valueOf(item.getSelectedSensor()), String.valueOf(item.getBaseValue())};
            sensorData.add(str);
        }

        return sensorData;
    }

    /**
     * Two columns, date and log, with the stored strings written unchanged.
     */
    private static List<String[]> stmDataToList(List<StmLog> data) {
        List<String[]> sensorData = new ArrayList<>();
        String arr[] = {"date", "log"};
        sensorData.add(arr);
        Logger.LogMsg("GET STM DATA-" + data.size());
        for (StmLog item : data) {
            String str[] = {item.getDate(), item.getV()};
            sensorData.add(str);
        }

        return sensorData;
    }

    /**
     * SystemProperties.get returns "" when the key is unset, so any non-empty value, even "0",
     * selects Fahrenheit.
     */
    public static boolean isImperialMeasureSelected() {
        return !SystemProperties.get(VALUE_MEASURE_DISPLAY).isEmpty();
    }

    /**
     * Integer arithmetic truncates: 25 gives 225 / 5 + 32 = 77, and 21 gives 189 / 5 = 37 (from
     * 37.8), plus 32, so 69.
     */
    public static Integer getFahrenheitOrReturnCelsius(Integer value) {
        if(value == null) return value;
        if (isImperialMeasureSelected())
            value = value * 9 / 5 + 32;
        return value;
    }

    /**
     * For values in hundredths of a degree: 32 × 100 binds first, so 2500 gives 22500 / 5 + 3200 =
     * 7700, that is 77.00 °F.
     */
    public static Integer getFahrenheitOrReturnCelsius100(Integer value) {
        if(value == null) return value;
        if (isImperialMeasureSelected())
            value = value * 9 / 5 + 32 * 100;
        return value;
    }

    /**
     * Floating-point form with no truncation: 21.0 gives 69.8.
     */
    public static Double getFahrenheitOrReturnCelsius(Double value) {
        if(value == null) return value;
        if (isImperialMeasureSelected())
            value = 32.0 + value * 9 / 5;
        return value;
    }

    /**
     * Devices connected over GATT. It needs bluetoothManager, which onCreate sets.
     */
    public static List<BluetoothDevice> getBleClients() {
        return bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    }

    /**
     * Shared sticky-event cache that areAllSensorsRead checks for the latest reading of each
     * sensor.
     */
    public static CacheBus mCashBus = new CacheBus();

    private static MacCompanies mCompanies = new MacCompanies();
    public static String FATAL_EXCEPTION_COUNT = "persist.sys.plcd.count";

    /**
     * Reads the temperature, then reposts itself after CPU_TIME on the CPU thread. getCpuTemp
     * catches its own exceptions, so the loop keeps running.
     */
    private Runnable cpuRunner = new Runnable() {
        @Override
        public void run() {
            getCpuTemp();
            cpuHandler.postDelayed(cpuRunner, CPU_TIME);
        }
    };

    /**
     * Parses the command's first line and divides by 1000, so "62000" gives 62.0. No output or a
     * parse error leaves sCpuTemp at its previous value, which starts at 25.0.
     */
    private void getCpuTemp() {
        Process process = null;
        String line = null;
        InputStreamReader is = null;
        BufferedReader br = null;
        try {
            process = Runtime.getRuntime().exec(THERMAL_COMMAND);
            is = new InputStreamReader(process.getInputStream());
            br = new BufferedReader(is);
            line = br.readLine();
            if (line != null)
                sCpuTemp = Float.parseFloat(line) / 1000f;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (process != null) {

                    process.getInputStream().close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (br != null) {
                try {
                    br.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private static float sCpuTemp = 25.0f;

    /**
     * Returns 1 up to and including 60, falls linearly to 0 at 75, and is clamped to 0 above that.
     * 67.5 gives (75 − 67.5) / 15 = 0.5.
     */
    public static float ledLightAdjustmentOnCpu() {
        float result = 0;
        if (sCpuTemp > CPU_FIRST_CRIT_LEVEL) {
            result = CPU_MAX_CRIT_LEVEL - sCpuTemp;
            result = result < 0 ? 0 : result / (CPU_MAX_CRIT_LEVEL - CPU_FIRST_CRIT_LEVEL);
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Starts a new background HandlerThread, but the handler is created only when null, so it
     * stays bound to the first thread's looper. Removing pending callbacks before posting keeps a
     * second polling loop from starting.
     */
    private void startCpuChecker() {

        handlerThread = new HandlerThread("CPU", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        if (cpuHandler == null) {
            cpuHandler = new WeakHandler(handlerThread.getLooper());
        }

        cpuHandler.removeCallbacksAndMessages(null);

        cpuHandler.post(cpuRunner);
    }

    /**
     * WebRTC initialization failures are logged and swallowed, so startup continues without it.
     */
    private void setLibJingle() {
        try {
            Logger.LogMsg("START LOAD LIBJINGLE", true);

            WebRTCInitializer.initialize(getContext());
        } catch (Exception e) {
            Crashlytics.logException(e);
            Logger.LogMsg("LIBJINGLE EXCEPTION-" + e.getMessage());
        }
    }


}
