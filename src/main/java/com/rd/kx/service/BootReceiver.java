/*
 * Starts the push service once the device finishes booting, and logs the action of every broadcast
 * it receives.
 */
package com.rd.kx.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rd.common.Logger;

/**
 * 开机启动PushService
 * 
 */

public class BootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Logger.log("BootReceiver", action);
    // equals is called on the action itself, so an intent without an action would throw here.
    if (action.equals("android.intent.action.BOOT_COMPLETED")) {
      PushService.startServiceIfNeeded(context);
      Logger.log("BootReceiver", "action boot completed!");
    }
  }
}
