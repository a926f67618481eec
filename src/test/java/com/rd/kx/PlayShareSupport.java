package com.rd.kx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.rd.account.AvatarUploader;
import com.rd.account.UserSession;
import com.rd.kx.modal.VideoItem;
import com.rd.model.ParseJsonUtils;
import com.rd.net.HttpPoster;
import com.rd.util.StringHasher;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubhost.Host;

/** What the watching and sharing tests share: the network, a log-in, a video as the app reads it, dialogs. */
final class PlayShareSupport {

	private PlayShareSupport() {
	}

	/** The device's network: 0 none, 1 mobile data, 2 Wi-Fi. */
	static void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, type == 1));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, type == 2));
		shadowOf(manager).setActiveNetworkInfo(type == 0 ? null : info(type == 2 ? ConnectivityManager.TYPE_WIFI
				: ConnectivityManager.TYPE_MOBILE, true));
	}

	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
	}

	/** Logs in through the app's own log-in call (an e-mail account). */
	static void login(String account, String password) {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		AvatarUploader.login(false, activity, account, StringHasher.hash(password), account.contains("@") ? 0 : 1);
		Host.waitFor(UserSession::isLoggedIn);
	}

	/** A video as the app reads the server's details of it. */
	static VideoItem video(String fid) throws Exception {
		String reply = HttpPoster.post("http://api.vidora.example/vidora/openapi/upfile/getinfo",
				new BasicNameValuePair("fid", fid), new BasicNameValuePair("guid", UserSession.getUserId()));
		return (VideoItem) ParseJsonUtils.ParseToVideoItem(new JSONObject(reply).getJSONObject("data"));
	}

	/** The message of the message dialog shown last (null while another kind shows). */
	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.dialog_message);
		return message == null ? null : message.getText().toString();
	}

	/** Taps a button (R.id.btn_positive or R.id.btn_negative) of the dialog shown last. */
	static void tapDialog(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}
}
