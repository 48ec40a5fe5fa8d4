/*
 * Broadcast receiver that restarts WifiTestService on any intent it receives, ignoring the
 * intent's content and logging the event first.
 */
package com.alvavia.purifylcd.devicetest.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvavia.purifylcd.devicetest.service.WifiTestService;
import com.alvavia.purifylcd.logger.Logger;

public class WifiTestEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.LogMsg("WIFI TEST START EVENT");

        Intent wifiTestService = new Intent(context, WifiTestService.class);
        // Stop before start so an already running service is recreated and its onCreate reconnect
        // sequence runs again.
        context.stopService(wifiTestService);
        context.startService(wifiTestService);

    }
}
