package com.rd.callback;

/**
 * An {@link ActionCallback} for a permission check: a grant arrives as onAllowed, a refusal as
 * onDenied with its reason.
 */
public abstract class CheckCallback implements ActionCallback {

	public abstract void onAllowed();

	public abstract void onDenied(String message);

	@Override
	public final void onSuccess() {
		onAllowed();
	}

	@Override
	public final void onFailure(String message) {
		onDenied(message);
	}
}
