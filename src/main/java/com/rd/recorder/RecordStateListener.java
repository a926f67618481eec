/*
 * App callbacks that CarRecorderManager's receiver turns recorder broadcasts into.
 */
package com.rd.recorder;

public interface RecordStateListener {
	void onStart2();
	void onStop();
	void onProgress(int progress);
	void onError(int code);
	void onTimeUpdate(int progress);
	void onPause2();
}
