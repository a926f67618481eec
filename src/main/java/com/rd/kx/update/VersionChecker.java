package com.rd.kx.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.rd.account.UserSession;
import com.rd.common.AppCacheDir;
import com.rd.common.UserManager;
import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the app server for the newest version of the app, and keeps the state of its download
 * (UpdateService's {@link DownloadTempFile}, in AppCacheDir's tempFile.txt): whether it was shown,
 * and whether a screen is in front to offer the install at once.
 */
public final class VersionChecker {

	private static final String CHECK_URL = "http://app.example/openapi/version/check";
	private static final String TEMP_FILE = "tempFile.txt";

	/** Told, on the main thread, what {@link VersionChecker#checkUpdate()} found. */
	public interface UpdateCallback {
		default void onUpdateChecked(boolean background, int currentVersionCode,
				int lastVersionCode) {
		}

		default void onCheckFailed(boolean background, int errorCode) {
		}
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private UpdateCallback callback;

	public VersionChecker(Context context) {
		this.context = context;
	}

	public void setCallback(UpdateCallback callback) {
		this.callback = callback;
	}

	/**
	 * Asks for the newest version, on the calling thread.
	 * 
	 * @return requestState ("ok" when answered, else "fail"), localVersion, and when answered
	 *         serverVersion, serverVersionCode and downUrl
	 */
	public Map<String, String> checkVersion() {
		Map<String, String> result = new HashMap<String, String>();
		String localVersion = "";
		int localCode = 0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			localVersion = info.versionName == null ? "" : info.versionName;
			localCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		result.put("localVersion", localVersion);
		result.put("localVersionCode", Integer.toString(localCode));
		result.put("requestState", "fail");
		String content = HttpPoster.post(CHECK_URL, new BasicNameValuePair("os", "2"),
				new BasicNameValuePair("product", Integer.toString(UserSession.getProductType())),
				new BasicNameValuePair("versions", localVersion));
		if (TextUtils.isEmpty(content)) {
			return result;
		}
		try {
			JsonResponse response = new JsonResponse(content);
			if (response.getInt("result") != 1) {
				result.put("errorCode", Integer.toString(response.getInt("result")));
				return result;
			}
			JSONObject data = response.getJSONObject("data");
			String serverVersion = data.getString("version");
			result.put("serverVersion", serverVersion);
			result.put("serverVersionCode", Integer.toString(data.optInt("versioncode")));
			result.put("downUrl", data.optString("url"));
			result.put("requestState", "ok");
			UserManager.getInstance().setNewVersion(compareVersions(serverVersion, localVersion) > 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/** Checks on a worker thread and tells the callback; the check runs in the background. */
	public void checkUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Map<String, String> result = checkVersion();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback == null) {
							return;
						}
						if ("ok".equals(result.get("requestState"))) {
							callback.onUpdateChecked(true, parseInt(result.get("localVersionCode")),
									parseInt(result.get("serverVersionCode")));
						} else {
							callback.onCheckFailed(true, parseInt(result.get("errorCode")));
						}
					}
				});
			}
		}, "VersionChecker").start();
	}

	/** Opens the system installer on a downloaded package. */
	public void installApk(boolean newTask, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/** The download's state as last saved; a new one when none was. */
	public static DownloadTempFile loadTempFile() {
		File file = new File(AppCacheDir.getDirPath(), TEMP_FILE);
		if (file.isFile()) {
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(file));
				return (DownloadTempFile) in.readObject();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				close(in);
			}
		}
		return new DownloadTempFile();
	}

	/** Marks the downloaded version as offered to the user, so that it is offered once. */
	public static void saveTempFile() {
		DownloadTempFile tempFile = loadTempFile();
		tempFile.setNotified();
		write(tempFile);
	}

	/** Whether a screen that offers the install is in front. */
	public static boolean isShowable() {
		return loadTempFile().m_iShowable == 1;
	}

	/** A screen that offers the install comes to the front (true) or leaves it (false). */
	public static void updateShowable(boolean showable) {
		DownloadTempFile tempFile = loadTempFile();
		tempFile.m_iShowable = showable ? 1 : 0;
		write(tempFile);
	}

	private static void write(DownloadTempFile tempFile) {
		File dir = new File(AppCacheDir.getDirPath());
		dir.mkdirs();
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(new File(dir, TEMP_FILE)));
			out.writeObject(tempFile);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static int parseInt(String value) {
		try {
			return value == null ? -1 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Compares dotted version names part by part, as numbers where they are. */
	static int compareVersions(String a, String b) {
		String[] left = a.split("\\.");
		String[] right = b.split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			int x = i < left.length ? parseInt(left[i]) : 0;
			int y = i < right.length ? parseInt(right[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}
}
