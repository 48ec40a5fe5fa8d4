package com.alvavia.ssoandroidconsumer;

import android.util.Log;

/**
 * Log output of the SSO consumer library. Everything is logged at error level so it shows in a
 * filtered logcat.
 */
public class Logger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
