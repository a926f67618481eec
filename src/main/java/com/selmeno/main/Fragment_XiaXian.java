/*
 * Handles the disconnect tab. A click is ignored if it comes within three seconds of the last
 * accepted one. Otherwise the handler reads the login details that MainActivity keeps in static
 * fields and runs MainActivity.hasInternetAccess on a worker thread. Back on the UI thread, it
 * either reports that the user is not logged in or starts a second worker that sends a GET
 * disconnect request to the portal host. The reply's JSON "code" and "rec" fields pick the toast,
 * and a success or an unreadable reply clears MainActivity.backgroundRunning.
 */
package com.selmeno.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Fragment_XiaXian extends Fragment implements View.OnClickListener {

	/**
	 * Cached across onCreateView calls, so the tab reuses one view tree instead of inflating again
	 * each time it is shown.
	 */
	private View rootView;
	
	/**
	 * 共用变量
	 */
	private static long lastClickTime;
	Button disconnectButton = null;
	/**
	 * These fields are refilled from MainActivity on each accepted click; an empty portalHost
	 * makes the click show the not-logged-in toast.
	 */
	String portalHost = "";
	String acIp = "";
	String userIp = "";
	String authCode = "";
	String disconnectUrl = "";
	String reserved = "";
	String responseBody = "";
	/**
	 * Starts as "1" and is only replaced by the reply's code field; only "0" counts as a
	 * successful disconnect.
	 */
	String resultCode = "1";
	String resultMessage = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {

			rootView = inflater.inflate(ResIds.LayoutIds.fragmentXiaxian, null);
		}

		// A reused view can still be attached to the previous container, and a view that already
		// has a parent cannot be added again, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		disconnectButton = (Button) rootView.findViewById(ResIds.ViewIds.disconnectButton);
		disconnectButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Because lastClickTime is static, the three-second window is shared by every instance of
		// this fragment. For example, with an accepted click at 10000 ms, a click at 11500 gives
		// an interval of 1500 and is dropped. The first click compares against 0, so it passes.
		long currentClickTime = System.currentTimeMillis();
		long interval = currentClickTime - lastClickTime;
		// 3秒内的重复点击不处理
		if (interval > 0 && interval < 3000) {
			return;
		}
		// The time is recorded only for accepted clicks, so taps within three seconds of the
		// accepted one are all dropped.
		lastClickTime = currentClickTime;
		portalHost = MainActivity.portalHost;
		if(portalHost==null|portalHost=="")
		{
			Toast.makeText(getActivity(), "您未登录，请先登录", Toast.LENGTH_SHORT).show();
		}
		else{
			// hasInternetAccess does blocking network I/O, so it runs off the main thread, and
			// only the toast decision returns to the UI thread.
			new Thread(new Runnable() {

				public void run() {
					final boolean flag = MainActivity
							.hasInternetAccess();
					final Activity activity = getActivity();
					// The fragment may have been detached while the probe ran; in that case no UI
					// work is posted.
					if (activity == null) {
						return;
					}
					activity.runOnUiThread(new Runnable() {

						public void run() {
							// False covers both a failed probe and a reply holding the
							// not-logged-in marker, and both are reported as not logged in.
							if (flag == false) {
								Toast.makeText(getActivity(),
										"您未登录，请先登录", 0).show();
							} else {
								// The disconnect request is network I/O too, and this code is now
								// on the UI thread, so it starts another worker.
								new Thread(new Runnable() {

									public void run() {
										portalHost = MainActivity.portalHost;
										acIp = MainActivity.acIp;
										// The userid query parameter is taken from
										// MainActivity.userId.
										authCode = MainActivity.userId;
										userIp = MainActivity.localIp;
										// The query carries wlanacIp, wlanuserip, userid and
										// version, in that order, after the quickauthdisconn.do
										// path on the portal host.
										disconnectUrl = "http://" + portalHost
												+ "/quickauthdisconn.do?"
												+ "wlanacIp=" + acIp
												+ "&wlanuserip=" + userIp
												+ "&userid=" + authCode
												+ "&version="
												+ MainActivity.version;

										// ----------发送下线请求（get请求）
										HttpURLConnection conn = null;
										BufferedReader bufReader = null;
										try {

											URL url = new URL(
													disconnectUrl);
											conn = (HttpURLConnection) url
													.openConnection();

											// 设置连接超时为3秒
											conn.setConnectTimeout(3000);
											// 设置请求类型为Get类型
											conn.setDoOutput(false);
											conn.setRequestMethod("GET");

											// The read timeout is set after connecting but before
											// getInputStream, so it still limits the reads below.
											conn.connect();

											// 然后通过inputstream流读取请求完成之后服务器响应回来的数据，保存到一个String对象中
											conn.setReadTimeout(2 * 1000);
											
											bufReader = new BufferedReader(
													new InputStreamReader(
															conn.getInputStream(),
															"UTF-8"));
											String line = null;
											// Reset so that a previous click's reply cannot be
											// parsed again; lines are joined without separators.
											responseBody = "";
											while ((line = bufReader
													.readLine()) != null) {
												responseBody += line;
											}
										} catch (Exception e) {
											Log.w("xiaxian","下线请求异常");
											// An empty body makes the JSON parse below throw,
											// which leads to the retry toast.
											responseBody = "";
										} finally {
											// The reader is closed and the connection released on
											// both the success path and the failure path.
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

										try {
											// -----------------接受返回信息
											Log.e("xiaxian", responseBody.toString());
											// The reply must be a JSON object with both "code" and
											// "rec"; a missing key throws and goes to the catch
											// below.
											JSONObject jsonObject = new JSONObject(
													responseBody.toString());
											resultCode = jsonObject
													.getString("code");
											resultMessage = jsonObject
													.getString("rec");
											if (resultCode
													.equals("0")) {
												// After a successful disconnect, pressing back
												// closes the activity instead of moving it to the
												// background.
												MainActivity.backgroundRunning = false;
												ToastHelper
														.showToast(
																getActivity(),
																"下线成功",
																1500);
											} else {
												if (resultMessage == null
														| "".equals(resultMessage)) {
													ToastHelper
															.showToast(
																	getActivity(),
																	"下线失败，请重试",
																	2000);

												} else {
													// A message containing "不在线" (not online) is shown
													// as "you are already offline"; any other non-empty
													// message is shown as the server sent it.
													if (resultMessage
															.indexOf("不在线") != -1) {
														ToastHelper
																.showToast(
																		getActivity(),
																		"你已经下线",
																		2000);
													} else {
														ToastHelper
																.showToast(
																		getActivity(),
																		resultMessage,
																		2000);
													}
												}
											}
										}

										catch (Exception e) {
											Log.w("xiaxian","获取Json信息异常");
											ToastHelper
													.showToast(
															getActivity(),
															"下线失败，请重试",
															2000);
											// Any parse failure also clears backgroundRunning, the
											// same as a success does.
											MainActivity.backgroundRunning = false;

										}

										Log.w("xiaxian", disconnectUrl);
									}

								}).start();
							}
						}

					});
				}

			}).start();
		}
		
	}
}
