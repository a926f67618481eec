/*
 * Shows a web page in an RdWebView and copies each message the view reports into a text field;
 * onStart loads the page, and the resume and pause callbacks are passed on to the view.
 */
package com.rd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.rd.xpkuisdk.ui.RdWebView;
import com.landerix.lib.R;

public class TestActivity extends Activity
{
	private RdWebView webView;
	private TextView messageView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		messageView = (TextView)findViewById(R.id.test_message);
		webView = (RdWebView)findViewById(R.id.test_web_view);
		webView.setOnMessageListener(new RdWebView.OnMessageListener() {
			
			@Override
			public void onMessage(String message) 
			{
				messageView.setText(message);
			}
		});
	}
	
	
	@Override
	public void onBackPressed()
	{
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_OK.
		setResult(RESULT_OK);
		super.onBackPressed();
	}
	

	@Override
	public void onStart() 
	{
		super.onStart();
		// onStart runs again on each return to the foreground, so the page is reloaded then too.
		webView.addJsInterface(new Object() 
		{
			
		});
		// the chat server's address: the JVM property chat.address, by default the given one
		webView.loadUrl("http://" + System.getProperty("chat.address", "203.0.113.10") + "/chat/chat_android.php");
	}
	
	@Override
	public void onResume() 
	{
		webView.onResume();
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		webView.onPause();
		super.onPause();
	}
}
