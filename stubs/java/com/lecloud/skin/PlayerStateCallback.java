/*
 * Stand-in, not the real library: LeCloud's player state callback. The states VODPlayCenter reports:
 * 1 preparing, 2 prepared, 3 resumed, 4 error (what, extra), 5 completed, 6 stopped, 7 playing,
 * 8 buffering started, 9 buffering ended.
 */
package com.lecloud.skin;

public interface PlayerStateCallback {

	void onStateChange(int state, Object... data);
}
