/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served by any registry).
 * A plain stand-in written for this project: no crash service is contacted; it only notes in
 * the log which kits the app started.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getSimpleName());
        }
    }
}
