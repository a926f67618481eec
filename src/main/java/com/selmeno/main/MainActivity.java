/*
 * Hosts three tabs (traffic, authentication, disconnect) in a FragmentTabHost and keeps the portal
 * session details in static fields that the fragments read and write. onCreate builds the tabs,
 * registers a connectivity receiver, converts the Wi‑Fi address to dotted text in localIp, and
 * prepares the intent for the background notification. When backgroundRunning is true, pressing
 * back posts that notification and opens the home screen instead of closing. hasInternetAccess is
 * a blocking static probe that callers run off the main thread.
 */
package com.selmeno.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends FragmentActivity{  
	
	/**全局变量*/
	private static String errorTag = "main_error";
    /**
     * Cleared by the disconnect tab; while it is true, onKeyDown keeps the activity alive on back.
     */
    static boolean backgroundRunning = false;//标志是否后台运行，默认为不后台运行
    /**
     * Read by the disconnect tab as the portal host name; an empty value there means not logged
     * in.
     */
    static String portalHost = "";
    static String acIp = "";
	static String authCode = "";
	static String loginUrl = "";
	/**
	 * Set in onCreate from the current Wi‑Fi connection and sent as wlanuserip when disconnecting.
	 */
	static String localIp = "";
	/**
	 * Sent as the userid parameter of the disconnect request.
	 */
	static String userId = "";
	static String lastStatus = "";
	static String lastMessage = "";
	static String version = "";
	static String reserved = "";
	
    
            private FragmentTabHost tabHost;
            private LayoutInflater inflater;

            //定义数组来存放Fragment界面
            private Class<?> fragmentClasses[] = { Fragment_LiuLiang.class,
                    Fragment_ShangWang.class, Fragment_XiaXian.class};

            //定义数组来存放按钮图片
            private int mImageViewArray[] = { ResIds.DrawableIds.tabTraffic, ResIds.DrawableIds.tabAuth,
                    ResIds.DrawableIds.tabDisconnect};

            //Tab选项卡的文字
            private String mTextviewArray[] = { "流量", "认证", "下线"};
            
            /**
             * The same id is used for notify and cancel, so a new notification replaces the old
             * one and a single cancel removes it.
             */
            int notificationId = 110;
            private NotificationManager notificationManager;
            /**
             * Built once in onCreate; tapping the notification reopens MainActivity.
             */
            private PendingIntent contentIntent;

            @Override  
            public void onCreate(Bundle savedInstanceState) {  
            	
                super.onCreate(savedInstanceState);  
                // Window features have to be requested before setContentView, which is why this
                // comes first.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFormat(PixelFormat.TRANSLUCENT); 
                
                setContentView(ResIds.LayoutIds.activityMain);
                //实例化布局对象
                inflater = LayoutInflater.from(this);
                //实例化TabHost对象，得到TabHost
                tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
                // Must run before addTab; the fragments are shown inside the tabContent container.
                tabHost.setup(this, getSupportFragmentManager(), ResIds.ViewIds.tabContent);
                //得到fragment的个数
                int count = fragmentClasses.length;
                // fragmentClasses, mImageViewArray and mTextviewArray are parallel arrays, so
                // index i gives tab i its fragment, icon and label. They must stay the same
                // length, and the label also serves as the tab tag.
                for (int i = 0; i< count ;i++){
                	//为每一个Tab按钮设置图标、文字和内容
                    TabSpec tabSpec = tabHost.newTabSpec(mTextviewArray[i]);
                    View view = inflater.inflate(ResIds.LayoutIds.tabItem, null);
                    ImageView imageView = (ImageView) view.findViewById(ResIds.ViewIds.tabIcon);
                    imageView.setImageResource(mImageViewArray[i]);
                    TextView textView = (TextView) view.findViewById(ResIds.ViewIds.tabText);
                    textView.setText(mTextviewArray[i]);
                    tabSpec.setIndicator(view);
                    //将Tab添加进TabHost
                    tabHost.addTab(tabSpec, fragmentClasses[i], null);
                    //修改tab按钮的背景
                    tabHost.getTabWidget().getChildAt(i).setBackgroundResource(ResIds.DrawableIds.tabBackground);
                }      
                
                //注册网络变化的广播接收者
        		IntentFilter filter = new IntentFilter();
        		// 添加想要接收的广播类型
        		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        		// Registered here and unregistered in onDestroy, which ties the receiver's
        		// lifetime to this activity.
        		registerReceiver(networkReceiver, filter);
        		
        		//默认显示第二个选项卡
        		tabHost.setCurrentTab(1);
        		

        		
        		WifiManager wifimanger = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        		//是否打开wifi
        		if (!isWifiEnabled()) {
        			Toast.makeText(this, "WiFi未连接，请先连接WiFi", Toast.LENGTH_LONG).show();
        		}
        		WifiInfo info = wifimanger.getConnectionInfo();
        		int ipAddress = info.getIpAddress();
        		localIp = (ipAddress & 0xFF)+ "." + ((ipAddress >> 8 ) & 0xFF) + "." 
        		+ ((ipAddress >> 16 ) & 0xFF) + "." + ( ipAddress >> 24 & 0xFF );
        		
        		notificationManager  = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
    					MainActivity.class), 0);
            } 
            
            @Override
			public void onStart() {
				super.onStart();
				
				try {
					// When the intent has no extras, bundle is null and the exception is caught,
					// leaving the current tab unchanged.
					Bundle bundle = getIntent().getExtras();
					String msgString = bundle.getString("peizhi_frag");
					
					// 切换到第二个选项卡
					if (msgString != null && msgString.equals("10")) {
						
						// The extra value "10" selects index 1, the authentication tab.
						tabHost.setCurrentTab(1);
					}
				} catch (Exception e) {
					
				}
				
			}
            
            protected void onDestroy() {

        		// networkReceiver is set when the field is initialised, so this check passes; the
        		// notification is then cancelled.
        		if (networkReceiver != null) {
        			unregisterReceiver(networkReceiver);
        		}
        		//移除通知
        		notificationManager.cancel(notificationId);
        		
        		super.onDestroy();
        	}
            
            //广播接受者，监听当用打开或关闭wifi连接和创建或断掉数据流连接
        	BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        		// The network state is sorted into three cases. No connected mobile network (or
        		// none reported) and no Wi‑Fi means no connection. Mobile without Wi‑Fi prompts a
        		// switch to Wi‑Fi. Every other case, including Wi‑Fi together with mobile, reports
        		// Wi‑Fi.
        		public void onReceive(Context context, Intent intent) {
        			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        			// 检查网络连接
        			NetworkInfo mobNetInfo = connectivityManager
        					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        			NetworkInfo wifiNetInfo = connectivityManager
        					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        			
        			if ((mobNetInfo == null || !mobNetInfo.isConnected()) && !wifiNetInfo.isConnected()) {
        				ToastHelper.showToast(getApplicationContext(), "没有网络连接啦！", 1000);
        			} else if (mobNetInfo != null && mobNetInfo.isConnected() && !wifiNetInfo.isConnected()) {

        				ToastHelper.showToast(getApplicationContext(),
        						"当前是2G/3G网络,请切换至WIFI网络", 1000);
        			} else {
        				ToastHelper.showToast(getApplicationContext(), "当前是WIFI网络", 1000);
        			
        			}

        		}
        	};
        	
        	@Override
        		public boolean onKeyDown(int keyCode, KeyEvent event) {
        			
        			boolean flag = true;
        			// With backgroundRunning true, the handler posts the notification, launches
        			// the home screen and returns false without calling super, so the activity is
        			// not finished.
        			if (keyCode == KeyEvent.KEYCODE_BACK) {
        				if (backgroundRunning) {
        					Notification notification = new Notification();
        					// With FLAG_AUTO_CANCEL, tapping the notification removes it.
        					notification.flags = Notification.FLAG_AUTO_CANCEL;
        					notification.icon = ResIds.DrawableIds.appIcon;
        					notification.tickerText = "大学掌后台运行了";
        					RemoteViews contentView = new RemoteViews(getPackageName(), ResIds.LayoutIds.notification);
        					contentView.setImageViewResource(ResIds.ViewIds.notificationIcon, ResIds.DrawableIds.appIcon);
        					contentView.setTextViewText(ResIds.ViewIds.notificationText, "大学掌");
        					notification.contentView = contentView;
        					notification.contentIntent = contentIntent;
        					notificationManager.notify(notificationId, notification);

        					// 发送一个意图移动到后台，回到手机desk
        					Intent home = new Intent(Intent.ACTION_MAIN);
        					home.addCategory(Intent.CATEGORY_HOME);
        					startActivity(home);

        					flag = false;
        				} else {
        					// When not running in the background, any earlier notification is
        					// cancelled and back gets its default handling.
        					notificationManager.cancel(notificationId);
        					flag = super.onKeyDown(keyCode, event);
        				}
        			} else {
        				flag = super.onKeyDown(keyCode, event);
        			}
        			return flag;
        		}
        	
        	/**
        	 * Reports whether the Wi‑Fi radio is enabled, not whether it is connected to a
        	 * network.
        	 */
        	public final boolean isWifiEnabled() {
    			WifiManager wifimanger = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    			//是否打开wifi
    			return wifimanger.isWifiEnabled();
    		}
            
            public static boolean hasInternetAccess() {
        		boolean flag = false;
        		HttpURLConnection conn = null;
        		BufferedReader bufReader = null;
        		try {
        			URL url = new URL("http://www.sina.com.cn");
        			conn = (HttpURLConnection) url
        					.openConnection();

        			// 设置连接超时为3秒
        			conn.setConnectTimeout(3000);
        			// 设置请求类型为Get类型
        			conn.setRequestMethod("GET");
        			// 设置是否从httpUrlConnection读入
        			conn.setDoInput(true);

        			conn.connect();

        			// 然后通过inputstream流读取请求完成之后服务器响应回来的数据，保存到一个String对象中
        			conn.setReadTimeout(2 * 1000);
        			bufReader = new BufferedReader(
        					new InputStreamReader(conn.getInputStream(), "UTF-8"));
        			String line = null;
        			String responseBody = "";
        			int t = 0;
        			while ((line = bufReader.readLine()) != null) {
        				responseBody += line;
        				// t is compared before it is incremented, so the loop stops after the 42nd
        				// line: line k checks t = k − 1 > 40.
        				if (t++ > 40) {
        					break;
        				}
        			}

        			// 检查返回数据中是否有登陆的重定向网址，如果有处于未登录状态，否则为已登录状态
        			if (responseBody != null) {
        				flag = !responseBody.contains("1.1.1.1");
        			}
        			bufReader.close();
        			conn.disconnect();
        		} catch (Exception ex) {
        			ex.printStackTrace();
        		} finally {
        			if (bufReader != null) {
        				try {
        					bufReader.close();
        				} catch (Exception e) {
        				}
        			}
        			if (conn != null) {
        				conn.disconnect();
        			}
        		}
        		return flag;
        	}
            
            
           

}
