package com.rd.kx.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rd.common.Logger;

/**
 * PushService's watchdog: its 5-minute alarm ("com.rd.service.PUSH_MESSAGE") and the minute tick
 * start the service again when the system has stopped it.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("PushReceiver", String.valueOf(intent.getAction()));
        PushService.startServiceIfNeeded(context);
    }
}
