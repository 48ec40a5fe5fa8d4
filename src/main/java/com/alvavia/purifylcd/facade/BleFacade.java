/*
 * Runs a Bluetooth LE GATT server that takes request bytes written by connected clients, passes
 * them to a parser kept per client address, and sends replies back in chunks as notifications on a
 * notify characteristic. write() asks the app for a reply for each connected client and queues it
 * in that client's deque. send() pushes one chunk of the message at the head of the queue, and
 * each onNotificationSent callback calls send() again, so a message drains as a chain of
 * notifications. Several maps keyed by client address (queue, last send time, parser, MTU, last
 * ping) are shared between the GATT callbacks and one background executor, and most are cleared on
 * disconnect. Startup runs from the constructor or the adapter-on broadcast into startServer(),
 * then startServerAsync() opens the server and adds the service, then startAdvertising() runs;
 * failed steps loop back into startServer().
 */
package com.alvavia.purifylcd.facade;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.badoo.mobile.util.WeakHandler;
import com.crashlytics.android.Crashlytics;
import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.communication.eventInterface.OnMessage;
import com.alvavia.purifylcd.communication.parser.RequestParse;
import com.alvavia.purifylcd.communication.transformer.ObjectTransformation;
import com.alvavia.purifylcd.logger.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.EBean;
import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

