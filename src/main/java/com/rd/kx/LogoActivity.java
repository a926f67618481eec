/*
 * Splash screen that either forwards to the welcome or main screen after a delay or acts on a
 * tapped push notification. onCreate schedules jumpRunnable 1.5 seconds out, and a launch URI
 * carrying usr and pwd starts a login; onNewIntent does the same for later intents. onStart reads
 * the clicked push's custom JSON and, for new content, cancels the jump and routes the content
 * through pushHandler. pushHandler may check for updates, open the main screen, or fetch a video's
 * info into requestCallback. checkUpdate compares version strings off the main thread and reports
 * to updateDialog.
 */
package com.rd.kx;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.rd.account.AvatarUploader;
import com.rd.account.UserSession;
import com.rd.common.ApiRequests;
import com.rd.common.DialogUtils;
import com.rd.common.FileInfoRequest;
import com.rd.common.Listeners;
import com.rd.common.Logger;
import com.rd.common.Numbers;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.ListenerHub;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.res.ResIds;
import com.rd.kx.update.VersionChecker;
import com.rd.kx.utils.MediaUtils;
import com.rd.kx.utils.UpdateChecker;
import com.rd.model.IVideoItemInfo;
import com.rd.model.ParseJsonUtils;
import com.rd.net.JsonResponse;
import com.rd.util.StringHasher;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoActivity extends Activity {
	private UpdateChecker updateDialog;
	private ImageView logoView;
	private VersionChecker updateChecker;
	protected Button skipButton;

	/**
	 * Static so it outlives this activity instance. If the same payload is seen again while the
	 * process lives, it is ignored and the normal splash path runs.
	 */
	private static String lastPushContent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResIds.LayoutIds.logoActivity);

		// Without a ready SDK the screen closes at once. Finishing inside onCreate makes Android
		// skip onStart, so the views left unassigned are never touched there.
		if (!AppImpl.getInstance().isSdkReady()) {
			finish();
			return;
		}
		skipButton = (Button) findViewById(ResIds.ViewIds.skipButton);

		// The jump to the next screen fires after 1500 ms unless a new push, a back press or the
		// skip button cancels it.
		skipButton.postDelayed(jumpRunnable, 1500);
		skipButton.setVisibility(View.GONE);

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing the pending post before running it directly keeps the next screen from
				// being started twice.
				skipButton.removeCallbacks(jumpRunnable);
				jumpRunnable.run();
			}
		});

		logoView = (ImageView) findViewById(ResIds.ViewIds.logoImage);

		logoView.setVisibility(View.GONE);
		updateChecker = new VersionChecker(this);
		updateDialog = new UpdateChecker(this, cancelListener);
		// An empty listener that overrides nothing is registered with ListenerHub.
		if (modalListener == null) {
			modalListener = new ListenerHub.Listener() {
			};
		}

		ListenerHub.getInstance().setListener(modalListener);

		// A launch URI with usr and pwd query parameters triggers login. A missing parameter
		// arrives as null and ends at login's empty check, unless a session is already logged in.
		Uri data = getIntent().getData();
		if (data != null) {
			String usr = data.getQueryParameter("usr");
			String pwd = data.getQueryParameter("pwd");
			login(usr, pwd);
		}

	}
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onActivityStoped in onStop. It returns null when the start did not come from
		// a notification click; the logo then just shows.
		XGPushClickedResult click = XGPushManager.onActivityStarted(this);
		if (click != null) {
			String msg = click.getCustomContent();
			// Empty content, or a payload equal to the last one handled, is treated as a plain
			// launch: the logo shows and the delayed jump stays scheduled.
			if(msg == null || msg.length() == 0 || TextUtils.equals(msg, lastPushContent)) {
				logoView.setVisibility(View.VISIBLE);
			}else{
				lastPushContent = msg;

				logoView.setVisibility(View.GONE);
				// A new payload cancels the timed jump because pushHandler decides where to go
				// next.
				skipButton.removeCallbacks(jumpRunnable);
				try {
					JSONObject obj = new JSONObject(msg);
					Logger.log("...json....", msg);
					// Dispatches on ptype. M calls onFinish to open the main screen. S, R or A
					// call onError(fid) when fid is non-empty, to load that video, and
					// onProgress(0) otherwise. U calls onStart to check for updates. Any other
					// value passes its result field, default 0, to onProgress. A missing ptype or
					// bad JSON also ends in onProgress(0), which closes the splash.
					if (obj.has("ptype")) {
						String type = obj.optString("ptype");
						if ("M".equals(type)) {
							pushHandler.onFinish();
						}
						else {
							if ("S".equals(type) || "R".equals(type) || "A".equals(type)) {
								if (!TextUtils.isEmpty(obj.optString("fid"))) {
									pushHandler.onError(obj.optString("fid"));
								} else {
									pushHandler.onProgress(0);
								}

							} else if ("U".equals(type)) {
								pushHandler.onStart();
							} else {
								int result = obj.optInt("result", 0);
								pushHandler.onProgress(result);
							}
						}
					} else {
						pushHandler.onProgress(0);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					pushHandler.onProgress(0);
				}
			}
		}else{
			logoView.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onBackPressed() {
		skipButton.removeCallbacks(jumpRunnable);
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
		XGPushManager.onActivityStoped(this);
	}

	@Override
	protected void onDestroy() {
		updateDialog = null;
		updateChecker = null;
		super.onDestroy();
	}

	protected final void checkUpdate() {
		// Local copies keep the background task working even if onDestroy nulls the fields while
		// the check runs.
		final VersionChecker updateChecker = this.updateChecker;
		final UpdateChecker updateDialog = this.updateDialog;
		BackgroundTask.execute(new Runnable() {

			@Override
			public void run() {
				String downUrl = null, serverVersion = null;
				int tag = 0;
				Map<String, String> result = updateChecker.checkVersion();
				// The network check may outlast the screen; a finishing activity posts no result.
				if (isFinishing()) {
					return;
				}
				// A failed request posts code 0 with no version or URL. Otherwise code 1 is posted
				// when the local version is not older and code 2 when it is, each with the server
				// version and download URL.
				if ("ok".equals(result
						.get("requestState"))) {
					serverVersion = result.get("serverVersion");
					downUrl = result.get("downUrl");
					String localVersion = result
							.get("localVersion");
					// Equal strings or an empty server version leave tag at 0, meaning no update.
					if ((!serverVersion.equals(localVersion))
							&& (!TextUtils.isEmpty(serverVersion))) {
						String[] mLocalVersion = localVersion.split("\\.");
						String[] mServerVersion = serverVersion.split("\\.");
						try {
							// Compares up to three numeric parts. Local counts as current with a
							// higher major, with an equal major and higher minor, or with equal
							// major and minor and a patch at least as high. Example: local 2.1.0
							// against server 2.1.3 fails all three, so tag is 1; local 2.2.0
							// against 2.1.9 wins on minor, so tag is 0.
							if ((mServerVersion.length == 0)
									|| ((mServerVersion.length > 0)
											&& (Integer.valueOf(mLocalVersion[0]) > Integer
													.valueOf(mServerVersion[0])) || ((mServerVersion.length > 1)
											&& Integer.valueOf(mLocalVersion[0]).equals(Integer
													.valueOf(mServerVersion[0]))
											&& (Integer.valueOf(mLocalVersion[1]) > (Integer
													.valueOf(mServerVersion[1]))) || ((mServerVersion.length > 2)
											&& (Integer
													.valueOf(mLocalVersion[0]).equals(Integer
													.valueOf(mServerVersion[0])))
											&& (Integer
													.valueOf(mLocalVersion[1]).equals(Integer
													.valueOf(mServerVersion[1])))
											&& (Integer
													.valueOf(mLocalVersion[2]) >= (Integer
													.valueOf(mServerVersion[2])))))))
								tag = 0;
							else
								tag = 1;
						} catch (Exception localException) {
							// A non-numeric part, or a local version with fewer parts than the
							// comparison reads, throws above and counts as needing an update.
							localException.printStackTrace();
							tag = 1;
						}
					}

				} else {
					updateDialog.postResult(0, null, null);
					return;
				}
				if (tag == 0)
					updateDialog.postResult(1, serverVersion, downUrl);
				else
					updateDialog.postResult(2, serverVersion, downUrl);
			}
		});

	}

	@Override
	protected void onNewIntent(Intent intent) {
		Uri data = intent.getData();
		if (data == null) {
			return;
		}
		String usr = data.getQueryParameter("usr");
		String pwd = data.getQueryParameter("pwd");
		login(usr, pwd);
	}

    private ListenerHub.Listener modalListener;
	/**
	 * Goes to the welcome page when AppSettings asks for it, otherwise to the main screen. It then
	 * closes the splash so back does not return to it.
	 */
	final Runnable jumpRunnable = new Runnable() {

		@Override
		public void run() {
			Intent intent = new Intent(getApplicationContext(),
					AppSettings.isShowWelcomePage() ? WelcomePageActivity.class
							: MainActivity.class);
			startActivity(intent);
			LogoActivity.this.overridePendingTransition(ResIds.AnimIds.logoEnter, ResIds.AnimIds.logoExit);
			finish();
		}
	};

	private Listeners.ResultListener pushHandler = new Listeners.ResultListener() {

		@Override
		public void onStart() {
			checkUpdate();
		}

		@Override
		public void onProgress(int action) {
			// Only action 1 opens MainActivity with a flag extra and a fade; every action closes
			// the splash.
			if(action == 1){
				//点击通知栏。进入主界面
				Intent intent = new Intent(LogoActivity.this, MainActivity.class);
				intent.putExtra("点击通知栏。进入主界面", 1);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			finish();
		}

		@Override
		public void onFinish() {
			MediaUtils.openMain(LogoActivity.this);
			finish();
		}

		@Override
		public void onError(String fid) {
			// The fid is handed to FileInfoRequest, whose results arrive in requestCallback.
			FileInfoRequest.fetchFileInfo(fid, requestCallback);
		}
    };


    /**
     * Given to UpdateChecker; cancelling its dialog closes the splash.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}
	};

	/**
	 * Shows a loading dialog during the fetch, then either offers the video in a dialog or reports
	 * failure and closes. isClose records a failure, so onFinish also closes the activity after
	 * dismissing the loader.
	 */
	public com.rd.net.HttpCallback requestCallback = new com.rd.net.HttpCallback() {
		private boolean isClose;
		@Override
		public void onStart() {
			isClose=false;
			DialogUtils.showLoading(LogoActivity.this, "加载视频信息...");
		}

		@Override
		public void onFinish() {
			DialogUtils.dismissLoading();
			if(isClose){
				finish();
			}
		}

		@Override
		public void onSuccess(String result) {
			// An empty body, a null parse result or bad JSON all go to onFailure.
			if (!TextUtils.isEmpty(result)) {
				try {
					final JsonResponse response;
					response = new JsonResponse(result);
					JSONObject dataObj = response.getJSONObject("data");
					final IVideoItemInfo videoItem = ParseJsonUtils.ParseToVideoItem(dataObj);
					if (videoItem != null) {
						DialogUtils.showVideoDialog(LogoActivity.this, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Tapping the video reports a play for its fid, opens its detail
								// page with a return to main, and closes the splash.
								ApiRequests.reportPlayStatistic(videoItem
										.getFid());
								MediaUtils.openVideoDetailBackToMain(
										LogoActivity.this, (VideoItem) videoItem);
								finish();
							}
						}, videoItem, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Button index 1 shares the video; any button dismisses the dialog
								// and closes the splash.
								if (which == 1) {
									MediaUtils.shareVideoItem(LogoActivity.this,
											(VideoItem) videoItem, null);
								}
								dialog.dismiss();
								finish();
							}
						});
					} else {
						onFailure(null, null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(null, null);
				}
			} else {
				onFailure(null, null);
			}
		}

		@Override
		public void onFailure(Throwable error, String msg) {
			isClose=true;
			DialogUtils.showMessage(LogoActivity.this, "", "加载视频失败！", 0);
			finish();

		}
	};

  /**
   * Does nothing when a session is already logged in. Otherwise it needs a non-empty name that is
   * a phone number or an email, and it logs in with the hashed password.
   */
  private void login(String userName, String pwd) {
		UserSession.init();
		if (UserSession.isLoggedIn())
			return;
		if ((TextUtils.isEmpty(userName)) || (TextUtils.isEmpty(pwd))) {
			DialogUtils.showMessage(LogoActivity.this, null, "用户名、密码均不能为空",1000);
			return;
		}
		boolean isPhone = Numbers.isPhoneNumber(userName);
		boolean isEmail = Numbers.isEmail(userName);
		if ((!isPhone) && (!isEmail)) {
			DialogUtils.showMessage(LogoActivity.this, null, getString(ResIds.StringIds.invalidAccount),1000);
			return;
		}
		// Email wins when both checks pass: an address gives type 0 and a phone number type 1.
		int loginType = isEmail ? 0 : isPhone ? 1 : 0;
			AvatarUploader.login(true,LogoActivity.this, userName,
					StringHasher.hash(pwd), loginType);
	}
}
