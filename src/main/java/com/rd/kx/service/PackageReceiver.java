/*
 * Logs the action of each package broadcast it receives; the package-added and package-removed
 * branches take no further step.
 */
package com.rd.kx.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rd.common.Logger;

/**
 * 接收应用程序包安装和删除的广播
 * 
 */

public class PackageReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Logger.log("PackageReceiver", action);
    if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {

    } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {

    }
  }
}
