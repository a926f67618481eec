package com.rd.kx.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.rd.account.CountStats;
import com.rd.common.Logger;
import com.rd.kx.res.ResIds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles what PushService's connection brings: JSON messages like the custom content of the
 * app's notifications. A message of type "M" ("ptype") carries the unread counts (fanscount,
 * likecount, discusscount), which replace the stored ones and are announced to the screens; a
 * message with a title or content is shown as a notification that opens the app. Messages that
 * arrive while the handler is stopped are dropped.
 */
public class PushMessageHandler {

    private static final String TAG = "PushMessageHandler";
    private static final String CHANNEL = "push";

    private final Context context;
    private volatile boolean running;
    private int lastId;

    public PushMessageHandler(Context context) {
        this.context = context;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void handleMessage(String message) {
        Logger.log(TAG, "message: " + message);
        if (!running || TextUtils.isEmpty(message)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            if ("M".equals(json.optString("ptype"))) {
                CountStats.reset();
                CountStats.update(json.getInt("fanscount"), json.getInt("likecount"),
                        json.getInt("discusscount"));
                context.sendBroadcast(new Intent("tuisongcountreceiver"));
                context.sendBroadcast(new Intent("点击msg中选项,清除对应的count"));
            }
            String title = json.optString("title");
            String content = json.optString("content");
            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(content)) {
                notify(title, content);
            }
        } catch (JSONException e) {
            Logger.log(TAG, "not a push message: " + e.getMessage());
        }
    }

    private synchronized void notify(String title, String content) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(ResIds.StringIds.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        builder.setSmallIcon(ResIds.DrawableIds.app_icon)
                .setContentTitle(TextUtils.isEmpty(title) ? context.getString(ResIds.StringIds.app_name) : title)
                .setContentText(content).setAutoCancel(true);
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(++lastId, builder.build());
    }
}
