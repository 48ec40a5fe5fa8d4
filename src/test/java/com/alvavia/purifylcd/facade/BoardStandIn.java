package com.alvavia.purifylcd.facade;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the board stand-in (stubs/board/board.py) on /dev/ttyMT2 for a test, types commands to it
 * and keeps the lines it prints (SET reg value, CMD n, HELD cmd, FLASHED maj.min, ...).
 */
public final class BoardStandIn implements AutoCloseable {

    public final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;
    private final Writer input;

    public BoardStandIn(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("python3", new File("stubs/board/board.py").getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream());
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 10000;
        while (since(0, "BOARD READY") < 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("board stand-in did not start: " + lines);
            }
            Thread.sleep(20);
        }
    }

    public void send(String command) throws Exception {
        input.write(command + "\n");
        input.flush();
    }

    /** Index of the first line from index from on that starts with prefix, or -1. */
    public int since(int from, String prefix) {
        for (int i = from; i < lines.size(); i++) {
            if (lines.get(i).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(5, TimeUnit.SECONDS);
    }

    /**
     * Runs the paused main looper (its clock at twice real time) while the serial traffic goes on,
     * until the condition holds.
     */
    public static void until(String what, BooleanSupplier condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
