/*
 * Stand-in, not the real library: ShareSDK's callback for what a platform was asked to do. It is
 * called on the platform's worker thread; action is the platform's action code (1 authorize,
 * 2 friend list, 6 follow, 8 user info, 9 share).
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
