/*
 * Turns an update-check result into a dialog. The caller passes a result code and the version
 * details to `postResult`, which stores them in fields and posts a message. The handler then shows
 * one of three dialogs: check failed, already latest, or new version. The new-version dialog
 * offers a download that starts `UpdateService`. The cancel listener from the constructor is
 * attached to each dialog.
 */
package com.rd.kx.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.rd.common.DialogUtils;
import com.rd.kx.res.ResIds;
import com.rd.kx.update.UpdateService;
import com.rd.kx.modal.AppItem;

public final class UpdateChecker {
    private Context context;
    private String versionName;
    private String downloadUrl;
    private DialogInterface.OnCancelListener cancelListener;

    public UpdateChecker(Context context, DialogInterface.OnCancelListener cancelListener) {
        this.context = context;
        this.cancelListener = cancelListener;
    }

    /**
     * `Handler(Callback)` binds to the looper of the thread that builds this object, so the
     * checker must be constructed on a thread with a looper, such as the main thread. Codes other
     * than 0, 1 and 2 return false and show nothing.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    DialogUtils.showDialog(context, "温馨提示", "版本检测失败", "", null, "", null).setOnCancelListener(cancelListener);
                    return true;
                case 1:
                    DialogUtils.showDialog(context, "温馨提示", "当前为最新版本", "", null, "", null).setOnCancelListener(cancelListener);
                    return true;
                case 2:
                    DialogUtils.showDialog(context, "检测到新版本V" + versionName, null, "立即下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The download uses the URL stored by the latest `postResult` call,
                            // packed into an `AppItem` with the app icon and name.
                            Intent intent = new Intent(context, UpdateService.class);
                            AppItem appItem = new AppItem();
                            appItem.setIconRes(ResIds.DrawableIds.app_icon);
                            appItem.setUrl(downloadUrl);
                            appItem.setLabel(context.getString(ResIds.StringIds.app_name));
                            intent.putExtra("appItem", appItem);
                            context.startService(intent);
                        }
                    }, "以后更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setOnCancelListener(cancelListener);
                    return true;
            }
            return false;
        }
    });


    /**
     * The fields are written before the message is sent so the handler reads this call's version
     * and URL. A later call overwrites them even if an earlier message is still pending.
     */
    public void postResult(int what, String versionName, String downloadUrl) {
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        Message message = handler.obtainMessage(what);
        handler.sendMessage(message);
    }
}
