/*
 * Drives the serial link to the board's microcontroller: it frames outgoing commands with a
 * counter, a length and a CRC, puts incoming frames back together and checks them, and turns
 * register replies into EventBus events and static fields. Outgoing commands pass through
 * sendCommand and sendWithTimer into a deque that one background thread drains a frame at a time,
 * waiting for the board's flow-release message between frames; a Handler watchdog resyncs the link
 * through getSync when no release arrives. A status timer polls the board every two seconds,
 * counts silent periods and reopens the port after repeated silence. The version reply tells
 * whether the board runs its application, test or bootloader image. When the running firmware
 * differs from the bundled hex file, the class drives the bootloader through reset, erase, 48-byte
 * block writes and end of update, then resets the board back to the application.
 */
package com.alvavia.purifylcd.facade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import com.badoo.mobile.util.WeakHandler;
import com.crashlytics.android.Crashlytics;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.getkeepsafe.relinker.MissingLibraryException;
import com.getkeepsafe.relinker.ReLinker;
import com.alvavia.models.api.events.Co2Value;
import com.alvavia.models.api.events.Co2Value2;
import com.alvavia.models.api.events.Co2Value3;
import com.alvavia.models.api.events.CoUpdateValue;
import com.alvavia.models.api.events.CoValue;
import com.alvavia.models.api.events.DustUpdateValue;
import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.HumidityValue;
import com.alvavia.models.api.events.Light;
import com.alvavia.models.api.events.MotorDimming;
import com.alvavia.models.api.events.MotorFrequency;
import com.alvavia.models.api.events.MotorRpm;
import com.alvavia.models.api.events.MotorSpeed;
import com.alvavia.models.api.events.OnSimulatedData;
import com.alvavia.models.api.events.TempHumUpdateValue;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.events.VocUpdateValue;
import com.alvavia.models.api.events.VocValue;
import com.alvavia.models.api.events.VocValue2;
import com.alvavia.models.api.events.VocValue3;
import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.models.api.requests.RebootRequest;
import com.alvavia.models.api.requests.UpdateRequest;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.DeviceInfo;
import com.alvavia.purifylcd.db.models.LedLightState;
import com.alvavia.purifylcd.db.models.StmLog;
import com.alvavia.purifylcd.events.BoardUpdating;
import com.alvavia.purifylcd.events.DeleteUserData;
import com.alvavia.purifylcd.events.ErrorMessage;
import com.alvavia.purifylcd.events.GrafanaAnalyticsObject;
import com.alvavia.purifylcd.events.OffEvent;
import com.alvavia.purifylcd.events.SerialPortOpen;
import com.alvavia.purifylcd.events.StartMainUI;
import com.alvavia.purifylcd.events.StmButtonPressedEvent;
import com.alvavia.purifylcd.events.StmCheckIfUpdateNeeded;
import com.alvavia.purifylcd.events.ValidPacket;
import com.alvavia.purifylcd.intelhex.DataListener;
import com.alvavia.purifylcd.logger.Logger;
import com.alvavia.purifylcd.register.RegisterConstants;
import com.alvavia.purifylcd.util.HexDecode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.androidannotations.annotations.EBean;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Created with a Context. start() registers for EventBus and opens the port on
 * singleBackgroundThread, and unbind() undoes the registration and cancels every timer. Many
 * fields are static, so the port, the counters and the latest readings are shared by any instances
 * of the class.
 */
@EBean
public class UsbCommandFacade {
    private static final String TAG = "USB_MSG";
    private static final String ANALYTICS_SERVER = "https://fw-update.example/api/firmware/";

    private static final int HEADER_LENGTH = 7;
    private static final int BAUD_RATE = 115200;

    /**
     * Status poll period and the retry delay for startPort. switchToBootloader delays the first
     * poll after its reset by STATUS_UPDATE_TIMER_IN_BOOT; later polls return to this period
     * because statusRunnable reposts itself with it.
     */
    private static final long STATUS_UPDATE_TIMER = 2000L;
    private static final long STATUS_UPDATE_TIMER_IN_BOOT = 4000L;
    private static final long TEN_MINUTES = 600000L;
    /**
     * Default wait of the flow watchdog: if no flow release clears busyPort within this time after
     * a write, FlowRunnable calls getSync. LONG_FLOW_RUNNER replaces it while the bootloader
     * erases or writes, and this value comes back at the end of the hex file and on bootloader
     * errors; restartFlowRunner keeps the latest value in flowCurrentTime for later writes.
     */
    private static final long FLOW_UPDATER_TIME = 2000L;
    private static final long LONG_FLOW_RUNNER = 7000L;
    private static final int DIMMER_TIME = 60 * 1000;
    /**
     * Number of silent status ticks tolerated; statusRunnable reopens the port on the next one,
     * the fourth in a row, which is about eight seconds of silence at the two-second period.
     */
    private static final int PONG_TIME_OUT = 3;

    /**
     * Outgoing commands that wait for the board to accept more data. Priority commands go to the
     * head and others to the tail, and writeFromStack sends the head. getSync empties it, as does
     * a switch into the bootloader, and so does the size check when it holds more than 50 entries.
     */
    private final ConcurrentLinkedDeque<CommandMsg> commandStack = new ConcurrentLinkedDeque<>();

    /**
     * One queued command: its function code, its payload and the number of payload bytes to send;
     * getResultCommand copies only the first length bytes of data.
     */
    public static class CommandMsg {
        public byte cmd;
        public byte[] data;
        public int length;

        public CommandMsg(byte cmd, byte[] data, int length) {
            this.cmd = cmd;
            this.data = data;
            this.length = length;
        }
    }

    /**
     * True from the moment a frame is handed to writeToPort, or a flow-assert arrives, until the
     * board sends flow release; getSync and a port reopen also clear it. While it is true, new
     * commands are queued instead of written, and FlowRunnable treats a value that is still true
     * as a stalled link.
     */
    private AtomicBoolean busyPort = new AtomicBoolean(false);
    /**
     * Set by the board's IRQ assert and cleared by IRQ release. While it is true, each status tick
     * reads REG_STATUS, and an error-code reply triggers another status read. It starts true, so
     * the early ticks read the status register before any IRQ message has arrived.
     */
    private AtomicBoolean mIrqState = new AtomicBoolean(true);

    private Context mContext;
    /**
     * Outgoing message counter. start and getSync reset it to 100 and getResultCommand
     * pre-increments it, so the first frame after a sync carries 101. Only the low eight bits go
     * on the wire, so past 127 the byte reads negative in Java (128 becomes -128).
     */
    private static AtomicInteger masterCounter = new AtomicInteger(100);
    /**
     * Reset to 0 in start and getSync and sent as the one-byte payload of the SYNCE command.
     */
    private static int slaveCounter = 0;
    /**
     * Liveness flag for statusRunnable. Any frame received outside the bootloader sets it true,
     * and so does a bootloader PONG or ACK; each tick reads it and then sets it false. It starts
     * true so the first tick does not count as silence.
     */
    private static boolean mIsUp = true;
    /**
     * Volatile because version replies on the serial listener write it while the background
     * executor, the hex parser and UI code read it. It starts true, so every register get or set
     * is dropped until the first application version reply; this is why the opening handshake
     * sends only SYNCE and the version request.
     */
    private static volatile boolean mDeviceInBootloader = true;
    /**
     * Consecutive writes that found the port closed. writeToPort restarts the port once the count
     * passes 5, and any successful write clears it.
     */
    private int mPortNotOpenCounter;
    /**
     * Delay the flow watchdog is armed with on each write; restartFlowRunner stores here whatever
     * delay it was last given.
     */
    private long flowCurrentTime = FLOW_UPDATER_TIME;
    /**
     * Static Handlers created when the class is initialised, so they post to the looper of the
     * thread that first loads the class. flowHandler runs the flow watchdog and valueHandler runs
     * the ten-minute log timer.
     */
    private static Handler flowHandler = new Handler();
    private static Handler valueHandler = new Handler();
    private WeakHandler mOpenHandler = new WeakHandler();
    /**
     * Board image from the last version reply of a PURIFI_1 product id: 0 bootloader, 1
     * application, 2 test, and null before any such reply. saveStmInfo turns it into the prefix of
     * each log entry.
     */
    private static Integer mDeviceState;
    private Subscription hexSubscriber;
    private Subscription startSubscriber;

    public static HashMap<String, Integer> mNewSensorKeyMap = new HashMap<>();
    /**
     * Payload of the last version reply that was fully processed. It starts as 11 zero bytes, so
     * the first real reply differs and goes through parsing, analytics and DeviceInfo; identical
     * repeats skip that work.
     */
    private static byte[] mFullVersion = new byte[11];

    /**
     * Fields decoded from the version reply. For a bootloader reply the co* fields other than
     * coHwConf are set to 0, and coHwConf keeps its earlier value.
     */
    public static byte sProductId;
    public static byte stmHwv;
    public static byte stmFwMajor;
    public static byte stmFwMinor;
    public static byte coHwConf;
    public static byte coPcbVers;
    public static byte coFwMajor;
    public static byte coFwMinor;
    public static byte coCalib;
    /**
     * Set once the crash-report keys and the analytics object have been filled from a version
     * reply. updateToUpdateHex clears it, so the next version reply after an update fills them
     * again.
     */
    private boolean mAnalyticsDataSet;
    /**
     * True from the moment updateToUpdateHex or updateToFactoryHex requests an update until the
     * bootloader reports the end of the hex file. While it is set, further update requests are
     * ignored, and a bootloader that reports a ready image waits instead of jumping to the
     * application.
     */
    private boolean boardUpdateCalled;

    /**
     * True when the version reply's coHwConf equals 0x0D. It sends motor modes to the lite LED
     * registers and stops the dimmer timer from reposting.
     */
    public static boolean sLightVersionState;
    /**
     * Set once the data listener has been attached and the handshake has started. Until then
     * sendWithTimer only queues commands, and getSync's direct write is the first frame to go out.
     */
    public static boolean sConnectionToSTM;

    /**
     * Receive state machine. com_rx_length counts the bytes of the current frame read so far,
     * com_rx_header_received marks that the five header bytes were accepted, and
     * com_rx_waiting_length is how many bytes the next read waits for: 5 for a header, then the
     * rest of the frame.
     */
    int com_rx_length=0;
    private boolean com_rx_header_received=false;
    private int com_rx_waiting_length=5;
    /**
     * Bytes of the frame being assembled, copied out of portStream after each read. It is set to
     * null after each frame and replaced by the next toByteArray call.
     */
    byte[] readBuffer = new byte[64];


    /**
     * Collects the reads of one frame, the header and then the body, and is reset once the frame
     * is handled or dropped.
     */
    ByteArrayOutputStream portStream = new ByteArrayOutputStream();
    private final byte[] colorArray = new byte[5];
    private final byte [] registerArray = new byte[3];

    /**
     * Last RGB value sent by setColor. It is static so that TimeRunnable can log bytes 1 to 3 in
     * its periodic line.
     */
    private static final byte[] sColorField= new byte[4];
    /**
     * Product id, firmware major and firmware minor of the running application or test image. They
     * are compared byte for byte with PurifyApp.mHexValueVersion to decide whether an update is
     * needed, and stay at zero until a reply fills them.
     */
    private byte[] softwareVersion = new byte[3];
    private String BL_WRITE_END="BL:FW_WRITE_END";
    /**
     * Last frequency constant accepted by setMotorFrequency, posted again when an out-of-range
     * value is rejected.
     */
    private byte mCurrentFrequency;
    /**
     * Consecutive status ticks with mIsUp false; any tick that saw traffic resets it.
     */
    private int mNoPongTimes;
    /**
     * eraseActive is true from formatApp until the bootloader's next ACK, and PONGs are counted
     * while it is set. updateProcessActive is true from formatApp until the last block, an empty
     * block, getSync or too many bad image reports; while it is true, each ACK sends the next
     * block and resetToBootAndUpdate refuses a new file.
     */
    private boolean eraseActive;
    private boolean updateProcessActive;
    /**
     * Set when the hex file finishes parsing while the application runs: the board is first sent
     * to the bootloader, and its first PONG there starts formatApp.
     */
    private boolean mNeedsAppFormat;
    /**
     * PONGs received while an erase is unacknowledged; on the seventh the format command is sent
     * again.
     */
    private int mPongInEraseState;
    /**
     * True only after a version reply since the last port open, sync or bootloader link error.
     * setMotorSpeed refuses to send without it, and statusRunnable pings the bootloader only when
     * it is set.
     */
    private boolean mStmConnected = false;
    protected int pos;
    private WeakHandler dimmerHandler = new WeakHandler();
    /**
     * When false, the dimmer timer keeps running but never naps the device.
     */
    public boolean mDreamOn = true;

    /**
     * Restarts the one-minute dimmer cycle. Removing earlier callbacks first keeps a single
     * dimmerRunner pending.
     */
    public void setDimmerTimer() {
        dimmerHandler.removeCallbacksAndMessages(null);
        dimmerHandler.postDelayed(dimmerRunner, DIMMER_TIME);
    }

    /**
     * Each minute, naps the device through PowerManager unless napping is off or proximity is
     * active, then reposts itself. On light-version boards it returns without reposting, so the
     * cycle stops until setDimmerTimer runs again.
     */
    private Runnable dimmerRunner = new Runnable() {
        @Override
        public void run() {
            if (!sLightVersionState) {
                if (mDreamOn && !sProximityActive) {
                    // nap needs a system permission; a SecurityException is swallowed so the timer
                    // keeps going.
                    try {
                        PurifyApp.sPowerManager.nap(SystemClock.uptimeMillis());
                    } catch (SecurityException e) {
                    }
                }
                dimmerHandler.postDelayed(this, DIMMER_TIME);
            }
        }
    };

