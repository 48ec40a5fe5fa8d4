/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporting, not served by
 * any registry). A plain stand-in written for this project: nothing is sent to a crash service;
 * custom keys are kept in memory and every reported exception goes to android.util.Log together
 * with the keys set so far.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.Map;
import java.util.TreeMap;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> sKeys = new TreeMap<>();

    public static void logException(Throwable throwable) {
        String keys;
        synchronized (sKeys) {
            keys = sKeys.toString();
        }
        Log.e(TAG, "logException keys=" + keys, throwable);
    }

    public static void setString(String key, String value) {
        synchronized (sKeys) {
            sKeys.put(key, value);
        }
    }

    public static void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }
}
