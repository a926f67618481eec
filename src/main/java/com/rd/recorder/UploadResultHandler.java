/*
 * Handles the reply to an upload-path request for one recorded file. On code 200 it reads
 * data.path and uploads the file there on the worker pool under the pending tag, deleting the
 * local copy only when the upload returns a non-empty result. Other codes and malformed JSON leave
 * the file in place.
 */
package com.rd.recorder;

import android.os.Looper;
import android.text.TextUtils;

import com.rd.recorder.http.CallbackHandler;
import com.rd.recorder.http.LiveUploadApi;
import com.rd.recorder.util.WorkerPool;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadResultHandler extends CallbackHandler
{
    private final String filePath;

    /**
     * 携带Looper对象
     * @param value
     * @param recordPath
     */
    UploadResultHandler(final Looper value, final String recordPath) {
        super(value);
        this.filePath = recordPath;
    }

    /**
     * 解析返回的上传路径，后台上传文件，上传成功后删除本地文件
     * @param str
     */
    @Override
    public void onSuccess(final String str) {
        try {
            final JSONObject object = new JSONObject(str);
            if (object.getInt("code") == 200) {
                // getJSONObject and getString throw when data or path is missing, which ends in
                // the catch below.
                final String path = object.getJSONObject("data").getString("path");
                WorkerPool.execute(new Runnable() {
                    @Override
                    public final void run() {
                        // The tag is read when the task runs, not when this handler was created.
                        if (!TextUtils.isEmpty(LiveUploadApi.uploadImage(path, UploadResultHandler.this.filePath, CarRecorderManager.pendingUploadTag))) {
                            new File(UploadResultHandler.this.filePath).delete();
                        }
                    }
                });
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
