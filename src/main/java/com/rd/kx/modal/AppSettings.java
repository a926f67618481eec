/*
 * Holds the app's user settings as static fields mirrored from several SharedPreferences files
 * ("default_preferences", "training_preferences", "push_preferences", "Page_preferences"). init
 * loads them once at startup. When the installed version code differs from the stored one, it also
 * resets a fixed set of keys, and then it initialises UserManager. Most persisting setters update
 * the field and commit its key at once, so the field and the stored value stay equal. Other flags,
 * such as sync, sharing GIF, dialog showing and the last video count, live only in memory and
 * reset with the process. Every persisting method reads appContext, so init must run before any of
 * them.
 */
package com.rd.kx.modal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.rd.common.UserManager;
import com.rd.ianalysis.AnalysisProxy;
import com.rd.model.VideoPlatform;

/**
 * 用户设置类
 */
public final class AppSettings {

	//版本变更后需要重置的配置，统一放在这里
	private static final String[] migrationKeys = {
		"m_bShowWelcomePage",
		"m_bShowHelpRedIcon",
		"m_iUpdateCount",
		"m_bTrainingMainEntryNoVideo",
	};

	/**
	 * Application-wide context captured by init. It stays null until then, and every preference
	 * read or write and the version lookup go through it.
	 */
	private static Context appContext;

	/** 欢迎页是否显示 */
	private static boolean showWelcomePage;

	/** 当前视频网盘类型 */
	private static VideoPlatform videoPlatform = VideoPlatform.IQIYI;

	/** 首页新手指导是否显示 */
	private static boolean trainingMainEntryList;
	/**
	 * Loaded with a default of false, then forced to true and committed by the version-change
	 * reset in init. Callers read it through isTrainingNeeded.
	 */
	private static boolean trainingMainEntryNoVideo;

	/** 摄制页进入开始摄制的培训是否显示 */
	private static boolean trainingCaptureVideo;

	/** 视频合成页进入开始合成的培训是否显示 */
	private static boolean trainingVideoJoin;

	/** 手机2g3g网络下是否同步视频 */
	private static boolean uploadBy2g3g;

	/** 是否低分辨率上传 */
	private static boolean uploadByLowQuality;

	/** 是否已创建桌面快捷方式 */
	private static boolean shortcutCreated;

	/** 是否首次运行 */
	private static boolean firstRun;

	/** 是否已读取过旧视频列表 */
	private static boolean readOldVideoList;

	/** 压制后GIF帧率 */
	private static int gifFps;

	/** 上次运行时保存的版本号 */
	private static int appVersionCode = 0;

	/** 更新计数 */
	private static int updateCount;

	/** 非第一次压制GIF，不显示失败提示 */
	private static boolean noTipForGif;

	/** 显示帮助页的红点 */
	private static boolean showHelp;

	private static boolean flagEnabled = false;

	/** 同步数据标识 */
	private static boolean syncFlag;

	/** 是否有新的本地视频 */
	private static boolean newLocalVideoFlag;

	private static boolean pendingFlag = false;

	/**
	 * Vid of the most recently deleted video, persisted under "deletedVideoVid". It is an empty
	 * string when nothing was stored.
	 */
	private static String deletedVideoVid;

	/** 首页培训开关 */
	private static boolean trainingMainHelp;

	/** 本地视频分享可能出问题的提醒 */
	private static boolean localVideoAccidentsHint;

	/** 是否开启推送服务 */
	private static boolean pushServe;

	//当前用户页面名称
	private static String pageName;

	//上次扫描时的视频个数
	private static int lastVideoCount;

	/**
	 * 设置是否有新视频
	 *
	 * @param bOk 是否有新视频
	 */
	public static void setHaveNewFile(boolean bOk) {
		// Lazily creates the shared prefEditor for "Page_preferences". savePageName reuses the
		// same editor, so both write through one Editor instance.
		if(prefEditor == null) {
			SharedPreferences settings =  appContext.getSharedPreferences("Page_preferences", Context.MODE_APPEND);
			prefEditor = settings.edit();
		}
		// Committed immediately. Nothing in this class reads "havenewfile" back.
		prefEditor.putBoolean("havenewfile", bOk);
		prefEditor.commit();
	}

