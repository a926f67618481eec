package com.rd.callback;

/**
 * The answer to a request that is either granted or refused with a reason.
 */
public interface ActionCallback {
	void onSuccess();

	void onFailure(String message);
}
