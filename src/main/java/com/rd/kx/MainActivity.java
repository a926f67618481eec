/*
 * Runs the main screen: a five-tab bottom bar where each tap swaps one content fragment into a
 * single container, a badge on the message tab, a storage check and a double-press back exit. The
 * tabSelected array is the shared state: setSelectedTab marks one index, resetTabIcons reads it to
 * restore that tab's normal look, and onActivityResult uses it to route results to the me or
 * discover fragment. A tab switch must call resetTabIcons before the new tab is styled and marked,
 * because the reset reads the old index. Launch and new intents can jump to discover or message,
 * open the editor for a captured file, or open a video detail page.
 */
package com.rd.kx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.account.CountStats;
import com.rd.account.UserSession;
import com.rd.common.AppCacheDir;
import com.rd.common.ShareUtils;
import com.rd.kx.modal.AppSettings;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.kx.res.ResIds;
import com.rd.kx.utils.MediaUtils;
import com.rd.kx.videolist.VideoListManager;
import com.rd.model.IVideoItemInfo;
import com.rd.net.HttpPoster;
import com.rd.ui.BadgeView;
import com.rd.xpkuisdk.SdkManager;
import com.rd.xpkuisdk.TitleCallback;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends CommentTotggleBaseActivity {

	private TextView homeTab, dynamicTab, discoverTab, messageTab, meTab;
	private ImageView homeIcon;
	
	//用于记录当前选中了哪个页签
	//顺序为:动态，发现，首页，消息，我
	private boolean[] tabSelected = new boolean[] { false, false, true, false,
			false };

	/**
	 * Optional fragment subclasses that onCreate creates by reflection. If one is null, or if
	 * creating or casting it throws, the plain MainHomeFragment or MainMeFragment is used instead.
	 */
	private static Class<?> homeFragmentClass = null;
	private static Class<?> meFragmentClass = null;
	private FragmentManager fragmentManager;
	/**
	 * Recomputed on every onResume. It is true only when the media directory is writable and has
	 * more than 300 MB available.
	 */
	public static boolean hasFreeSpace = true;
	/** Whether the editing SDK was set up when the main screen opened (the home tab's record button needs it). */
	public static boolean initialized;

	private MainMeFragment meFragment;
	private MainHomeFragment homeFragment;
	private MainDiscoverFragment discoverFragment;
	private MainMessageFragment messageFragment;
    
	private MainDynamicFragment dynamicFragment;
	
	/**
	 * The last fragment passed to showFragment. onBackPressed compares it by identity with the
	 * dynamic and discover fragments.
	 */
	private Fragment currentFragment;
	private boolean returnToDiscover = false;
	private BadgeView badgeView;
	/**
	 * Registered in onCreate and unregistered in onDestroy. Each broadcast it receives recomputes
	 * the message badge.
	 */
	public static HomeCountReceiver countReceiver;

	/**
	 * Uptime in ms of the last back press that showed the exit toast. It starts at 0.
	 */
	private long lastBackPressTime;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialized = AppImpl.getInstance().isSdkReady();
		setContentView(ResIds.LayoutIds.main);

		// Launch extras pick the first tab: the boolean asks for discover, and an int equal to 1
		// asks for message. The default of -1 means neither.
		returnToDiscover = this.getIntent().getBooleanExtra("返回到发现", false);
		int goToHomePage = this.getIntent().getIntExtra("点击通知栏。进入主界面",
				-1);
		// Paired with the unregister in onDestroy. Each "uploadgif" broadcast shows its progress
		// text as a toast.
		registerReceiver(uploadReceiver, new IntentFilter("uploadgif"));

        //动态
		dynamicTab = (TextView) findViewById(ResIds.ViewIds.dynamicTab);
        dynamicTab.setOnClickListener(tabClickListener);

        //发现
		discoverTab = (TextView) findViewById(ResIds.ViewIds.discoverTab);
		discoverTab.setOnClickListener(tabClickListener);

        //消息
		messageTab = (TextView) findViewById(ResIds.ViewIds.messageTab);
		messageTab.setOnClickListener(tabClickListener);

		// The badge is anchored to the message tab. refreshBadge sets its text and visibility
		// later.
		badgeView = new BadgeView(this, messageTab);
		badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(ResIds.IntegerIds.badgeTextSize));
		badgeView.initDefault();
        //我
		meTab = (TextView) findViewById(ResIds.ViewIds.meTab);
		meTab.setOnClickListener(tabClickListener);

		homeIcon = (ImageView) findViewById(ResIds.ViewIds.homeIcon);
		homeIcon.setOnClickListener(tabClickListener);
        //首页
        homeTab = (TextView) findViewById(ResIds.ViewIds.homeTab);

        countReceiver = new HomeCountReceiver();
        registerReceiver(countReceiver, new IntentFilter("点击msg中选项,清除对应的count"));


        // Each fragment instance is created once per activity and reused on every tab switch, so
        // it keeps its fields across switches.
        this.fragmentManager = this.getSupportFragmentManager();

        this.dynamicFragment = new MainDynamicFragment();
        this.discoverFragment=new MainDiscoverFragment();
        this.messageFragment = new MainMessageFragment();
        // newInstance needs a public no-argument constructor. Any exception, including a failed
        // cast to MainHomeFragment, falls back to the default class.
        if (homeFragmentClass != null) {
			try {
				this.homeFragment = (MainHomeFragment) homeFragmentClass
						.newInstance();
			} catch (Exception e) {
                this.homeFragment = new MainHomeFragment();
			}
		} else {
            this.homeFragment = new MainHomeFragment();
		}

        if (meFragmentClass != null) {
			try {
				this.meFragment = (MainMeFragment) meFragmentClass
						.newInstance();
			} catch (Exception e) {
				this.meFragment = new MainMeFragment();
			}
		} else {
			this.meFragment = new MainMeFragment();
		}
		// The session is reloaded only on the discover path, so the login check sees current data.
		// Discover opens only for a logged-in user; otherwise control falls through to message or
		// home.
		if (returnToDiscover) {
			UserSession.init();
		}
		if (returnToDiscover&&UserSession.isLoggedIn()) {
			// tabSelected starts with home (index 2) marked, so this restores home's normal look
			// before discover is styled.
			resetTabIcons();
			selectDiscoverTab();
		} else {
			if (1 == goToHomePage) {
				selectMessageTab();
			} else {
                selectHomeTab();
			}
		}



		// A captured file path opens the preview editor with that single file. When the editor
		// reports a title, sharing starts in resume mode.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("from_capture_service"))){
			String path = getIntent().getStringExtra("from_capture_service");
			ArrayList<String> arrayList=new ArrayList<String>();
			arrayList.add(path);
			SdkManager.openPreviewEditor(this, arrayList, new TitleCallback() {

				@Override
				public void onTitle(String title) {
					VideoShareHelper.startVideoShare(MainActivity.this, title, VideoShareActivity.MODE_RESUME);
				}
			});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

        // Free space is measured on the media directory. If that path is empty, the external
        // storage root is used instead.
        String path= AppCacheDir.getMediaDir();
		if(TextUtils.isEmpty(path)){
            path= Environment.getExternalStorageDirectory().getPath();
        }

		File file=new File(path);
		long availSize=0;
		// If the directory can't be written, availSize stays 0 and hasFreeSpace becomes false.
		if(file.canWrite()){
			StatFs stat =new StatFs(path);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Bytes are converted to whole MB. For example, 100000 blocks of 4096 bytes is
			// 409,600,000 bytes, which is 400,000 KB and then 390 MB after long division.
			availSize =availableBlocks * blockSize/1024/1024;
		}

		// The threshold is strictly above 300 MB, so exactly 300 counts as not enough space.
		if (availSize > 300) {
			hasFreeSpace = true;
		} else {
			hasFreeSpace = false;
		}
		refreshBadge();
	}

	/**
	 * Sums the attention, comment and like counts for a logged-in user and shows the sum on the
	 * badge. A sum of 0, or no login, hides the badge.
	 */
	public void refreshBadge() {
		UserSession.init();
		if (UserSession.isLoggedIn()) {
			int totalCount = CountStats.getInstance().getAttentionCount() + CountStats.getInstance().getCommentCount() + CountStats.getInstance().getLikeCount();
			if (totalCount > 0) {
				String num=String.valueOf(totalCount);
				// Two characters at most. For example, 4+3+5=12 shows "9+", while 7 shows "7".
				if (totalCount > 9) {
					num="9+";
				}
				badgeView.setText(num);
				badgeView.show();
			} else {
				badgeView.hide();
			}

		}
		else
		{
			badgeView.hide();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases both receivers registered in onCreate and shuts the editing SDK down together
		// with the activity.
		unregisterReceiver(countReceiver);
		unregisterReceiver(uploadReceiver);
		SdkManager.shutdown(this);
	}

	/**
	 * 选择页签:发现
	 */
	private void selectDiscoverTab() {
		// Only styles discover as selected. The previously selected tab must already have been
		// reset by the caller.
		discoverTab.setCompoundDrawablesWithIntrinsicBounds(null, this
				.getResources().getDrawable(
						ResIds.DrawableIds.discoverSelected), null, null);
		discoverTab.setTextColor(this.getResources().getColor(
				ResIds.ColorIds.colorSelected));
        this.setSelectedTab(1);
		this.showFragment(this.discoverFragment);
	}

	/**
	 * 选择页签:消息
	 */
	private void selectMessageTab() {
		messageTab.setCompoundDrawablesWithIntrinsicBounds(null, this
				.getResources().getDrawable(
						ResIds.DrawableIds.messageSelected), null, null);
		messageTab.setTextColor(this.getResources().getColor(
				ResIds.ColorIds.colorSelected));
        this.setSelectedTab(3);
		this.showFragment(this.messageFragment);
	}

    /**
     * 显示子页面
     */
    private void showFragment(Fragment fragment){
        // currentFragment is updated even when the fragment is already added. In that case, which
        // is a re-tap of the showing tab, no transaction runs.
        currentFragment = fragment;
        if (!fragment.isAdded()) {
            transaction = fragmentManager.beginTransaction();

            // replace removes whatever fragment is in the container. Returning to a tab therefore
            // re-adds its kept instance and rebuilds its view.
            transaction.replace(ResIds.ViewIds.fragmentContainer,fragment);
            transaction.commit();
        }
    }

    /**
	 * 选择页签:首页
	 */
	private void selectHomeTab() {
		// 首页主要改变文字颜色，加载大图标
		homeTab.setTextColor(this.getResources().getColor(
                ResIds.ColorIds.colorSelected));
		// 加载大图标
		homeIcon.setImageResource(ResIds.DrawableIds.homeSelected);
		// 添加到内容区域
        this.setSelectedTab(2);
        this.showFragment(this.homeFragment);
	}

	/**
	 * 设置选中的tab页状态
	 * 
	 * @param selectedindex
	 */
	private void setSelectedTab(int selectedindex) {
		// Leaves exactly one true entry for an index from 0 to 4. Any other index clears them all,
		// and resetTabIcons then does nothing.
		for (int index = 0; index < this.tabSelected.length; index++) {
			if (index == selectedindex) {
				this.tabSelected[index] = true;
			} else {
                this.tabSelected[index] = false;
			}
		}
	}

	/**
	 * 重置下方菜单图标,图标去选中
	 */
	private void resetTabIcons() {
		// Only the first marked tab is restored. That is enough because setSelectedTab keeps at
		// most one entry true.
		int selectIndex = -1;
		for (int i = 0; i < this.tabSelected.length; i++) {
			if (this.tabSelected[i]) {
				selectIndex = i;
				break;
			}
		}
		switch (selectIndex) {
		case 0:
			dynamicTab.setCompoundDrawablesWithIntrinsicBounds(null, this
					.getResources().getDrawable(
							ResIds.DrawableIds.dynamicNormal), null, null);
			dynamicTab.setTextColor(this.getResources().getColor(
					ResIds.ColorIds.colorUnselected));
			break;

		case 1:
			discoverTab.setCompoundDrawablesWithIntrinsicBounds(null, this
					.getResources().getDrawable(
							ResIds.DrawableIds.discoverNormal), null, null);
			discoverTab.setTextColor(this.getResources().getColor(
					ResIds.ColorIds.colorUnselected));
			break;
		case 2:
			homeTab.setTextColor(this.getResources().getColor(
					ResIds.ColorIds.colorUnselected));
			// 加载大图标
			homeIcon.setImageResource(ResIds.DrawableIds.homeNormal);
			break;
		case 3:
			messageTab.setCompoundDrawablesWithIntrinsicBounds(null, this
					.getResources().getDrawable(
							ResIds.DrawableIds.messageNormal), null, null);
			messageTab.setTextColor(this.getResources().getColor(
					ResIds.ColorIds.colorUnselected));
			break;
		case 4:
			meTab.setCompoundDrawablesWithIntrinsicBounds(null, this
					.getResources().getDrawable(
							ResIds.DrawableIds.meNormal), null, null);
			meTab.setTextColor(this.getResources().getColor(
					ResIds.ColorIds.colorUnselected));
			break;
		default:
			break;
		}
	}

    /**
     * Reused by each showFragment call. It holds the most recently committed transaction.
     */
    private FragmentTransaction transaction;

	@Override
	public void onBackPressed() {

		// The dynamic or discover fragment may consume the press first, in which case no exit
		// logic runs.
		if (this.currentFragment != null) {
			if (this.currentFragment == dynamicFragment) {
				if (dynamicFragment.isAvailable()) {
					return;
				}
			} else if (this.currentFragment == discoverFragment) {
				if (discoverFragment.handleBackPressed()) {
					return;
				}
			}
		}

		// A second press within 2500 ms exits. For example, presses at 10,000 and 11,200 ms (1,200
		// apart) exit, but a second press at 13,000 (3,000 apart) shows the toast again and
		// restarts the window.
		if (SystemClock.uptimeMillis() - lastBackPressTime < 2500) {
			// onBackPressed runs on the UI thread, so runOnUiThread executes this cleanup
			// immediately, before super.onBackPressed finishes the activity.
			runOnUiThread(new Runnable() {
				public void run() {

					AppSettings.onExit();
					VideoShareActivity.clearShareCache();
					VideoListManager.getInstance().release();
					HttpPoster.cancelAll();

					AppImpl.getInstance().exitApp(false);
					AppSettings.trackEvent("退出");
					System.gc();

				}
			});

			super.onBackPressed();
		} else {
			lastBackPressTime = SystemClock.uptimeMillis();

			Toast.makeText(this,
					"再次返回，退出" + getString(ResIds.StringIds.exitHint),
					Toast.LENGTH_SHORT).show();
		}
	}

	View.OnClickListener tabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The old tab is reset first because it reads tabSelected before the new index is
			// marked.
			resetTabIcons();
			int viewId = v.getId();
			if (viewId == ResIds.ViewIds.dynamicTab) {
				dynamicTab.setCompoundDrawablesWithIntrinsicBounds(null, MainActivity.this
						.getResources().getDrawable(
								ResIds.DrawableIds.dynamicSelected), null, null);

				dynamicTab.setTextColor(MainActivity.this.getResources().getColor(
						ResIds.ColorIds.colorSelected));
				// The dynamic and me tabs are styled inline here. The other tabs go through their
				// select methods.
				setSelectedTab(0);
                showFragment(dynamicFragment);
			} else if (viewId == ResIds.ViewIds.discoverTab) {
				selectDiscoverTab();
			} else if (viewId == ResIds.ViewIds.messageTab) {
				selectMessageTab();
			} else if (viewId == ResIds.ViewIds.meTab) {
				meTab.setCompoundDrawablesWithIntrinsicBounds(null, MainActivity.this
						.getResources().getDrawable(
								ResIds.DrawableIds.meSelected), null, null);
				meTab.setTextColor(MainActivity.this.getResources().getColor(
						ResIds.ColorIds.colorSelected));
				setSelectedTab(4);
				showFragment(meFragment);

			} else if (viewId == ResIds.ViewIds.homeIcon) {
				selectHomeTab();
			}
		}
	};

	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Shows whatever text the sender put in the "progress" extra.
			String stringExtra = arg1.getStringExtra("progress");
			ShareUtils.showToast(getApplicationContext(), stringExtra);
		}
	};

	final class HomeCountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshBadge();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results reach only the me or discover fragment, depending on which tab is marked. On
		// other tabs the result stops here.
		if (tabSelected[4]) {
			meFragment.onActivityResult(requestCode, resultCode, data);
		}
		else if(tabSelected[1])
		{
			discoverFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only stored here. The tab is not switched to discover on a new intent.
        returnToDiscover = intent.getBooleanExtra("返回到发现", false);

        if (!TextUtils.isEmpty(intent.getStringExtra("from_capture_service"))) {
            String path = intent.getStringExtra("from_capture_service");
            ArrayList<String> arrayList = new ArrayList<String>();
            arrayList.add(path);
            SdkManager.openPreviewEditor(this, arrayList,
                    new TitleCallback() {

                        @Override
                        public void onTitle(String title) {
                            VideoShareHelper
                                    .startVideoShare(MainActivity.this, title,
                                            VideoShareActivity.MODE_RESUME);
                        }
                    });
        } else {
            // This extra refreshes the me page when it is showing. Otherwise a simulated tap on
            // meTab selects it, which includes the icon reset.
            if (intent.getBooleanExtra("gotomefragment,,刷新ui onactivityresult", false)) {
                if (tabSelected[4]) {
                    meFragment.refresh();
                }else {
                    // Goes through the click listener, so the me tab gets the same reset, styling
                    // and fragment swap as a real tap.
                    tabClickListener.onClick(meTab);
                }

            } else {
                int goToHomePage = intent.getIntExtra("点击通知栏。进入主界面", -1);
                if (1 == goToHomePage) {
                    resetTabIcons();
                    selectMessageTab();
                }else{
                    // Any new intent without the capture, me or notification extras reaches this
                    // branch and opens the parcel stored under "video_info_key".
                    VideoItem playVideoItem = intent.getParcelableExtra("video_info_key");
					MediaUtils.openVideoDetail((Context) MainActivity.this, (IVideoItemInfo) playVideoItem);
                }
            }
        }
    }

}
