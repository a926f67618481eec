/*
 * Links a ShareSDK platform account to the logged-in user on the Vidora server, and removes that
 * link. updateWeiboUser first follows an official account when the platform is a valid Sina Weibo
 * login, choosing the account by product type 1 or 2. It then posts the platform's token, expiry
 * and ids. unbindWeibo posts only the user, the platform code and the product. Both encode the
 * platform as select 1 for Sina Weibo and 2 for any other platform.
 */
package com.rd.common;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.rd.account.UserSession;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;
import com.rd.xpkuisdk.util.TimeFormat;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class WeiboBinding {

  public static void updateWeiboUser(final Platform platform) {
    String name = platform.getName();

    UserSession.getInstance();
    // Follow failures are caught and only logged, so the server sync below still runs.
    if (UserSession.getProductType() == 1 && platform.isValid()) {
      if (name.equals(SinaWeibo.NAME)) {
        try {
          platform.followFriend("VidoraAPP");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      UserSession.getInstance();
      if (UserSession.getProductType() == 2 && platform.isValid()) {
        if (name.equals(SinaWeibo.NAME)) {
          try {
            platform.followFriend("Vidora视频");
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }

    // 同步微博
    UserSession.getInstance();
    // The sync needs both a logged-in session and a valid platform; otherwise nothing is sent.
    if (UserSession.isLoggedIn() && platform.isValid()) {
      final int select;
      if (platform.getName().equals(SinaWeibo.NAME)) {
        select = 1;
      } else {
        select = 2;
      }
      final WeiboBindCallback listener = null;
      HttpCallback callback = new HttpCallback() {
        @Override
        public final void onSuccess(String resp) {
          if (listener != null) {
            WeiboBindCallback bound = listener;
            int type = select;
          }
        }
      };

      UserSession.getInstance();
      String guid = UserSession.getUserId();
      UserSession.getInstance();
      String product = Integer.toString(UserSession.getProductType());
      String bindName = platform.getDb().getUserName();

      // extinfo is hand-built JSON whose values go through JSONObject.quote, so a name containing
      // a double quote is escaped with a backslash, and its refresh_token field carries the same
      // value as token. For Sina Weibo, weibouid and openid are both the platform user id; other
      // platforms send the db's name and openid entries.
      NameValuePair[] params = {new BasicNameValuePair("guid", guid),
          new BasicNameValuePair("select", select + ""),
          new BasicNameValuePair("token", platform.getDb().getToken()),
          new BasicNameValuePair("expired",
              TimeFormat.formatDate(platform.getDb().getExpiresTime())),
          new BasicNameValuePair("extinfo", "{\"name\":" + JSONObject.quote(bindName)
              + ",\"refresh_token\":" + JSONObject.quote(platform.getDb().getToken()) + "}"), // 其它绑定信息
          new BasicNameValuePair("weibouid", select == 1 ? platform.getDb().getUserId() : platform
              .getDb().get("name")),
          new BasicNameValuePair("openid", select == 1 ? platform.getDb().getUserId() : platform
              .getDb().get("openid")), // 绑定数据的OpenId值
          new BasicNameValuePair("nickname", bindName),
          new BasicNameValuePair("product", product)};
      HttpPoster.post("http://api.vidora.example/vidora/openapi/user/updateuserweibo",
          callback, params);
    }
  }

  public static void unbindWeibo(final Platform platform) {
    UserSession.getInstance();
    // Unbinding is sent only when logged in; the platform's validity is not checked here.
    if (UserSession.isLoggedIn()) {
      final int select;
      if (platform.getName().equals(SinaWeibo.NAME)) {
        select = 1;
      } else {
        select = 2;
      }
      final WeiboUnbindCallback listener = null;
      HttpCallback callback = new HttpCallback() {
        @Override
        public final void onSuccess(String resp) {
          if (listener != null) {
            WeiboUnbindCallback bound = listener;
            int type = select;
          }
        }
      };

      UserSession.getInstance();
      String guid = UserSession.getUserId();
      UserSession.getInstance();
      String product = Integer.toString(UserSession.getProductType());

      NameValuePair[] params =
          {new BasicNameValuePair("guid", guid),
              new BasicNameValuePair("select", select + ""),
              new BasicNameValuePair("product", product)};
      HttpPoster.post("http://api.vidora.example/vidora/openapi/user/unbinduserweibo",
          callback, params);
    }
  }

  public interface WeiboBindCallback {
  }

  public interface WeiboUnbindCallback {
  }
}
