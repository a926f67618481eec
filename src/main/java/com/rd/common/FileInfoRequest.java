/*
 * Posts a file-info lookup for a fid together with the current user's id, and delivers the
 * response through the supplied HttpCallback.
 */
package com.rd.common;

import com.rd.account.UserSession;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class FileInfoRequest {

  public static void fetchFileInfo(String fid, HttpCallback callback) {
    UserSession.getInstance();
    // The guid is read at call time, so it reflects whoever is logged in when the request is
    // built.
    NameValuePair[] params =
        {new BasicNameValuePair("fid", fid),
            new BasicNameValuePair("guid", UserSession.getUserId())};
    HttpPoster.post("http://api.vidora.example/vidora/openapi/upfile/getinfo", callback,
        params);
  }
}
