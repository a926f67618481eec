/*
 * Runnable that, when run, passes a fixed value of 1 to the current listener's onTimeUpdate, so a
 * listener must be set before it runs.
 */
package com.rd.recorder;

final class StateNotifyTask implements Runnable
{
    private final int value = 1;
    private final String path;
	
    StateNotifyTask(final String s) {
        this.path = s;
    }
    
    @Override
    public final void run() {
        CarRecorderManager.recorderCallback.onTimeUpdate(value);
    }
}
