/*
 * Broadcast receiver for the "com.rd.car.RECORDER_MESSAGE" action. It reads a message type, a
 * result code and an info string from the intent and routes them to abstract callbacks that
 * subclasses implement. The static factories build intents of the same action for the sender side.
 * Message types 1, 2, 4 and 12 are accepted but ignored, and unknown types are logged.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

abstract class RecorderMessageReceiver extends BroadcastReceiver {
	private static final String TAG = RecorderMessageReceiver.class.getSimpleName();
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if(intent == null)
			return;
		String action = intent.getAction();
		if("com.rd.car.RECORDER_MESSAGE".equals(action)){
			int messageType = intent.getIntExtra("com.rd.car.messageType", 0);
			// The result defaults to -1 when the extra is absent.
			int ec          = intent.getIntExtra("result", -1);
			String errInfo  = intent.getStringExtra("result_info");
			int recorderType = -1;
			switch (messageType) {
			case 1:
				break;
			case 2:
				break;
			case 3:
				// recordType defaults to 0, which matches neither branch, so such an intent calls
				// nothing.
				recorderType = intent.getIntExtra("recordType", 0);
				if (recorderType == 2)
					onRecordFinished(context, ec);
				else if (recorderType == 1)
					onRecordStarted();
				break;
			case 8:
				onResultCode(ec);
				break;
			case 6:
				recorderType = intent.getIntExtra("recordType", 0);
				if (recorderType == 2) 
					onStartStream();
				else if (recorderType == 1)
					onStartRecord();
				break;
			case 7:
				recorderType = intent.getIntExtra("recordType", 0);
				if (recorderType == 2)
					onStopStream();
				else if (recorderType == 1)
					onStopRecord();
				break;
			case 9:
				onResultInfo(errInfo);
				break;
			// Type 10 reports the code and then, by falling through, the info as well;
			// newFailureIntent produces this type with code -2.
			case 10:
				onErrorCode(ec);
				// falls through
			case 11:
				onResultInfo(errInfo);
				break;
			case 4: 
				break;
			case 12:
				break;
			default:
				Log.e(TAG, "Unknown message type：" + messageType);
			}
		}
	}
	
	/**
	 * Every factory starts from this base, so all messages share one action and one type key.
	 */
	private static Intent newMessageIntent(int messageType) {
		Intent newIntent = new Intent("com.rd.car.RECORDER_MESSAGE");
		newIntent.putExtra("com.rd.car.messageType", messageType);
		return newIntent;
	}
	
	static Intent newQueryIntent() {
		return newMessageIntent(2);
	}
	
	static Intent newRecordIntent(int recorderType) {
		Intent newIntent = newMessageIntent(3);
		newIntent.putExtra("recorderSourceType", 0);
		newIntent.putExtra("recordType", recorderType);
		return newIntent;
	}
	
	/**
	 * Sent as type 9, so a receiver gets only onResultInfo with the description; the code is not
	 * passed on to onResultCode.
	 */
	static Intent newResultIntent(int errCode, String description) {
		Intent newIntent = newMessageIntent(9);
		newIntent.putExtra("result", errCode);
		newIntent.putExtra("result_info", description);
		return newIntent;
	}
	
	static Intent newStartIntent(int recorderSourceType, int recorderType, int errCode, String description) {
		Intent newIntent = newMessageIntent(6);
		newIntent.putExtra("recorderSourceType", recorderSourceType);
		newIntent.putExtra("recordType", recorderType);
		newIntent.putExtra("result", errCode);
		newIntent.putExtra("result_info", description);
		return newIntent;
	}
	
	static Intent newStopIntent(int recorderSourceType, int recorderType, int errCode, String description) {
		Intent newIntent = newMessageIntent(7);
		newIntent.putExtra("recorderSourceType", recorderSourceType);
		newIntent.putExtra("recordType", recorderType);
		newIntent.putExtra("result", errCode);
		newIntent.putExtra("result_info", description);
		return newIntent;
	}
	
	static Intent newFailureIntent(String errInfo) {
		Intent newIntent = newMessageIntent(10);
		newIntent.putExtra("result", -2);
		newIntent.putExtra("result_info", errInfo);
		return newIntent;
	}
	
	public abstract void onStopStream();
	
	public abstract void onResultCode(int resultCode); 
	
	public abstract void onRecordFinished(Context context, int resultCode);
	
	public abstract void onResultInfo(String resultInfo);
	
	public abstract void onStartStream(); 
	
	public abstract void onErrorCode(int errCode);
	
	public abstract void onRecordStarted();
	
	public abstract void onStopRecord();
	
	public abstract void onStartRecord(); 

}
