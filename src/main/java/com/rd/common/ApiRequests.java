/*
 * Sends reports and small queries to the Vidora open API by HTTP POST. Each public method wraps
 * its HttpPoster.post call in a Runnable handed to BackgroundTask.execute, so the caller gets
 * nothing back directly. The discussion refresh acts on its response by resetting the comment
 * count and sending a broadcast, and the theme fetch reports through a ThemeCallback. The play
 * count and view/play statistics ignore the response. The two statistics entry points share
 * pushStatistics and differ only in their type code.
 */
package com.rd.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rd.account.CountStats;
import com.rd.account.UserSession;
import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;
import com.rd.xpkuisdk.util.BackgroundTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequests {

  public static void reportPlayCount(final String fid) {
    BackgroundTask.execute(new Runnable() {
      @Override
      public void run() {
        NameValuePair[] params = {new BasicNameValuePair("fid", fid)};
        HttpPoster.post("http://api.vidora.example/vidora/openapi/upfile/setplaycount", params);
      }
    });
  }

  public static void refreshDiscussCount(final Context context) {
    UserSession.getInstance();
    // Login is checked once, before scheduling; the Runnable reads the user id again when it runs.
    if (!UserSession.isLoggedIn()) {
      return;
    }
    BackgroundTask.execute(new Runnable() {

      @Override
      public void run() {
        UserSession.getInstance();
        NameValuePair[] params =
            {new BasicNameValuePair("guid", UserSession.getUserId()),
                new BasicNameValuePair("lastid", "")};
        String resp =
            HttpPoster.post("http://api.vidora.example/vidora/openapi/app/getdiscuss3", params);
        try {
          JsonResponse jr = new JsonResponse(resp);
          // Only result 1 clears the stored comment count and broadcasts; any other result changes
          // nothing, and a JSONException is only logged.
          if (jr.getInt("result") == 1) {
            CountStats.getInstance().clearCommentCount();

            UserSession.getInstance();
            // Receivers must register for this exact action, a fixed prefix followed by the
            // product type, e.g. type 2 appends "2".
            String action = "刷新评论数目_" + UserSession.getProductType();
            Intent intent = new Intent(action);
            intent.putExtra("refleshdiscuss", true);
            context.sendBroadcast(intent);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  public static void fetchThemes(final ThemeCallback callback) {
    BackgroundTask.execute(new Runnable() {
      @Override
      public void run() {
        ArrayList<String> list = new ArrayList<String>();
        String resp =
            HttpPoster.post("http://api.vidora.example/vidora/openapi/video/videotheme",
                new NameValuePair[] {new BasicNameValuePair("aa", "bb")});
        // Three failure paths reach onError with different texts: an empty or null body, a result
        // other than 1 (where the server's data field is used when present), and a JSONException.
        if (!TextUtils.isEmpty(resp)) {
          try {
            JsonResponse result = new JsonResponse(resp);
            if (result.getInt("result") == 1) {
              JSONArray jsonList = result.getJSONArray("data");
              // Collects the name field of each element, e.g. data [{"name":"a"},{"name":"b"}]
              // yields [a, b]; a missing name jumps to the JSONException branch and the partly
              // filled list is dropped.
              for (int i = 0, size = jsonList.length(); i < size; i++) {
                JSONObject json = jsonList.getJSONObject(i);
                list.add(json.getString("name"));
              }
              // Callbacks are invoked from inside the Runnable, on whatever thread
              // BackgroundTask.execute runs it.
              callback.onThemesLoaded(list);
            } else {
              callback.onError(result.optString("data", "获取话题失败"));
            }
          } catch (JSONException e) {
            callback.onError("服务器繁忙,请稍后重试");
            e.printStackTrace();
          }
        } else {
          callback.onError("网络繁忙,稍后再试");
        }
      }
    });
  }

  private static void pushStatistics(final String fid, final String type) {
    BackgroundTask.execute(new Runnable() {
      @Override
      public void run() {
        UserSession.getInstance();
        // os is always sent as "2"; product is the session's product type turned into a string by
        // concatenating it with "".
        NameValuePair[] params =
            {new BasicNameValuePair("product", "" + UserSession.getProductType()),
                new BasicNameValuePair("os", Integer.toString(2)),
                new BasicNameValuePair("fid", fid), new BasicNameValuePair("type", type)};
        HttpPoster.post("http://api.vidora.example/vidora/openapi/push/statistics", params);
      }
    });
  }

  public static void reportViewStatistic(String fid) {
    // The type code "v" separates a view from the "p" sent by reportPlayStatistic.
    pushStatistics(fid, "v");
  }

  public static void reportPlayStatistic(String fid) {
    pushStatistics(fid, "p");
  }

  public interface ThemeCallback {
    void onThemesLoaded(ArrayList<String> themes);

    void onError(String msg);
  }
}
