/*
 * Uses the PurifyApp that Robolectric starts. Rows saved through it go into the support zip built
 * by getSupportZip, whose result is cached and compared byte for byte. The static sCpuTemp is set
 * by reflection to trace the LED factor returned by ledLightAdjustmentOnCpu.
 */
package com.alvavia.purifylcd.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvavia.purifylcd.db.models.SensorDataTable;
import com.alvavia.purifylcd.db.models.StmLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The support zip (M1) and the LED dimming by CPU temperature (M3), with PurifyApp as it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PurifyAppSupportAndCpuTest {

    /**
     * Maps each entry name to its content decoded as UTF-8. Entries are read in order with
     * getNextEntry, and each one is drained to its end before the next.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.put(e.getName(), out.toString(StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /**
     * A sensor row with only date and co2 set. The other columns stay null and appear as "null" in
     * graph.csv.
     */
    private static SensorDataTable reading(String date, double co2) {
        SensorDataTable row = new SensorDataTable();
        row.date = date;
        row.co2 = co2;
        return row;
    }

    @Test
    public void supportZipHoldsTheTablesAndLogsAndIsCachedForTenSeconds() throws Exception {
        PurifyApp app = (PurifyApp) RuntimeEnvironment.getApplication();
        app.saveIdModel(reading("2026-01-01 10:00", 400));
        app.saveIdModel(reading("2026-01-02 10:00", 900));
        app.saveBulkStm(new StmLog("2026-01-02 10:00", "NO_PONG"));

        byte[][] got = new byte[1][];
        // The callback stores the bytes in a one-element array, because a lambda can only capture
        // effectively final locals.
        PurifyApp.getSupportZip(bytes -> got[0] = bytes, null);
        Map<String, String> zip = unzip(got[0]);
        assertEquals(zip.keySet().toString(), 4, zip.size());
        String[] graph = zip.get("graph.csv").trim().split("\n");
        // A header plus two rows. The later row comes first, and its co2 of 900 is written as
        // 900.0 in the seventh column.
        assertEquals(3, graph.length);
        assertTrue(graph[0].startsWith("\"date\",\"co\",\"dust\""));
        assertTrue(graph[1], graph[1].startsWith("\"2026-01-02 10:00\",\"null\",\"null\",\"null\",\"null\",\"null\",\"900.0\""));
        assertEquals("\"date\",\"log\"\n\"2026-01-02 10:00\",\"NO_PONG\"", zip.get("stm.csv").trim());
        assertEquals("", zip.get("purifilog.txt"));      // no logcat on this host
        assertTrue(zip.containsKey("purifikernel.txt"));

        // within 10 s the same zip comes back; after that a new one with the new row
        app.saveIdModel(reading("2026-01-03 10:00", 500));
        byte[] first = got[0];
        PurifyApp.getSupportZip(bytes -> got[0] = bytes, null);
        assertArrayEquals(first, got[0]);
        // Moving the creation time back 10000 ms makes the cached zip ten seconds old, so the next
        // call builds a new one: a header plus three rows gives 4 lines.
        PurifyApp.mLastCreationTime -= 10000;
        PurifyApp.getSupportZip(bytes -> got[0] = bytes, null);
        assertEquals(4, unzip(got[0]).get("graph.csv").trim().split("\n").length);
    }

    @Test
    public void ledFactorFollowsCpuTemperatureBetween60And75() throws Exception {
        // the app polls the thermal file from its start; this host has none, so the factor stays 1
        Thread.sleep(300);
        assertEquals(1f, PurifyApp.ledLightAdjustmentOnCpu(), 0f);

        Field temp = PurifyApp.class.getDeclaredField("sCpuTemp");
        temp.setAccessible(true);
        // Pairs of temperature and expected factor: 1 at 60, 0 at 75 and at 82, and 0.5 at 67.5,
        // which matches (75 - 67.5) / 15.
        float[][] cases = {{60f, 1f}, {67.5f, 0.5f}, {75f, 0f}, {82f, 0f}};
        for (float[] c : cases) {
            // sCpuTemp is static, so the target object is null.
            temp.setFloat(null, c[0]);
            assertEquals("at " + c[0], c[1], PurifyApp.ledLightAdjustmentOnCpu(), 0.001f);
        }
    }
}