@EBean
public class BleFacade extends OnMessage {
    /**
     * Manufacturer id passed to addManufacturerData together with PURIFY_MAN_DATA when
     * advertising.
     */
    private static final int UB_DATA = 85;
    private static final UUID WRITE_UUID = UUID.fromString("67aa68fb-c950-4869-bab9-e2d653101d34");
    /**
     * Readable characteristic that clients poll: each read stores the current time in pingMap, and
     * write() cancels a client whose last ping is more than 10 s old.
     */
    private static final UUID PING_UUID = UUID.fromString("67aa68fb-c950-4869-bab9-e2d653101e34");
    private static final byte[] PURIFY_MAN_DATA = "pf1".getBytes(Charset.forName("US-ASCII"));
    /**
     * Primary service uuid; getNotifyCharacteristic() looks the service up again by this value.
     */
    private static String SERVER_STRING_UUID = "fe24fe66-762c-4ba7-bff7-94cc354bf17b";
    private static final UUID SERVER_UUID = UUID.fromString(SERVER_STRING_UUID);
    /**
     * A single thread runs the bodies of write() and send() in the order they are submitted, so
     * queue changes from both happen one after another.
     */
    private final ExecutorService singleBackgroundThread = Executors.newSingleThreadExecutor();
    /**
     * Characteristic whose value is set to each outgoing chunk just before clients are notified.
     */
    private UUID NOTIFY_UUID = UUID.fromString("5c2f780b-cc08-4149-a60c-a67a0ffd5dba");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final int MAX_BYTES = 20;
    /**
     * For each client address, a FIFO of one-entry maps that pair a message with its send
     * progress; the head entry is the message currently being chunked out.
     */
    private final ConcurrentHashMap<String, ConcurrentLinkedDeque<ConcurrentHashMap<MessageSuperObject, OffsetFrame>>> deviceMsgBuffer = new ConcurrentHashMap<>();
    /**
     * Time of the last send(device) call per address; write() reads it to decide whether a send
     * chain has stalled.
     */
    private final ConcurrentHashMap<String, Long> deviceSendTime = new ConcurrentHashMap<>();
    /**
     * One parser per client address, created on the first write from that client and removed on
     * disconnect.
     */
    private ConcurrentHashMap<String, RequestParse> deviceParser = new ConcurrentHashMap<>();
    /**
     * MTU reported by onMtuChanged; send() uses MTU minus 3 as the chunk size when an entry
     * exists.
     */
    private ConcurrentHashMap<String, Integer> mMtuSize = new ConcurrentHashMap<>();
    /**
     * Time of the last ping read per address; an entry is removed on connect and after a timeout
     * cancel.
     */
    private ConcurrentHashMap<String, Long> pingMap = new ConcurrentHashMap<>();
    /**
     * Replaced with PurifyApp.getBleClients() on every connect and disconnect callback; write()
     * walks this list to find recipients.
     */
    List<BluetoothDevice> mBleClients = new ArrayList<>();
    private Context mContext;
    private Handler bleRestartHandler = new Handler();
    private BluetoothGattServer mBluetoothGattServer;
    WeakHandler handler = new WeakHandler();
    private Subscription bleRegister;
    private BluetoothGattService mService;
    /**
     * Watches adapter state: when the adapter turns on, the server is restarted after 2 s, and
     * when it turns off it is switched back on.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1 when the extra is missing, which matches no case, so the broadcast is
            // ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            switch (state) {
                case (BluetoothAdapter.STATE_ON):
                    mReceiverHandler = new WeakHandler();
                    mReceiverHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startServer();
                        }
                    }, 2000);
                    break;
                case (BluetoothAdapter.STATE_OFF):
                    setBluetooth(true);
                    break;
            }
        }
    };
    private Subscription advRegister;

    /**
     * The receiver is registered before the adapter is checked so a state change during startup is
     * still seen; when the adapter is off, enabling it leads to the STATE_ON broadcast, which then
     * calls startServer().
     */
    public BleFacade(Context context) {
        mContext = context.getApplicationContext();
        mContext.registerReceiver(mReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final boolean isEnabled = bluetoothAdapter.isEnabled();

        if (!isEnabled) {
            setBluetooth(true);
        } else {
            startServer();
        }
    }


    /**
     * Passes raw written bytes with their full length to this client's parser, creating the parser
     * the first time this address writes.
     */
    protected void getJson(byte[] value, String address) {
        if (deviceParser.get(address) == null) {
            deviceParser.put(address, new RequestParse());
        }
        deviceParser.get(address).parseRequest(value, value.length, address);
    }

    /**
     * Runs on the background thread in two passes over the client list: first a ping-timeout
     * check, then building and queueing a reply for each client.
     */
    @Override
    protected void write(final ApiResponseWrapper call) {
        final MessageSuperObject msgObject = call.getResponse();

        Observable.fromCallable(new Callable<Object>() {

            @Override
            public Object call() throws Exception {

                if (!mBleClients.isEmpty()) {

                    for (int i = 0; i < mBleClients.size(); i++) {
                        BluetoothDevice device = mBleClients.get(i);

                        // Example: last ping at 1000 ms and now 12000 ms gives diff 11000 > 10000,
                        // so the entry is removed and the connection cancelled. A client with no
                        // entry gets the current time stored, so its timer starts at the first
                        // write seen.
                        long now = System.currentTimeMillis();
                        Long then = pingMap.get(device.getAddress());
                        if (then == null) {
                            pingMap.put(device.getAddress(), now);
                        } else {
                            long diff = now - then;
                            if (diff > 10000) {
                                //disconnect a device
                                pingMap.remove(device.getAddress());
                                String clientAddress = "N/A";
                                if (device != null) {
                                    clientAddress = device.getAddress();
                                }
                                Logger.LogMsg("BLE CL-" + clientAddress + " DISCONNECT PING TIMEOUT - " + String.valueOf(diff));
                                mBluetoothGattServer.cancelConnection(device);
                            }
                        }

                    }

                    // Responses flagged to be ignored on the BLE channel are not queued, though
                    // the ping check above still runs.
                    if (!call.isIgnoreInBleChanel()) {
                        for (int i = 0; i < mBleClients.size(); i++) {

                            final BluetoothDevice device = mBleClients.get(i);

                            ((PurifyApp) PurifyApp.getContext()).getAResponseOrANotification(call.getResponse().getTag(), device.getAddress(), msgObject, call.getResponse().getClass(), new PurifyApp.MessageCallback() {
                                @Override
                                public void onMsgReady(MessageSuperObject object) {

                                    if (object != null) {

                                        final ConcurrentHashMap<MessageSuperObject, OffsetFrame> map = new ConcurrentHashMap<MessageSuperObject, OffsetFrame>();
                                        // Carries the original's prepared bytes over so send()
                                        // serializes those instead of the built object.
                                        if (msgObject.getByteFinalMessageToSend() != null) {
                                            object.setByteFinalMessageToSend(msgObject.getByteFinalMessageToSend());
                                        }
                                        // A frame with null bytes marks a message not yet
                                        // serialized; send() serializes it when it sends the first
                                        // chunk.
                                        map.put(object, new OffsetFrame(null, 0));

                                        if (deviceMsgBuffer.get(device.getAddress()) == null) {
                                            deviceMsgBuffer.put(device.getAddress(), new ConcurrentLinkedDeque<ConcurrentHashMap<MessageSuperObject, OffsetFrame>>());
                                        }

                                        // A non-empty queue means a send chain should already be
                                        // running, so send() is called directly only if no send
                                        // was recorded or the last one is over 2 s old. Example:
                                        // last send at 5000 ms, now 7500 ms, 2500 > 2000, so the
                                        // chain is restarted. An empty queue gets the entry added
                                        // and sent at once.
                                        if (deviceMsgBuffer.get(device.getAddress()) != null && !deviceMsgBuffer.get(device.getAddress()).isEmpty()) {
                                            deviceMsgBuffer.get(device.getAddress()).add(map);
                                            if (deviceSendTime.get(device.getAddress()) == null) {
                                                send(device);
                                            } else {
                                                Long lastSendTime = deviceSendTime.get(device.getAddress());
                                                if (System.currentTimeMillis() - lastSendTime > 2000) {
                                                    send(device);
                                                }
                                            }
                                        } else {
                                            deviceMsgBuffer.get(device.getAddress()).add(map);
                                            send(device);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }

                return null;

            }

        })
                .subscribeOn(Schedulers.from(singleBackgroundThread))
                .subscribe();

    }

    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {

        // The request is acknowledged first, echoing the written bytes, and then the bytes are
        // handed to the parser.
        @Override
        public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                                                 boolean responseNeeded, final int offset, final byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite,
                    responseNeeded, offset, value);
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            getJson(value, device.getAddress());

        }

        @Override
        public void onNotificationSent(final BluetoothDevice device, final int status) {
            super.onNotificationSent(device, status);
            send(device);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            if (characteristic.getUuid().equals(PING_UUID)) {
                pingMap.put(device.getAddress(), System.currentTimeMillis());
                mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, "".getBytes());
            }
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
            String clientAddress = "N/A";
            if (device != null) {
                clientAddress = device.getAddress();
            }
            Logger.LogMsg("BLE CL-" + clientAddress + " MTU SIZE CHANGE - " + String.valueOf(mtu));
            mMtuSize.put(device.getAddress(), mtu);
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);

            if (newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED) {
                mBleClients = PurifyApp.getBleClients();
                //if messages are pending delete it first!
                synchronized (deviceMsgBuffer) {
                    deviceMsgBuffer.remove(device.getAddress());
                }
                deviceSendTime.remove(device.getAddress());
                deviceParser.remove(device.getAddress());
                if (mMtuSize.get(device.getAddress()) != null) {
                    mMtuSize.remove(device.getAddress());
                }
                Logger.LogMsg("BLE CL-" + device.getAddress() + " DISCONNECTED");
            } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                mBleClients = PurifyApp.getBleClients();
                Logger.LogMsg("BLE CL-" + device.getAddress() + " CONNECTED");
                pingMap.remove(device.getAddress());
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                startServer();
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
        }
    };

    /**
     * Returns the state the adapter is expected to reach: enable() or disable() returning true
     * means the request was accepted, not that the change has finished.
     */
    public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            boolean state = bluetoothAdapter.enable();
            if (state) {
                isEnabled = true;
            }
        } else if (!enable && isEnabled) {
            boolean state = bluetoothAdapter.disable();
            if (state) {
                isEnabled = false;
            }
        }
        Logger.LogMsg("BLE ENABLE - " + String.valueOf(isEnabled));
        return isEnabled;
    }

    /**
     * Records the send time that write() uses for stall detection, then sends the head chunk.
     */
    protected void send(BluetoothDevice device) {
        deviceSendTime.put(device.getAddress(), System.currentTimeMillis());
        send(device, null, null);
    }

    /**
     * Builds "LEN - n {b0 b1 ... }" from the first len bytes, printed as signed decimal values.
     */
    private String doByteDebug(byte[] dataMessage, int len) {
        String ret_val = "LEN - " + String.valueOf(len) + " {" ;
        for (int i = 0; i < len; i++) {
            ret_val = ret_val + String.valueOf(dataMessage[i]) + " " ;
        }
        ret_val += "}";
        return ret_val;
    }

    private String mLastPrintedString = null;

    /**
     * Sends at most one chunk of the head message for this device; the synchronized modifier only
     * covers scheduling, since the work runs later on the background thread.
     */
    protected synchronized void send(final BluetoothDevice device, final MessageSuperObject msg, final Integer offs) {

        Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                if (!(deviceMsgBuffer.get(device.getAddress()) == null || deviceMsgBuffer.get(device.getAddress()).isEmpty())) {

                    // Each queued map holds exactly one key, the message, so the first key is
                    // taken.
                    final MessageSuperObject msgObj = (MessageSuperObject) deviceMsgBuffer.get(device.getAddress()).getFirst().keySet().toArray()[0];
                    String printString = device.getAddress() + " PCK OUT --> " + ObjectTransformation.toStringForDaemon(msgObj);
                    // A line is logged only when it differs from the previous one, so the chunks
                    // of one message log once.
                    if (!printString.equals(mLastPrintedString)) {
                        Logger.LogMsg("BLE CL-" + printString);
                        mLastPrintedString = printString;
                    }

                    final ConcurrentHashMap<MessageSuperObject, OffsetFrame> valueList = deviceMsgBuffer.get(device.getAddress()).getFirst();
                    if (valueList.isEmpty()) {
                        //drop the device's queue when its first entry is empty
                        deviceMsgBuffer.remove(device.getAddress());
                    } else {

                        final byte[] response;
                        OffsetFrame offsetFrame = valueList.get(msgObj);
                        // Bytes are built on the first chunk and stored in the frame afterwards,
                        // so each message is serialized only once.
                        if (offsetFrame.msg == null) {
                            if (msgObj.getByteFinalMessageToSend() == null) {
                                response = ObjectTransformation.toByteArrayForCameraDaemon(msgObj);
                            } else {
                                response = ObjectTransformation.toByteArrayForCameraDaemon(msgObj.getByteFinalMessageToSend());
                            }
                        } else {
                            response = offsetFrame.msg;
                        }

                        /* remove the byte counter from it by 3 because of wrappers*/
                        int MAX_BYTES = 20;
                        // Example: MTU 185 gives 182 bytes per chunk; with no MTU entry the chunk
                        // size stays 20.
                        if (mMtuSize.get(device.getAddress()) != null) {
                            MAX_BYTES = mMtuSize.get(device.getAddress()) - 3;
                        }
                        // The field's default of -1 is treated as 0, though the constructor always
                        // sets a value.
                        final int offset = (offsetFrame.offset != -1) ? offsetFrame.offset : 0;

                        // Example: a 50-byte response with 20-byte chunks is sent as bytes 0-20,
                        // 20-40 and 40-50; on the third, 50 <= 40 + 20, so the message is removed.
                        final int end_offset = (response.length < offset + MAX_BYTES) ? response.length : offset + MAX_BYTES;
                        byte[] returnVal = Arrays.copyOfRange(response, offset, end_offset);
                        BluetoothGattCharacteristic characteristic = getNotifyCharacteristic();
                        setValue(characteristic, returnVal);
                        if (deviceMsgBuffer.get(device.getAddress()) != null) {
                            if (!deviceMsgBuffer.get(device.getAddress()).isEmpty()) {
                                if (response.length <= offset + MAX_BYTES) {
                                    //last chunk sent, remove the message from the queue
                                    deviceMsgBuffer.get(device.getAddress()).remove(valueList);
                                } else {
                                    // Otherwise the head frame is replaced with the serialized
                                    // bytes and the next start offset.
                                    deviceMsgBuffer.get(device.getAddress()).getFirst().put(msgObj, new OffsetFrame(response, offset + MAX_BYTES));
                                }
                            }

                            // With confirm set to true the client must acknowledge, and
                            // onNotificationSent then calls send() again; the chain stops when the
                            // queue is empty.
                            mBluetoothGattServer.notifyCharacteristicChanged(device, characteristic, true);

                        }

                    }
                }
                return null;
            }
        })
                .subscribeOn(Schedulers.from(singleBackgroundThread))
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors from building or sending a chunk are reported to Crashlytics.
                        Crashlytics.logException(throwable);
                    }
                });
    }

    /**
     * Requires the server to be open and the service to be added; both are set up by
     * startServerAsync().
     */
    protected BluetoothGattCharacteristic getNotifyCharacteristic() {
        return mBluetoothGattServer.getService(SERVER_UUID).
                getCharacteristic(NOTIFY_UUID);
    }

    protected void setValue(BluetoothGattCharacteristic characteristic, byte[] returnVal) {
        characteristic.setValue(returnVal);
    }

    /**
     * Progress of one queued message: its serialized bytes (null until the first chunk) and the
     * offset of the next chunk.
     */
    private static class OffsetFrame {
        public OffsetFrame(byte[] msg, int offset) {
            this.msg = msg;
            this.offset = offset;
        }

        byte[] msg;
        int offset = -1;
    }

    /**
     * The close and unregister steps share one try block so their failures are only printed, and
     * the subscriptions and EventBus registration are still released afterwards.
     */
    public void stop() {
        bleRestartHandler.removeCallbacksAndMessages(null);
        try {
            if (mBluetoothGattServer != null) {
                mBluetoothGattServer.close();
            }
            mContext.unregisterReceiver(mReceiver);
            BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
            if (advertiser != null) {
                advertiser.stopAdvertising(mAdvCallback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (advRegister != null && !advRegister.isUnsubscribed()) {
            advRegister.unsubscribe();
        }


        if (bleRegister != null && !bleRegister.isUnsubscribed()) {
            bleRegister.unsubscribe();
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Cancels any start still pending and runs startServerAsync() one second later on the app
     * scheduler, so repeated calls within that second collapse into one start.
     */
    protected void startServer() {
        if (bleRegister != null && !bleRegister.isUnsubscribed()) {
            bleRegister.unsubscribe();
        }
        bleRegister = Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                startServerAsync();
                return null;
            }
        })
                .subscribeOn(PurifyApp.sScheduler)
                .delaySubscription(1, TimeUnit.SECONDS, PurifyApp.sScheduler)
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Crashlytics.logException(e);
                        Logger.LogMsg("BLE EXCEPTION" + e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });


    }

    /**
     * Opens a fresh GATT server with write, notify and ping characteristics, adds the service, and
     * then starts advertising; each failure path schedules another start.
     */
    protected void startServerAsync() {


        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Logger.LogMsg("BLE ADAPTER NOT FOUND");
        } else {


            // When the adapter is off, an enable request is made and another start is scheduled,
            // but this attempt still carries on.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                boolean willBeEnabled = BluetoothAdapter.getDefaultAdapter().enable();
                if (willBeEnabled) {
                    startServer();
                }
            }

            BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

            // Without a Bluetooth manager, the start is rescheduled and this attempt ends.
            if (manager == null) {
                startServer();
                return;
            }
            try {
                // a restart replaces the server, and its service, that the last start opened
                if (mBluetoothGattServer != null) {
                    mBluetoothGattServer.close();
                }
                mBluetoothGattServer = manager.openGattServer(mContext, mGattServerCallback);
                mService = new BluetoothGattService(SERVER_UUID,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);

                // Attributes of the service
                BluetoothGattCharacteristic pingCharacteristic =
                        new BluetoothGattCharacteristic(PING_UUID,
                                //Read-only characteristic
                                BluetoothGattCharacteristic.PROPERTY_READ,
                                BluetoothGattCharacteristic.PERMISSION_READ);
                BluetoothGattCharacteristic characteristic =
                        new BluetoothGattCharacteristic(WRITE_UUID,
                                //Write-only characteristic
                                BluetoothGattCharacteristic.PROPERTY_WRITE,
                                BluetoothGattCharacteristic.PERMISSION_WRITE);
                BluetoothGattCharacteristic notify =
                        new BluetoothGattCharacteristic(NOTIFY_UUID,
                                //Notify-only characteristic
                                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                0);
                // the client characteristic configuration descriptor, written by a client to turn notifications on
                notify.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));

                mService.addCharacteristic(characteristic);
                mService.addCharacteristic(notify);
                mService.addCharacteristic(pingCharacteristic);

                // openGattServer can return null; in that case the start is retried after 3 s
                // instead of adding the service.
                if (mBluetoothGattServer == null) {
                    startServerWithDelay();
                } else {
                    mBluetoothGattServer.addService(mService);
                    // The adapter address is read from secure settings only to log it.
                    String address = Settings.Secure.getString(mContext.getContentResolver(),
                            "bluetooth_address");
                    Logger.LogMsg("BLE SERVER ADDRESS - " + address);
                    startAdvertising();
                }

            } catch (Exception ex) {
                // Any exception while building the server leads to a retry after 3 s.
                startServerWithDelay();
            }

        }
    }

    /**
     * Earlier pending retries are cleared so only one delayed restart is waiting at a time.
     */
    protected void startServerWithDelay() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startServer();
            }
        }, 3000);
    }

    /**
     * Replaces any pending advertising attempt with a new one that runs one second later.
     */
    protected synchronized void startAdvertising() {
        if (advRegister != null && !advRegister.isUnsubscribed()) {
            advRegister.unsubscribe();
        }


        advRegister = Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {

                    AdvertiseData.Builder advBuilder = new AdvertiseData.Builder();
                    String uuid = PurifyApp.getUUID();

                    // Until the app has a uuid, each attempt calls startAdvertising() again, which
                    // schedules another try a second later, so advertising waits by polling.
                    if (uuid != null && !uuid.trim().isEmpty()) {
                        advBuilder.addServiceUuid(ParcelUuid.fromString(uuid));
                        advBuilder.addManufacturerData(UB_DATA, PURIFY_MAN_DATA);

                        AdvertiseSettings.Builder settingBuilder = new AdvertiseSettings.Builder();
                        settingBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
                        settingBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
                        // A timeout of 0 keeps advertising until it is stopped.
                        settingBuilder.setTimeout(0);
                        BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser().startAdvertising(settingBuilder.build(), advBuilder.build(), mAdvCallback);

                    } else {
                        startAdvertising();
                    }

                } catch (Exception e) {
                    Logger.LogMsg("BLE ADVERT NOT STARTED " + e.getMessage());
                    e.printStackTrace();
                    // A failure to start advertising restarts the whole server, which reopens it
                    // and advertises again.
                    startServer();
                }
                return null;
            }
        })
                .subscribeOn(PurifyApp.sScheduler)
                .delaySubscription(1, TimeUnit.SECONDS, Schedulers.io())
                .subscribe();

    }

    private WeakHandler mReceiverHandler;

    /**
     * Every advertising failure restarts the server; when advertising is already running, it is
     * stopped first so the next attempt can start it again.
     */
    private AdvertiseCallback mAdvCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Logger.LogMsg("BLE ADVERT NOT STARTED " + errorCode);
            if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                try {
                    BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser().stopAdvertising(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startServer();

            } else {
                startServer();

            }
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Logger.LogMsg("BLE ADVERT STARTED");
        }
    };

}
