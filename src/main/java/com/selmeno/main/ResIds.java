/*
 * Gathers the generated R ids of the portal client's layouts, views and drawables into three
 * nested holders of int constants, so its screens refer to them under these names rather than
 * through R. Nothing here holds state or runs code; each field only copies one R value.
 */
package com.selmeno.main;

import com.rd.kx.R;

/**
 * The portal client's resources, under the names that its screens use.
 */
public final class ResIds {

	/**
	 * Layouts for the main activity, one tab item, the three fragments named liuliang, shangwang
	 * and xiaxian, and the layout named notify.
	 */
	public static final class LayoutIds {
		public static final int activityMain = R.layout.activity_main;
		public static final int tabItem = R.layout.tab_item_view;
		public static final int flowFragment = R.layout.fragment_liuliang;
		public static final int loginFragment = R.layout.fragment_shangwang;
		public static final int fragmentXiaxian = R.layout.fragment_xiaxian;
		public static final int notification = R.layout.notify;
	}

	/**
	 * Ids found inside those layouts: the tab content area, a tab's icon and text, the query
	 * button with its five result texts, the account form, the xiaxian control and the notify
	 * layout's icon and text.
	 */
	public static final class ViewIds {
		public static final int tabContent = R.id.realtabcontent;
		public static final int tabIcon = R.id.tab_icon;
		public static final int tabText = R.id.tab_text;
		public static final int queryButton = R.id.btn_query;
		public static final int maxFlowText = R.id.txt_dmaxFlow;
		public static final int maxTimeText = R.id.txt_dmaxTime;
		public static final int sumFlowText = R.id.txt_sumFlow;
		public static final int sumTimeText = R.id.txt_sumSesTime;
		public static final int userTimeText = R.id.txt_usertime;
		public static final int accountEdit = R.id.et_account;
		public static final int passwordEdit = R.id.et_password;
		public static final int rememberBox = R.id.cb_remember;
		public static final int loginButton = R.id.btn_login;
		public static final int disconnectButton = R.id.xiaxian;
		public static final int notificationIcon = R.id.notify_icon;
		public static final int notificationText = R.id.notify_text;
	}

	/**
	 * The launcher icon, one drawable for each of the three tabs, and the background shared by tab
	 * items.
	 */
	public static final class DrawableIds {
		public static final int appIcon = R.drawable.ic_launcher;
		public static final int tabTraffic = R.drawable.tab_liuliang_btn;
		public static final int tabAuth = R.drawable.tab_shangwang_btn;
		public static final int tabDisconnect = R.drawable.tab_xiaxian_btn;
		public static final int tabBackground = R.drawable.tab_item_bg;
	}
}
