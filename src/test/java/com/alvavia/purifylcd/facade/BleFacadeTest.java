/*
 * Plays both the phone and the Bluetooth stack against the app's BLE side. A shadow GATT server
 * records the server the app opens and every notification it sends. The test feeds connection,
 * MTU, descriptor, read and write callbacks straight into the app's callback, in order: Bluetooth
 * on, the STATE_ON broadcast, connection, MTU, notifications enabled, then a framed request
 * written in two pieces. The framed reply is rebuilt from the notified chunks. The test then
 * checks that Bluetooth turned off comes back on and that a failed service add replaces the
 * server.
 */
package com.alvavia.purifylcd.facade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.application.PurifyApp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * T1: the API over BLE, on Robolectric's Bluetooth shadows; the test plays the phone and the BLE stack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleFacadeTest.RecordingGattServer.class)
public class BleFacadeTest {

    private ActivityController<MainActivity> app;

    /**
     * These are the UUIDs of the service and of the write, ping and notify characteristics the app
     * registers; CCCD is the standard client configuration descriptor that turns notifications on.
     */
    private static final UUID SERVICE = UUID.fromString("fe24fe66-762c-4ba7-bff7-94cc354bf17b");
    private static final UUID WRITE = UUID.fromString("67aa68fb-c950-4869-bab9-e2d653101d34");
    private static final UUID PING = UUID.fromString("67aa68fb-c950-4869-bab9-e2d653101e34");
    private static final UUID NOTIFY = UUID.fromString("5c2f780b-cc08-4149-a60c-a67a0ffd5dba");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The stack's side of the GATT server: keeps the server the app opens and each notification it sends. */
    @Implements(BluetoothGattServer.class)
    public static class RecordingGattServer extends ShadowBluetoothGattServer {
        /**
         * Set wherever the app opens its server; volatile so the test thread's polling sees each
         * new server.
         */
        static volatile RecordingGattServer opened;
        /**
         * A copy-on-write list, so the test can poll and index it while notifications are added.
         */
        final List<byte[]> notified = new CopyOnWriteArrayList<>();

        /**
         * Registering the callback marks the moment the app opens a server, so a restart replaces
         * opened with the new shadow.
         */
        @Override
        public void setGattServerCallback(BluetoothGattServerCallback callback) {
            super.setGattServerCallback(callback);
            opened = this;
        }

        /**
         * Exposes the inherited service lookup to the test.
         */
        BluetoothGattService service(UUID uuid) {
            return getService(uuid);
        }

