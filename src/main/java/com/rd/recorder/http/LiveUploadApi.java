/*
 * Public entry point for the live-stream endpoints, forwarding credentials and requests to
 * HttpHelper. requestUploadPath posts the JSON body {"liveid": id} and reports through the
 * callback. uploadImage blocks while it sends one file as part "upfile" with a "liveid" field,
 * then returns the response text, or "" on failure.
 */
package com.rd.recorder.http;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveUploadApi {
    public static void configure(String appKey, String appSecret) {
        HttpHelper.configure(appKey, appSecret);
    }

    public static void requestUploadPath(CallbackHandler callback, String liveId) {
        JSONObject body = new JSONObject();

        try {
            body.put("liveid", liveId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpHelper.post("http://live-service.example/api/live/getuploadpath", callback, body.toString());
    }

    public static String uploadImage(String url, String imagePath, String liveId) {
        HashMap<String, String> images = new HashMap();
        HashMap<String, String> params = new HashMap();
        images.put("upfile", imagePath);
        params.put("liveid", liveId);
        return HttpHelper.upload(url, images, params);
    }
}