	/**
	 * Editor cached for "Page_preferences", created on first use by setHaveNewFile or
	 * savePageName. setPageName opens its own editor instead of using this one.
	 */
	private static Editor prefEditor;
	/**
	 * 清除等待状态
	 */
	public static void clearPendingFlag() {
		pendingFlag =false;
	}

	/**
	 * 是否处于等待状态
	 */
	public static boolean isPendingFlag(){
		return pendingFlag;
	}
	/**
	 * 设置标识
	 */
	public static void setFlagEnabled(boolean flag) {
		flagEnabled =flag;
	}

	/**
	 * Persists under the same "PageName" key that setPageName uses, but leaves the in-memory
	 * pageName field unchanged. The field therefore keeps the value init loaded until setPageName
	 * is called.
	 */
	public static void savePageName(String pageName){
		if(prefEditor == null) {
			SharedPreferences settings =appContext.getSharedPreferences("Page_preferences", Context.MODE_APPEND);
			prefEditor = settings.edit();
		}
		prefEditor.putString("PageName", pageName);
		prefEditor	.commit();
	}
	/**
	 * 程序启动时读取配置
	 *
	 */
	public static void init(Context context) {
		// Stored first because the setters called from the reset below, and getVersionCode, all
		// read appContext.
		appContext = context;
		SharedPreferences preferences = context.getSharedPreferences("default_preferences", Context.MODE_APPEND);
		uploadBy2g3g = preferences.getBoolean("UploadBy2g3g", false);
		uploadByLowQuality = preferences.getBoolean("UploadByLowQuality", false);
		shortcutCreated = preferences.getBoolean("shortcutCreated", false);
		// The GIF frame rate defaults to 3 when it was never saved.
		gifFps = preferences.getInt("GIFFps", 3);
		try {
			// The platform is stored as an ordinal and defaults to ALIOSS. A stored WOLE is mapped
			// to ALIOSS in memory only; the stored number is left as it was.
			videoPlatform = VideoPlatform.valueOf(preferences.getInt("VideoPlatform", VideoPlatform.ALIOSS.ordinal()));
			if (videoPlatform == VideoPlatform.WOLE) {
				videoPlatform = VideoPlatform.ALIOSS;
			}
		} catch (Exception ex) {
			// Any failure to map the stored number falls back to ALIOSS. The fallback is also
			// written back, so the next start reads a valid ordinal.
			videoPlatform = VideoPlatform.ALIOSS;
			preferences.edit().putInt("VideoPlatform", videoPlatform.ordinal()).commit();
		}
		deletedVideoVid = preferences.getString("deletedVideoVid", "");
		joinProportion = preferences.getInt("JoinProportion", 0);
		updateCount = preferences.getInt("updateCount", 0);
		noTipForGif = preferences.getBoolean("noTipForGif", false);
		showHelp = preferences.getBoolean("showHelp", false);
		// -1 means no version code has been stored yet, which always triggers the reset below.
		appVersionCode = preferences.getInt("code",-1);

		SharedPreferences trainingPreferences = appContext.getSharedPreferences("training_preferences", Context.MODE_APPEND);
		showWelcomePage = trainingPreferences.getBoolean("ShowWelcomePage", false);

		// Defaults to true, so a fresh install reports a first run until clearFirstRun commits
		// false.
		firstRun = trainingPreferences.getBoolean("first", true);
		readOldVideoList = trainingPreferences.getBoolean("ReadOldVideoList", false);
		trainingMainEntryList = trainingPreferences.getBoolean("TrainingMainEntryList", true);
		trainingMainEntryNoVideo = trainingPreferences.getBoolean("TrainingMainEntryNoVideo", false);
		trainingCaptureVideo = trainingPreferences.getBoolean("TrainingCaptureVideo", true);
		trainingVideoJoin = trainingPreferences.getBoolean("TrainingVideoJoin", true);

		//版本变更后重置部分配置
		if(appVersionCode == -1 || appVersionCode != getVersionCode()) {
			// Each name in migrationKeys picks the branch with the same string, so a branch runs
			// only for names listed in the array. Example: stored code 5 with installed
			// versionCode 6 resets the welcome page to shown, the help red dot to shown,
			// updateCount to 0 and the no-video training to shown. It then stores 6, so the next
			// start on version 6 skips this block.
			for(int i = 0; i < migrationKeys.length; i++) {
				if(migrationKeys[i].equals("m_bShowWelcomePage")) {
					// Goes through the setter, which also commits "ShowWelcomePage" to
					// training_preferences.
					setShowWelcomePage(true);
				}
				else if(migrationKeys[i].equals("m_bShowHelpRedIcon")) {
					// Both the field and the stored key are set, so the red dot shows in this run
					// and after a restart.
					showHelp = true;
					SharedPreferences preferencesZQ = appContext.getSharedPreferences("default_preferences", Context.MODE_APPEND);
					Editor editor = preferencesZQ.edit();
					editor.putBoolean("showHelp", true);
					editor.commit();
				}
				else if(migrationKeys[i].equals("m_sNoTip")) {
					setNoTipForGif();
				}
				else if(migrationKeys[i].equals("m_iUpdateCount")) {
					updateCount = 0;
					SharedPreferences preferencesZQ = appContext.getSharedPreferences("default_preferences", Context.MODE_APPEND);
					Editor editor = preferencesZQ.edit();
					editor.putInt("updateCount", 0);
					editor.commit();
				}
				else if(migrationKeys[i].equals("m_bTrainingMainEntryNoVideo")) {
					trainingMainEntryNoVideo = true;
					SharedPreferences preferencesZQ = appContext.getSharedPreferences("training_preferences", Context.MODE_APPEND);
					Editor editor = preferencesZQ.edit();
					editor.putBoolean("TrainingMainEntryNoVideo", true);
					editor.commit();
				}
				else if(migrationKeys[i].equals("m_bTrainingMainHelp")) {
					trainingMainHelp = true;
					SharedPreferences preferencesZQ = appContext.getSharedPreferences("training_preferences", Context.MODE_APPEND);
					Editor editor = preferencesZQ.edit();
					editor.putBoolean("TrainingMainHelp", true);
					editor.commit();
				}
				else if(migrationKeys[i].equals("m_localVideoAccidentsHint")) {
					localVideoAccidentsHint = true;
					SharedPreferences preferencesZQ = appContext.getSharedPreferences("training_preferences", Context.MODE_APPEND);
					Editor editor = preferencesZQ.edit();
					editor.putBoolean("LocalVideoAccidentsHint", true);
					editor.commit();
				}
			}

			// The installed version is saved only after the resets, so the reset runs once per
			// version change. If the process ends before this commit, the reset repeats on the
			// next start.
			appVersionCode = getVersionCode();
			SharedPreferences preferencesZQ = appContext.getSharedPreferences("default_preferences", Context.MODE_APPEND);
			Editor editor = preferencesZQ.edit();
			editor.putInt("code", appVersionCode);
			editor.commit();
		}

		// Read after the reset so any value it committed to training_preferences is picked up.
		// Both keys default to true.
		trainingMainHelp = trainingPreferences.getBoolean("TrainingMainHelp", true);
		localVideoAccidentsHint = trainingPreferences.getBoolean("LocalVideoAccidentsHint", true);
		SharedPreferences pushPreferences = appContext.getSharedPreferences("push_preferences", Context.MODE_APPEND);
		pushServe = pushPreferences.getBoolean("pushServe", true);
		// Opened with a different mode, but the file name matches the one the page-name writers
		// use, so this reads the same "PageName" key. It returns null when none was saved.
		SharedPreferences sharedPreferences =  appContext.getSharedPreferences("Page_preferences", Context.MODE_PRIVATE);
		pageName=	sharedPreferences.getString("PageName", null);
		//初始化账号信息
		UserManager.getInstance().init(context);
	}

