/*
 * Stand-in, not the real library: Tencent QQ's callback for a request made through Tencent.
 */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
