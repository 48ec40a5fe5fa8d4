/*
 * Writes messages to the Android error log under one tag, each prefixed with the current local
 * time; the one-argument form always logs, while the two-argument form logs only when its flag is
 * true.
 */
package com.alvavia.purifylcd.logger;

import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

public class Logger {


    private static final String TAG = "COMM_DAEMON";


    /*- This method writes the message with a timestamp to the error log. -*/
    public static void LogMsg(String msg, boolean bFlag) {
        if (bFlag) {
            if (msg == null) {
                msg = ("empty error");
            }
            DateFormat df = new DateFormat();
            String timeStamp = df.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
            msg = timeStamp + "> " + msg;
            Log.e(TAG, msg);
        }
    }

    public static void LogMsg(String msg) {
        LogMsg(msg, true);
    }

}
