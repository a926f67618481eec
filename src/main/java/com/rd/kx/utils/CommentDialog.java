package com.rd.kx.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.landerix.lib.R;

/**
 * 评论输入框: a box at the bottom of the screen to write a comment, with a send button that hands
 * the input to the listener. It stays open after sending; the caller checks and clears the text.
 */
public class CommentDialog extends Dialog {

	/** Told that the user sent what the box holds. */
	public interface SubmitListener {
		void onSubmit(EditText input);
	}

	private final EditText input;

	public CommentDialog(Activity activity, final SubmitListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.submit_commentpuw);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setOnCancelListener(cancelListener);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		input = (EditText) findViewById(R.id.comment_dialog_input);
		findViewById(R.id.comment_dialog_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSubmit(input);
			}
		});
	}

	public final void setHint(String hint) {
		input.setHint(hint);
	}

	public final void setContent(String content) {
		input.setText(content);
		input.setSelection(input.length());
	}

	/**
	 * Gives the box the focus and the keyboard again, as when the screen comes back while it is
	 * open.
	 */
	public final void refreshState() {
		input.requestFocus();
		InputMethodManager manager = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}
}
