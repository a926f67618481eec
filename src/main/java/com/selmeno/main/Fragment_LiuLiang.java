/*
 * Shows usage figures for the account that the login screen stored in MainActivity's static
 * fields. A click starts a worker thread that sends an HTTP GET to the portal host and parses the
 * JSON reply into this fragment's string fields. It then posts a runnable to a static Handler,
 * which writes the five rounded numbers into text views. The view tree is inflated once and
 * reused, so the text views keep their last values across re-creation.
 */
package com.selmeno.main;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class Fragment_LiuLiang extends Fragment implements OnClickListener{
	Button queryButton=null;
	private View rootView;
	/**
	 * Static, so it is shared by every instance; it starts at 0, so the first click is always
	 * accepted.
	 */
	private static long lastClickTime;
	TextView maxFlowView=null;
	TextView sumFlowView=null;
	TextView sumTimeView=null;
	TextView userTimeView=null;
	TextView maxTimeView=null;
	
	String portalHost="";
	String userId="";
	String spare="";
	
	String responseBody="";
	String maxFlow="";
	String maxTime="";
	String sumFlow="";
	String sumSesTime="";
	String userTime="";
	/**
	 * Any value other than "0" counts as failure; run() resets it to "1" before each query so that
	 * an earlier success cannot be shown again.
	 */
	String resultCode="1";
	String message="";
	String logTag="";
	
	final String placeholder="";
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that loads this class;
	 * the posted view updates rely on that being the UI thread.
	 */
	private static Handler uiHandler=new  Handler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Keeping the first inflated tree and detaching it from any old parent lets it be returned
		// again without "child already has a parent" errors.
		if (rootView == null) {
			rootView = inflater.inflate(ResIds.LayoutIds.flowFragment, null);
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		
		queryButton=(Button)rootView.findViewById(ResIds.ViewIds.queryButton);
		
		maxFlowView=(TextView)rootView.findViewById(ResIds.ViewIds.maxFlowText);
		maxTimeView=(TextView)rootView.findViewById(ResIds.ViewIds.maxTimeText);
		sumFlowView=(TextView)rootView.findViewById(ResIds.ViewIds.sumFlowText);
		sumTimeView=(TextView)rootView.findViewById(ResIds.ViewIds.sumTimeText);
		userTimeView=(TextView)rootView.findViewById(ResIds.ViewIds.userTimeText);
		
		queryButton.setOnClickListener(this);
		return rootView;
	}
	@Override
	public void onClick(View v) {
		long currentTime=System.currentTimeMillis();
		long betweenTime=currentTime-lastClickTime;
		// Clicks less than 3000 ms after the last accepted one return without updating
		// lastClickTime, so the window counts from the accepted click. A zero or negative gap, for
		// example after a clock change, is accepted.
		boolean isCilckFast=(0<betweenTime && betweenTime<3000);
		if(isCilckFast==false){
			lastClickTime=currentTime;
		}else{
			return;
		}
		// The portal host is filled in by the login fragment; without it there is nowhere to send
		// the query.
		if(MainActivity.portalHost==null|MainActivity.portalHost=="")
		{
			Toast.makeText(getActivity(), "您未登录，请先登录", Toast.LENGTH_SHORT).show();
			return;
		}
		//获取登陆信息
		this.userId=MainActivity.userId;
		this.portalHost=MainActivity.portalHost;
		// Network I/O runs off the UI thread, because Android throws NetworkOnMainThreadException
		// for it there.
		new Thread(new Runnable()
		{
			public void run()
			{
				String getUrl="http://"+ portalHost+"/servlet/getAccountInfo?account="+userId;
				responseBody="";
				resultCode="1";
				message="";
				HttpURLConnection connection=null;
				BufferedReader reader=null;
				try 
				{
		            URL url = new URL(getUrl);
		            connection =(HttpURLConnection)url.openConnection();
		            connection.setConnectTimeout(3000);
		            connection .setRequestMethod("GET");
		            connection .setDoInput(true);
		            connection .connect();
		            connection .setReadTimeout(2000);
		            
		            reader =new  BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
		            responseBody="";
		            String line;
		            // The lines are joined with no separator, which is harmless for a JSON body.
		            while ((line=reader.readLine())!=null)
		            {
		            	responseBody+=line;
		            }
		            reader .close();
		            connection .disconnect();
		        }
				catch (Exception e)
		        {
		             // On any failure responseBody stays empty, so the parse step below is skipped
		             // and resultCode stays "1".
		             Log.e(logTag,e.toString());
		        }
				finally
				{
					if(reader!=null)
					{
						try { reader.close(); } catch (Exception e) { Log.e(logTag,e.toString()); }
					}
					if(connection!=null)
					{
						connection.disconnect();
					}
				}
				//解析
				try {
					
					// getString throws on a missing key. Because "result" is read after the five
					// figures, a missing figure leaves resultCode at "1". A missing "message"
					// comes after resultCode is set, so a "0" result still counts as success.
					if(responseBody.contains("result")|responseBody.contains("dmaxFlow"))
					{
							
							JSONObject json =new JSONObject(responseBody.toString());
							maxFlow=json.getString("dmaxFlow");
							maxTime=json.getString("dmaxTime");
							sumFlow=json.getString("sumFlow");
							sumSesTime=json.getString("sumSesTime");
							userTime=json.getString("usertime");
							resultCode=json.getString("result");
							message=json.getString("message");
					}
					
				}
				catch (Exception e) 
				{
					Log.e(logTag, e.toString());
				}
							
        		// A non-zero code with an empty message gets the generic error toast; a non-zero
        		// code with a message shows no toast.
        		if(resultCode.equals("0")){
        			ToastHelper.showToast(getActivity(), "查询成功", 2000);
        		}else if(message==null|"".equals(message)){
        			ToastHelper.showToast(getActivity(), "查询异常", 2000);
        		}
				if(resultCode.equals("0"))
				{
					try {
			    		uiHandler.post
					    (
							    new Runnable()
							    {
				                	public void run() 
				                	{
				                		queryButton.setText("查询成功");

				                		maxFlowView.setText(formatNumber(maxFlow));
				                		maxTimeView.setText(formatNumber(maxTime));
				                		sumFlowView.setText(formatNumber(sumFlow));
				                		sumTimeView.setText(formatNumber(sumSesTime));
				                		userTimeView.setText(formatNumber(userTime));
				                			                		
				                	}
				                
				                }
						);
			    	} catch (Exception e) {
			    		Log.e(logTag,e.toString());
					}
				}
				
				
				
			}
		}).start();
		
		
	}

	@Override  
    public void onActivityCreated(Bundle savedInstanceState) 
	{    
        super.onActivityCreated(savedInstanceState);     
    } 
	
	/**
	 * Parses the text as a double and formats it with pattern "#0": no fraction digits and
	 * DecimalFormat's default HALF_EVEN rounding. For example, "1234.5" becomes "1234", "1235.5"
	 * becomes "1236" and "0.4" becomes "0". Non-numeric input throws NumberFormatException and
	 * null throws NullPointerException.
	 */
	public static String formatNumber(String numberString){
		double number=Double.parseDouble(numberString);
		return new DecimalFormat("#0").format(number).toString();
	}
}
