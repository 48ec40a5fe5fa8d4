package com.alvavia.purifylcd.facade;

import com.alvavia.purifylcd.application.PurifyApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import rx.Observable;

public class PinFacade {

    private void read(String location) {
        Process process = null;
        BufferedReader bufInput = null;
        try {
            // Executando o comando
            process = Runtime.getRuntime().exec(location);

            InputStream fis = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(fis);
            bufInput = new BufferedReader(isr);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                try {
                    process.getInputStream().close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bufInput != null) try {
                bufInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void writePin24On() {
        write("/sys/devices/platform/mcu_comm/mt8127_running_pin", "1");
    }

    public void writePin24Off() {
        write("/sys/devices/platform/mcu_comm/mt8127_running_pin", "0");
    }

    public void readPin24() {
        read("/sys/devices/platform/mcu_comm/mt8127_running_pin");
    }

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
