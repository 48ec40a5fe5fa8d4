/*
 * Reads and writes a single sysfs control file, one text value at a time. Reads run synchronously
 * on the caller's thread, while writes are queued on PurifyApp.sScheduler, so a read straight
 * after a write may still see the previous value.
 */
package com.alvavia.purifylcd.facade;

import com.alvavia.purifylcd.application.PurifyApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;

import rx.Observable;

public class PinFacade {

    /**
     * The pin is a sysfs file: its first line is the value, or null when it cannot be read.
     */
    private String read(String location) {
        BufferedReader bufInput = null;
        try {
            bufInput = new BufferedReader(new FileReader(location));
            return bufInput.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs after readLine has produced the value, so the reader is closed on both the
            // success and the failure path.
            if (bufInput != null) try {
                bufInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes "1"; like writePin24Off, it returns before the value reaches the file.
     */
    public void writePin24On() {
        write("/sys/devices/platform/mcu_comm/mt8127_running_pin", "1");
    }

    public void writePin24Off() {
        write("/sys/devices/platform/mcu_comm/mt8127_running_pin", "0");
    }

    public String readPin24() {
        return read("/sys/devices/platform/mcu_comm/mt8127_running_pin");
    }

    /**
     * Errors are printed and dropped, so callers are never told whether the value was written.
     */
    private void write(final String location, final String cmd) {
        Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                BufferedWriter writer;
                try {
                    writer = new BufferedWriter(new FileWriter(new File(location)));
                    writer.write(cmd);
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }).subscribeOn(PurifyApp.sScheduler).subscribe();
    }
}