    private WeakHandler statusHandler = new WeakHandler();
    /**
     * Link supervision, run every STATUS_UPDATE_TIMER. It counts ticks without traffic, reopens
     * the port after too many, and polls the board: a PING in the bootloader, register reads in
     * the application, and the status register while an IRQ is pending.
     */
    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending run, so only the repost at the end remains even if
            // getUpdateStatusHandler was called in the meantime.
            statusHandler.removeCallbacksAndMessages(null);
            if (isPortOpen()) {
                if (!mIsUp) {
                    mNoPongTimes++;
                    saveStmInfo(NO_PONG);
                    // Fourth silent tick in a row: the port is reopened and counting restarts.
                    if (mNoPongTimes == PONG_TIME_OUT + 1) {
                        startPort();
                        mNoPongTimes = 0;
                    } else if (mNoPongTimes > PONG_TIME_OUT) {
                        mStmConnected=false;
                        Logger.LogMsg("STM: SYNC FROM PONG TIMEOUT");
                        getSync();
                    }
                } else {
                    mNoPongTimes = 0;
                }
                // Register reads are refused in the bootloader, so the keep-alive there is a PING
                // whose PONG sets mIsUp. In the bootloader without a version reply, the else
                // branch sends nothing, because both of its calls are filtered out; the silence
                // count then reopens the port.
                if (mDeviceInBootloader && mStmConnected) {
                    pingBootLoader();
                } else {
                    getUptime();
                    getUpdateStatus();
                }
                // Keeps reading REG_STATUS while the IRQ is asserted; the reply may lead on to an
                // error-code read.
                if (mIrqState.get()) {
                    getRegisterStatus();
                }
            }
            // Cleared after the check, so the next tick sees true only if a frame arrives within
            // the period.
            mIsUp = false;
            statusHandler.postDelayed(statusRunnable, STATUS_UPDATE_TIMER);
        }
    };

    /**
     * Sent with priority so it goes ahead of queued frames.
     */
    protected void pingBootLoader() {
        sendCommand(RegisterConstants.COM_OUT_BL_CMD_PING, null, true);
    }

    /**
     * Reused receive array. serialEvent swaps in an array whose size matches
     * com_rx_waiting_length, because portStream.write appends the whole array.
     */
    private byte[] currentReadBytes = new byte[com_rx_waiting_length];
    /**
     * Payload handed to onValidPacket. It is reused between frames of the same size, so a handler
     * that keeps it must copy it, as the version handler does with clone.
     */
    private byte[] validPacketBytes = new byte[0];
    /**
     * Static port shared by every instance, created by the first startPort and kept afterwards.
     */
    private static SerialPort myPort;

    /**
     * Queued at normal priority behind earlier commands.
     */
    public void sendEndAllCommandWithSTM() {
        sendCommand(RegisterConstants.COM_OUT_AP_CMD_END_COMMUNICATION, null,false);
    }

    /**
     * Feeds an already decoded packet through the same dispatch as frames read from the port.
     */
    public void onValidMsg(ValidPacket packet) {
        onValidPacket(packet.getCommand(), packet.getData());
    }

    /**
     * Injects a value as if the board had sent it, through the same reflection path as a register
     * reply, without touching the port.
     */
    @Subscribe
    public void onSimulatedData(OnSimulatedData data) {
        sendData(data.getClazz(), data.getValue());
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Stores the context used for resources, Wi-Fi and package lookups; the port is not touched
     * until start().
     */
    public UsbCommandFacade(Context ctx) {
        mContext = ctx;
        softwareVersion[0] = 0;
        softwareVersion[1] = 0;
        softwareVersion[2] = 0;
    }

    /**
     * Registers for EventBus events, then on singleBackgroundThread resets the counters, loads the
     * serial native library, opens the port and starts the ten-minute log timer. unbind undoes the
     * EventBus registration.
     */
    public void start() {
        EventBus.getDefault().register(this);
        Observable.fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        Logger.LogMsg("STM: START CONNECTION");
                        masterCounter.set(100);
                        slaveCounter = 0;
                        // A load failure is only printed, and startPort still runs.
                        try {
                            ReLinker.loadLibrary(getContext(), "jSerialComm");
                        } catch (UnsatisfiedLinkError | MissingLibraryException e) {
                            e.printStackTrace();
                        }
                        startPort();
                        startStmValueTimer();
                        return null;
                    }
                }
        )
                .subscribeOn(Schedulers.from(singleBackgroundThread))
                .subscribe();
    }
    /**
     * Makes the handshake in getListeningEvents run once per call of read(); read() clears it
     * before it attaches a new listener.
     */
    boolean mSyncReadLock = false;

    /**
     * Opens the serial port and attaches the reader on singleBackgroundThread. The port object is
     * created once and reused. SerialPortOpen is posted only when the port is first created and
     * opened. If the port is still closed afterwards, or opening throws, startPort runs again
     * after STATUS_UPDATE_TIMER, with no limit.
     */
    protected void startPort() {
        // Logged on every attempt, including the two-second retries.
        saveStmInfo(START_PORT);
        startSubscriber = Observable.fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // Cleared so that motor commands and bootloader pings wait for a fresh
                        // version reply on this connection.
                        mStmConnected=false;
                        Logger.LogMsg("STM: OPEN SERIAL PORT");
                        if (myPort != null ) {
                            if (!myPort.isOpen()) {
                                busyPort.set(false);
                                myPort.openPort();
                            }
                            // Reattaches the listener even when the port was already open, which
                            // clears the handshake guard, so the link is synced again.
                            read(myPort);
                        } else {
                            myPort = SerialPort.getCommPort("/dev/ttyMT2");
                            boolean isOpen = myPort.openPort();
                            // Cleared after opening so the first command after a reopen is not
                            // held behind a frame the board will never release.
                            busyPort.set(false);
                            myPort.setBaudRate(BAUD_RATE);
                            read(myPort);
                            if (isOpen) {
                                EventBus.getDefault().post(new SerialPortOpen());
                            }
                        }
                        return null;
                    }
                }
        )
                .subscribeOn(Schedulers.from(singleBackgroundThread))
                .subscribe(new Action1<Object>() {
                               @Override
                               public void call(Object o) {
                                   // Runs on singleBackgroundThread after the open attempt. A port
                                   // that is still closed is retried through mOpenHandler, whose
                                   // callbacks unbind also removes.
                                   if (!isPortOpen()) {
                                       Logger.LogMsg("STM: PORT OPEN");
                                       mOpenHandler.postDelayed(new Runnable() {
                                           @Override
                                           public void run() {
                                               startPort();
                                           }
                                       }, STATUS_UPDATE_TIMER);
                                   }
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   Logger.LogMsg("STM: CAN'T OPEN PORT");
                                   mOpenHandler.postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           startPort();
                                       }
                                   }, STATUS_UPDATE_TIMER);
                               }
                           }

                );
    }

    /**
     * Attaches a data listener that rebuilds frames. It reads the 5-byte header, takes the total
     * length from byte 3, reads the remaining bytes, checks the CRC, and passes command byte 4
     * with the payload to onValidPacket. Example: a register reply with a two-byte value is 10
     * bytes long, so after the header the listener waits for 10 - 5 = 5 more bytes.
     */
    protected void read(final SerialPort comPort) {
        Logger.LogMsg("STM: READ ALL");
        mSyncReadLock = false;
        mNewSensorKeyMap.clear();
        mNewSensorKeyMap.clear();
        // Fixed arrays for the common read and payload sizes, shared by the listener so that most
        // frames allocate nothing; other sizes get a new array.
        final byte[] size1 = new byte[1];
        final byte[] size5 = new byte[5];
        final byte[] size6 = new byte[6];
        final byte[] size11 = new byte[11];

        final byte[] size2 = new byte[2];
        final byte[] size3 = new byte[3];
        final byte[] size10 = new byte[10];
        final byte[] size12 = new byte[12];
        final byte[] size7 = new byte[7];
        final byte[] size4 = new byte[4];

        // The previous listener is removed first so a reopen does not keep an old decoder working
        // on the shared receive fields.
        comPort.removeDataListener();
        comPort.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                // First call after read(): marks the link connected and sends the opening
                // sequence. Because mDeviceInBootloader is still true at startup, getStatus and
                // the dimming write send nothing then; the status and dimmer timers start
                // regardless.
                if (!mSyncReadLock) {
                    mSyncReadLock = true;
                    Logger.LogMsg("STM: ON READ STATE");
                    sConnectionToSTM = true;
                    getSync();
                    getStatus();
                    getUpdateStatusHandler(STATUS_UPDATE_TIMER);
                    setMotorDimming((short) 0);
                    setDimmerTimer();
                }
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                // Waits until the whole expected chunk is available, so a partial header or body
                // stays in the driver buffer until a later event.
                if (comPort.bytesAvailable() >= com_rx_waiting_length) {

                    if (currentReadBytes.length != com_rx_waiting_length) {
                        if (com_rx_waiting_length == 2) {
                            currentReadBytes = size2;
                        } else if (com_rx_waiting_length == 5) {
                            currentReadBytes = size5;
                        } else if (com_rx_waiting_length==11) {
                            currentReadBytes=size11;
                        } else if (com_rx_waiting_length==7) {
                            currentReadBytes=size7;
                        } else if (com_rx_waiting_length==12) {
                            currentReadBytes=size12;
                        } else if (com_rx_waiting_length==4) {
                            currentReadBytes=size4;
                        }else {
                            currentReadBytes = new byte[com_rx_waiting_length];
                        }
                    }
                    int numRead = comPort.readBytes(currentReadBytes, com_rx_waiting_length);

                    try {
                        // After a reset the stream starts empty, so readBuffer holds the frame
                        // from its first byte: the header, then on the next event the body as
                        // well.
                        portStream.write(currentReadBytes);
                        readBuffer=portStream.toByteArray();
                        com_rx_length += numRead;
                        // A header is accepted only when it starts with 0x7E and 0x01, as
                        // getResultCommand writes them. Otherwise the final else drops these five
                        // bytes, and the next five are tried as a header.
                        if (readBuffer[0]==0x7E && readBuffer[1]==0x01 && !com_rx_header_received && readBuffer.length>2) {
                            // Byte 3 is the total frame length, header and CRC included. Five
                            // bytes are already read, so the rest is that length minus 5; for
                            // example, length 8 (one payload byte) leaves 3.
                            com_rx_waiting_length=(byte) (readBuffer[3]-5);
                            com_rx_header_received=true;
                        }
                        else
                        if (readBuffer.length>2 && com_rx_length==readBuffer[3] && com_rx_header_received) {
                            // The CRC covers every byte except the last two, which hold it low
                            // byte first, as getResultCommand writes it.
                            int calculated_crc=calculateCrcCcitt(readBuffer,com_rx_length - 2);
                            int received_crc=(unsignedToBytes(readBuffer[com_rx_length-1]) << 8) + unsignedToBytes(readBuffer[com_rx_length-2]);
                            if (readBuffer.length > 4 && calculated_crc ==received_crc) {

                                // One more than the payload size (frame length minus 7) copied
                                // below, and the copy leaves the last element untouched.
                                // onValidPacket's register branch subtracts one again, so the
                                // length it passes on equals the number of value bytes.
                                int targetLength = (com_rx_length) - 6;
                                if (validPacketBytes.length != targetLength) {
                                    if (targetLength == 1) {
                                        validPacketBytes = size1;
                                    } else if (targetLength == 3) {
                                        validPacketBytes = size3;
                                    } else if (targetLength==4) {
                                        validPacketBytes=size4;
                                    } else if (targetLength==6) {
                                        validPacketBytes=size6;
                                    } else if (targetLength==10) {
                                        validPacketBytes=size10;
                                    } else if (targetLength==11) {
                                        validPacketBytes=size11;
                                    } else {
                                        validPacketBytes=new byte[targetLength];
                                    }

                                }

                                System.arraycopy(readBuffer, 5,
                                        validPacketBytes, 0, com_rx_length - 7);

                                // Runs on the serial listener's thread.
                                onValidPacket(readBuffer[4],validPacketBytes);
                            }
                            else {
                                // CRC mismatch: the frame is dropped, and the state is reset as
                                // after a handled frame.
                                com_rx_length = 0;
                                com_rx_waiting_length = 5;
                            }
                            com_rx_length = 0;
                            com_rx_waiting_length = 5;
                            com_rx_header_received = false;
                            readBuffer = null;
                            portStream.reset();
                        } else {
                            // Reached when the header is invalid or the read count does not match
                            // byte 3. Everything read so far is discarded, and the next five bytes
                            // are taken as a new header.
                            com_rx_length = 0;
                            com_rx_waiting_length = 5;
                            com_rx_header_received = false;
                            readBuffer = null;
                            portStream.reset();

                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Stops EventBus delivery, cancels the hex-parse and port-open subscriptions, and clears every
     * pending handler callback, including the status, flow, dimmer and log timers.
     */
    public void unbind() {
        EventBus.getDefault().unregister(this);
        if (hexSubscriber != null && !hexSubscriber.isUnsubscribed()) {
            hexSubscriber.unsubscribe();
        }
        if (startSubscriber != null && !startSubscriber.isUnsubscribed()) {
            startSubscriber.unsubscribe();
        }
        flowHandler.removeCallbacksAndMessages(null);
        valueHandler.removeCallbacksAndMessages(null);
        mOpenHandler.removeCallbacksAndMessages(null);
        statusHandler.removeCallbacksAndMessages(null);
        dimmerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Both sendCommand overloads lead to sendWithTimer. The three-argument form first drops
     * register commands while the board is in the bootloader.
     */
    protected void sendCommand(byte cmd, byte[] data, boolean priority) {
        sendWithTimer(cmd, data, priority);
    }

    protected void sendCommand(byte cmd, byte[] data, int length, boolean priority) {
        sendWithTimer(cmd, data, length, priority);
    }

    /**
     * Takes the payload length from the array, or 0 when there is no payload.
     */
    protected void sendWithTimer(byte cmd, byte[] data, boolean priority) {
        int length = 0;
        if (data != null) {
            length = data.length;
        }
        // Register reads and writes are dropped here in the bootloader rather than queued; other
        // commands pass.
        if (mDeviceInBootloader && (cmd == RegisterConstants.COM_OUT_AP_CMD_GET_REG || cmd == RegisterConstants.COM_OUT_AP_CMD_SET_REG)) {
            Logger.LogMsg("STM: INVALID CMD FOR BL");
        } else {
            sendWithTimer(cmd, data, length, priority);
        }
    }

    /**
     * Opening, queueing, framing and writing all run on this one thread in submission order, so
     * queue operations and port writes never interleave.
     */
    private final ExecutorService singleBackgroundThread = Executors.newSingleThreadExecutor();

    /**
     * Decides on singleBackgroundThread whether a command is written now or queued. It is written
     * at once only when the link is up, no frame awaits release and the queue is empty, which
     * keeps queued commands in order.
     */
    protected void sendWithTimer(final byte cmd, final byte []data, final int length, final boolean priority) {

        Observable.fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        CommandMsg msg = new CommandMsg(cmd, data, length);

                        if (!sConnectionToSTM) {
                            // Before the handshake every command waits in the queue.
                            addToCommandStack(msg, priority);
                        } else if (busyPort.get() || !commandStack.isEmpty()) {
                            addToCommandStack(msg, priority);
                            // addToCommandStack and writeFromStack each submit a task to the same
                            // single thread, so the add runs first and the queue head is then sent
                            // if the link is free.
                            if (!busyPort.get()) {
                                writeFromStack();
                            }
                        } else {
                            write( msg);
                        }
                        return null;
                    }
                }
        )
                .subscribeOn(Schedulers.from(singleBackgroundThread))
                .subscribe();
    }

    /**
     * Adds the command on singleBackgroundThread. Priority commands go to the head, so a later
     * priority command overtakes an earlier one.
     */
    protected void addToCommandStack(final CommandMsg resultCommand,final boolean priority) {
        Observable.fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // The size check is itself queued behind this add, so the queue is emptied
                        // if it holds more than 50 entries at that later moment, this command
                        // possibly included.
                        clearCommandStackIfFull();
                        if (priority) {
                            commandStack.addFirst(resultCommand);
                        } else {
                            commandStack.add(resultCommand);
                        }
                        return null;
                    }
                }
        )
                .subscribeOn(Schedulers.from(singleBackgroundThread))
                .subscribe();
    }

    /**
     * Builds a frame: 0x7E, 0x01, the counter, the total length, the function code and the
     * payload, then the CRC of everything before it, low byte first. Example: one payload byte
     * gives a total length of 8 and a CRC over the first 6 bytes, written at indices 6 and 7.
     */
    public byte[] getResultCommand(byte cmd, byte[] data, int length) {
        int dataLen = 0;
        if (data != null) {
            dataLen = length;
        }
        // The 64-byte buffer holds at most 57 payload bytes plus 7 bytes of framing; a longer
        // payload is only logged.
        if (dataLen > 57) {
            Logger.LogMsg("STM: TOO LONG MSG");
        }
        byte out[] = new byte[64];
        out[0] = 0x7E; //streamStart
        out[1] = 0x01; //protocolVersion
        out[2] = (byte) masterCounter.incrementAndGet(); //message counter
        out[3] = (byte) (dataLen + 7); //rawByteCount
        out[4] = cmd; //functionCode
        if (dataLen != 0) {
            System.arraycopy(data, 0, out, 5, dataLen);
        }
        int crc = calculateCrcCcitt(out, dataLen + 5);
        out[dataLen + 5] = (byte) crc;
        out[dataLen + 6] = (byte) (crc >> 8);
        return Arrays.copyOfRange(out,0,dataLen + 7);
    }

    /**
     * Size limit for the queue. Clearing drops every waiting command, not only the oldest.
     */
    protected void clearCommandStackIfFull() {
        Observable.fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        if (commandStack.size() > 50) {
                            commandStack.clear();
                        }
                        return null;
                    }
                }
        )
                .subscribeOn(Schedulers.from(singleBackgroundThread))
                .subscribe();
    }
    /**
     * Sends the head of the queue when the link is up and no frame awaits release. write sets
     * busyPort before it returns, so a second writeFromStack task queued behind this one finds the
     * port busy and leaves the next entry waiting.
     */
    public void writeFromStack(){
        Observable.fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        if (!commandStack.isEmpty()&&sConnectionToSTM&&!busyPort.get()) {
                            // The head is read first and removed after write returns; the port
                            // write itself is queued later on the same thread.
                            CommandMsg item = commandStack.getFirst();
                            write(item);
                            commandStack.remove(item);

                        }
                        return null;
                    }
                }
        )
                .subscribeOn(Schedulers.from(singleBackgroundThread))
                .subscribe();
    }



    /**
     * Arms the flow watchdog, then hands the frame to writeToPort. getSync calls it directly to
     * bypass the queue and the connection checks.
     */
    public void write(CommandMsg msg) {
        restartFlowRunner(flowCurrentTime);
        writeToPort(msg);
    }

    protected void writeToPort(final CommandMsg msg) {
        // Set before the task is submitted, so commands issued meanwhile queue behind this frame.
        // If the write is skipped below, it stays set and the flow watchdog later resyncs.
        busyPort.set(true);
        Observable.fromCallable(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // With no port yet, one is started and this frame is not sent.
                        if (myPort==null){
                            startPort();
                        }
                        else if (!isPortOpen()) {
                            mPortNotOpenCounter++;
                            Logger.LogMsg("STM: PORT CLOSED ON WRITE");
                            // The sixth consecutive write to a closed port calls startPort; each
                            // skipped frame is dropped.
                            if (mPortNotOpenCounter > 5) {
                                startPort();
                            }
                        } else {
                            mPortNotOpenCounter = 0;
                            byte[] byteArrayMsg = getResultCommand(msg.cmd, msg.data,  msg.length);
                                myPort.writeBytes( byteArrayMsg, byteArrayMsg.length);
                        }

                        return null;
                    }
                }
        )
                .subscribeOn(Schedulers.from(singleBackgroundThread))
                .subscribe();
    }

    /**
     * Returns false in every case.
     */
    public static boolean hasCoSupport() {
        return false;
    }

    /**
     * Logs each closed result, so statusRunnable records one entry per tick while the port is
     * down. myPort must already exist.
     */
    protected boolean isPortOpen() {
        boolean result = myPort.isOpen();
        if (!result) {
            saveStmInfo(PORT_IS_CLOSED);
        }
        return result;
    }

    /**
     * Re-arms the flow watchdog: it cancels the pending check and schedules one after time
     * milliseconds, remembering time for later writes. Every write calls this, so the check fires
     * only after time milliseconds with no write.
     */
    protected void restartFlowRunner(long time) {
        flowCurrentTime = time;
        flowHandler.removeCallbacksAndMessages(null);
        if (flowRunnable == null) {
            flowRunnable = new FlowRunnable(new WeakReference<>(this));
        }
        flowHandler.postDelayed(flowRunnable, time);
    }

    private FlowRunnable flowRunnable;

    /**
     * Flow watchdog. It holds the facade weakly so a pending post does not keep it alive, and it
     * resyncs the link if the last frame is still unreleased when it fires.
     */
    private static class FlowRunnable implements Runnable {
        private WeakReference<UsbCommandFacade> weakRef;

        public FlowRunnable(WeakReference<UsbCommandFacade> weakRef) {
            this.weakRef = weakRef;
        }

        @Override
        public void run() {
            UsbCommandFacade instance = weakRef.get();
            if (instance != null && instance.busyPort.get()) {
                Logger.LogMsg("STM: SYNC FROM RUNNABLE");
                instance.getSync();
            }
        }
    }
        private static boolean sGrafanaSent;
    private OkHttpClient client = new OkHttpClient();
    private static GrafanaAnalyticsObject sGrafanaInfo;
    /**
     * Log entries written through saveStmInfo; the sensor-data and version entries are built by
     * joining fields with COLUMN.
     */
    private static final String TEST_CONNECTED = "TEST_CONNECTED";
    private static final String APPLICATION_CONNECTED = "APPLICATION_CONNECTED";
    private static final String BOOTLOADER_CONNECTED = "BOOTLOADER_CONNECTED";
    private static final String NO_PONG = "NO_PONG";
    private static final String BUTTONPRESSED = "BUTTON:PRESSED";
    private static final String BUTTONRELEASED = "BUTTON:RELEASED";
    private static final String START_PORT = "START_PORT";
    private static final String PORT_IS_CLOSED = "PORT_IS_CLOSED";
    private static final String BUTTONSHORT = "BUTTON:SHORT_PRESS";
    private static final String BUTTONLONG = "BUTTON:LONG_PRESS";
    private static final String BUTTONLONGLONG = "BUTTON:LONG_LONG_PRESS";
    private static final String SENSORDATAINFO = "SENSORDATA:";
    private static final String COLUMN = ":";
    private static final String PROXIOFF = "PROXI:LOST";
    private static final String PROXION = "PROXI:PRESENT";
    private static final String APP_VERSION="APP_VERSION:";

    /**
     * Starts the ten-minute log cycle, first clearing any earlier one so restarts do not stack
     * timers.
     */
    protected void startStmValueTimer(){
        valueHandler.removeCallbacksAndMessages(null);
        valueHandler.postDelayed(new TimeRunnable(){
            @Override
            public void run() {
                super.run();
                valueHandler.postDelayed(this,TEN_MINUTES);
            }
        },TEN_MINUTES);

    }
    /**
     * Writes the last version line, if there is one, then one colon-separated line from static
     * fields: board uptime, statistics counters, speed, RPM, the latest sensor readings, lux and
     * the last RGB bytes.
     */
    protected static class TimeRunnable implements Runnable {
        @Override
        public void run() {
            if (sVersion!=null){
                saveStmInfo(sVersion);
            }
            saveStmInfo(
                    SENSORDATAINFO +
                            sUpTimeHours + COLUMN +
                            sUpTimeMinutes + COLUMN +
                            sUpTimeSeconds + COLUMN +
                            sCurrentGlobalUptime + COLUMN +
                            sCurrentFilterUptime + COLUMN +
                            sCurrentM3Counter + COLUMN +
                            sCurrentSpeed + COLUMN +
                            sCurrentMotorRpm + COLUMN +
                            sVocValue + COLUMN +
                            sCo2Value + COLUMN +
                            sTempValue + COLUMN +
                            sHumidValue + COLUMN +
                            sDustValue + COLUMN +
                            sCoValue + COLUMN +
                            sLuxValue+ COLUMN +
                            sColorField[1] + COLUMN +
                            sColorField[2] + COLUMN +
                            sColorField[3]
            );
        }
    }
    /**
     * Appends a log entry stamped with the current GMT time and prefixed by the board state from
     * mDeviceState, then hands it to PurifyApp for storage.
     */
    protected static void saveStmInfo(String info){
        Calendar c=Calendar.getInstance(TimeZone.getTimeZone("GMT-0"));
        String state="stm_no_state";
        if (mDeviceState!=null){
            if (mDeviceState==0){
                state="stm_bl ";
            } else if (mDeviceState==1){
                state="stm_app ";
            }
            else if (mDeviceState==2) {
                state="stm_test ";
            }
        }
        ((PurifyApp)PurifyApp.getContext()).saveBulkStm(new StmLog(PurifyApp.timeFormat.format(c.getTime()),state+info));
    }
    /**
     * LED patterns go through the one-byte register write, which is dropped in the bootloader.
     */
    protected void setLedStatus (byte pattern){
        sendRegister(RegisterConstants.REG_LED_PATTERN,pattern);
    }
    protected void getLedStatus (){
        getRegister(RegisterConstants.REG_LED_PATTERN);
    }
    public void setLedNotify(){
        setLedStatus(RegisterConstants.LED_PATTERN_IDENTIFY);
    }
    public void setLedChangeSettings(){
        setLedStatus(RegisterConstants.LED_PATTERN_SETTINGS_ACK);
    }
    /**
     * setLedMain and setLedSetup read the pattern back, so that isSetupMode reflects what the
     * board reports.
     */
    public void setLedMain(){
        setLedStatus(RegisterConstants.LED_PATTERN_WORKING_MODE_1);
        getLedStatus();
    }
    public void setLedUpdating(){
        setLedStatus(RegisterConstants.LED_PATTERN_UPGRADE);
    }
    public void setLedCoAlert(){
        setLedStatus(RegisterConstants.LED_PATTERN_CO_ALARM);
    }
    public void setLedSetup(){
        setLedStatus(RegisterConstants.LED_PATTERN_SETUP_MODE);
        getLedStatus();
    }

    /**
     * Updated only from REG_LED_PATTERN replies, not from what was sent.
     */
    private byte mCurrentLedPattern;
    public boolean isSetupMode(){
        return mCurrentLedPattern==RegisterConstants.LED_PATTERN_SETUP_MODE;
    }

    /**
     * Elapsed-realtime milliseconds of the last getSync.
     */
    public long sSyncLastTime;

    /**
     * Resets the link to a known state. It drops queued commands and the update flag, restarts the
     * counters, writes SYNCE directly ahead of everything, then requests the version and the
     * status. mStmConnected stays false until the version reply arrives.
     */
    public void getSync(){
        mStmConnected=false;
        restartFlowRunner(flowCurrentTime);
        sSyncLastTime=SystemClock.elapsedRealtime();
        saveStmInfo(SYNCE+masterCounter+COLUMN+slaveCounter);
        commandStack.clear();
        updateProcessActive=false;
        masterCounter.set(100);
        slaveCounter=0;
        Logger.LogMsg("STM: SET SYNC MSC-"+masterCounter.toString()+" SFC-"+slaveCounter);
        byte [] array= {(byte)slaveCounter};
        // Cleared just before write, which sets it again, so the version request queues behind
        // SYNCE until the board releases flow.
        busyPort.set(false);
        write(new CommandMsg(RegisterConstants.COM_OUT_AP_CMD_SYNCE, array, array.length));
        sendVersion();
        getRegisterStatus();
    }
    /**
     * The reply is handled in onValidPacket and decides between the application, test and
     * bootloader states.
     */
    public void sendVersion(){
        Logger.LogMsg("STM: GET VERSION");
        sendCommand(RegisterConstants.COM_OUT_AP_CMD_GET_VERSION, null, false);
    }

    /**
     * Sends the LED color scaled by a brightness percentage. All channels go off instead when
     * manualOff is true, or when manualOff is null and the motor mode is OFF. Nothing is sent in
     * the bootloader.
     */
    public void setColor(int color, float brightnessModifier, Boolean manualOff, LedLightState light){
        if (!mDeviceInBootloader) {
            if ((manualOff != null && manualOff) || (manualOff == null && mCurrentMode == ModeRequest.Mode.OFF)) {
                byte[] offField = {0X05, 0X00, 0X00, 0X00};
                sendColorRegister(RegisterConstants.REG_LED_SET_RGB, offField);
            } else {
                // Automatic brightness is kept between 5 and 100. A manual light level replaces
                // it: 0 stays off, other values below 5 become 5, and a missing level means 0.
                if (brightnessModifier < 5) {
                    brightnessModifier = 5;
                }
                if (light != null && !light.isAuto()){
                    if (light.getLightLevel()!=null){
                        brightnessModifier=light.getLightLevel().intValue();
                        if (brightnessModifier!=0.0f&&brightnessModifier<5.0f) {
                            brightnessModifier = 5.0f;
                        }
                    }
                    else {
                        brightnessModifier=0;
                    }
                }
                if (brightnessModifier > 100.0f) {
                    brightnessModifier = 100.0f;
                }

                // The percentage is then scaled by the factor from
                // PurifyApp.ledLightAdjustmentOnCpu and stored in sLedBrightness.
                brightnessModifier*= PurifyApp.ledLightAdjustmentOnCpu();

                sLedBrightness = brightnessModifier;
                // Example: color 0xFF8040 at a final brightness of 50 gives a factor of 0.5 and
                // channels 128, 64 and 32, since Math.round of 127.5 is 128.
                color = manipulateColor(color, brightnessModifier / 100.0f);
                byte red = (byte) ((color >> 16) & 0xFF);
                byte green = (byte) ((color >> 8) & 0xFF);
                byte blue = (byte) ((color) & 0xFF);
                // Leading byte 0x05 as in the off field, then red, green and blue.
                sColorField[0] = 0X05;
                sColorField[1] = red;
                sColorField[2] = green;
                sColorField[3] = blue;
                sendColorRegister(RegisterConstants.REG_LED_SET_RGB, sColorField);
            }
        }
    }
    /**
     * Scales each channel by factor, rounds it and caps it at 255, keeping alpha; a factor above 1
     * brightens until a channel saturates.
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }
    /**
     * Parses an Intel hex stream on PurifyApp.sScheduler. At end of file it either sends the board
     * to the bootloader, where formatting follows the first PONG, or formats at once if the board
     * is already there. The blocks are later taken from HexDecode.getDataPack.
     */
    public void resetToBootAndUpdate(final InputStream file){
        if(updateProcessActive){
            Logger.LogMsg("STM: UPDATE REJECTED ALREADY IN PROCESS");
        }
        else {
            Logger.LogMsg("STM: LOAD HEX");
            // Clears HexDecode's static state before a new file, and cancels an earlier parse so
            // two files do not feed it at once.
            HexDecode.hexReset();
            if (hexSubscriber!=null&&!hexSubscriber.isUnsubscribed()) {
                hexSubscriber.unsubscribe();
            }
            hexSubscriber=Observable.fromCallable(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            (new HexDecode()).LoadHexFile(file, new DataListener() {

                                @Override
                                public void data(long address, byte[] data) {
                                    try {
                                        outputStream.write(data);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void eof() {
                                    saveStmInfo(BL_WRITE_START);
                                    // mDeviceInBootloader is read here on the parse thread, which
                                    // is one reason it is volatile.
                                    if (!mDeviceInBootloader) {
                                        mNeedsAppFormat = true;
                                        switchToBootloader();
                                    } else {
                                        formatApp();
                                    }
                                }

                                // Parse errors are only logged.
                                @Override
                                public void onError(String val){
                                    saveStmInfo(val);
                                }
                            });
                            return null;
                        }
                    }
            )
                    .subscribeOn(PurifyApp.sScheduler)
                    .subscribe();
        }
    }
    /**
     * Leaves the bootloader for the application, and re-arms the status poll at the normal period
     * so polling resumes after the reset.
     */
    public void switchToAppState(){
        Logger.LogMsg("STM: RESET TO APP");
        getUpdateStatusHandler(STATUS_UPDATE_TIMER);
        sendCommand(RegisterConstants.COM_OUT_AP_CMD_RESET, null, true);
    }
    /**
     * Reboots into the bootloader with priority, and delays the first status poll to
     * STATUS_UPDATE_TIMER_IN_BOOT to leave time for the restart.
     */
    public void switchToBootloader() {
        Logger.LogMsg("STM: RESET TO BOOT");
        getUpdateStatusHandler(STATUS_UPDATE_TIMER_IN_BOOT);
        sendCommand(RegisterConstants.COM_OUT_AP_CMD_RESET_TO_LOADER, null, true);
    }
    /**
     * Last motor speed sent, or read back from REG_MOTOR_SPEED.
     */
    public static byte sCurrentSpeed;
    /**
     * Assigned only in changeLightVersionModeLed, so on boards that are not the light version it
     * stays UNDEFINED and the same-mode skip in setMotorSpeed does not apply. setColor's off check
     * reads it too.
     */
    private ModeRequest.Mode mCurrentMode = ModeRequest.Mode.UNDEFINED;

    /**
     * Posts OffEvent at once, then writes the speed only when the board is connected, runs the
     * application, and the speed or mode has changed. OFF records the time in sLastTimeOffSet and
     * keeps the given speed; other modes raise speeds below 1 to 1, so speed 0 is sent only with
     * OFF.
     */
    public void setMotorSpeed(byte speed, ModeRequest.Mode mode) {
        EventBus.getDefault().post(new OffEvent(mode == ModeRequest.Mode.OFF));
        if (mode == ModeRequest.Mode.OFF) {
            sLastTimeOffSet = System.currentTimeMillis();
        } else if (speed < 1) {
            speed = 1;
        }
        if (!mStmConnected) {
            Logger.LogMsg("STM: SET MOTOR SKIPPED NOT CONNECTED");
        } else if (mDeviceInBootloader) {
            Logger.LogMsg("STM: SET MOTOR SKIPPED DEV IN BOOT");
        } else if (sCurrentSpeed==speed&&mCurrentMode==mode) {
            Logger.LogMsg("STM: SET MOTOR SKIPPED SAME MODE");
        } else {
            Logger.LogMsg("STM: SET MOTOR SPEED-" + speed + " MODE-" + mode);
            // Light-version boards show the mode through their own LED registers. Every board also
            // sets the LED ring override: 1 for OFF, 0 otherwise.
            if (sLightVersionState) {
                changeLightVersionModeLed(mode);
            }
            if (mode == ModeRequest.Mode.OFF) {
                setLedOff(true);
            } else {
                setLedOff(false);
            }
            // The new speed is posted as sticky on mCashBus and on EventBus before the register
            // write is queued.
            sCurrentSpeed=speed;
            MotorSpeed speedModel=new MotorSpeed(sCurrentSpeed);
            PurifyApp.mCashBus.postSticky(speedModel);
            EventBus.getDefault().post(speedModel);
            sendRegister(RegisterConstants.REG_MOTOR_SPEED, speed);
        }
    }
    /**
     * Sets the lite LED state for the mode and records the mode in mCurrentMode. MANUAL writes the
     * manual state only when entering MANUAL, then plays the manual pattern on every call; the
     * other cases write their mask, and a mode with no case writes 0.
     */
    private void changeLightVersionModeLed(ModeRequest.Mode mode) {
        byte[] field = new byte[1];
        switch (mode) {
            case OFF:
                field[0] = RegisterConstants.LED_LITE_MASK_1_OFF;
                break;
            case SILENT:
                field[0] = RegisterConstants.LED_LITE_MASK_2_SILENT;
                break;
            case AUTO:
                field[0] = RegisterConstants.LED_LITE_MASK_3_AUTO;
                break;
            case MANUAL:
                if (mCurrentMode != ModeRequest.Mode.MANUAL) {
                    field[0] = RegisterConstants.LED_LITE_MASK_4_MANUAL;
                    sendRegister(RegisterConstants.REG_LED_LITE_STATE, field[0]);
                }
                field[0] = 1;
                sendRegister(RegisterConstants.REG_LED_LITE_PLAY_MANUAL_PATTERN, field[0]);
                mCurrentMode = mode;
                return;
        }
        mCurrentMode = mode;
        sendRegister(RegisterConstants.REG_LED_LITE_STATE, field[0]);
    }

    /**
     * Writes 1 to the ring override register to switch the ring off, and 0 to release it.
     */
    private void setLedOff(boolean off) {
        byte[] field = new byte[1];
        field[0] = 0;
        if (off) {
            field[0] = 1;
        }
        sendRegister(RegisterConstants.REG_LED_RING_OVERRIDE_OFF, field[0]);
    }

    private short mCurrentDimmingTime;

    /**
     * Stores the dimming value and posts it before the write; the handshake sends 0.
     */
    public void setMotorDimming(short time) {
        mCurrentDimmingTime=time;
        EventBus.getDefault().post(new MotorDimming(mCurrentDimmingTime));
        sendRegister(RegisterConstants.REG_MOTOR_DIMMING, time);
    }

    /**
     * Any requested rate is replaced by 1000, and that value is both posted and sent;
     * setTempHumUpdateRate does the same.
     */
    public void setVocUpdateRate(short value) {
        if (value != 1000) {
            value = 1000;
        }
        EventBus.getDefault().post(new VocUpdateValue(value));
        sendRegister(RegisterConstants.REG_VOC_UPDATE_RATE, value);
    }

    public void setTempHumUpdateRate(short value) {
        if (value != 1000) {
            value = 1000;
        }
        EventBus.getDefault().post(new TempHumUpdateValue(value));
        sendRegister(RegisterConstants.REG_T_H_UPDATE_RATE, value);
    }



    /**
     * Accepts 0 to 8 and maps each value to its frequency constant before sending. Anything else
     * posts the current value again and sends nothing.
     */
    public void setMotorFrequency(byte freq) {
        if (freq > 8 || freq < 0) {
            EventBus.getDefault().post(new MotorFrequency(mCurrentFrequency));
        } else {
            switch (freq) {
                case 0:
                    freq = RegisterConstants.MOTOR_FREQ_NONE;
                    break;
                case 1:
                    freq = RegisterConstants.MOTOR_FREQ_1_875K;
                    break;
                case 2:
                    freq = RegisterConstants.MOTOR_FREQ_3_75K;
                    break;
                case 3:
                    freq = RegisterConstants.MOTOR_FREQ_7_5K;
                    break;
                case 4:
                    freq = RegisterConstants.MOTOR_FREQ_15K;
                    break;
                case 5:
                    freq = RegisterConstants.MOTOR_FREQ_30K;
                    break;
                case 6:
                    freq = RegisterConstants.MOTOR_FREQ_60K;
                    break;
                case 7:
                    freq = RegisterConstants.MOTOR_FREQ_120K;
                    break;
                case 8:
                    freq = RegisterConstants.MOTOR_FREQ_240K;
                    break;
            }
            mCurrentFrequency=freq;
            EventBus.getDefault().post(new MotorFrequency(mCurrentFrequency));
            sendRegister(RegisterConstants.REG_MOTOR_FREQ, freq);
        }
    }

    /**
     * Sends a four-byte big-endian value after the register byte; for example, 1000 gives 00 00 03
     * E8.
     */
    protected void sendRegister (final byte reg, final int data){
        if (!mDeviceInBootloader) {
            final byte dataField[] = {reg, (byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) (data)};
            sendCommand(RegisterConstants.COM_OUT_AP_CMD_SET_REG, dataField, false);
        }
    }
    /**
     * colorArray is reused; a copy is queued, as with registerArray. data must be at most 4
     * bytes.
     */
    public void sendColorRegister(byte reg, byte[] data){
        if (!mDeviceInBootloader) {
            colorArray[0] = reg;
            System.arraycopy(data, 0, colorArray, 1, data.length);
            sendCommand(RegisterConstants.COM_OUT_AP_CMD_SET_REG, colorArray.clone(), false);
        }
    }
    /**
     * True for 0 and for 1, 3, 7, 15, 31, 63 and 127, the values of the form 2^n - 1 up to 127.
     */
    protected boolean isValidFrquency(byte freq){
        return freq==0||freq==1||freq==3||freq==7||freq==15||freq==31||freq==63||freq==127;
    }
    /**
     * Sends a two-byte big-endian value. Example: setVocUpdateRate sends register 16 with 03 E8.
     * registerArray is reused by every call, so a copy is passed on: the frame is built later on
     * singleBackgroundThread.
     */
    protected void sendRegister(byte reg, short data){
        if (!mDeviceInBootloader) {
            registerArray[0] = reg;
            registerArray[1] = (byte) (data >> 8);
            registerArray[2] = (byte) (data);
            sendCommand(RegisterConstants.COM_OUT_AP_CMD_SET_REG, registerArray.clone(), false);
        }
    }

    /**
     * Full read of the application registers, sent during the handshake, with nothing sent in the
     * bootloader. Each read is a separate frame through the queue.
     */
    public void getStatus() {
        if (!mDeviceInBootloader) {
            getMotorSpeed();
            getMotorDimming();
            getMotorFrequency();
            getMotorRpm();
            getDustValue();
            getCo2Value();
            getCoValue();
            getVocSensorStatus();
            getCO2SensorStatus();
            getCOSensorStatus();
            getVocValue();
            getTempValue();
            getHumValue();
            getLightValue();
            getDeviceStats();
        }
    }

    /**
     * Periodic subset used by statusRunnable; it leaves out motor dimming and frequency, which
     * getStatus reads.
     */
    public void getUpdateStatus() {
        if (!mDeviceInBootloader) {
            getMotorSpeed();
            getMotorRpm();
            getDustValue();
            getCo2Value();
            getCoValue();
            getTempValue();
            getHumValue();
            getVocSensorStatus();
            getCO2SensorStatus();
            getCOSensorStatus();
            getVocValue();
            getLightValue();
            getDeviceStats();
        }
    }
    protected void getButtonStatus(){
        getRegister(RegisterConstants.REG_BUTTON_STATE);
    }
    /**
     * Sent with priority, so uptime goes ahead of the poll's other reads.
     */
    protected void getUptime() {
        getRegister(RegisterConstants.REG_UPTIME,true);
    }

    /**
     * The same frame that getRegister would build, written out here at normal priority.
     */
    protected void getProximity() {
        byte[] field = {RegisterConstants.REG_PROXIMITY_STATE};
        sendCommand(RegisterConstants.COM_OUT_AP_CMD_GET_REG, field, false);
    }

    public void getDustValue() {
        getRegister(RegisterConstants.REG_DUST_VALUE);
    }
    public void getVocValue() {
        getRegister(RegisterConstants.REG_VOC_1_VALUE);
    }
    public void getCoValue() { getRegister(RegisterConstants.REG_CO_VALUE); }
    public void getCoSensorStatus() {
        getRegister(RegisterConstants.REG_CO_STATUS);
    }
    public void getVocSensorStatus() {
        getRegister(RegisterConstants.REG_VOC_STATUS);
    }
    public void getCO2SensorStatus() {
        getRegister(RegisterConstants.REG_CO2_STATUS);
    }
    public void getCOSensorStatus() {
        getRegister(RegisterConstants.REG_CO_STATUS);
    }
    public void getCo2Value2() {
        getRegister(RegisterConstants.REG_CO2_2_VALUE);
    }
    public void getVocValue2() {
        getRegister(RegisterConstants.REG_VOC_2_VALUE);
    }
    public void getCo2Value3() {
        getRegister(RegisterConstants.REG_CO2_3_VALUE);
    }
    public void getVocValue3() {
        getRegister(RegisterConstants.REG_VOC_3_VALUE);
    }
    public void getCo2Value() {
        getRegister(RegisterConstants.REG_CO2_1_VALUE);
    }
    public void getTempValue() {
        getRegister(RegisterConstants.REG_TEMPERATURE_VALUE);
    }
    public void getHumValue() {
        getRegister(RegisterConstants.REG_HUMIDITY_VALUE);
    }
    public void getLightValue() {
        getRegister(RegisterConstants.REG_LUX_VALUE);
    }
    public void getHumTempUpdateRate() {
        getRegister(RegisterConstants.REG_T_H_UPDATE_RATE);
    }
    public void getDustUpdateValue() {
        getRegister(RegisterConstants.REG_DUST_UPDATE_RATE);
    }
    /**
     * Any requested rate is replaced by 100.
     */
    public void setDustUpdateValue(short val) {
        if (val != 100) {
            val = 100;
        }
        EventBus.getDefault().post(new DustUpdateValue(val));
        sendRegister(RegisterConstants.REG_DUST_UPDATE_RATE, val);
    }
    public void getMotorSpeed() {
        getRegister(RegisterConstants.REG_MOTOR_SPEED);
    }
    public void getMotorDimming() {
        getRegister(RegisterConstants.REG_MOTOR_DIMMING);
    }
    public void getMotorFrequency() {
        getRegister(RegisterConstants.REG_MOTOR_FREQ);
    }
    public void getMotorRpm() {
        getRegister(RegisterConstants.REG_MOTOR_RPM);
    }

    /**
     * Re-arms statusRunnable to run once after time; from then on it reposts itself every
     * STATUS_UPDATE_TIMER.
     */
    protected void getUpdateStatusHandler(long time) {
        statusHandler.removeCallbacksAndMessages(null);
        statusHandler.postDelayed(statusRunnable, time);
    }
    /**
     * Posts the analytics object as JSON, but only when the object exists and no earlier post has
     * succeeded; a failure clears the flag so the next call tries again.
     */
    public void sendGrafanaInfo(){
        if (sGrafanaInfo!=null&&!sGrafanaSent) {
            String URL = "https://fw-update.example/api/firmware/YOUR_APP_ID/analytics";
            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String json = PurifyApp.gson.toJson(sGrafanaInfo);

            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder()
                    .url(URL)
                    .post(body)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            UsbCommandFacade.sGrafanaSent = false;
                            Logger.LogMsg("GRAFANA SEND FAILED-" + e.getMessage());
                            Crashlytics.logException(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Any HTTP response counts as sent, whatever its status code; the body
                            // is closed to release the connection.
                            UsbCommandFacade.sGrafanaSent = true;
                            if (response != null && response.body() != null) {
                                response.body().close();
                            }
                        }
                    }
            );
        }
    }
    /**
     * One-byte register write. The bootloader check runs at call time, while the frame is queued
     * from a further task on singleBackgroundThread, so it lands behind tasks already submitted.
     */
    public void sendRegister(final byte reg, final byte data) {
        if (!mDeviceInBootloader) {
            Observable.fromCallable(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            byte[] dataField = {reg, data};
                            sendCommand(RegisterConstants.COM_OUT_AP_CMD_SET_REG, dataField, false);
                            return null;
                        }
                    }
            )
                    .subscribeOn(Schedulers.from(singleBackgroundThread))
                    .subscribe();
        }
    }

    protected void getRegister(byte reg) {
        getRegister(reg,false);
    }

    /**
     * The payload is the register number alone; the reply comes back as REG_RESPONSE and is
     * decoded in onRegisterResponse.
     */
    protected void getRegister(byte reg, boolean priority) {
        byte[] data = {reg};
        sendCommand(RegisterConstants.COM_OUT_AP_CMD_GET_REG, data,priority);
    }

    /**
     * The REG_STATUS reply goes to checkRegStatus and, when non-zero, to onIRQRegister.
     */
    public void getRegisterStatus() {
        if (!mDeviceInBootloader) {
            getRegister(RegisterConstants.REG_STATUS);
        }
    }

    protected void getErrorCode() {
        getRegister(RegisterConstants.REG_ERROR_CODE);
    }

    /**
     * Starts an update in the bootloader. It shows the updating UI, lengthens the flow watchdog
     * for the erase, marks erase and update active, and sends APP_FORMAT. The ACK that ends the
     * erase also triggers the first block write in onBootLoaderResponse.
     */
    public void formatApp() {
        Logger.LogMsg("STM: ERASE");
        EventBus.getDefault().post(new BoardUpdating(true).setMsg(mContext.getString(R.string.driver_update)));
        saveStmInfo(FORMAT_START);
        restartFlowRunner(LONG_FLOW_RUNNER);
        updateProcessActive = true;
        eraseActive = true;
        sendCommand(RegisterConstants.COM_OUT_BL_CMD_APP_FORMAT, null, false);
    }

    /**
     * Statistics counters read by getDeviceStats and logged by TimeRunnable.
     */
    public static int sCurrentFilterUptime;
    public static int sCurrentGlobalUptime;
    public static int sCurrentM3Counter;
    public static int sCurrentUgCounter;

    public void resetFactoryStatistics() {
        sendCommand(RegisterConstants.COM_IN_AP_CMD_FACTORY_RESET_STATISTICS, null, false);
    }
    /**
     * Zeroes the local filter time at once; the board's value comes back on the next statistics
     * poll.
     */
    public void resetFilter() {
        sCurrentFilterUptime=0;
        sendCommand(RegisterConstants.COM_IN_AP_CMD_RESET_FILTER_STATISTICS, null, false);
    }
    public void resetSettings() {
        sendCommand(RegisterConstants.COM_IN_AP_CMD_RESET_SETTINGS, null, false);
    }

    public void getWorkingTime() {
        getRegister(RegisterConstants.REG_WORKING_TIME);
    }
    public void getFilterTime() {
        getRegister(RegisterConstants.REG_FILTER_TIME);
    }
    public void getFilteredAirInM3() {
        getRegister(RegisterConstants.REG_AIR_FILTERED_M3);
    }
    public void getCapturedDustUg() {
        getRegister(RegisterConstants.REG_DUST_CAPTURED_UG);
    }

    /**
     * Same as resetFactoryStatistics.
     */
    public void resetDevice(){
        resetFactoryStatistics();
    }

    public void getDeviceStats(){
        getWorkingTime();
        getFilterTime();
        getFilteredAirInM3();
        getCapturedDustUg();
    }

    /**
     * The update flags are cleared before END_UPDATE is sent, so later ACKs no longer request
     * blocks.
     */
    public void endBootLoaderUpdate() {
        Logger.LogMsg("STM: SEND UPDATE COMPLETE");
        updateProcessActive = false;
        eraseActive = false;
        sendCommand(RegisterConstants.COM_OUT_BL_CMD_END_UPDATE, null, false);
    }

    /**
     * dataLen bytes of updateV become the payload; a 48-byte block makes a 55-byte frame.
     */
    public void bootLoaderSetUpdateHex(byte[] updateV, int dataLen) {
        sendCommand(RegisterConstants.COM_OUT_BL_CMD_APP_WRITE, updateV,dataLen, false);
    }

    // CRC-CCITT over the first size bytes, initial value 0xFFFF
    protected int calculateCrcCcitt(byte[] buffer, int size) {
        // Size 0 returns the initial 0xFFFF. Each step swaps the bytes of the running value and
        // folds in one data byte with shifts and XORs, without a lookup table.
        int w = 0xffff;
        for (int j = 0; j < size; j++) {
            w = (w >>> 8 | w << 8) & 0xffff;
            w ^= buffer[j] & 0xff;
            w ^= (w & 0xff) >> 4;
            w ^= ((w << 12) & 0xffff);
            w ^= ((w & 0xff) << 5) & 0xffff;
        }
        // The mask keeps the result at 16 bits; callers split it low byte first.
        w &= 0xffff;
        return w;
    }

    /**
     * Dispatches one checked frame. Flow and IRQ commands update the link state, and a version
     * reply sets the board state and may start an update. Other commands go to the bootloader
     * handler while in the bootloader, and to the register decoder in the application.
     */
    protected void onValidPacket(byte cmd, byte[] conent) {
        // Only application traffic counts as liveness here; in the bootloader,
        // onBootLoaderResponse sets mIsUp on PONG or ACK.
        if(!mDeviceInBootloader) {
            mIsUp = true;
        }
        if (cmd == RegisterConstants.COM_IN_AP_CMD_FLOW_RELEASE) {
            onFlow();
        } else if (cmd == RegisterConstants.COM_IN_AP_CMD_FLOW_ASSERT) {
            onFlowBusy();
        } else if (cmd == RegisterConstants.COM_IN_AP_CMD_IRQ_ASSERT) {
            onIRQ();
        } else if (cmd == RegisterConstants.COM_IN_AP_CMD_IRQ_RELEASE) {
            onIRQRelease();
        } else if (cmd == RegisterConstants.COM_IN_AP_CMD_VERSION) {
            // Any version reply marks the board connected.
            mStmConnected=true;
            sProductId = conent[0];
            byte productType;
            // Parsing, analytics and DeviceInfo run only when the payload differs from the last
            // processed one.
            if (!Arrays.equals(conent, mFullVersion)) {
                WifiManager mWifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // WifiInfo holds the first octet in the lowest byte of the int, so the dotted text
                // is built from the low byte up.
                int ip = mWifiManager.getConnectionInfo().getIpAddress();
                String wifiIp = ((ip & 0xFF) + "." +
                        ((ip >> 8) & 0xFF) + "." +
                        ((ip >> 16) & 0xFF) + "." +
                        ((ip >> 24) & 0xFF));
                try {
                    productType = conent[1];
                    // Application and test payloads: byte 2 is the hardware version, bytes 3 and 4
                    // the firmware major and minor, and bytes 5 to 9 the co* fields. A shorter
                    // payload ends the field parsing at the array-index exception below.
                    if (productType == RegisterConstants.APP_STATE || productType == RegisterConstants.TEST_STATE) {
                        stmHwv = conent[2];
                        stmFwMajor = conent[3];
                        stmFwMinor = conent[4];
                        coHwConf = conent[5];
                        coPcbVers = conent[6];
                        coFwMajor = conent[7];
                        coFwMinor = conent[8];
                        coCalib = conent[9];
                        if (productType==RegisterConstants.APP_STATE) {
                            Logger.LogMsg("STM: APP STATE VERSION HWv-" + stmHwv + " FWv-" + stmFwMajor + "." + stmFwMinor);
                        } else if (productType==RegisterConstants.TEST_STATE) {
                            Logger.LogMsg("STM: TEST STATE VERSION HWv-" + stmHwv + " FWv-" + stmFwMajor + "." + stmFwMinor);
                        }
                    } else if (productType == RegisterConstants.BOOTLOADER_STATE) {
                        // Bootloader payload: bytes 3 to 5 hold the hardware and firmware
                        // versions, and byte 6 holds the image state that checkBootLoaderState
                        // reads later.
                        stmHwv = conent[3];
                        stmFwMajor = conent[4];
                        stmFwMinor = conent[5];
                        coPcbVers = 0;
                        coFwMajor = 0;
                        coFwMinor = 0;
                        coCalib = 0;
                        Logger.LogMsg("STM: BOOTLOADER STATE VERSION HWv-" + stmHwv + " FWv-" + stmFwMajor + "." + stmFwMinor);
                    }
                    sLightVersionState = coHwConf == 0x0D;
                    // Only the application image posts StartMainUI here; the later state check
                    // posts it again when no update is due.
                    if (productType==RegisterConstants.APP_STATE) {
                        EventBus.getDefault().postSticky(new StartMainUI(sLightVersionState));
                    }
                    sVersion="APP_VERSION:"+stmHwv+":"+stmFwMajor+"."+stmFwMinor+":"+
                            coHwConf+":"+coPcbVers+":"+coFwMajor+"."+coFwMinor+":"+coCalib;

                    saveStmInfo(sVersion);
                    // Stored only after parsing succeeds, so a payload that threw is processed
                    // again when it next arrives.
                    mFullVersion = conent.clone();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                // Crash-report keys and the analytics object are filled once per facade, and again
                // after updateToUpdateHex clears the flag.
                if (!mAnalyticsDataSet) {
                    String androidMac = mWifiManager.getConnectionInfo().getMacAddress();
                    String stmVersion = String.valueOf(stmFwMajor) + "." + String.valueOf(stmFwMinor);
                    Crashlytics.setString("WiFi MAC", androidMac);
                    Crashlytics.setString("IP", wifiIp);
                    Crashlytics.setString("Name", PurifyApp.getName());
                    Crashlytics.setString("BT", PurifyApp.getFullBtMac());
                    Crashlytics.setString("Android HWv", getAndroidHardware());
                    Crashlytics.setInt("STM HWv", stmHwv);
                    Crashlytics.setInt("coHwConf", coHwConf);
                    Crashlytics.setInt("coPcbVers", coPcbVers);
                    Crashlytics.setInt("coFwMajor", coFwMajor);
                    Crashlytics.setInt("coFwMinor", coFwMinor);
                    Crashlytics.setInt("coCalib", coCalib);
                    Crashlytics.setString("STM SWv", stmVersion);
                    Crashlytics.setString("Incremental", PurifyApp.getSystemId());
                    sGrafanaInfo = new GrafanaAnalyticsObject(androidMac, PurifyApp.getUUID(), PurifyApp.getFullBtMac(),
                            getAndroidHardware(), stmHwv, coHwConf, coPcbVers, coFwMajor, coFwMinor, coCalib, stmVersion, PurifyApp.getSystemId());
                    mAnalyticsDataSet = true;
                    sendGrafanaInfo();
                }
                android.content.pm.PackageManager manager = getContext().getPackageManager();
                String androidAppName = null;
                try {
                    PackageInfo info = manager.getPackageInfo(
                            getContext().getPackageName(), 0);
                    androidAppName = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The device record is rebuilt from the current fields, with -1 as its last
                // argument, and handed to PurifyApp.replace.
                mDeviceInfo= new DeviceInfo(
                        mWifiManager.getConnectionInfo().getMacAddress(),
                        PurifyApp.getName(),
                        PurifyApp.getFullBtMac(),
                        stmHwv,
                        stmFwMajor,
                        stmFwMinor,
                        coHwConf,
                        coPcbVers,
                        coFwMajor,
                        coFwMinor,
                        coCalib,
                        androidAppName,
                        PurifyApp.getSystemId(),
                        -1
                );
                ((PurifyApp)PurifyApp.getContext()).replace(mDeviceInfo);

            }
            // From here on, every version reply is handled, whether repeated or not.
            productType = conent[1];
            // softwareVersion takes the product id and bytes 3 and 4, the same bytes that
            // stmFwMajor and stmFwMinor come from for these images.
            if (productType == RegisterConstants.APP_STATE || productType == RegisterConstants.TEST_STATE) {
                softwareVersion[0]=sProductId;
                softwareVersion[1]=conent[3];
                softwareVersion[2]=conent[4];
            }
            // State changes and update decisions apply only to the two PURIFI_1 product ids.
            if (sProductId == RegisterConstants.PURIFI_1_ID||sProductId==RegisterConstants.PURIFI_1_ID_SAFE_MODE) {
                if (productType == RegisterConstants.BOOTLOADER_STATE) {
                    mDeviceState = 0;
                    saveStmInfo(BOOTLOADER_CONNECTED);
                    // Commands queued for the application are dropped when the board switches into
                    // the bootloader.
                    if (!mDeviceInBootloader) {
                        commandStack.clear();
                    }
                    // A fresh bootloader connection cancels any pending return to the application.
                    mReadyToSwitchToAppState =false;
                    mDeviceInBootloader = true;
                    Logger.LogMsg("STM: BOOT UPDATE HX-" + PurifyApp.mHexValueVersion[0] + "." + PurifyApp.mHexValueVersion[1] + "." + PurifyApp.mHexValueVersion[2] +
                            " RD-" + softwareVersion[0] + "." + softwareVersion[1] + "." + softwareVersion[2]);
                    // The image state decides between jumping to the application, waiting, and
                    // starting an update.
                    byte ecode = conent[6];
                    checkBootLoaderState(ecode);
                } else if (productType == RegisterConstants.APP_STATE) {
                    // Switching from the bootloader to the application resets the LED pattern
                    // once, after the flag is cleared so that the register write is not refused.
                    mDeviceState = 1;
                    saveStmInfo(APPLICATION_CONNECTED);
                    Logger.LogMsg("STM: APP UPDATE CHECK HX-" + PurifyApp.mHexValueVersion[0] + "." + PurifyApp.mHexValueVersion[1] + "." + PurifyApp.mHexValueVersion[2] +
                            " RD-" + softwareVersion[0] + "." + softwareVersion[1] + "." + softwareVersion[2]);
                    // Runs only on the change from bootloader to application, after the flag is
                    // cleared so that the register write is not refused. The flag is cleared before
                    // an update starts: the hex file's end, on another thread, reads it to decide
                    // whether the board must first be sent to the bootloader.
                    if (mDeviceInBootloader) {
                        mDeviceInBootloader=false;
                        setLedMain();
                    }
                    mDeviceInBootloader=false;
                    // An update is requested when the running version differs from the bundled
                    // one. Example: a bundled {p, 2, 3} matches product p running firmware 2.3,
                    // and the main UI starts; firmware 2.2 requests the update.
                    if (!Arrays.equals(PurifyApp.mHexValueVersion, softwareVersion) &&!boardUpdateCalled) {
                        Logger.LogMsg("STM: APP NEED UPDATE");
                        Log.e("","Update Called");
                        updateToUpdateHex();
                        EventBus.getDefault().post(new StmCheckIfUpdateNeeded(true));
                    } else {
                        if (boardUpdateCalled){
                            Logger.LogMsg("STM: APP UPDATE ALREADY CALLED");
                        }
                        else {
                            Logger.LogMsg("STM: APP DO NOT NEED UPDATE");
                        }
                        // coHwConf is refreshed from this reply even when the full parse was
                        // skipped, so the light-version flag follows the current board.
                        coHwConf = conent[5];
                        sLightVersionState = coHwConf == 0x0D;
                        EventBus.getDefault().postSticky(new StartMainUI(sLightVersionState));

                    }
                } else if (productType == RegisterConstants.TEST_STATE) {
                    // A test image always requests the update; updateToUpdateHex ignores the
                    // request if one is already underway.
                    mDeviceState = 2;
                    saveStmInfo(TEST_CONNECTED);
                    mDeviceInBootloader = false;
                    EventBus.getDefault().post(new StmCheckIfUpdateNeeded(true));
                    updateToUpdateHex();
                }

            }
        } else if (cmd==RegisterConstants.COM_IN_AP_CMD_SEND_STRING){
            // ignored
        }else if (mDeviceInBootloader) {
            // While in the bootloader, every other command goes to the bootloader handler,
            // register replies included.
            onBootLoaderResponse(cmd, conent,conent.length);
        } else if (cmd == RegisterConstants.COM_IN_AP_CMD_REG_RESPONSE) {
            // An empty register reply is ignored, and a reply holding only the register number
            // passes null data, which onRegisterResponse ignores.
            if (conent.length==0){

            }
            else if (conent.length==1){
                onRegisterResponse(conent[0], null, conent.length - 1);
            }
            else {
                byte[] data = new byte[conent.length - 1];
                System.arraycopy(conent, 1, data, 0, conent.length - 1);
                // The payload carries one spare byte at its end, so length is the count of value
                // bytes. Example: a 10-byte frame gives the payload {reg, hi, lo, spare}, then
                // data {hi, lo, spare} and length 2.
                onRegisterResponse(conent[0], data, data.length - 1);
            }
        } else if (cmd == 8) {
            // Command 8 is forwarded through EventBus as a RebootRequest with sq -1.
            RebootRequest request = new RebootRequest();
            request.setSq(-1);
            EventBus.getDefault().post(request);
        }
    }
    private DeviceInfo mDeviceInfo;

    /**
     * Reads a system property, returning "..." when it is unset.
     */
    protected String getAndroidHardware() {
        return android.os.SystemProperties.get("ro.ubnt.hardware.id", "...");
    }

    /**
     * Counts bootloader reports of a bad or missing image; once it passes 10, the update flag is
     * dropped and counting restarts.
     */
    private int restartUpdate;
    private static final String appStatusNone = "App Status: NONE";
    private static final String appStatusError = "App Status: ERROR";
    private static final String appStatusReady = "App Status: READY";
    private static final String appStatusRecovery = "App Status: RECOVERY";
    private static final String appStatusUnknown = "App Status: Unknown";
    private static final String virtualReadError = "Virtual Read Error";
    private static final String BL_WRITE_START = "BL:FW_WRITE_START";
    private static final String FORMAT_START = "BL:FORMAT_START";
    private static final String FORMAT_DONE = "BL:FORMAT_DONE";
    private static final String SYNCE = "SYNCE:";
    private static final String ERROR = "ERROR";

    /**
     * Acts on the image state byte from a bootloader version reply. 0, logged as ready, jumps to
     * the application unless an update is pending, and -86, logged as recovery, flashes the
     * factory hex. -1, 0x0F and unknown values request the normal update.
     */
    protected void checkBootLoaderState(byte ecode) {
        if (ecode == -1) {
            restartUpdate++;
            saveStmInfo(appStatusNone);
            Logger.LogMsg("STM: BOOT FW STATE NONE");
        } else if (ecode == 0x0F) {
            restartUpdate++;
            saveStmInfo(appStatusError);
            Logger.LogMsg("STM: BOOT FW STATE ERROR");
        } else if (ecode == 0) {
            // With an update pending, the erase is started by the parser's end of file or by the
            // first PONG, so nothing more happens here.
            saveStmInfo(appStatusReady);
            if (!boardUpdateCalled) {
                Logger.LogMsg("STM: BOOT FW STATE READY JUMP TO APP");
                switchToAppState();
                return;
            } else {
                Logger.LogMsg("STM: BOOT FW STATE READY BEGIN UPDATE");
                return;
            }
        } else if (ecode == -86) {
            Logger.LogMsg("STM: BOOT FW STATE RECOVERY");
            restartUpdate++;
            saveStmInfo(appStatusRecovery);
            updateToFactoryHex();
            return;
        } else {
            Logger.LogMsg("STM: BOOT FW STATE UNKNOWN");
            saveStmInfo(appStatusUnknown);
        }

        // After more than 10 bad reports, updateProcessActive is cleared so resetToBootAndUpdate
        // accepts a file again; boardUpdateCalled still decides whether updateToUpdateHex does
        // anything.
        if (restartUpdate > 10) {
            restartUpdate = 0;
            updateProcessActive = false;
        }
        updateToUpdateHex();
    }

    /**
     * Set once the last block has been acknowledged; the next ACK then resets the board into the
     * application.
     */
    private boolean mReadyToSwitchToAppState;

    /**
     * Synchronized, so bootloader replies are handled one at a time. PONGs keep the link alive and
     * restart a stalled erase, each ACK ends the erase or a write and sends the next 48-byte
     * block, and ERROR replies are logged.
     */
    protected synchronized void onBootLoaderResponse(final byte command, final byte[] conent,int dataLen) {
        if (command == RegisterConstants.COM_IN_BL_CMD_PONG) {
            mIsUp = true;
            // The first PONG after a switch into the bootloader for an update starts the erase.
            if (mNeedsAppFormat) {
                mNeedsAppFormat = false;
                formatApp();
            } else if (eraseActive) {
                // On the seventh PONG with the erase still unacknowledged, the format command is
                // sent again.
                if (mPongInEraseState > 5) {
                    mPongInEraseState = 0;
                    formatApp();
                } else {
                    mPongInEraseState++;
                }
            }
        } else if (command == RegisterConstants.COM_IN_BL_CMD_ACK) {
            mIsUp = true;
            if (mReadyToSwitchToAppState) {
                mReadyToSwitchToAppState = false;
                switchToAppState();
            } else {
                if (eraseActive) {
                    Logger.LogMsg("STM: ERASE COMPLETE");
                    saveStmInfo(FORMAT_DONE);
                    eraseActive = false;
                }
                if (updateProcessActive) {
                    restartFlowRunner(LONG_FLOW_RUNNER);
                    // Requests the next block of at most 48 bytes, which fits the 64-byte frame
                    // together with the 7 framing bytes.
                    byte length = 48;
                    HexDecode.DataObject resultObject=HexDecode.getDataPack(length);
                    final byte write_length=resultObject.getDataPack();
                    final byte[] write_data=resultObject.getProgramData();
                    // A block size of 0 means HexDecode had nothing to give, and the update stops.
                    if (write_length==0) {
                        saveStmInfo(virtualReadError);
                        eraseActive=false;
                        updateProcessActive=false;
                    }
                    else
                    if (write_length==-1) {
                        // -1 marks the end of the file: the UI is told of success, END_UPDATE is
                        // sent, and the next ACK leads back to the application.
                        Logger.LogMsg("STM: HEX END REACHED");
                        updateProcessActive = false;
                        EventBus.getDefault().post(new StmCheckIfUpdateNeeded(false));
                        EventBus.getDefault().post(new BoardUpdating(false).setSuccess(true));
                        endBootLoaderUpdate();
                        saveStmInfo(BL_WRITE_END);
                        mReadyToSwitchToAppState = true;
                        boardUpdateCalled = false;
                        HexDecode.hexReset();
                        restartFlowRunner(FLOW_UPDATER_TIME);
                    } else {
                        bootLoaderSetUpdateHex(write_data,write_length);
                    }
                }
                else {
                    // An ACK while no update is running is reported to the UI as a failure.
                    EventBus.getDefault().post(new BoardUpdating(false).setSuccess(false));
                    saveStmInfo("Loader Terminated");
                    HexDecode.hexReset();
                }
            }
        } else if (command == RegisterConstants.COM_IN_BL_CMD_ERROR) {
            // Bootloader errors restore the short flow watchdog.
            restartFlowRunner(FLOW_UPDATER_TIME);
            printBootloaderError(conent[0]);
        }
    }

    /**
     * Write errors report a failed update to the UI. Link errors clear mStmConnected, which stops
     * the bootloader ping until the next version reply.
     */
    protected void printBootloaderError(byte ecode) {
        if (ecode==RegisterConstants.ERROR_BL_WR_DATA_ALIGNMENT) {
            EventBus.getDefault().post(new BoardUpdating(false).setSuccess(false));
            saveStmInfo("BL_ERROR:WR_DATA_ALIGNMENT");
            Logger.LogMsg("BL_ERROR:WR_DATA_ALIGNMENT");
        } else if (ecode==RegisterConstants.ERROR_BL_WR_ADDRESS_TOO_HIGH) {
            EventBus.getDefault().post(new BoardUpdating(false).setSuccess(false));
            saveStmInfo("BL_ERROR:WR_ADDRESS_TOO HIGH");
            Logger.LogMsg("BL_ERROR:WR_ADDRESS_TOO HIGH");
        } else if (ecode==RegisterConstants.ERROR_BL_WR_ADDRESS_TOO_LOW) {
            EventBus.getDefault().post(new BoardUpdating(false).setSuccess(false));
            saveStmInfo("BL_ERROR:WR_ADDRESS_TOO LOW");
            Logger.LogMsg("BL_ERROR:WR_ADDRESS_TOO LOW");
        } else if (ecode==RegisterConstants.ERROR_BL_WR_OPERATION_FAIL) {
            EventBus.getDefault().post(new BoardUpdating(false).setSuccess(false));
            saveStmInfo("BL_ERROR:WR_OPERATION_FAIL");
            Logger.LogMsg("BL_ERROR:WR_OPERATION_FAIL");
        } else if (ecode==RegisterConstants.ERROR_BL_WR_WRONG_DATA) {
            EventBus.getDefault().post(new BoardUpdating(false).setSuccess(false));
            saveStmInfo("BL_ERROR:WR_WRONG_DATA");
            Logger.LogMsg("BL_ERROR:WR_WRONG_DATA");
        } else if (ecode==RegisterConstants.ERROR_BL_ERASE_OPERATION_FAIL) {
            saveStmInfo("BL_ERASE_OPERATION_FAIL");
            Logger.LogMsg("BL_ERASE_OPERATION_FAIL");
        } else if (ecode==RegisterConstants.ERROR_BL_UART_RX_PACKET) {
            saveStmInfo("BL_UART_RX_PACKET");
            Logger.LogMsg("BL_UART_RX_PACKET");
            mStmConnected=false;
        } else if (ecode==RegisterConstants.ERROR_BL_UART_RX_TIMEOUT) {
            saveStmInfo("BL_UART_RX_TIMEOUT");
            Logger.LogMsg("BL_UART_RX_TIMEOUT");
            mStmConnected=false;
        } else if (ecode==RegisterConstants.ERROR_BL_CMD_UNKNOWN_COMMAND) {
            saveStmInfo("BL_UNKNOWN_COMMAND");
            Logger.LogMsg("BL_UNKNOWN_COMMAND");
            mStmConnected=false;
        } else if (ecode==RegisterConstants.ERROR_BL_CMD_RX_MFC_MISMATCH) {
            saveStmInfo("BL_RX_MFC_MISMATCH");
            Logger.LogMsg("BL_RX_MFC_MISMATCH");
            mStmConnected=false;
        } else if (ecode==RegisterConstants.ERROR_BL_EEPROM_ACCSESS) {
            saveStmInfo("BL_EEPROM_ACCSESS");
            Logger.LogMsg("BL_EEPROM_ACCSESS");
        } else if (ecode==RegisterConstants.ERROR_BL_I2C_ACCSESS) {
            saveStmInfo("BL_I2C_ACCSESS");
            Logger.LogMsg("BL_I2C_ACCSESS");
        } else {
            saveStmInfo("BL_UNKNOWN_ECODE");
            Logger.LogMsg("BL_UNKNOWN_ECODE");
        }
    }

    /**
     * IRQ assert reads the status register at once and keeps statusRunnable reading it on each
     * tick.
     */
    public void onIRQ() {
        getRegisterStatus();
        mIrqState.set(true);
    }

    public void onIRQRelease() {
        mIrqState.set(false);
    }

    /**
     * Flow release: the board can take another frame, so the queue head is sent.
     */
    public void onFlow() {
        busyPort.set(false);
        writeFromStack();
    }

    /**
     * The board can also hold the flow on its own; commands then queue until the next release.
     */
    public void onFlowBusy() {
        busyPort.set(true);
    }

    private static final String REG_FILTER_DOOR_STATE = "REG_FILTER_DOOR_STATE";
    private static final String UART_PACKET_OVERRUN = "UART: PACKET OVERRUN";
    private static final String UART_START_CHARACTER = "UART: START CHARACTER";
    private static final String UART_RX_LENGTH_OVERFLOW = "UART: RX LENGHT OVERFLOW";
    private static final String UART_PACKET_VALIDATION = "UART: PACKET VALIDATION";
    private static final String UART_CRC_CHECK = "UART: CRC CHECK";
    private static final String UART_RX_TIMEOUT = "UART: RX TIMEOUT";
    private static final String UART_TX_LENGTH = "UART: TX LENGTH";
    /**
     * Uptime from REG_UPTIME: hours as a 32-bit value, then minutes, seconds and milliseconds.
     */
    public static int sUpTimeHours;
    public static int sUpTimeMinutes;
    public static int sUpTimeSeconds;
    public int upTimeMiliSeconds;

    // Decodes the value of a register read back from the board
    protected void onRegisterResponse(byte reg, byte[] bytes, int length) {
        // Values are big-endian, and each register is decoded only when its byte count matches;
        // other lengths are ignored.
        if (bytes==null){
            return;
        }
        if (reg == RegisterConstants.REG_MOTOR_DIMMING) {
            if (length!=2){
                return;
            }
            sendData(MotorDimming.class, (unsignedToBytes(bytes[0]) << 8) + unsignedToBytes(bytes[1]));
        } else if (reg == RegisterConstants.REG_UPTIME) {
            // Example: 00 00 00 05 1E 0A 01 F4 gives 5 hours, 30 minutes, 10 seconds and 500 ms.
            if (length!=8) {
                return;
            }
            sUpTimeHours = (unsignedToBytes(bytes[0]) << 24) + (unsignedToBytes(bytes[1]) << 16) + (unsignedToBytes(bytes[2]) << 8) + (unsignedToBytes(bytes[3]));
            sUpTimeMinutes = (unsignedToBytes(bytes[4]));
            sUpTimeSeconds = (unsignedToBytes(bytes[5]));
            upTimeMiliSeconds = (unsignedToBytes(bytes[6]) << 8) + (unsignedToBytes(bytes[7]));
        } else if (reg == RegisterConstants.REG_MOTOR_FREQ) {
            if (length!=1) {
                return;
            }
            sendData(MotorFrequency.class, unsignedToBytes(bytes[0]));
        } else if (reg == RegisterConstants.REG_MOTOR_RPM) {
            if (length!=2) {
                return;
            }
            sCurrentMotorRpm=(unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1]));
            sendData(MotorRpm.class, sCurrentMotorRpm);
        }
        else if (reg == RegisterConstants.REG_MOTOR_SPEED) {
            if (length!=1) {
                return;
            }
            // Stored as the board reports it, so setMotorSpeed's same-speed skip compares against
            // the board's value.
            sCurrentSpeed=(byte)unsignedToBytes(bytes[0]);
            sendData(MotorSpeed.class, unsignedToBytes(bytes[0]));
        } else if (reg == RegisterConstants.REG_DUST_VALUE) {
            if (length!=4) {
                return;
            }
            // Four bytes, most significant first, as for the statistics registers below.
            sDustValue = (unsignedToBytes(bytes[0]) << 24) + (unsignedToBytes(bytes[1]) << 16) + (unsignedToBytes(bytes[2]) << 8) + (unsignedToBytes(bytes[3]));
            sendData(DustValue.class, sDustValue);
        } else if (reg == RegisterConstants.REG_DUST_UPDATE_RATE) {
            if (length!=2) {
                return;
            }
            sendData(DustUpdateValue.class, (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1])));
        }
        else if (reg == RegisterConstants.REG_CO2_1_VALUE) {
            if (length!=2) {
                return;
            }
                sCo2Value = (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1]));
                sendData(Co2Value.class, sCo2Value);

        }
        else if (reg == RegisterConstants.REG_VOC_STATUS) {
            if (length!=2) {
                return;
            }
                // The top bit is the warm-up flag and the low 15 bits its timer; for example,
                // 0x8005 gives starting true and timer 5. The CO2 and CO status registers use the
                // same layout.
                int data = (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1]));
                sStartingUpVOC=(data & 0x8000)==0x8000;
                sStartingTimerVOC=(data & 0x7FFF);
        }
        else if (reg == RegisterConstants.REG_CO2_STATUS) {
            if (length!=2) {
                return;
            }
                int data = (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1]));
                sStartingUpCO2=(data & 0x8000)==0x8000;
                sStartingTimerCO2=(data & 0x7FFF);
        }
        else if (reg == RegisterConstants.REG_CO_STATUS) {
            if (length!=2) {
                return;
            }
            int data = (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1]));
            sStartingUpCO=(data & 0x8000)==0x8000;
            sStartingTimerCO=(data & 0x7FFF);
        }
        else if (reg == RegisterConstants.REG_LUX_VALUE) {
            if (length!=2) {
                return;
            }
            sLuxValue = (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1]));
            sendData(Light.class, sLuxValue);
        }
        else if (reg == RegisterConstants.REG_CO_VALUE) {
            if (length!=2) {
                return;
            }
                sCoValue = (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1]));
                sendData(CoValue.class, sCoValue );

        } else if (reg == RegisterConstants.REG_CO2_2_VALUE) {
            if (length!=2) {
                return;
            }
                int data = (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1]));
                sendData(Co2Value2.class, data);
        }  else if (reg == RegisterConstants.REG_CO2_3_VALUE) {
            if (length!=2) {
                return;
            }
                int data = (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1]));
                sendData(Co2Value3.class, data);

        } else if (reg == RegisterConstants.REG_VOC_1_VALUE) {
            if (length!=2) {
                return;
            }
                sVocValue = (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1]));
                sendData(VocValue.class, sVocValue);
        } else if (reg == RegisterConstants.REG_VOC_2_VALUE) {
            if (length!=2) {
                return;
            }
                sendData(VocValue2.class, (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1])));
        } else if (reg == RegisterConstants.REG_VOC_3_VALUE) {
            if (length!=2) {
                return;
            }
                sendData(VocValue3.class, (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1])));
        }
        // A new if-chain starts here, so these registers are tested even after a branch above has
        // run.
        if (reg == RegisterConstants.REG_CO_UPDATE_RATE) {
            if (length!=2){
                return;
            }
            sendData(CoUpdateValue.class, (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1])));
        }
        else if (reg == RegisterConstants.REG_TEMPERATURE_VALUE) {
            if (length!=2) {
                return;
            }
            // The raw value is offset by 4000; for example, 0x1388 (5000) gives 1000.
            sTempValue = (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1])) - 4000;
            sendData(TemperatureValue.class, sTempValue);
        } else if (reg == RegisterConstants.REG_HUMIDITY_VALUE) {
            if (length!=2) {
                return;
            }
            sHumidValue = (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1]));
            sendData(HumidityValue.class, sHumidValue);
        }
        else if (reg == RegisterConstants.REG_T_H_UPDATE_RATE) {
            if (length!=2) {
                return;
            }
            sendData(TempHumUpdateValue.class, (unsignedToBytes(bytes[0]) << 8) + (unsignedToBytes(bytes[1])));
        }
        else if (reg == RegisterConstants.REG_STATUS) {
            // A 32-bit status word. Button and proximity bits are handled first, then a non-zero
            // word is checked for the error bit.
            if (length != 4) {
                return;
            }
                int status = (unsignedToBytes(bytes[0]) << 24) + (unsignedToBytes(bytes[1]) << 16) +
                        (unsignedToBytes(bytes[2]) << 8) + (unsignedToBytes(bytes[3]));
                saveStmInfo("REG_STATUS - " + status);
                checkRegStatus(status);
                if (status != 0) {
                    onIRQRegister(status);
                }
        } else if (reg == RegisterConstants.REG_ERROR_CODE) {
            if (length != 2) {
                return;
            }
            // While the IRQ is still held, the status is read again, which may lead to another
            // error-code read.
            checkErrorCode(bytes[0], bytes[1]);
            if (mIrqState.get()) {
                getRegisterStatus();
            }
        }
        else if (reg == RegisterConstants.REG_PROXIMITY_STATE) {
            if (length!=1) {
                return;
            }
            // Both states call PurifyApp.turnOn; they differ only in the log entry and in the flag
            // the dimmer checks.
            if (bytes[0] == 0x01) {
                PurifyApp.turnOn();
                saveStmInfo(PROXION);
                sProximityActive=true;
            } else {
                PurifyApp.turnOn();
                saveStmInfo(PROXIOFF);
                sProximityActive=false;
            }
        }
        else if (reg == RegisterConstants.REG_FILTER_DOOR_STATE) {
            if (length!=1) {
                return;
            }
            if (bytes[0] == 0x01) {
                saveStmInfo(REG_FILTER_DOOR_STATE + " true");
            } else {
                saveStmInfo(REG_FILTER_DOOR_STATE + " false");
            }
        }
        else if (reg == RegisterConstants.REG_LED_PATTERN) {
            // No length check here; the first value byte is taken as the pattern.
            mCurrentLedPattern=bytes[0];
        }
        else if (reg == RegisterConstants.REG_BUTTON_STATE) {
            if (length!=1) {
                return;
            }
            // A press plays the tap sound; both states are logged and posted as
            // StmButtonPressedEvent.
            if (bytes[0] == 0x01) {
                PurifyApp.playTap();
                saveStmInfo(BUTTONPRESSED);
                EventBus.getDefault().post(new StmButtonPressedEvent(true));
            } else {
                saveStmInfo(BUTTONRELEASED);
                EventBus.getDefault().post(new StmButtonPressedEvent(false));
            }
        }
        // The statistics registers form a third chain and keep their old value when the length is
        // not 4.
        if (reg==RegisterConstants.REG_WORKING_TIME){
            if (length==4) {
                sCurrentGlobalUptime = (unsignedToBytes(bytes[0]) << 24) + (unsignedToBytes(bytes[1]) << 16) +
                        (unsignedToBytes(bytes[2]) << 8) + (unsignedToBytes(bytes[3]));
            }
        }
        else if (reg==RegisterConstants.REG_FILTER_TIME){
            if (length==4) {
                sCurrentFilterUptime = (unsignedToBytes(bytes[0]) << 24) + (unsignedToBytes(bytes[1]) << 16) +
                        (unsignedToBytes(bytes[2]) << 8) + (unsignedToBytes(bytes[3]));
            }
        }
        else if (reg==RegisterConstants.REG_AIR_FILTERED_M3) {
            if (length==4) {
                sCurrentM3Counter = (unsignedToBytes(bytes[0]) << 24) + (unsignedToBytes(bytes[1]) << 16) +
                        (unsignedToBytes(bytes[2]) << 8) + (unsignedToBytes(bytes[3]));
            }
        }
        else if (reg==RegisterConstants.REG_DUST_CAPTURED_UG){
            if (length==4) {
                sCurrentUgCounter = (unsignedToBytes(bytes[0]) << 24) + (unsignedToBytes(bytes[1]) << 16) +
                        (unsignedToBytes(bytes[2]) << 8) + (unsignedToBytes(bytes[3]));
            }
        }
    }

    /**
     * Only the error bit is acted on, and it triggers a REG_ERROR_CODE read.
     */
    protected void onIRQRegister(int reg) {
        if ((reg & RegisterConstants.REG_STATUS_ERROR_MASK) == RegisterConstants.REG_STATUS_ERROR_MASK) {
            getErrorCode();
        }
    }

    /**
     * Latest readings, kept static for TimeRunnable's log line.
     */
    private static int sCoValue;
    private static int sCo2Value;
    private static int sVocValue;
    private static int sDustValue;
    private static int sTempValue;
    private static int sHumidValue;
    private static int sCurrentMotorRpm;
    public static boolean sStartingUpCO;
    public static int sStartingTimerCO;
    public static boolean sStartingUpCO2;
    public static int sStartingTimerCO2;
    public static boolean sStartingUpVOC;
    public static int sStartingTimerVOC;
    private static int sLuxValue;
    public static float sLedBrightness;
    /**
     * Last version log line, which TimeRunnable repeats every ten minutes.
     */
    public static String sVersion;
    /**
     * True while the board reports proximity; the dimmer does not nap the device then.
     */
    public static boolean sProximityActive;
    /**
     * Wall-clock time of the last switch to OFF mode.
     */
    public static long sLastTimeOffSet;

    /**
     * Turns a module and code pair from REG_ERROR_CODE into text, placed in msg or in other
     * depending on the branch. Both go to Crashlytics, where an empty slot prints as null, and
     * both are appended after ERROR in the log.
     */
    protected void checkErrorCode(final byte errorModule, final byte errorCode) {
        String msg = null, other = null;
        if (errorModule == RegisterConstants.ERR_MODULE_UART_DRIVER) {
            if (errorCode == 1) {
                msg = UART_PACKET_OVERRUN;
            } else if (errorCode == 2) {
                msg = UART_START_CHARACTER;
            } else if (errorCode == 3) {
                msg = UART_RX_LENGTH_OVERFLOW;
            } else if (errorCode == 4) {
                msg = UART_PACKET_VALIDATION;
            } else if (errorCode == 5) {
                msg = UART_CRC_CHECK;
            } else if (errorCode == 6) {
                msg = UART_RX_TIMEOUT;
            } else if (errorCode == 7) {
                msg = UART_TX_LENGTH;
            } else {
                msg = "UART: CODE-" + String.valueOf(errorCode);
            }
        } else if (errorModule == RegisterConstants.ERR_MODULE_COM_DRIVER) {
            if (errorCode == 1) {
                msg = "COM: RX PROTOCOL";
            } else if (errorCode == 2) {
                msg = "COM: MFC MISMATCH";
            } else if (errorCode == 3) {
                msg = "COM: REG SET FAIL";
            } else if (errorCode == 4) {
                msg = "COM: REG GET FAIL";
            } else if (errorCode == 5) {
                msg = "COM: UNKNOWN COMMAND";
            } else {
                msg = "COM: CODE-" + String.valueOf(errorCode);
            }

        } else if (errorModule == RegisterConstants.ERR_MODULE_REG_DRIVER) {
            if (errorCode == 1) {
                msg = "REG: SET MOTOR SPEED";
            } else if (errorCode == 2) {
                msg = "REG: SET MOTOR DIMMING";
            } else if (errorCode == 3) {
                msg = "REG: SET MOTOR FREQ";
            } else if (errorCode == 4) {
                msg = "REG: SET DUST UPDATE RATE";
            } else if (errorCode == 5) {
                msg = "REG: SET VOC UPDATE RATE";
            } else if (errorCode == 6) {
                msg = "REG: SET T_H UPDATE RATE";
            } else if (errorCode == 7) {
                msg = "REG: SET CO UPDATE RATE";
            } else if (errorCode == 10) {
                msg = "REG: SET UNKNOWN REG";
            } else if (errorCode == 11) {
                msg = "REG: GET UNKNOWN REG";
            } else {
                msg = "REG: CODE-" + String.valueOf(errorCode);
            }
        } else if (errorModule == RegisterConstants.ERR_MODULE_DUST_DRIVER) {
            if (errorCode == 1) {
                other = "DUST: SIGNAL OVERRUN";
            } else if (errorCode == 2) {
                other = "DUST: SIGNAL STOPPED";
            } else {
                msg = "DUST: CODE - " + String.valueOf(errorCode);
            }

        } else if (errorModule == RegisterConstants.ERR_MODULE_I2C_DRIVER) {
            if (errorCode == 1) {
                msg = "I2C: CH1 EVENT TIMEOUT";
            } else if (errorCode == 2) {
                msg = "I2C: CH2 EVENT TIMEOUT";
            } else if (errorCode == 3) {
                msg = "I2C: CH1 FLAG TIMEOUT";
            } else if (errorCode == 4) {
                msg = "I2C: CH2 FLAG TIMEOUT";
            } else if (errorCode == 5) {
                msg = "I2C: CH1 POLL TIMEOUT";
            } else if (errorCode == 6) {
                msg = "I2C: CH2 POLL TIMEOUT";
            } else if (errorCode == 7) {
                msg = "I2C: CH1 STOP TIMEOUT";
            } else if (errorCode == 8) {
                msg = "I2C: CH2 STOP TIMEOUT";
            } else if (errorCode == 9) {
                msg = "I2C: CH1 ERROR IRQ";
            } else if (errorCode == 10) {
                msg = "I2C: CH2 ERROR IRQ";
            } else {
                msg = "I2C: CODE - " + String.valueOf(errorCode);
            }
        } else if (errorModule == RegisterConstants.ERR_MODULE_VOC_DRIVER) {
            if (errorCode == 1) {
                other = "VOC: MiCS READ FAILED";
            } else if (errorCode == 2) {
                other = "VOC: iAQ READ FAILED";
            } else if (errorCode == 3) {
                other = "VOC: iAQ SENSOR ERROR";
            } else if (errorCode == 4) {
                other = "VOC: CDM7160 SENSOR ERROR";
            } else if (errorCode == 5) {
                other = "VOC: ACME VOC READ FAILED";
            } else if (errorCode == 6) {
                other = "VOC: ACME VOC SENSOR ERROR";
            } else if (errorCode == 7) {
                other = "VOC:VOC TGS RANGE ERROR";
            } else if (errorCode == 8) {
                other = "VOC:VOC MP901 RANGE ERROR";
            } else {
                msg = "VOC: CODE - " + String.valueOf(errorCode);
            }

        } else if (errorModule == RegisterConstants.ERR_MODULE_CO2_MH_Z19) {
            if (errorCode == 1) {
                other = "CO2: MH_Z19 REQUEST TIMEOUT";
            } else if (errorCode == 2) {
                other = "CO2: MH_Z19 UNEXPECTED RX BYTE";
            } else if (errorCode == 3) {
                other = "CO2: MH_Z19 UART ERROR";
            } else if (errorCode == 4) {
                other = "CO2: MH_Z19 VALIDATION ERROR";
            } else if (errorCode == 5) {
                other = "CO2: MH_Z19 CRC ERROR";
            } else if (errorCode == 6) {
                other = "CO2: T-200-3V UART ERROR";
            } else if (errorCode == 7) {
                other = "CO2: T-200-3V PACKET ERROR";
            } else if (errorCode == 8) {
                other = "CO2: T-200-3V PACKET TIMEOUT";
            } else {
                other = "CO2: CODE - " + String.valueOf(errorCode);
            }

        } else if (errorModule == RegisterConstants.ERR_MODULE_T_H_DRIVER) {
            if (errorCode == 1) {
                other = "T_H: INIT FAILED";
            } else if (errorCode == 2) {
                other = "T_H: CMD FAILED";
            } else if (errorCode == 3) {
                other = "T_H: MEASURE TIMEOUT";
            } else if (errorCode == 4) {
                other = "T_H: CRC FAILED";
            } else if (errorCode == 5) {
                other = "T_H: T READ FAILED";
            } else {
                msg = "T_H: CODE - " + String.valueOf(errorCode);
            }
        } else if (errorModule == RegisterConstants.ERR_MODULE_CO_DRIVER) {
            if (errorCode == 2) {
                other = "CO: ACME READ FAILED";
            } else if (errorCode == 3) {
                other = "CO: ACME SENSOR ERROR";
            } else {
                other = "CO: CODE - " + String.valueOf(errorCode);
            }
        } else if (errorModule == RegisterConstants.ERR_MODULE_MOTOR_DRIVER) {
            if (errorCode == 1) {
                other = "MOTOR: RPM OVERRUN";
            } else if (errorCode == 2) {
                other = "MOTOR: JAM";

                // A motor jam is the only error that is also posted to the UI, as an ErrorMessage.
                EventBus.getDefault().post(new ErrorMessage(other.replaceAll("_", " ")));
            } else if (errorCode == 3) {
                other = "MOTOR: CALIBRATION";
            } else {
                other = "MOTOR: CODE - " + String.valueOf(errorCode);
            }
        } else if (errorModule == RegisterConstants.ERR_MODULE_PROXI_DRIVER) {
            if (errorCode == 1) {
                other = "PROXI: RESET FAILED";
            } else if (errorCode == 2) {
                other = "PROXI: SETUP FAILED";
            } else if (errorCode == 3) {
                other = "PROXI: START FAILED";
            } else if (errorCode == 4) {
                other = "PROXI: READ FAILED";
            } else if (errorCode == 6) {
                other = "PROXI: ALS TIMEOUT";
            } else if (errorCode == 7) {
                msg = "PROXI: WRONG ADDRESS";
            } else if (errorCode == 8) {
                msg = "PROXI: RESET MISSED";
            } else {
                other = "PROXI: CODE - " + String.valueOf(errorCode);
            }
        } else if (errorModule == RegisterConstants.ERR_MODULE_EEPROM_DRIVER) {
            if (errorCode == 1) {
                msg = "EEPROM: WRITE FAILED";
            } else if (errorCode == 2) {
                msg = "EEPROM: READ FAILED";
            } else {
                msg = "EEPROM: CODE - " + String.valueOf(errorCode);
            }
        } else if (errorModule == RegisterConstants.ERR_MODULE_ANDROID_IO_DRIVER) {
            if (errorCode == 1) {
                msg = "ANDROID: UP TIMEOUT";
            } else {
                msg = "ANDROID: CODE - " + String.valueOf(errorCode);
            }
        } else {
            msg = "UNKNOWN: " + String.valueOf(errorModule) + " CODE: " + String.valueOf(errorCode);
        }
        // String concatenation turns a null slot into the text null here; the log entry below
        // skips null slots.
        Crashlytics.logException(new Throwable("DEVICE ERROR: " + msg + "DEVICE ERROR " + other));
        StringBuilder builder = new StringBuilder();
        builder.append(ERROR);
        if (msg != null) {
            builder.append(msg);
        }
        if (other != null) {
            builder.append(other);
        }
        saveStmInfo(builder.toString());
        builder.setLength(0);
    }

    /**
     * Tests each bit on its own, so one status word can trigger several actions. A short press
     * posts an UpdateRequest and a long press posts one with ua set; a long-long press posts
     * DeleteUserData; the change bits read the proximity or button register.
     */
    protected void checkRegStatus(int status) {
        if ((status & RegisterConstants.REG_STATUS_BUTTON_SHORT_PRESS_MASK) == RegisterConstants.REG_STATUS_BUTTON_SHORT_PRESS_MASK) {
            saveStmInfo(BUTTONSHORT);
            UpdateRequest checkUpdate = new UpdateRequest();
            checkUpdate.setSq(-1);
            EventBus.getDefault().post(checkUpdate);
        }
        if ((status & RegisterConstants.REG_STATUS_BUTTON_LONG_PRESS_MASK) == RegisterConstants.REG_STATUS_BUTTON_LONG_PRESS_MASK) {
            saveStmInfo(BUTTONLONG);
            UpdateRequest update=new UpdateRequest();
            update.setSq(-1);
            update.setUa(true);
            EventBus.getDefault().post(update);
        }
        if ((status & RegisterConstants.REG_STATUS_BUTTON_LONG_LONG_PRESS_MASK) == RegisterConstants.REG_STATUS_BUTTON_LONG_LONG_PRESS_MASK) {
            saveStmInfo(BUTTONLONGLONG);
            EventBus.getDefault().post(new DeleteUserData());
        }
        if ((status & RegisterConstants.REG_STATUS_PROXIMITY_CHANGED_MASK) == RegisterConstants.REG_STATUS_PROXIMITY_CHANGED_MASK) {
            getProximity();
        }
        if ((status & RegisterConstants.REG_STATUS_BUTTON_CHANGED_MASK) == RegisterConstants.REG_STATUS_BUTTON_CHANGED_MASK) {
            getButtonStatus();
        }
    }

    /**
     * Creates the event through the first public constructor that reflection returns for clazz,
     * passing the int value, then posts it on EventBus and as sticky on mCashBus. Event classes
     * used here rely on that constructor taking the value; reflection errors are reported to
     * Crashlytics.
     */
    protected void sendData(Class clazz, int data) {
        try {
            Constructor<?> ctor = clazz.getConstructors()[0];
            Object object = ctor.newInstance(data);
            EventBus.getDefault().post(object);
            PurifyApp.mCashBus.postSticky(object);
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }


    /**
     * Reads a byte as 0 to 255; for example, (byte) 0xE8, which is -24, gives 232.
     */
    public int unsignedToBytes(byte b) {
        return b & 0xFF;
    }

    /**
     * Opens the first raw resource whose field name starts with pfa_, in the order reflection
     * lists the fields. It returns null when no name matches or every open fails.
     */
    protected InputStream getHexInputStream() {
        for (Field field : R.raw.class.getFields()) {
            try {
                if (field.getName().startsWith("pfa_")) {
                    int resID = field.getInt(field);
                    Resources res = mContext.getResources();
                    return res.openRawResource(resID);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Requests the normal update once. It marks the update as called, clears the analytics flag so
     * the next version reply refreshes the reported data, and starts loading the bundled hex.
     */
    public void updateToUpdateHex() {
        if(boardUpdateCalled){
            Logger.LogMsg("STM: UPDATE HEX ALREADY CALLED");
        }
        else {
            mAnalyticsDataSet=false;
            boardUpdateCalled = true;
            Logger.LogMsg("STM: UPDATE TO HEX");
            resetToBootAndUpdate(getHexInputStream());
        }
    }

    /**
     * Loads the factory image instead. The same flag guards both requests, so only one of them can
     * be underway at a time.
     */
    public void updateToFactoryHex() {
        if(boardUpdateCalled){
            Logger.LogMsg("STM: UPDATE FACTORY HEX ALREADY CALLED");
        }
        else {
            Logger.LogMsg("STM: UPDATE TO FACTORY HEX");
            boardUpdateCalled = true;
            resetToBootAndUpdate(getContext().getResources().openRawResource(R.raw.fr_1_0_70));
        }
    }

}
