/*
 * Broadcast receiver that restarts StmCommunicationTestService whenever it gets any intent,
 * logging the start; the intent's action and extras are not read.
 */
package com.alvavia.purifylcd.devicetest.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvavia.purifylcd.devicetest.service.StmCommunicationTestService;
import com.alvavia.purifylcd.logger.Logger;

public class StmCommunicationTestEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.LogMsg("STM TEST START EVENT");

        Intent stmTestService = new Intent(context, StmCommunicationTestService.class);
        // Stopping first means a running test service is torn down and recreated, so its onCreate
        // setup runs again instead of only onStartCommand.
        context.stopService(stmTestService);
        context.startService(stmTestService);
    }
}
