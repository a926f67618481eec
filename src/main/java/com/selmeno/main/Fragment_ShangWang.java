/*
 * Runs the captive-portal login screen. On creation it restores the remembered account, password
 * and portal parameters from a private SharedPreferences file into the fields and MainActivity's
 * static fields. A login click validates the input, then a worker thread checks internet access;
 * if there is none, a second thread fetches a portal page and takes the redirect URL from its
 * "location.replace" line. parseRedirect splits that URL into portal host, client IP, AC name and
 * AC IP, from which a quickauth GET URL is built and its JSON reply read. Results are written to
 * MainActivity's statics and, through saveCredentials, back to preferences.
 */
package com.selmeno.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Fragment_ShangWang extends Fragment implements OnClickListener{
	EditText accountEdit=null;
	EditText passwordEdit=null;
	Button loginButton=null;
	String serverIp="";
	String wifiName="";
	String wlanAcIp="";
	String userIp="";
	String account="";
	String password="";
	String loginStatus="登录失败";
	String authUrl="";
	String responseBody="";
	/**
	 * Stays "1" unless the auth reply says otherwise; saveCredentials stores the portal parameters
	 * only when it is "0".
	 */
	String resultCode="1";
	String resultMessage="无";
	String errorTag="my_errors";
	String redirectUrl="";
	
	/**
	 * Shared by all instances and compared against an 8000 ms window in onClick.
	 */
	private static long lastClickTime;
	
	/**
	 * Replaced by the array parseRedirect returns on every successful redirect parse.
	 */
	static String[] urlParts=new String[10];
	static String memoryYes="yes";
	static String memoryNo="no";
	static Handler uiHandler=new  Handler();
	
	private View rootView;
	
	CheckBox rememberBox=null;
	private String memoryFlag="";
	private String prefsName="saveUserNamePwd";
	private SharedPreferences prefs=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflated once and detached from any previous parent, so the same views, and their typed
		// text, survive re-creation.
		if (rootView == null) {
			rootView = inflater.inflate(ResIds.LayoutIds.loginFragment, null);
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		
		accountEdit=(EditText)rootView.findViewById(ResIds.ViewIds.accountEdit);
		passwordEdit=(EditText)rootView.findViewById(ResIds.ViewIds.passwordEdit);
		loginButton=(Button)rootView.findViewById(ResIds.ViewIds.loginButton);
		rememberBox=(CheckBox)rootView.findViewById(ResIds.ViewIds.rememberBox);
		
		// The cast requires the host activity to be MainActivity; any other host throws
		// ClassCastException.
		prefs=((MainActivity)this.getActivity()).getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		//获取是否保存密码
		 
	    memoryFlag=prefs.getString("isMemory", memoryNo);
	    // Only when the stored flag is "yes" are the account and password loaded into the edit
	    // fields and into MainActivity.userId and MainActivity.lastStatus.
	    if(memoryFlag.equals(memoryYes))
	    {
	    	MainActivity.userId=prefs.getString("userid", "");
	    	MainActivity.lastStatus=prefs.getString("passwd", "");
	    	
	    	account=prefs.getString("userid", "");
	    	password=prefs.getString("passwd", "");
	    	
	    	accountEdit.setText(account);
	    	passwordEdit.setText(password);
	    }
	    //还原       	
    	MainActivity.acIp=prefs.getString("wlanacip", "");
    	MainActivity.portalHost=prefs.getString("serverip", "");
    	MainActivity.loginUrl=prefs.getString("wifiname", "");
    	   	
		wlanAcIp=prefs.getString("wlanacip", "");
		serverIp=prefs.getString("serverip", "");
		
		
		loginButton.setOnClickListener(this);
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==ResIds.ViewIds.loginButton)
		{
			long currentTime=System.currentTimeMillis();
			long betweenTime=currentTime-lastClickTime;
			// A click within 8000 ms of the last accepted one shows a wait toast and leaves the
			// timer unchanged.
			boolean isCilckFast=(0<betweenTime && betweenTime<8000);
			if(isCilckFast==false){
				lastClickTime=currentTime;
			}else{
				Toast.makeText(getActivity(), "稍等片刻，再点击", Toast.LENGTH_SHORT).show();
				return;
			}			
			account=accountEdit.getText().toString().trim();
			password=passwordEdit.getText().toString().trim();
			// The values are checked after trim, so input made only of spaces counts as empty;
			// focus moves to the field that was empty.
			if(account.isEmpty())
			{
				Toast.makeText(getActivity(), "温馨提示：账号不能为空", Toast.LENGTH_SHORT).show();
				passwordEdit.setFocusable(true);
				passwordEdit.setFocusableInTouchMode(true);
				accountEdit.requestFocus(); 
				accountEdit.requestFocusFromTouch();
				return;
			}else if(password.isEmpty())
			{
				Toast.makeText(getActivity(), "温馨提示：密码不能为空", Toast.LENGTH_SHORT).show();
				passwordEdit.setFocusable(true);
				passwordEdit.setFocusableInTouchMode(true);
				passwordEdit.requestFocus();  
				passwordEdit.requestFocusFromTouch();
				return;
			}
			else if(!((MainActivity)this.getActivity()).isWifiEnabled())
			{
				Toast.makeText(getActivity(), "Wifi未打开，请连接后在登录", Toast.LENGTH_SHORT).show();
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The access check runs off the UI thread. Its result reaches the UI through
					// runOnUiThread, which is skipped when the fragment no longer has an activity.
					final boolean isAccess=((MainActivity)getActivity()).hasInternetAccess();
					final Activity activity=getActivity();
					if(activity==null)
					{
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
										// With access already available no login is tried; the
										// toast only depends on whether a portal host is known.
										if(isAccess)
								        {			
											if(MainActivity.portalHost!=null&&MainActivity.portalHost!="")
											{
												Toast.makeText(getActivity(), "网络可用，无需登录", Toast.LENGTH_SHORT).show();
											}
											else
											{
												Toast.makeText(getActivity(), "未使用认证wifi上网或已经登录，可先断开无线", Toast.LENGTH_SHORT).show();
											}
								        }else
								        {
											// Stored in the statics first because the auth thread
											// rereads the account and password from
											// MainActivity.userId and lastStatus, not from the
											// fields.
											loginButton.setClickable(true);
											MainActivity.userId=account;
			            	    			MainActivity.lastStatus=password;
								        	//在此处运行个拦截的异步请求线程，以获取参数
								        	new Thread(new Runnable() {
												@Override
												public void run() {
													HttpURLConnection connection=null;
													BufferedReader reader=null;
													try 
								    				{      
							    						//加上wifi客户登录页面地址:http://1.1.1.1:8000,虽然只做一次请求，有不足
								    					    URL url=new URL("http://"+System.getProperty("portal.address", "1.1.1.1:8000")+"/ext_portal.magi");
								    			            connection=(HttpURLConnection)url.openConnection();
								    			            connection.setConnectTimeout(3000);
								    			            connection.setRequestMethod("GET");
								    			            connection.setDoInput(true);
								    			            connection.connect();
								    			            connection.setReadTimeout(2000);
								    			            
								    			            reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
								    			            redirectUrl="";
								    			            String line;
								    			            while ((line=reader.readLine())!=null)
								    					    {
								    			            	// Each matching line overwrites the previous one, so
								    			            	// the last "location.replace" line wins.
								    			            	if(line.indexOf("location.replace")!=-1)
								    			            	{
								    			            		redirectUrl=line;
								    			            	}
								    					    }
								    			            //粗略截取
								    			            if(redirectUrl!=null && redirectUrl.length()>=21)
								    			            {
								    			            	redirectUrl=redirectUrl.substring(18, redirectUrl.length()-3);
								    			            }
								    			            reader.close();
								    			            connection.disconnect();
								    				}   
								    				catch (Exception e)
													{
								    					// An exception thrown before redirectUrl is reset
								    					// leaves the value from the previous attempt in
								    					// place.
								    					e.printStackTrace();
													}
													finally
													{
														if(reader!=null)
														{
															try { reader.close(); } catch (Exception e) { Log.w(errorTag,e.toString()); }
														}
														if(connection!=null)
														{
															connection.disconnect();
														}
													}
													//先判断是否为portal重定向，是则取出参数
													if(redirectUrl !=null && isPortalRedirect()==true)
													{
														try 
														{
														    urlParts=parseRedirect(redirectUrl);
														    serverIp=urlParts[0];
														    userIp=urlParts[1];
														    wifiName=urlParts[2];
														    wlanAcIp=urlParts[3];
														    						    
														    MainActivity.portalHost=serverIp;
														    MainActivity.localIp=userIp;
														    MainActivity.authCode=wifiName;
														    MainActivity.acIp=wlanAcIp;
														}
														catch (Exception e2) 
														{
															Log.w(errorTag, "重定向赋值异常");
														}	
													}
													// Rereading from the statics lets a failed or absent
													// redirect fall back to values restored from
													// preferences or set by an earlier attempt.
													userIp=MainActivity.localIp;
												    serverIp=MainActivity.portalHost;
												    wlanAcIp=MainActivity.acIp;
												    account=MainActivity.userId;
												    password=MainActivity.lastStatus;													
												    //authUrl构建
							        				if(wlanAcIp!=null&wlanAcIp!="")
							        				{
							        					authUrl="http://"+ serverIp+"/quickauth.do?wlanacIp ="+wlanAcIp+"&wlanuserip="+userIp+"&userid="+account+"&passwd="+password;
							        				}
							        				else if(wifiName!=null&wifiName!="")
								        			{
								        				authUrl="http://"+ serverIp+"/quickauth.do?wlanacname="+wifiName+"&wlanuserip="+userIp+"&userid="+account+"&passwd="+password;
								        			}
												    
												    connection=null;
												    reader=null;
												    try {
									    				//URLConnection
									    				URL url=new URL(authUrl);
									    	            connection=(HttpURLConnection)url.openConnection();
									    	            connection.setConnectTimeout(3000);
									    	            connection.setRequestMethod("GET");
									    	            connection.setDoInput(true);
									    	            connection.connect();
									    	            connection.setReadTimeout(2000);
									    	            
									    	            reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
									    	            responseBody="";
									    	            String line;
									    	            while ((line=reader.readLine())!=null)
									    			    {
									    	            	responseBody+=line;
									    			    }
									    	            reader.close();
									    	            connection.disconnect();
								    				
								    					//解析
								            			JSONObject json =new JSONObject(responseBody.toString());
								            			// Both "code" and "rec" are required; a missing key
								            			// throws into the catch, which shows the generic
								            			// failure toast and clears backgroundRunning.
								            			resultCode=json.getString("code");
								            			resultMessage=json.getString("rec");
								            			
								            			if(resultCode.equals("0"))
								            			{
							                				ToastHelper.showToast(getActivity(), "登录成功", 3000);
							                				// These reads come after the success toast, so a
							                				// reply missing "wlanacIp" or "version" shows the
							                				// success toast and then the failure toast.
							                				wlanAcIp=json.getString("wlanacIp");
							                				MainActivity.acIp=wlanAcIp;
							                				MainActivity.version=json.getString("version");
							                				MainActivity.backgroundRunning=true;
								            			}
								            			else
								            			{
								            				// The checks are independent, so a message
								            				// containing both "1001" and "1002" shows both
								            				// toasts.
								            				if(resultMessage==null|"".equals(resultMessage))
									            			{
								            					ToastHelper.showToast(getActivity(), "登录失败,账户或密码错误", 3000);
									            			
									            			}
									            			if(resultMessage.indexOf("1001")!=-1)
								            				{
									            				ToastHelper.showToast(getActivity(), "账号错误，请检查账号", 3000);
								            					
								            				}
								            				if(resultMessage.indexOf("1002")!=-1)
								            				{
								            					ToastHelper.showToast(getActivity(), "密码错误，请检查密码", 3000);
								            					
								            				}
								            				MainActivity.backgroundRunning=false;
								            			}
										    	        
									    	        }
									    			catch (Exception e)
											        {
									    				ToastHelper.showToast(getActivity(), "登录失败,请使用认证wifi登陆或其他原因", 1500);
									    				MainActivity.backgroundRunning=false;
									    				
											        }
													finally
													{
														if(reader!=null)
														{
															try { reader.close(); } catch (Exception e) { Log.w(errorTag,e.toString()); }
														}
														if(connection!=null)
														{
															connection.disconnect();
														}
													}
								    				
								    				// The button is reset to its login label on the
								    				// Handler's thread once the attempt ends, whatever
								    				// the outcome.
								    				try {
									    				uiHandler.post
									    				(
									    					new Runnable()
										    	        	{
											                	public void run() 
											                	{
											                		boolean backgroundIsRunning=true;
											                		if(MainActivity.backgroundRunning==true)
											                			backgroundIsRunning=true;
											                		else
											                			backgroundIsRunning=false;
											                		loginButton.setText("登录");
											                	}
											                }
																			     		
									    				);
										    		}catch(Exception e)
										    		{
										    			Log.w(errorTag, e.toString());
										    		}
												    //存储账户密码等
								    				saveCredentials();
												}
								        		
								        	}).start();
											
								        }
						}
					});
				}
			}).start();
		}
	}

	//判断是否为portal重定向地址
	public final boolean isPortalRedirect()
	{
		// Both "wlanuserip" and "wlanacname" must appear; the caller checks redirectUrl for null
		// first, because new String(null) would throw.
		String url=new String(redirectUrl);
		if(url.contains("wlanuserip")&&url.contains("wlanacname"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public static String[] parseRedirect(String url)
	{
		String[] results=new String[10];
		String temp=url.split("//")[1];
		//portalHost
		results[0]=temp.split("/")[0];
		if(temp.contains("wlanacip"))
		{
			String splitTemp=temp.split("wlanacip=")[1];
			if(splitTemp.contains("&"))
			{
				results[3]=splitTemp.split("&")[0];
			}
			else
			{
				results[3]=splitTemp;
			}
			results[2]="";
		}
		else
		{
			String splitTemp=temp.split("wlanacname=")[1];
			if(splitTemp.contains("&"))
			{
				results[2]=splitTemp.split("&")[0];
			}
			else
			{
				results[2]=splitTemp;
			}
			results[3]="";
		}
		//wlanuserip
		if(url.contains("wlanuserip"))
		{
			String splitTemp=url.split("wlanuserip=")[1];
			if(splitTemp.contains("&"))
			{
				results[1]=splitTemp.split("&")[0];
			}
			else
			{
				results[1]=splitTemp;
			}
		}
		return results;
		
	}
	
	/**
	 * When the box is checked, the account, password and "yes" are stored. When it is unchecked,
	 * only "no" is written, so older stored credentials stay in the file but are not loaded by
	 * onCreateView. commit's boolean result is not checked.
	 */
	public final void saveCredentials() {
		if(prefs==null)
		{
			prefs=((MainActivity)this.getActivity()).getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = prefs.edit();
		if(rememberBox.isChecked())
		{
			editor.putString("userid", account);
			editor.putString("passwd", password);
			
			editor.putString("isMemory", memoryYes);
		}
		else if(rememberBox.isChecked()==false)
		{
			if(prefs==null)
			{
				prefs=((MainActivity)this.getActivity()).getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			}	
			editor.putString("isMemory", memoryNo);
		}
		//save others
		if(resultCode.equals("0"))
		{
			editor.putString("wlanacip", wlanAcIp);
			editor.putString("serverip", serverIp);
		}
		editor.commit();
	}
	
	@Override  
    public void onStart() 
	{   
        super.onStart();
		
		// The fragment lifecycle runs onCreateView before onStart, so loginButton is set by the
		// time this runs.
		String lodingText=loginButton.getText().toString();
		boolean backgroundIsRunning;
		if(MainActivity.backgroundRunning==true)
			backgroundIsRunning=true;
		else
			backgroundIsRunning=false;
		loginButton.setText("登录");

    } 
}
