/*
 * Lets the user title a video and either publish it through the chosen share platforms (shareType
 * 1) or post the first five seconds of it as a GIF to Sina Weibo (shareType 2). onCreate reads the
 * intent extras (share type, share mode, the video bundle and need_goto_main) and builds only the
 * views that match the share type. The Done button, the skip button and a grid selection all lead
 * to doShare. For platform sharing, doShare fills in the item's metadata and then calls
 * publishVideo, either directly or after SaveVideoTask has copied the file. publishVideo then
 * shares privately, uploads on a background thread, or returns at once, and most paths end in
 * returnToMain, which reopens MainActivity and closes this screen.
 */
package com.rd.kx;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.FollowList;
import cn.sharesdk.onekeyshareapi.PlatformItem;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.rd.activity.EditVideoThemeActvity;
import com.rd.adapter.PlatformGridAdapter;
import com.rd.adapter.PlatformListAdapter;
import com.rd.common.AppCacheDir;
import com.rd.common.AppInitializer;
import com.rd.common.BitmapSaver;
import com.rd.common.DialogUtils;
import com.rd.common.FileUtils;
import com.rd.common.Logger;
import com.rd.common.Numbers;
import com.rd.common.ShareUtils;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.common.UserManager;
import com.rd.common.WeiboBinding;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.res.ResIds;
import com.rd.video.upload.VideoUploader;
import com.rd.kx.utils.MediaUtils;
import com.rd.kx.videolist.VideoListManager;
import com.rd.lib.storage.AppInfo;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.kx.ui.RotateImageView;
import com.rd.location.LocationHelper;
import com.rd.model.VideoPlatform;
import com.rd.account.AvatarUploader;
import com.rd.ui.CancelableTask;
import com.rd.ui.CircleProgressDialog;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.EncodeConfig;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.util.ErrorLog;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class VideoShareActivity extends BaseActivity {
	  public static String qqAppId = "YOUR_QQ_APP_ID";
	private boolean needGotoMain;//分享后是否打开首页
	/**
	 * shareType decides which layout is shown and which branch doShare takes. Any value other than
	 * 1 reaches the GIF export in doShare, unless it is 2 and Weibo is not authorized. networkType
	 * is re-read on every accepted Done click.
	 */
	private int networkType,shareType;  //1=平台分享  2=新浪微博
    public static String fromActivityKey="from_which_activity";
    /**
     * The mode comes from the fromActivityKey extra and defaults to MODE_NEW. MODE_EDIT and
     * MODE_RESUME show the skip button and make doShare copy the file with SaveVideoTask before
     * publishing.
     */
    public static int MODE_NEW=0,MODE_EDIT=1,MODE_RESUME=2;
    /** The one key of the source-type extra (the editor reads it; 2 camera, 1001/1003 imported). */
    public static final String EXTRA_SOURCE_TYPE = "FROM";
    public static final int FROM_RECORD = 2, SOURCE_TYPE_EDITOR = 1002;
    /** Whether the screen that opened the editor closes (MainEntryActivity's edit). */
    public static final String EXTRA_SHOULD_FINISH = "should_finish";
    /**
     * Both message codes carry the Platform in msg.obj. messageHandler is created with the
     * activity, so ShareSDK callbacks that arrive on other threads reach the views through it.
     */
    private static final int MSG_SHARE_DONE = 5;
    private static final int MSG_WEIBO_DONE = 6;
    final String TAG = "videoshareActivity";
	PreviewFrameLayout previewLayout;
	protected VideoUploader accountManager;
	protected EditText contentEdit;
	private GridView platformGrid;
	CheckedTextView weiboToggle;
	protected CheckedTextView locationToggle;
	protected LocationHelper locationHelper;
	
	private View  skipView;
	private CircleProgressDialog progressDialog;
	/**
	 * 跳过发布，直接返回首页 .
	 */
	protected boolean skipPublish ;
	/**
	 * Rebuilt from the "video_info_key" bundle in onCreate. If it stays null, the activity
	 * finishes.
	 */
	private VideoItem videoItem;
	private LinearLayout localLayout,sinaLayout;
	private CheckedTextView themeView, moreView;
	private TextView labelView;
	private RadioButton radioPublic,radioSimi;
	private RotateImageView thumbnailView;
	/**
	 * Holds only a cover picked in VideoThumbnailActivity. onDestroy recycles it.
	 */
	private Bitmap thumbnailBitmap;
	private ListView platformList;
	PlatformListAdapter platformListAdapter;
	/**
	 * Set by the grid selection and read by publishVideo, which clears it afterward. The
	 * back-dialog "放弃" action also clears it.
	 */
	private PlatformItem selectedPlatform;
	PlatformGridAdapter platformAdapter;
	private CheckBox weiboCheckBox;
	private String gifPath;
	EnhanceVideoEditor videoEditor;
	/**
	 * The coordinates stay 0 until the location callback fires. They are stored on the item only
	 * when the location toggle is checked and an address was found.
	 */
	protected double longitude = 0;
	protected double latitude = 0;
	protected boolean pendingFlag = false;
	String location;
	/**
	 * Only a completed authorization acts: it posts MSG_WEIBO_DONE so the toggle and checkbox are
	 * updated through messageHandler. An error or a cancel leaves the unchecked state that the
	 * click handlers set.
	 */
	PlatformActionListener sinaAuthListener = new PlatformActionListener() {
		public void onError(Platform platform, int action, Throwable t) {
		}
		public void onComplete(Platform platform, int action,HashMap<String, Object> res) {
			Message msg = new Message();
			msg.what = MSG_WEIBO_DONE;
			msg.obj = platform;
			messageHandler.sendMessage(msg);
		}
		public void onCancel(Platform platform, int action) {
		}
	};
	/**
	 * Time of the last Done click, in milliseconds, used by the 1500 ms throttle.
	 */
	private long lastClickTime=0;
	
	 /**
	  * The mode is read from the intent on every call, so a missing extra always means MODE_NEW.
	  */
	 private int getShareMode(){
		return getIntent().getIntExtra(fromActivityKey, MODE_NEW);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  VideoListManager.getInstance().initialize(this);
		// The early exit comes before setContentView, so no view is looked up. Calling
		// overridePendingTransition after finish replaces the close animation that finish sets, so
		// the screen disappears with no animation.
		if (!AppInitializer.isReady()) {
			DialogUtils.showMessage(VideoShareActivity.this,getString(ResIds.StringIds.titleTip),getString(ResIds.StringIds.msgNotReady), 2000);
			finish();
			overridePendingTransition(0, 0);
			return;
		}
		
		 // With no extras, the screen shares to platforms (type 1) and returns to the main screen
		 // afterward.
		 shareType=getIntent().getIntExtra("shareType", 1);
		 needGotoMain=getIntent().getBooleanExtra("need_goto_main", true);
		 accountManager = VideoUploader.getInstance().init(this);
		 
		 //新浪微博分享时，若未提示过则弹出帮助提示
		 if(shareType==2 && !AppSettings.isWeiboGuideShown()){
			 new Handler().postDelayed(new Runnable() {
				public void run() {
					DialogUtils.showDialog(VideoShareActivity.this,ResIds.StringIds.titleWeiboGuide,ResIds.StringIds.msgWeiboGuide, ResIds.StringIds.btnGotIt, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AppSettings.setWeiboGuideShown();
						}
					}
							, ResIds.StringIds.btnLater,new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									contentEdit.requestFocus();
									
								}
							}).setCanceledOnTouchOutside(false);
				}
			}, 1000);
			
		 }
		
		setContentView(ResIds.LayoutIds.activityVideoShare);
		
		TextView titleView = (TextView)findViewById(ResIds.ViewIds.tvTitle);
		titleView.setText(ResIds.StringIds.titleShare);
		/*
		 * 取消按钮 .
		 */
		Button cancelBtn = (Button)findViewById(ResIds.ViewIds.btnCancel);
		cancelBtn.setText(ResIds.StringIds.textCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		skipView=findViewById(ResIds.ViewIds.btnSkip);
		// All three modes read the same bundle. A mode outside 0 to 2 leaves videoItem null, and
		// the activity then finishes further down.
		if(getShareMode() == MODE_EDIT){
			videoItem=VideoShareHelper.videoItemFromBundle(getIntent().getBundleExtra("video_info_key"));
			skipView.setVisibility(View.VISIBLE);
			skipView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					skipPublish = true;
					validateAndShare();
				}
			});
		}else if(getShareMode() == MODE_NEW){
			skipView.setVisibility(View.GONE);
	        videoItem=VideoShareHelper.videoItemFromBundle(getIntent().getBundleExtra("video_info_key"));
		}else if(getShareMode() == MODE_RESUME){
			 videoItem=VideoShareHelper.videoItemFromBundle(getIntent().getBundleExtra("video_info_key"));
			 skipView.setVisibility(View.VISIBLE);
			 //录制或选择视频
	         videoItem.setRecorded(getIntent().getIntExtra("video_title_activity_type_key", 1)==1);
			 skipView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						skipPublish = true;
						validateAndShare();
					}
				});
		}
		
		/**
		 * 提交 . 
		 */
		LinearLayout doneBtn = (LinearLayout)findViewById(ResIds.ViewIds.layoutDone);
		doneBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A click within 1500 ms of the previous click is dropped, but it still moves
				// lastClickTime. So after an accepted click at t=0, clicks at t=1000 and t=2000
				// are both dropped, because each is measured against the click before it.
				long nowTime = System.currentTimeMillis();
				if (nowTime - lastClickTime > 1500) {
					lastClickTime = nowTime;
					// A network type of 0 is treated as no connection. An upload in progress
					// blocks only platform sharing, not the Weibo GIF.
					if(AppInfo.getNetworkType(VideoShareActivity.this)==0){
						DialogUtils.showMessage(VideoShareActivity.this,"", "网络不可用,请检测网络", 1000);
						return;
					}
					if(UserManager.getInstance().isUploading() && shareType==1){
						DialogUtils.showMessage(VideoShareActivity.this,"", "正在上传中,等待视频上传完成", 1000);
						return;
					}
					networkType = AppInfo.getNetworkType(VideoShareActivity.this);
					if (networkType == 0) {
						DialogUtils.showMessage(VideoShareActivity.this,"保存/分享", "无网络连接,无法分享",	 0);
						return;
					} else if (networkType == 1) {
						 DialogUtils.showDialog(VideoShareActivity.this,ResIds.StringIds.titleTip,ResIds.StringIds.msgMobileNetwork,ResIds.StringIds.btnContinue,
								 new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface v, int which) {
								validateAndShare();
							}
						},ResIds.StringIds.btnNo, null);
						return;
					}
					validateAndShare();
				} else {
					lastClickTime = nowTime;
					Logger.log("VideoShareActivity", "点击太快");
				}		
			}
		});
		
		previewLayout = (PreviewFrameLayout)findViewById(ResIds.ViewIds.previewFrame);
		// The preview is held at 16:9. After 300 ms the blank view below it is grown to fill the
		// rest of the screen, and it is never shrunk. For example, a 1920 px screen with a 608 px
		// preview at y=400 gives 912 px, applied only if the blank view is shorter than that.
		previewLayout.setAspectRatio(16.0f/9f);
		previewLayout.postDelayed(new Runnable() {
			
			public void run() {
				int[] location = new int[2];
				previewLayout.getLocationOnScreen(location);
				if (location[1] > 0) {
					View blankView = findViewById(ResIds.ViewIds.viewBlank);
					DisplayMetrics metrics = new DisplayMetrics();
					VideoShareActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int blankViewHeight = metrics.heightPixels - previewLayout.getHeight() - location[1];
					if (blankViewHeight > blankView.getHeight()) {
						blankView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blankViewHeight));
					}
				}
			}
		}, 300);
		
		contentEdit = (EditText)findViewById(ResIds.ViewIds.editContent);
		// Focus is requested after a short delay so the keyboard opens on the title field once the
		// layout is in place.
		contentEdit.postDelayed(new Runnable() {
			
			public void run() {
				contentEdit.requestFocus();
			}
		}, 200);
		sinaLayout=(LinearLayout) findViewById(ResIds.ViewIds.layoutSina);
		localLayout=(LinearLayout)findViewById(ResIds.ViewIds.layoutLocal);
		// weiboToggle is assigned only for type 2, and platformList and platformGrid only for type
		// 1. The handlers that use each set are attached under the same condition.
		if(shareType==2){
			weiboToggle=(CheckedTextView) findViewById(ResIds.ViewIds.tvWeiboBind);
			localLayout.setVisibility(View.GONE);
			sinaLayout.setVisibility(View.VISIBLE);
			TextView title = (TextView)findViewById(ResIds.ViewIds.tvTitle);
			title.setText(ResIds.StringIds.titleWeiboShare);
		}else if(shareType==1){
			sinaLayout.setVisibility(View.GONE);
			localLayout.setVisibility(View.VISIBLE);
			
			platformListAdapter=new PlatformListAdapter(this,new PlatformListAdapter.OnFollowClickListener() {
				
				public void onFollowClick(Platform platform) {
					showFollowList(platform);
				}
			});
			platformList = (ListView)findViewById(ResIds.ViewIds.listPlatforms);
			platformList.setAdapter(platformListAdapter);
			platformList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A tap toggles binding. A valid account is removed and unbound. An invalid
					// one has any stale account removed, then showUser starts authorization with
					// the adapter as listener. A null platform just refreshes the list.
					Platform platform = platformListAdapter.getPlatform(position);
					if (platform == null) {
						platformListAdapter.refresh();
						return;
					}
					if (platform.isValid()) {
						platform.removeAccount();
						platformListAdapter.refresh();
						WeiboBinding.unbindWeibo(platform);
					} else {
						platform.removeAccount();
						platform.setPlatformActionListener(platformListAdapter);
						platform.showUser(null);
					}
				}
			});
			
			platformGrid=(GridView)findViewById(ResIds.ViewIds.gridPlatforms);
			// Choosing a grid item goes straight to doShare. It skips the Done button's network
			// checks and validateAndShare's length check.
			platformAdapter=new PlatformGridAdapter(VideoShareActivity.this,platformSelectListener);
			platformGrid.setAdapter(platformAdapter);
		}
               
		locationToggle = (CheckedTextView)findViewById(ResIds.ViewIds.tvLocation);
		themeView=(CheckedTextView) findViewById(ResIds.ViewIds.btnTheme);
		moreView=(CheckedTextView) findViewById(ResIds.ViewIds.btnMore);
		
		//参与话题
		themeView.setOnClickListener(themeClickListener);
		// Both views share themeClickListener, but that listener acts only on the btnTheme id, so
		// a click on moreView does nothing.
		moreView.setOnClickListener(themeClickListener);
        
		locationHelper = new LocationHelper(this);
		locationHelper.setOnLocationListener(new LocationHelper.OnLocationListener() {
			
			// The coordinates are stored even when no address comes back. In that case the toggle
			// shows a failure text, and doShare and saveVideoItem ignore the location because it
			// is empty.
			public void onLocation(double latitude, double longitude, String address) {
				VideoShareActivity.this.longitude = longitude;
				VideoShareActivity.this.latitude = latitude;
				Logger.log("VideoShareActivity", "lon:" + longitude + "  lat:" + latitude);
				if (address != null)
					Logger.log("VideoShareActivity", address);
				location = address;
				locationToggle.setText(TextUtils.isEmpty(location)? "获取位置信息失败":location);// 将地址赋给界面
			}
		});
		View.OnClickListener locationClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				// CheckedTextView does not toggle itself on click, so the handler flips the state
				// and then starts or stops location lookup to match.
				locationToggle.setChecked( ! locationToggle.isChecked());
				if (locationToggle.isChecked()) {
					locationHelper.start();
					locationToggle.setText("获取位置信息中...");
				} else {
					locationHelper.stop();
					locationToggle.setText("<点击获取位置信息>");
				}
			}
		};
		locationToggle.setOnClickListener(locationClickListener);
		
		// Resetting to unchecked and then performing a click leaves the toggle checked, so
		// location lookup starts as soon as the screen opens.
		locationToggle.setChecked(false);
		locationToggle.performClick();
		
		// finish only schedules closing. The rest of onCreate still runs, so the code after this
		// block does not touch videoItem.
		if(videoItem==null){
			finish();
		}else{
			// Example: the path "/v/clip.mp4" gives "clip". In non-new modes, a publish name equal
			// to "clip" counts as unchanged and shows the default title. A publish name of "a/b/My
			// trip" shows its last segment, "My trip". New mode shows the "video_info_title" extra
			// instead.
			String title=new File(videoItem.getPath()).getName();
			int index=title.lastIndexOf(".");
			if(index>=0){
				title=title.substring(0,index);
			}
			String publishName=videoItem.getTitleOrEmpty();
			boolean hasChange=!title.equals(publishName);
			if(getShareMode() == MODE_NEW){
				contentEdit.setText(getIntent().getStringExtra("video_info_title"));
			}else{
				String[] tempName=publishName.split(File.separator);
				contentEdit.setText(hasChange ?  tempName[tempName.length-1]: getString(ResIds.StringIds.defaultVideoTitle));
			}
			if(!TextUtils.isEmpty(contentEdit.getText())){
				// The cursor is placed at the trimmed length, so for "abc  " it lands after "abc",
				// before the trailing spaces.
				contentEdit.setSelection(contentEdit.getText().toString().trim().length());
			}	
			labelView = (TextView)findViewById(ResIds.ViewIds.tvCover);// 封面
			thumbnailView = (RotateImageView)findViewById(ResIds.ViewIds.ivThumbnail);
			// The thumbnail is loaded in a posted runnable, after this pass of onCreate. Frame
			// extraction still runs on the UI thread.
			thumbnailView.setRotatable(true);
			// 获取缩略图
			thumbnailView.post(new Runnable() {

				public void run() {
					loadThumbnail();
				}
			});
			labelView = (TextView)findViewById(ResIds.ViewIds.tvVisibility);// 可见性
			radioPublic = (RadioButton) findViewById(ResIds.ViewIds.rbPublic);// 公开
			radioSimi = (RadioButton) findViewById(ResIds.ViewIds.rbPrivate);// 私密
			// setChecked runs before the listeners are attached, so it triggers no callback here.
			// Each listener acts only when its own button becomes checked, swapping the public and
			// private sections and hiding Done for private sharing.
			radioPublic.setChecked(true);//默认为公开
			radioSimi.setChecked(false);
		    radioPublic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) { 
					if(isChecked){
						setVisibilityById(ResIds.ViewIds.layoutPublic, isChecked);
						setVisibilityById(ResIds.ViewIds.layoutPrivate, !isChecked);
						setVisibilityById(ResIds.ViewIds.layoutDone, true);//公开 显示完成按钮
					}
				}
			});
		    radioSimi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) { 
					if(isChecked){
						setVisibilityById(ResIds.ViewIds.layoutPublic, !isChecked);
						setVisibilityById(ResIds.ViewIds.layoutPrivate, isChecked);
						setVisibilityById(ResIds.ViewIds.layoutDone, false);// 私密时隐藏完成按钮
						// platformAdapter exists only for type 1, so with Weibo sharing the "no
						// platform" message is never shown.
						if(platformAdapter!=null && platformAdapter.getCount()==0){
                            ShareUtils.showMessage(VideoShareActivity.this, "没有可私密分享的平台");
						}
					}
				}
			});
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	      
	    if(shareType==2){
	    	weiboCheckBox=(CheckBox) findViewById(ResIds.ViewIds.cbWeibo);
	    	weiboCheckBox.setVisibility(View.VISIBLE);
	    	// A click on an authorized account unbinds it. Otherwise the box is reset to unchecked
	    	// and authorization starts. The box is checked only later, when MSG_WEIBO_DONE reaches
	    	// updateWeiboState.
	    	weiboCheckBox.setOnClickListener(new View.OnClickListener() {
		
				public void onClick(View v) {
					//解绑或去绑定
					Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
					if (weibo.isValid()) {
						weibo.removeAccount();
						weiboToggle.setText(ResIds.StringIds.textBindWeibo);
						weiboCheckBox.setChecked(false);
						WeiboBinding.unbindWeibo(weibo);
					} else {
						weiboCheckBox.setChecked(false);
						weibo.setPlatformActionListener(sinaAuthListener);
						// 微博授权
						weibo.showUser("");
					}
				}
			});
			// An authorized toggle opens the @-friend picker. Otherwise it removes any stale
			// account and starts authorization with sinaAuthListener.
			weiboToggle.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
					if (sinaWeibo.isValid()) { // 已经授权
						showFollowList(sinaWeibo);
					} else {
						sinaWeibo.removeAccount();
						weiboToggle.setText(ResIds.StringIds.textBindWeibo);
						sinaWeibo.setPlatformActionListener(sinaAuthListener);
						sinaWeibo.showUser(null);
					}
				}
			});
			// Syncs the toggle text and checkbox with the current Weibo authorization before any
			// user action.
			updateWeiboState(ShareSDK.getPlatform(SinaWeibo.NAME));
	    }
	    
	    // When need_goto_main is false, the Done button and the go-to-main views are hidden here,
	    // overriding the visibility set earlier.
	    setVisibilityById(ResIds.ViewIds.layoutDone, needGotoMain);// 底部完成按钮
	    setVisibilityById(ResIds.ViewIds.gotoMainView,  needGotoMain);
	    setVisibilityById(ResIds.ViewIds.gotoMainHint, needGotoMain);
	     
	    String theme = getIntent().getStringExtra("参与话题..");
	  
	    // A non-empty topic extra replaces any title set above.
	    if(!TextUtils.isEmpty(theme)){
	    	contentEdit.setText(theme);
	    }
	}

	@Override
	public void onBackPressed() {
		// Outside MODE_NEW, giving up deletes the file at the item's path and returns to the main
		// screen without the refresh flag. In MODE_NEW the default back behavior keeps the file.
		if (getShareMode() != MODE_NEW) {
			DialogUtils.createDialog(VideoShareActivity.this,"温馨提示","是否放弃分享?", "放弃", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					selectedPlatform = null;
					MediaUtils.deleteFile(videoItem.getPath());
					returnToMain(false);
				}
			}, "取消",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}, false).show();
		} else {
			super.onBackPressed();
		}
	}
		
	protected final void showFollowList(Platform platform) {
		//选择要 @ 的好友
		FollowList list = new FollowList();
		list.setPlatform(platform);
		list.setAtSelectListener(new FollowList.AtSelectListener() {
			
			public void onSelectFinish(ArrayList<String> friendList) {
				StringBuilder builder = new StringBuilder();
				for (String nickName : friendList) {
					builder.append('@').append(nickName).append(' ');
				}
				contentEdit.append(builder.toString());
				trackPageEnd("分享@");
			}
		});
		list.show(this, null);
	}
	
	/**
	 * Releases location updates and the picked cover. The frame that loadThumbnail stores in
	 * videoItem is not recycled here.
	 */
	@Override
	protected void onDestroy() {
		if (locationHelper != null) {
			locationHelper.destroy();
			locationHelper = null;
		}
		if(thumbnailBitmap!=null){
			thumbnailBitmap.recycle();
			thumbnailBitmap=null;
		}
		super.onDestroy();
	}

	/**
	 * Every close, including the early exit in onCreate, first gets the custom finish animation.
	 * The caller can still replace it afterward.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(ResIds.AnimIds.finishEnter, ResIds.AnimIds.finishExit);
	}
	
	/**
	 * Empty text needs confirmation before sharing. Otherwise the limit is 95 counted words for
	 * type 1 and 120 for anything else. For example, 100 words are rejected for platform sharing
	 * but accepted for Weibo. An over-long text only shows a message.
	 */
	protected final void validateAndShare() {
		if (contentEdit.length() <= 0) {
			DialogUtils.showDialog(VideoShareActivity.this,ResIds.StringIds.titleTip, ResIds.StringIds.msgEmptyContent, android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							doShare();
						}
					},android.R.string.cancel, null);
		} else {
			int maxLen=shareType==1 ? 95:120;
			if (Numbers.countWords(contentEdit.getText().toString()) > maxLen){
				DialogUtils.showMessage(VideoShareActivity.this,"","超过"+maxLen+"个字符", 1000);
			}else{
				doShare();
			}
		}
	}
	
	Handler messageHandler = new Handler() {

		// The cast runs before the switch, so every message sent here must carry a Platform or
		// null in obj.
		@Override
		public void handleMessage(Message msg) {
			Platform platform = (Platform) msg.obj;
			switch (msg.what) {
			case MSG_SHARE_DONE:// 列表中的平台授权成功后绑定平台用户
				WeiboBinding.updateWeiboUser(platform);
				break;
			case MSG_WEIBO_DONE:// 顶部微博授权成功后绑定微博用户
				updateWeiboState(platform);
				WeiboBinding.updateWeiboUser(platform);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each callback logs the platform and its user name. Only a completed share is forwarded, as
	 * MSG_SHARE_DONE, so the platform user is bound through messageHandler.
	 */
	PlatformActionListener shareListener = new PlatformActionListener() {

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			Logger.log("VideoShareActivity","onerror....."+platform.getName()+platform.getDb().getUserName());
		}
		

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			Logger.log("VideoShareActivity","onComplete....."+platform.getName()+platform.getDb().getUserName());
			Message msg = new Message();
			msg.what = MSG_SHARE_DONE;
			msg.obj = platform;
			messageHandler.sendMessage(msg);
		}

		@Override
		public void onCancel(Platform platform, int action) {
			Logger.log("VideoShareActivity","onCancel....."+platform.getName()+platform.getDb().getUserName());
		}
	};
	protected final void doShare() {
		if (shareType==1) {  
			// Keeps the screen on during the share or copy. The GIF path clears this flag in
			// onSaveEnd.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			String title = contentEdit.getText().toString().trim();
			// A blank title is saved as "无标题".
			videoItem.setTitleLocal(TextUtils.isEmpty(title) ? "无标题" : title);
			
			// The location is saved only when the toggle is on and an address was found. Otherwise
			// it is cleared and the coordinates are reset to 0,0.
			if (locationToggle.isChecked() && !TextUtils.isEmpty(location)) {
				videoItem.setLocation(location);
				videoItem.setCoordinates(latitude, longitude);
			} else {
				videoItem.setLocation("");
				videoItem.setCoordinates(0, 0);
			}
			
			// An item still carrying the default author name "秀友" takes the signed-in account's
			// name and avatar.
			if (videoItem.getAuthor().equals("秀友")) {
				videoItem.setAuthor(accountManager.getUserName2(""));
				videoItem.setHead(accountManager.getUserIcon2());
			}
			
			VideoItem finalItem = videoItem;
			Logger.log(TAG, "onlySaveToLocal"+finalItem.getPath());
			
			finalItem.setDate(new Date());
			finalItem.setEdited(true);

			// 重新获取视频参数
			EncodeConfig tmpConfig = new EncodeConfig();
			// The width, height and duration are re-read from the file. A duration of 0 or less
			// keeps the values the item already had.
			long videoDuration = EnhanceVideoEditor.getMediaInfo(finalItem.getPath(), tmpConfig,null);
			if (videoDuration > 0) {
				finalItem.setWidth(tmpConfig.getWidth());
				finalItem.setHeight(tmpConfig.getHeight());
				finalItem.setDuration(videoDuration);
			}
			
			int shareModel=getShareMode();
			// New items are inserted and published straight away. Edit and resume items get id -1
			// and are first copied to a fresh path by SaveVideoTask, which inserts and publishes
			// only if the copy succeeds.
			if(shareModel != MODE_EDIT && shareModel != MODE_RESUME){
				VideoListManager.getInstance().insertVideo(finalItem, finalItem.getVid());
				publishVideo();
			} else {
				finalItem.setId(-1);
				new SaveVideoTask(finalItem).execute(); 
			} 
			
		}else if(shareType==2 && !ShareSDK.getPlatform(SinaWeibo.NAME).isValid()){
			 DialogUtils.showMessage(VideoShareActivity.this,"",getString(ResIds.StringIds.msgWeiboNotBound), 1000);
		}else {
			 getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			 //将视频前 5 秒转为 gif。
			 videoEditor = new EnhanceVideoEditor(this);
		     // The temporary file name uses the current time in milliseconds, so repeated exports
		     // do not overwrite each other.
		     final String exportFileName=AppCacheDir.getTempDir() + "/Temp" + System.currentTimeMillis() +".gif";
			 MediaObject mediaItem = EnhanceVideoEditor.createMediaObject(videoItem.getPath());
			 
			 // Only the first 5000 ms of the video go into the GIF. It is encoded at 5 frames per
			 // second and 320x180.
			 mediaItem.setClipRange(0, 5*1000); //按5秒长度处理
			 
			 videoEditor.addMediaObject(mediaItem);
			 EncodeConfig encodeConfig = new EncodeConfig();
			 encodeConfig.setFrameRate(5);
			 encodeConfig.enableFastStart();
			 encodeConfig.setSize(320, 180);
			
			 videoEditor.save(exportFileName, encodeConfig, null, new EnhanceVideoEditor.OnSaveListener() {
				 CancelableTask savingDialog;
					
					// onSaveEnd cleans up (dialog, editor, screen flag) before looking at the
					// result. A result of 0 or more shares the GIF. A negative result deletes the
					// partial file.
					public void onSaveEnd(int error) {
						if (savingDialog != null) {
							savingDialog.dismiss();
							savingDialog = null;
						}
						if (videoEditor != null) {
							videoEditor.release();
							videoEditor = null;
						}
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						if (error >= 0) {
							shareGifToWeibo(exportFileName);
						}else{
							new File(exportFileName).delete();
							// -8 时不提示
							if(error!=-8){
							    String exception="gif生成失败，"+error;
								ShareUtils.showMessage(VideoShareActivity.this, exception);
								ErrorLog.log(exception);
							}
						}
						
					}
					public void onSaveProgress(int progress) {
						if (savingDialog != null) {
							savingDialog.setProgress(progress);
							savingDialog.refreshProgress();
						}
					}
					
					// The progress dialog can be cancelled with back but not by an outside touch.
					// Cancelling stops the export and clears savingDialog, so later progress
					// updates are ignored.
					public void onSaveStart() {
						 savingDialog=DialogUtils.showProgressDialog(VideoShareActivity.this, "保存中...", true,
		                   new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									videoEditor.cancelSave();
									savingDialog = null;
									ShareUtils.showMessage(VideoShareActivity.this ,"已取消分享！");
								}
			      	  });	
						savingDialog.setCanceledOnTouchOutside(false);
						VideoShareActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
		}
	}
	
	
	/* 微信分享 */
	private void shareToWechat() {
		// Runs through runOnUiThread. When called from the UI thread it runs at once, so
		// publishVideo's returnToMain comes after the share has started.
		runOnUiThread(new Runnable() {
			public void run() {
				String videoShot = "";
				// Video shots are created on demand when the item has none or the first one is
				// empty. Only the first shot is used.
				if(videoItem.getVideoShots()==null || TextUtils.isEmpty(videoItem.getVideoShots()[0])){
					videoItem.createShots(videoItem.getPath());
				}
				videoShot = videoItem.getVideoShots()[0];
				Context self = VideoShareActivity.this.getApplicationContext();
				// 处理缩略图 添加播放标识
				String path = videoShot;
				File f = new File(path);
				if (f.exists()) {
					Bitmap src = BitmapFactory.decodeFile(path);
					Bitmap weiImg = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas();
					canvas.setBitmap(weiImg);
					canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					canvas.drawBitmap(src, 0, 0, paint);

					Bitmap playBitmap = BitmapFactory.decodeResource(self.getResources(), com.landerix.lib.R.drawable.wechat_video_play);
					// The play icon is drawn centered. For example, a 640x360 shot with a 100x100
					// icon puts the icon at (270, 130).
					canvas.drawBitmap(playBitmap, (weiImg.getWidth()/2-playBitmap.getWidth()/2), (weiImg.getHeight()/2-playBitmap.getHeight()/2), paint);
					
					String centerImg = f.getName();
					// The overlay is saved next to the shot, using the name up to its first dot.
					// "/d/s.1.jpg" becomes "/d/s_center.png".
					String newPath = f.getParent()+"/"+centerImg.substring(0,centerImg.indexOf("."))+"_center.png";
					BitmapSaver.save(weiImg, newPath);
					path = newPath;
					// All three bitmaps are recycled once the overlay is saved to disk. After
					// that, only the file path is used.
					if (weiImg != null && !weiImg.isRecycled()) {
						weiImg.recycle();
						weiImg = null;
					}
					if (src != null && !src.isRecycled()) {
						src.recycle();
						src = null;
					}
					if (playBitmap != null && !playBitmap.isRecycled()) {
						playBitmap.recycle();
						playBitmap = null;
					}
				} else {
					// With no shot file, the path becomes empty. The thumbnail check below then
					// stops the share with a message.
					path = "";
				}
				
				VideoShareActivity self2=VideoShareActivity.this;
				String title = videoItem.getTitle("微信分享");
				String description = videoItem.getTitle("微信文本");
				String mVideoSavePath = videoItem.getPath();
				PlatformActionListener listener = new PlatformActionListener() {
					@Override
					public void onError(Platform platform, int action, Throwable t) {
						DialogUtils.showMessage(VideoShareActivity.this, "", "微信失败", 0);
					}

					@Override
					public void onCancel(Platform platform, int action) {
						DialogUtils.showMessage(VideoShareActivity.this, "", "取消微信分享", 0);
					}

					// Only a completed WeChat share has a follow-up, the avatar upload. Errors and
					// cancels only show a message.
					@Override
					public void onComplete(Platform platform, int action,HashMap<String, Object> res) {
								AvatarUploader.upload(VideoShareActivity.this);
							}
				};
				
				Platform weixin = ShareSDK.getPlatform( Wechat.NAME);
				weixin.setPlatformActionListener(listener);
				Platform.ShareParams params = new Platform.ShareParams();
				params.setTitle(title);
				params.setText(description);
				File mVideoFile = new File(mVideoSavePath);
				// The video file is checked before the thumbnail, so a missing video is reported
				// first.
				if (!mVideoFile.exists()) {
					DialogUtils.showMessage(self2, "", "文件不存在", 0);
					return;
				}
				params.setShareType(8);
				File imageFile = new File(path);
				if (!imageFile.exists()) {
					DialogUtils.showMessage(self2, "", "缩略图不存在", 0);
					return;
				}
				params.setFilePath(mVideoFile.getPath());
				params.setImagePath(imageFile.getPath());
				weixin.share(params);
			}
		});
	
	}
	
	
	/**
	 * Set only by the cover picker. saveVideoItem passes it on as the item's thumbnail, and it
	 * stays null if no cover was picked.
	 */
	String thumbnailPath=null;
	 private static final int REQUEST_THEME = 33;
	 private static final int REQUEST_THUMBNAIL = 22;
	
	/**
	 * Result codes 56 and 63 are checked together with the request codes below. In those two
	 * branches data is read without a null check. A result for request 30 uploads the avatar and
	 * returns to main whatever its result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log("...onactivityre",requestCode+"..."+resultCode+".."+(resultCode==RESULT_OK));
		if (resultCode == 56 && requestCode == REQUEST_THUMBNAIL) {
			thumbnailPath=data.getStringExtra("data");
			if(!TextUtils.isEmpty(thumbnailPath)){
				// An empty path leaves thumbnailBitmap as it was, so a cover picked earlier is
				// shown again. Only when no bitmap exists at all is a new frame taken from the
				// video.
				thumbnailBitmap=BitmapFactory.decodeFile(thumbnailPath);
			}
			if(thumbnailBitmap!=null){
				thumbnailView.setImageBitmap(thumbnailBitmap);
			}else{
				videoItem.setThumbnailBitmap(ThumbnailUtils.createVideoThumbnail(videoItem.getPath(), MediaStore.Images.Thumbnails.MINI_KIND));
				thumbnailView.setImageBitmap(videoItem.getThumbnailBitmap());
			}
		}else if (resultCode == 63 && requestCode == REQUEST_THEME) {
			String modify = "";
			if(!TextUtils.isEmpty(contentEdit.getText())){
				modify = contentEdit.getText().toString().trim();
			}
			
			//重新设置话题
			String append = data.getStringExtra("返回ideotheme");
			if (!TextUtils.isEmpty(append)) {
				// The returned topic is put before the current text. A topic "#t# " with text "hi"
				// becomes "#t# hi", and the cursor moves to the end.
				String merge=append.trim()+" "+modify;
				contentEdit.setText(merge);
				contentEdit.setSelection(contentEdit.getText().toString().trim().length());
			}
			
			contentEdit.requestFocus();
		}else if(requestCode == 30){
			AvatarUploader.upload(VideoShareActivity.this);
			returnToMain(true);
		}
		
	}
	
	/**
	 * 截取封面  .
	 */
	protected final void loadThumbnail() {
		// Runs on the UI thread and replaces the item's thumbnail with a mini frame of the video.
		// Tapping the cover label opens the cover picker with the path and duration, and the
		// result comes back through REQUEST_THUMBNAIL.
		String path=videoItem.getPath();
		videoItem.setThumbnailBitmap(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND));
		thumbnailView.setImageBitmap(videoItem.getThumbnailBitmap());
		// the cover's label (labelView names the visibility label by now)
		findViewById(ResIds.ViewIds.tvCover).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(VideoShareActivity.this, VideoThumbnailActivity.class);
				intent.putExtra("设置封面.本地路径", videoItem.getPath());
				intent.putExtra("设置封面...视频持续时间ms", videoItem.getDuration());
				startActivityForResult(intent, REQUEST_THUMBNAIL);
			}
		});
	}
	
   /**
    * Called through BackgroundTask from publishVideo. It builds a new VideoItem rather than
    * changing videoItem, then hands it to the uploader, or stops with a message when the file is
    * over 1024 MB.
    */
   protected final void  saveVideoItem(){
	   boolean deleteOnFinish = false;
		if (progressDialog != null) {
			progressDialog.setMessage(getString(ResIds.StringIds.msgProcessing));
			progressDialog.setCancelable(false);
		}
		VideoItem finalItem = new VideoItem();
		// When gifPath is empty or names no existing file, the original video is uploaded and the
		// uploader is told to keep it. Otherwise the uploader gets the GIF and is told to delete
		// it when finished.
		if (TextUtils.isEmpty(gifPath) || !new File(gifPath).exists()) {
			finalItem.setPath(videoItem.getPath());
		    }else{
		    	finalItem.setPath(gifPath);
		    	deleteOnFinish = true;
		    }
		    finalItem.setId(videoItem.getId());
		    if(radioSimi.isChecked()){
		     finalItem.setPlatform(VideoPlatform.SIMI);//私密
		    }else{
		     finalItem.setPlatform(AppSettings.getVideoPlatform());//公开
		    }
		    finalItem.setEdited(videoItem.isEdited());
		    finalItem.setRecorded(videoItem.isRecorded());
		    finalItem.setDuration(videoItem.getDuration());
		    // Without a location, only the text is cleared. The coordinates keep the new item's
		    // defaults.
		    if (locationToggle.isChecked() && !TextUtils.isEmpty(location)) {
		      finalItem.setLocation(location);
		      finalItem.setCoordinates(latitude, longitude);
		   } else {
		    finalItem.setLocation("");
		   }
		    finalItem.setTitleLocal(contentEdit.getText().toString());
		    // "秀友" is the fallback author name when no account name is available.
		    finalItem.setAuthor(accountManager.getUserName2("秀友"));
		    finalItem.setHead(accountManager.getUserIcon2());
		    finalItem.setThumbnail(thumbnailPath);
		    finalItem.setDate(new Date());
		if(progressDialog!=null){
		  progressDialog.dismiss();
		  progressDialog=null;
		}
		// In resume mode the new item is also inserted into the video list before the upload.
		if(getShareMode()==MODE_RESUME){
		   VideoListManager.getInstance().insertVideo(finalItem, finalItem.getVid());
		}
		// A file larger than 1024 MB is not uploaded. The message is shown and the screen stays
		// open.
		if(FileUtils.getFileSizeMb(finalItem.getPath())>1024){//大于1G的视频
			// this runs on a worker thread: the message is shown on the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					ShareUtils.showMessage(VideoShareActivity.this, ResIds.StringIds.msgFileTooLarge);
				}
			});
		}else{
			// The upload receives both the file to send and the original video path. The screen
			// returns to main right away without waiting for the upload.
			accountManager.setDeleteOnFinish(deleteOnFinish);
			VideoUploader abc = accountManager;
			getApplicationContext();
			 abc.uploadAndShare(finalItem,finalItem.getPath(),finalItem.getTitle("无标题"),videoItem.getPath());
			
			this.returnToMain(true);
		}
		
   }

   private void returnToMain(boolean isReboundWeibo){
		// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and removes the screens
		// above it. The flag is passed as an extra, and the refresh setting is stored only when it
		// is true.
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if(isReboundWeibo)AppSettings.setNeedRefresh(isReboundWeibo);
		intent.putExtra("gotomefragment,,刷新ui onactivityresult", isReboundWeibo);
		intent.putExtra("video_updateId", 0L);
		intent.putExtra("need_goto_main",needGotoMain);
		startActivity(intent);
		   
		// When the user stays off the main screen, an EDITOR_SAVED broadcast carries the video
		// path.
		if(!needGotoMain){// 不回首页时通知视频已保存
			Intent intent2 = new Intent("com.rd.xpk.action.EDITOR_SAVED");
			intent2.putExtra("video_path_key", videoItem.getPath());
			sendBroadcast(intent2);
		}
		
		finish();
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog=null;
		}
	}
   
    /**
     * This returns to the main screen at once without waiting for the share. Progress and outcome
     * are reported only through "uploadgif" broadcasts. The sharing-GIF flag stays true until one
     * of the three callbacks clears it, and each callback also deletes the GIF. If
     * Weibo is not authorized, nothing is shared and the GIF is kept.
     */
    protected final void shareGifToWeibo(final String imagePath){
    	// Share setup runs on a background thread. When Weibo is not authorized, no callback runs
    	// and no "uploadgif" broadcast is sent.
    	BackgroundTask.execute(new Runnable() {
			public void run() {
				final Platform TweetSina=ShareSDK.getPlatform(SinaWeibo.NAME);
		    	final String themeDes=contentEdit.getText().toString();
		    	if(TweetSina.isValid()){
		    		Platform.ShareParams params=new Platform.ShareParams();
		    		params.text=themeDes;
		    		params.setImagePath(imagePath);
		    		AppSettings.setSharingGif(true);
		    		TweetSina.setPlatformActionListener(new PlatformActionListener() {
						public void onError(Platform platform, int action, Throwable t) {
							Intent intent = new Intent("uploadgif");
							intent.putExtra("progress", "新浪微博分享失败！");
							sendBroadcast(intent);
							AppSettings.setSharingGif(false);
							deleteTempFile(imagePath);
						}
						
						public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
							Intent intent = new Intent("uploadgif");
							intent.putExtra("progress", "新浪微博分享成功!");
							sendBroadcast(intent);
							AppSettings.setSharingGif(false);
							deleteTempFile(imagePath);
						}
						
						public void onCancel(Platform platform, int action) {
							Intent intent = new Intent("uploadgif");
							intent.putExtra("progress", "取消新浪微博分享！");
							sendBroadcast(intent);
							AppSettings.setSharingGif(false);
							deleteTempFile(imagePath);
						}
					});
		    		TweetSina.share(params);//通过广播刷新分享进度
		    		Intent intent = new Intent("uploadgif");
		    		intent.putExtra("progress", "微博分享中");
					sendBroadcast(intent);
		    	}
			}
		});
    	
		VideoShareActivity.this.returnToMain(false);
   }
    
	/**
	 * Only the Sina Weibo platform updates the views. This is reached only from type 2 handlers
	 * and MSG_WEIBO_DONE, which come from sinaAuthListener and exist only when weiboToggle and
	 * weiboCheckBox are assigned.
	 */
	private void updateWeiboState(Platform platform){
		if (platform.getName() == SinaWeibo.NAME) {
			if (platform.isValid()) { // 已经授权
				weiboToggle.setText(ResIds.StringIds.textUnbindWeibo);
				weiboCheckBox.setChecked(true);
			} else {
				weiboToggle.setText(ResIds.StringIds.textBindWeibo);
				weiboCheckBox.setChecked(false);
			}
		}
	}
  
   /**
    * Copies an edited or resumed video to a new app path before it is published. Its videoItem is
    * the same object as the activity's, so the new path is what publishVideo and the list see
    * afterward.
    */
   final class SaveVideoTask extends AsyncTask<Void, Void, Integer>{
		
		private VideoItem videoItem;
		private File  targetFile;
		private File sourceFile;
		
		/**
		 * The target path is reserved on the calling thread. The copy itself runs in
		 * doInBackground.
		 */
		public SaveVideoTask(VideoItem videoItem){
			this.videoItem = videoItem;
			targetFile=new File(AppCacheDir.newVideoPath());
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			sourceFile=new File(videoItem.getPath());
			return MediaUtils.copyFile(sourceFile,targetFile,true);
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The source file is deleted only after a successful copy. A result
			// above 0 means the copy succeeded, 0 is reported as lack of space, and a negative
			// value as a file error.
			if(result.intValue()>0){
				sourceFile.delete();
				videoItem.setPath(targetFile.toString());
				  // The copied item is inserted into the video list and published. On either
				  // failure nothing is published and the screen stays open.
				  VideoListManager.getInstance().insertVideo(videoItem, videoItem.getVid());
				   VideoShareActivity.this.publishVideo();//发布视频
			}else if(result.intValue()==0){
				ShareUtils.showMessage(VideoShareActivity.this, "保存失败,空间不足!");
			}else{
				ShareUtils.showMessage(VideoShareActivity.this, "保存失败,文件异常!");
			}
		}
		
	}
   
	private void publishVideo(){
		// The skip button sets skipPublish, so the saved or copied video returns to main without
		// any share.
		if (skipPublish) {
			returnToMain(true);
			return;
		}
		
	// Private sharing marks the item SIMI with vid "0" and check 0, then updates it in the list
	// before sending it to the chosen platform.
	if (radioSimi.isChecked()) {
	  if (progressDialog != null)progressDialog.dismiss();
		videoItem.setPlatform(VideoPlatform.SIMI);
		videoItem.setVid("0");
		videoItem.setCheck(0);
		VideoListManager.getInstance().updateItem(videoItem, videoItem.getId(), true, videoItem.getPath());
		if(selectedPlatform!=null){
			String lableShare=selectedPlatform.getLable();
			// The QQ Zone branch posts the item's text form and returns to main whatever the
			// outcome. Any exception from the share call is only printed.
			if(lableShare.equals("QQ空间")){
				try {
					String content = videoItem.toString();
					videoItem.getTitle();
                    ShareUtils.shareToQzone(this, qqAppId, content, new IUiListener() {
                        @Override
                        public void onComplete(Object o) {
                        }

                        @Override
                        public void onError(UiError uiError) {
                            ShareUtils.showMessage(getApplicationContext(), uiError.errorMessage);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

				returnToMain(true);
			}else{
				// Platforms are told apart by the label for QQ Zone and by the activity class name
				// for WeChat. Any other target gets a plain share intent and leaves this screen
				// open.
				if(selectedPlatform.getRes().activityInfo.name.equals("com.tencent.mm.ui.tools.ShareImgUI")){
					// 分享至微信处理方式
					shareToWechat();
					returnToMain(true);
				}else{
				  ShareUtils.shareVideo(this,videoItem.getTitle("分享文件"),videoItem.toString(),selectedPlatform.getRes().activityInfo.name,selectedPlatform.getRes().activityInfo.packageName);
				}
			}
		}else{
			// With no platform selected, WeChat is used by default, and the screen stays open.
			shareToWechat();
		}
		selectedPlatform=null;

	}else{
		// Public sharing builds and uploads the item off the UI thread. saveVideoItem then returns
		// to main unless the file is too large.
		BackgroundTask.execute(new Runnable() {
			public void run() {
				saveVideoItem();
			}
		});
	}
	}
	
	private PlatformGridAdapter.OnPlatformSelectListener platformSelectListener= new PlatformGridAdapter.OnPlatformSelectListener() {//选择平台分享
		// Each grid selection starts a full doShare with the chosen platform stored for
		// publishVideo.
		@Override
		public void onPlatformSelected(final PlatformItem info) {
				selectedPlatform=info;
				doShare();
		}
		
	};

	private View.OnClickListener themeClickListener=new View.OnClickListener() {
		public void onClick(View v) {
			// Only the theme button opens the topic editor, with no transition animation. Its
			// result comes back through REQUEST_THEME.
			int id = v.getId();
			if (id==ResIds.ViewIds.btnTheme) {
			  Intent intent=new Intent(VideoShareActivity.this, EditVideoThemeActvity.class);
			  startActivityForResult(intent, REQUEST_THEME);
			  overridePendingTransition(0, 0);
			}
		}
	};
	
	/**
	 * 删除临时文件
	 * @param videoPath
	 */
	static void deleteTempFile(String videoPath) {
		// Null or empty paths and missing files are ignored. A failed delete is not reported.
		if (!TextUtils.isEmpty(videoPath)) {
			File videoFile = new File(videoPath);
			if (videoFile.exists()) {
				videoFile.delete();
			}
		}
	}
	
	/* 删除 share_ 和 word_ 开头的缓存文件 */
	public static void clearShareCache(){
		// Only files whose names start with "share_" or "word_" are deleted. Nothing happens when
		// the share directory is not a directory.
		File dirCache=new File(AppCacheDir.getShareDir());
		if(dirCache.isDirectory()){
			File[] cacheArray=dirCache.listFiles();
			for (int i = 0; i < cacheArray.length; i++) {
				String name=cacheArray[i].getName();
				if(name.startsWith("share_") ||  name.startsWith("word_")){
					cacheArray[i].delete();
				}
			}
		}
	}
	
}
