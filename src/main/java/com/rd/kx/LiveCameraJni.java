/*
 * Declares the native calls for live camera capture, filters, preview rendering, audio and video
 * encoding with transmission, and a message service. The static initializer calls initialize once
 * when the class is first used, and setStreamMode reuses that call with a different first
 * argument.
 */
package com.rd.kx;

import android.util.Log;

import com.rd.kx.util.DebugState;

public class LiveCameraJni {
	public static native int initialize(int flag,int[] data);
	public static native int getCameraFilterCount();
	public static native int initCameraFilter(int filterId);
	public static native int switchCameraFilter(int filterId);
	
	public static native void setCameraPreviewData(byte[] data);
	public static native void renderVideoFrame(boolean update);
	public static native int audioEncodeAndTransmit(short[] buffer);
	public static native int videoEncodeAndTransmit();
	
	public static native int connectMsgService(String host,int port,String chatRoomId,Object listener);
	public static native int startStreamTransmission(String object);
	public static native int pauseStreamTransmission();
	public static native int continueStreamTransmission();
	public static native int stopStreamTransmission();
	public static native int sendUserMessage(String targetId,String message);	
	public static native int handlerMessage();
	
	static {
		try {
			// The single array element is 1 when the debug state is on and 0 otherwise.
			initialize(7,new int[]{DebugState.isDebug()?1:0});
		} catch (Exception e) {
			Log.e("LiveCameraJni(Java)", "LoadLibrary failed:" + e.getMessage());
		}
	}

	public static void setStreamMode(int streamMode) {
		// The mode is passed as the only array element, and the result of initialize is discarded.
		initialize(5, new int[]{streamMode});
	}
}
