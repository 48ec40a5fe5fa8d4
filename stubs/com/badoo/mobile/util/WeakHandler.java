/*
 * Stand-in for com.badoo.mobile.util.WeakHandler (android-weak-handler, not served by any
 * registry). A plain stand-in written for this project: each call is passed on to an
 * android.os.Handler on the same Looper.
 */
package com.badoo.mobile.util;

import android.os.Handler;
import android.os.Looper;

public class WeakHandler {
    private final Handler mHandler;

    public WeakHandler() {
        mHandler = new Handler();
    }

    public WeakHandler(Looper looper) {
        mHandler = new Handler(looper);
    }

    public final boolean post(Runnable r) {
        return mHandler.post(r);
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return mHandler.postDelayed(r, delayMillis);
    }

    public final void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    public final void removeCallbacksAndMessages(Object token) {
        mHandler.removeCallbacksAndMessages(token);
    }
}
