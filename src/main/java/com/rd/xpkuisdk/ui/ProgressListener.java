/*
 * Callbacks that report progress, secondary progress, state changes and completion, each tagged
 * with a type.
 */
package com.rd.xpkuisdk.ui;

public interface ProgressListener {

	public void onProgress(int value, int max, int type);

	public void onStateChange(boolean uncontrollable, int type);

	public void onFinish();

	public void onSecondaryProgress(int secondaryProgress, int max, int type);


}