        /**
         * Keeps a copy of the value at notify time, since the characteristic's value can be set
         * again for the next chunk; returning true reports the notification as accepted.
         */
        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm) {
            notified.add(c.getValue().clone());
            return true;
        }
    }

    @After
    public void stopApp() throws Exception {
        // Destroys the activity and lets the main looper drain, as the WebSocket tests do.
        ApiTestClient.stopApp(app);
    }

    @Test
    public void answersARequestWrittenOverBleByNotificationsInMtuChunks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off in the shadow, so the next assertion shows that the app itself
        // turned it on.
        assertFalse(adapter.isEnabled());
        app = ApiTestClient.startApp();
        assertTrue("the facade turns Bluetooth on", adapter.isEnabled());
        // the system reports the adapter on: the server starts
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Runs the main-looper work the broadcast posted, including anything due within 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecordingGattServer server = await(() -> RecordingGattServer.opened);
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        // Advertising must carry the app UUID as its only service UUID, and "pf1" as manufacturer
        // data under id 85.
        AdvertiseData adv = await(advertiser::getLastAdvertisingData);
        assertEquals(Arrays.asList(ParcelUuid.fromString(PurifyApp.getUUID())), adv.getServiceUuids());
        assertArrayEquals("pf1".getBytes(StandardCharsets.US_ASCII), adv.getManufacturerSpecificData().get(85));

        BluetoothGattService service = server.service(SERVICE);
        BluetoothGattCharacteristic write = service.getCharacteristic(WRITE);
        BluetoothGattDescriptor cccd = service.getCharacteristic(NOTIFY).getDescriptor(CCCD);
        assertNotNull("notify characteristic has its CCCD", cccd);

        // Registers the remote device as connected with BluetoothManager before the server is told
        // about the connection.
        BluetoothDevice phone = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, phone);
        server.notifyConnection(phone);
        BluetoothGattServerCallback stack = server.getGattServerCallback();
        // An MTU of 30 leaves 27 bytes per notification after the 3-byte ATT header, which is the
        // limit checked in the loop below.
        stack.onMtuChanged(phone, 30);
        stack.onDescriptorWriteRequest(phone, 1, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        stack.onCharacteristicReadRequest(phone, 2, 0, service.getCharacteristic(PING));
        // The descriptor write is answered with the value written, and the ping read with an empty
        // value, in that order.
        assertEquals(2, server.getResponses().size());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, server.getResponses().get(0));
        assertEquals(0, server.getResponses().get(1).length);

        // a framed SetBluetoothState request in two writes of at most 20 bytes
        byte[] json = "{\"t\":70,\"sq\":7,\"on\":1}".getBytes(StandardCharsets.UTF_8);
        // The frame is "UBN", flag 0, a little-endian length, then the body. The 22-byte JSON
        // makes a 30-byte frame, written as 20 bytes at offset 0 and 10 at offset 20.
        byte[] frame = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{'U', 'B', 'N', 0}).putInt(json.length).put(json).array();
        server.notifyOnCharacteristicWriteRequest(phone, 3, write, false, true, 0, Arrays.copyOfRange(frame, 0, 20));
        server.notifyOnCharacteristicWriteRequest(phone, 4, write, false, true, 20, Arrays.copyOfRange(frame, 20, frame.length));

        JsonObject reply = null;
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        int seen = 0, chunks = 0;
        long end = System.currentTimeMillis() + 10000;
        // Rebuilds framed messages from the notified chunks until a type 70 reply appears or 10 s
        // pass.
        while (reply == null && System.currentTimeMillis() < end) {
            if (server.notified.size() == seen) {
                Thread.sleep(10);
                continue;
            }
            byte[] chunk = server.notified.get(seen++);
            assertTrue(chunk.length <= 27);
            in.write(chunk);
            chunks++;
            byte[] got = in.toByteArray();
            if (got.length >= 8) {
                // Once the 8-byte header is in, the body length is the little-endian int at offset
                // 4.
                int len = ByteBuffer.wrap(got, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (got.length >= 8 + len) {
                    JsonObject o = JsonParser.parseString(new String(got, 8, len, StandardCharsets.UTF_8)).getAsJsonObject();
                    // Bytes past this frame start the next one, so they stay in the buffer;
                    // complete frames of other types are dropped.
                    in.reset();
                    in.write(got, 8 + len, got.length - 8 - len);
                    if (o.get("t").getAsInt() == 70) reply = o;
                }
            }
            // Each chunk is acknowledged as the stack would acknowledge a delivered notification
            // before the next one is read.
            stack.onNotificationSent(phone, BluetoothGatt.GATT_SUCCESS);
        }
        assertNotNull("a reply was notified", reply);
        // More than one chunk shows that the reply outgrew the 27-byte limit and was split.
        assertTrue("sent in more than one chunk", chunks > 1);
        assertEquals(7, reply.get("sq").getAsInt());
        assertEquals(0, reply.get("r").getAsInt());
        assertEquals(1, reply.get("on").getAsInt());

        // Bluetooth turned off by someone else is turned back on
        adapter.disable();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The broadcast reaches the app on the main looper; idling it lets the app enable the
        // adapter again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isEnabled());

        // a service the stack could not add: the server restarts a second later, in place of the old one
        stack.onServiceAdded(BluetoothGatt.GATT_FAILURE, service);
        // After 300 ms the old server must still be the one recorded.
        Thread.sleep(300);
        assertSame("not at once", server, RecordingGattServer.opened);
        // Waits until a different server has been opened; the supplier yields null while the old
        // one is still current.
        await(() -> RecordingGattServer.opened == server ? null : RecordingGattServer.opened);
        assertTrue("the old server is closed", server.isClosed());
    }

    /**
     * Polls the supplier for up to 10 s, idling the main looper every 20 ms so posted work runs,
     * and fails the test if it still yields null.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        T v;
        while ((v = value.get()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(v);
        return v;
    }
}
