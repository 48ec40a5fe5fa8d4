/*
 * Tests the facade's rules one call at a time, without a port or the app. Each test feeds bytes
 * straight into a new UsbCommandFacade's CRC, frame builder or packet handler. It then checks the
 * events that handler posts, which a catch-all subscriber collects, or the facade's statics and
 * cached values. The image test loads Intel HEX input into HexDecode's static state and reads it
 * back in 48-byte chunks until the end marker of -1.
 */
package com.alvavia.purifylcd.facade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvavia.models.api.events.CoValue;
import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.events.BoardUpdating;
import com.alvavia.purifylcd.intelhex.DataListener;
import com.alvavia.purifylcd.util.HexDecode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The rules the board jobs rest on: frames and their CRC, register replies decoded into values,
 * bootloader replies, and the firmware image cut into chunks.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {

    private final List<Object> events = new CopyOnWriteArrayList<>();
    private UsbCommandFacade facade;

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // A new facade per test, built on the Robolectric application.
        facade = new UsbCommandFacade(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void framesCarryTheirLengthAndCrcCcittLowByteFirst() {
        // 0x29B1 is the published CRC-CCITT check value for the ASCII digits 1 to 9.
        assertEquals(0x29B1, facade.calculateCrcCcitt("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        // The third argument counts data bytes: with 1, only the 9 of {9, 99} goes into the frame.
        byte[] frame = facade.getResultCommand((byte) 7, new byte[]{9, 99}, 1);
        int crc = facade.calculateCrcCcitt(frame, 6);
        // The frame is 0x7E, then 1, then a byte not pinned here, then the frame length 8 and the
        // command 7. The data byte 9 follows, and last the CRC of the first six bytes, low byte
        // first.
        assertArrayEquals(new byte[]{0x7E, 1, frame[2], 8, 7, 9, (byte) crc, (byte) (crc >> 8)}, frame);
        // With no data, the frame is the bare 7 bytes whatever count is passed.
        assertEquals(7, facade.getResultCommand((byte) 2, null, 5).length);
    }

    @Test
    public void registerRepliesBecomeValuesOnTheBusAndInTheCache() {
        // the application firmware's version reply (1.20, as the bundled image) ends the bootloader state
        facade.onValidPacket((byte) 1, new byte[]{1, 2, 1, 1, 20, 1, 2, 1, 5, 1, 0});
        // Register 9 carries two bytes, 0x1A2C (6700), which the facade decodes to a temperature
        // of 2700 on the bus and in the cache.
        reply(9, 0x1A, 0x2C);
        assertEquals(2700, ((TemperatureValue) last(TemperatureValue.class)).getV());
        assertEquals(2700, PurifyApp.mCashBus.getStickyEvent(TemperatureValue.class).getV());
        // Four bytes read big-endian: 0x000186A0 is 100000.
        reply(7, 0, 1, 0x86, 0xA0);
        assertEquals(100000, ((DustValue) last(DustValue.class)).getV());
        // Two bytes for register 13 must post one CoValue, not more.
        reply(13, 0, 3);
        assertEquals("one CoValue per reading", 1, events.stream().filter(e -> e instanceof CoValue).count());
        // With the top bit of 0x8012 set, the VOC start-up flag turns on, and the rest gives the
        // timer 18.
        reply(15, 0x80, 0x12);
        assertTrue(UsbCommandFacade.sStartingUpVOC);
        assertEquals(18, UsbCommandFacade.sStartingTimerVOC);
        // Bytes 0 to 3 read as 5 hours, and the sixth byte, 7, as seconds.
        reply(2, 0, 0, 0, 5, 6, 7, 0, 0);
        assertEquals(5, UsbCommandFacade.sUpTimeHours);
        assertEquals(7, UsbCommandFacade.sUpTimeSeconds);
        int before = events.size();
        // One byte where register 9 needs two, so nothing is posted.
        reply(9, 0x1A);
        assertEquals("a reply of the wrong length is ignored", before, events.size());
    }

    @Test
    public void bootloaderErrorsAndStrayAcknowledgmentsFailTheUpdate() {
        facade.onValidPacket((byte) 1, new byte[]{1, 1, 1, 1, 1, 20, 0, 0});
        // An acknowledgment whose first byte is 7 posts no BoardUpdating event.
        facade.onValidPacket((byte) -4, new byte[]{7, 0});
        assertFalse(events.stream().anyMatch(e -> e instanceof BoardUpdating));
        // One whose first byte is 1 posts a BoardUpdating that is not a success.
        facade.onValidPacket((byte) -4, new byte[]{1, 0});
        assertFalse(((BoardUpdating) last(BoardUpdating.class)).isSucces());
        events.clear();
        // Packet type -3 posts an event that is neither updating nor successful.
        facade.onValidPacket((byte) -3, new byte[]{0});
        BoardUpdating terminated = (BoardUpdating) last(BoardUpdating.class);
        assertFalse(terminated.isUpdating() || terminated.isSucces());
    }

    @Test
    public void imageGoesOutInWordChunksAndEndsAtTheEndOfFlash() throws Exception {
        load(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.pfa_1_1_20));
        HexDecode.DataObject first = HexDecode.getDataPack((byte) 48);
        // 53 is 48 data bytes plus the 5-byte header: a word count of 12 (48 / 4) and then the
        // address 0x08004000, low byte first.
        assertEquals(53, first.getDataPack());
        assertArrayEquals(new byte[]{12, 0x00, 0x40, 0x00, 0x08, 0x40}, java.util.Arrays.copyOf(first.getProgramData(), 6));
        int chunks = 1;
        while (HexDecode.getDataPack((byte) 48).getDataPack() != -1) {
            chunks++;
        }
        // 512 bytes make ten full chunks (480 bytes) and one of 32, so 11.
        assertEquals("512 bytes in 48-byte chunks", 11, chunks);
        // data in the last 32 bytes of flash: one short chunk, then the end (S5)
        StringBuilder hex = new StringBuilder(":020000040801F1\n");
        // Two 16-byte records, at 0xFFE0 and 0xFFF0, under the upper address 0x0801 set by the
        // first line.
        for (int address = 0xFFE0; address < 0x10000; address += 16) {
            // The Intel HEX checksum covers the byte count, both address bytes and the zero record
            // type, then every data byte; its two's complement low byte ends the line.
            int sum = 16 + (address >> 8) + (address & 0xFF);
            hex.append(String.format(":10%04X00", address));
            for (int i = 0; i < 16; i++) {
                hex.append("A5");
                sum += 0xA5;
            }
            hex.append(String.format("%02X\n", (-sum) & 0xFF));
        }
        // The :00000001FF end-of-file record closes the input.
        load(new ByteArrayInputStream(hex.append(":00000001FF\n").toString().getBytes(StandardCharsets.US_ASCII)));
        HexDecode.DataObject last = HexDecode.getDataPack((byte) 48);
        // 37 is 32 bytes plus the header: word count 8, then 0x0801FFE0 low byte first, then the
        // data.
        assertEquals(37, last.getDataPack());
        assertArrayEquals(new byte[]{8, (byte) 0xE0, (byte) 0xFF, 0x01, 0x08, (byte) 0xA5}, java.util.Arrays.copyOf(last.getProgramData(), 6));
        // After the last bytes of flash, the next call returns the end marker.
        assertEquals(-1, HexDecode.getDataPack((byte) 48).getDataPack());
    }

    private void reply(int... bytes) {
        // the receive array is one byte longer than the payload, as the frame reader hands it on
        byte[] content = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            content[i] = (byte) bytes[i];
        }
        // Packet type 2 carries register replies, so the first byte given is the register number.
        facade.onValidPacket((byte) 2, content);
    }

    private Object last(Class<?> clazz) {
        // The most recent event of that type, or null.
        return events.stream().filter(clazz::isInstance).reduce((a, b) -> b).orElse(null);
    }

    private static void load(InputStream stream) {
        // HexDecode keeps the image in static state, so it is reset before each load.
        HexDecode.hexReset();
        new HexDecode().LoadHexFile(stream, new DataListener() {
            @Override
            public void data(long address, byte[] data) {
            }

            @Override
            public void eof() {
            }

            @Override
            public void onError(String msg) {
                // A parse error throws, so a bad image fails the test at once.
                throw new AssertionError(msg);
            }
        });
    }
}