	/**
	 * 是否显示欢迎页面
	 */
	public static boolean isShowWelcomePage() {
		return showWelcomePage;
	}

	/**
	 * 设置是否显示欢迎页面
	 * @param showWelcomePage 是否显示
	 */
	public static void setShowWelcomePage(boolean showWelcomePage) {
		AppSettings.showWelcomePage = showWelcomePage;
		SharedPreferences preferences = appContext.getSharedPreferences("training_preferences", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putBoolean("ShowWelcomePage", showWelcomePage);
		editor.commit();
	}

	/**
	 * 是否第一次运行
	 */
	public static boolean isFirstRun() {
		return firstRun;
	}

	/**
	 * 清除第一次运行状态
	 *
	 */
	public static void clearFirstRun() {
		// Commits false so init's default of true no longer applies on later starts.
		firstRun = false;
		SharedPreferences preferences = appContext.getSharedPreferences("training_preferences", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putBoolean("first", false);
		editor.commit();
	}

	/**
	 * 获取导出GIF帧率
	 */
	public static int getGifFps() {
		return gifFps;
	}

	/**
	 * 设置导出GIF帧率
	 * @param fps 帧率
	 */
	public static void setGifFps(int fps) {
		// Stored under "GIFFps", the key init reads with a default of 3.
		AppSettings.gifFps = fps;
		SharedPreferences preferences = appContext.getSharedPreferences("default_preferences", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putInt("GIFFps", fps);
		editor.commit();
	}

	/**
	 * 获取当前视频平台
	 */
	public static VideoPlatform getVideoPlatform() {
		return videoPlatform;
	}

	/** 是否已读取过旧视频列表 */
	public static boolean isReadOldVideoList() {
		return readOldVideoList;
	}

	/**
	 * 标记已读取过旧视频列表
	 */
	public static void markReadOldVideoList() {
		// Only ever set to true here; no method in this class clears it.
		readOldVideoList = true;
		SharedPreferences preferences = appContext.getSharedPreferences("training_preferences", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putBoolean("ReadOldVideoList", true);
		editor.commit();
	}

	public static void clearMainActivityEnter() {
		SharedPreferences preferences = appContext.getSharedPreferences("default_preferences", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putBoolean("mainActivityEnter", false);
		editor.commit();
	}

	/**
	 * 非第一次压制GIF，不显示失败提示
	 */
	public static void setNoTipForGif() {
		// One-way: once committed, isNoTipForGif stays true across restarts.
		AppSettings.noTipForGif = true;
		SharedPreferences preferences = appContext.getSharedPreferences("default_preferences", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putBoolean("noTipForGif", true);
		editor.commit();
	}

	/**
	 * 是否不显示失败提示
	 */
	public static boolean isNoTipForGif() {
		return noTipForGif;
	}

	/**
	 * 通过包管理器获取当前应用版本号
	 */
	private static int getVersionCode() {
		// Asks the package manager for this app's own package with no extra flags. Its versionCode
		// is what init compares with the stored "code".
		PackageManager packageManager = appContext.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo.versionCode;
	}

	/**
	 * 设置当前视频平台
	 */
	public static void setVideoPlatform(VideoPlatform videoPlatform) {
		// Stored as the enum ordinal, the form init reads back. Reordering the VideoPlatform
		// constants would change what a saved number means.
		AppSettings.videoPlatform = videoPlatform;
		SharedPreferences preferences = appContext.getSharedPreferences("default_preferences", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putInt("VideoPlatform", videoPlatform.ordinal());
		editor.commit();
	}

	/**
	 * 设置是否可同步标识
	 * @param bOk 是否可同步
	 */
	public static void setSyncFlag(boolean bOk) {
		// In memory only; it starts false in each process.
		AppSettings.syncFlag = bOk;
	}

	/**
	 * 是否可同步
	 */
	public static boolean isSyncFlag() {
		return syncFlag;
	}

	/**
	 * 是否开启推送服务
	 */
	public static boolean isPushServe() {
		return pushServe;
	}

	/**
	 * 设置是否开启推送服务
	 */
	public static void setPushServe(boolean bOk) {
		// The field and the stored key change together, and init reads the key back with a default
		// of true.
		pushServe = bOk;
		appContext.getSharedPreferences("push_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("pushServe", bOk).commit();
	}

	/**
	 * 保存是否有新的本地视频
	 * @param newLocalVideo 是否有新的本地视频
	 */
	public static void setNewLocalVideo(boolean newLocalVideo) {
		// init does not read "newLocalVideo", so newLocalVideoFlag starts false after a restart
		// whatever was saved.
		SharedPreferences preferences = appContext.getSharedPreferences("default_preferences", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putBoolean("newLocalVideo", newLocalVideo);
		editor.commit();
		newLocalVideoFlag = newLocalVideo;
	}

	public static void setDeletedVideoVid(String vid) {
		// An empty string is what init loads when nothing was stored.
		AppSettings.deletedVideoVid = vid;
		SharedPreferences preferences = appContext.getSharedPreferences("default_preferences", Context.MODE_APPEND);
		Editor editor = preferences.edit();
		editor.putString("deletedVideoVid", deletedVideoVid);
		editor.commit();
	}

	/**
	 * 设置当前用户页面名称
	 * @param pageName 用户页面名称
	 */
	public static void setPageName(String pageName) {
		// Unlike savePageName, this also updates the in-memory pageName.
		AppSettings.pageName = pageName;
		SharedPreferences sharedPreferences = appContext.getSharedPreferences("Page_preferences", Context.MODE_APPEND);
		Editor editor = sharedPreferences.edit();
		editor.putString("PageName", pageName);
		editor.commit();
	}


	/**
	 * 最后一次检查的视频个数
	 * @param count 视频个数
	 */
	public static void setLastVideoCount(int count){
		// Memory only. After a restart the baseline is 0, so VideoFileScanner's next count treats
		// every stored row as new.
		lastVideoCount = count;
	}

	/**
	 * 上一次检查过后的视频个数
	 */
	public static int getLastVideoCount(){
		return lastVideoCount;
	}

	/** 最长视频时长（毫秒）：拍摄上限，合并后的上限 */
	private static final int MAX_DURATION = 300000;

	/** 是否正在分享GIF */
	private static boolean sharingGif;

	/** 是否需要刷新“我的”页面 */
	private static boolean needRefresh;

	/** 首页是否在运行 */
	private static boolean mainEntryRunning;

	/** 编辑页的样式对话框是否显示中 */
	private static boolean dialogShowing;

	/** 合并视频的画面比例：0 为 1:1，1 为 4:3，2 为 16:9 */
	private static int joinProportion;

	/**
	 * 新浪微博分享引导是否已显示
	 */
	public static boolean isWeiboGuideShown() {
		// Read straight from training_preferences on each call rather than cached in a field. It
		// is false until setWeiboGuideShown commits true.
		return appContext.getSharedPreferences("training_preferences", Context.MODE_APPEND)
				.getBoolean("WeiboGuideShown", false);
	}

	/**
	 * 标记新浪微博分享引导已显示
	 */
	public static void setWeiboGuideShown() {
		Editor editor = appContext.getSharedPreferences("training_preferences", Context.MODE_APPEND).edit();
		editor.putBoolean("WeiboGuideShown", true);
		editor.commit();
	}

	/**
	 * 设置“我的”页面是否需要刷新
	 */
	public static void setNeedRefresh(boolean refresh) {
		needRefresh = refresh;
	}

	/**
	 * 设置是否正在分享GIF
	 */
	public static void setSharingGif(boolean sharing) {
		sharingGif = sharing;
	}

	/**
	 * 是否正在分享GIF
	 */
	public static boolean isUploadingGif() {
		// Reports the flag set by setSharingGif.
		return sharingGif;
	}

	/**
	 * 退出程序时结束统计
	 */
	public static void onExit() {
		// Forwards to AnalysisProxy.onKillProcess with the context captured by init.
		AnalysisProxy.onKillProcess(appContext);
	}

	/**
	 * 统计事件
	 * @param event 事件名称
	 */
	public static void trackEvent(String event) {
		// The event name fills both string arguments of AnalysisProxy.onEvent.
		AnalysisProxy.onEvent(appContext, event, event);
	}

	/**
	 * 获取更新计数
	 */
	public static int getUpdateCount() {
		return updateCount;
	}

	/**
	 * 保存更新计数
	 */
	public static void setUpdateCount(int count) {
		// The version-change reset in init also sets this to 0 and commits it.
		updateCount = count;
		Editor editor = appContext.getSharedPreferences("default_preferences", Context.MODE_APPEND).edit();
		editor.putInt("updateCount", count);
		editor.commit();
	}

	/**
	 * 帮助页是否有新内容（红点）
	 */
	public static boolean hasNewHelp() {
		return showHelp;
	}

	/**
	 * 首页无视频时的新手指导是否显示
	 */
	public static boolean isTrainingNeeded() {
		// Returns trainingMainEntryNoVideo, which init sets to true after each version change.
		return trainingMainEntryNoVideo;
	}

	/**
	 * 设置首页是否在运行
	 */
	public static void setMainEntryRunning(boolean running) {
		mainEntryRunning = running;
	}

	/**
	 * 最近删除的视频vid
	 */
	public static String getDeletedVid() {
		return deletedVideoVid;
	}

	/**
	 * 最长视频时长（毫秒）
	 */
	public static int getMaxDuration() {
		// 300000 ms is 5 minutes.
		return MAX_DURATION;
	}

	/**
	 * 视频合成页的培训是否显示
	 */
	public static boolean shouldShowJoinHelp() {
		return trainingVideoJoin;
	}

	/**
	 * 标记视频合成页的培训已显示
	 */
	public static void setJoinHelpShown() {
		// One-way: no method here sets "TrainingVideoJoin" back to true, and the version reset
		// does not touch it, so the join training shows once per install.
		trainingVideoJoin = false;
		Editor editor = appContext.getSharedPreferences("training_preferences", Context.MODE_APPEND).edit();
		editor.putBoolean("TrainingVideoJoin", false);
		editor.commit();
	}

	/**
	 * 合并视频的画面比例
	 */
	public static int getJoinProportion() {
		return joinProportion;
	}

	/**
	 * 设置合并视频的画面比例
	 */
	public static void setJoinProportion(int proportion) {
		// Stores the value as given, without checking it against the three values listed on the
		// field.
		joinProportion = proportion;
		Editor editor = appContext.getSharedPreferences("default_preferences", Context.MODE_APPEND).edit();
		editor.putInt("JoinProportion", proportion);
		editor.commit();
	}

	/**
	 * 摄制页的培训是否显示
	 */
	public static boolean shouldShowTraining() {
		return trainingCaptureVideo;
	}

	/**
	 * 设置摄制页的培训是否还要显示：点掉后为false
	 */
	public static void setTrainingShown(boolean show) {
		// The default is true from init, and the value is persisted so the choice survives
		// restarts.
		trainingCaptureVideo = show;
		Editor editor = appContext.getSharedPreferences("training_preferences", Context.MODE_APPEND).edit();
		editor.putBoolean("TrainingCaptureVideo", show);
		editor.commit();
	}

	/**
	 * 设置编辑页的样式对话框是否显示中
	 */
	public static void setDialogShowing(boolean showing) {
		dialogShowing = showing;
	}

	/**
	 * 编辑页的样式对话框是否显示中，返回编辑页时重新显示
	 */
	public static boolean isDialogShowing() {
		return dialogShowing;
	}
}
