package com.rd.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.rd.model.IVideoItemInfo;
import com.rd.ui.CancelableTask;
import com.rd.ui.CircleProgressDialog;

/**
 * The app's dialogs: messages, questions with up to two buttons, lists, the log-in prompt, and
 * the waiting and progress dialogs. Messages, questions and lists are {@link MessageDialog}s; a
 * button without text (or without a string id) is left out. One waiting dialog (a turning
 * wheel) is kept at a time: a new one replaces it, and {@link #dismissLoading()} closes it. Long
 * tasks get a progress dialog with a bar.
 */
public final class DialogUtils {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static CircleProgressDialog loadingDialog;

	private DialogUtils() {
	}

	/**
	 * A message that closes itself.
	 * 
	 * @param duration how long it stays, in milliseconds; 0 and 1 stand for a short (2 s) and a
	 *                 long (3.5 s) time, as with toasts
	 */
	public static void showMessage(Context context, String title, String message, int duration) {
		if (!canShowDialog(context)) {
			String text = TextUtils.isEmpty(title) ? message : title + "\n" + message;
			Toast.makeText(context, text, duration == 1 || duration > 2000 ? Toast.LENGTH_LONG
					: Toast.LENGTH_SHORT).show();
			return;
		}
		final MessageDialog dialog = new MessageDialog(context);
		dialog.setTitleText(title);
		dialog.setMessage(message);
		dialog.show();
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissQuietly(dialog);
			}
		}, duration == 0 ? 2000 : duration == 1 ? 3500 : duration);
	}

	/** A message with an OK button. */
	public static Dialog showAlert(Context context, String title, String message) {
		return showDialog(context, title, message, "确定", null, null, null);
	}

	/**
	 * A shown dialog of a text and up to two buttons. The first button is the positive one (its
	 * listener gets {@link DialogInterface#BUTTON_POSITIVE}), the second the negative one; either
	 * closes the dialog.
	 */
	public static Dialog showDialog(Context context, String title, String message, String positiveText,
			DialogInterface.OnClickListener positiveListener, String negativeText,
			DialogInterface.OnClickListener negativeListener) {
		Dialog dialog = createDialog(context, title, message, positiveText, positiveListener, negativeText,
				negativeListener, true);
		dialog.show();
		return dialog;
	}

	/** {@link #showDialog(Context, String, String, String, DialogInterface.OnClickListener, String, DialogInterface.OnClickListener)} with string ids; an id of 0 or less is no text. */
	public static Dialog showDialog(Context context, int titleId, int messageId, int positiveId,
			DialogInterface.OnClickListener positiveListener, int negativeId,
			DialogInterface.OnClickListener negativeListener) {
		return showDialog(context, text(context, titleId), text(context, messageId), text(context, positiveId),
				positiveListener, text(context, negativeId), negativeListener);
	}

	/**
	 * The dialog of {@link #showDialog(Context, String, String, String, DialogInterface.OnClickListener, String, DialogInterface.OnClickListener)},
	 * not shown yet.
	 * 
	 * @param cancelable whether back and a touch outside close it
	 */
	public static Dialog createDialog(Context context, String title, String message, String positiveText,
			DialogInterface.OnClickListener positiveListener, String negativeText,
			DialogInterface.OnClickListener negativeListener, boolean cancelable) {
		MessageDialog dialog = new MessageDialog(context);
		dialog.setTitleText(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(positiveText, positiveListener);
		dialog.setNegativeButton(negativeText, negativeListener);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
		return dialog;
	}

	/**
	 * A shown list; a tap on an item closes it and hands the item's index to the listener.
	 */
	public static Dialog showListDialog(Context context, String title, CharSequence[] items,
			DialogInterface.OnClickListener listener) {
		MessageDialog dialog = new MessageDialog(context);
		dialog.setTitleText(title);
		dialog.setItems(items, listener);
		dialog.show();
		return dialog;
	}

	/**
	 * Asks the user to log in before an action: "continue" runs the listener (which 0), "log in"
	 * opens the log-in screen for result 20.
	 */
	public static Dialog showLoginDialog(Activity activity, DialogInterface.OnClickListener listener) {
		LoginPromptDialog dialog = new LoginPromptDialog(activity, listener);
		dialog.show();
		return dialog;
	}

	/**
	 * Offers a video: "play" hands a click to playListener; "share" gives listener which 1; closing
	 * the dialog any way gives it {@link DialogInterface#BUTTON_NEGATIVE}.
	 */
	public static Dialog showVideoDialog(Activity activity, final View.OnClickListener playListener,
			IVideoItemInfo video, final DialogInterface.OnClickListener listener) {
		final MessageDialog dialog = new MessageDialog(activity);
		dialog.setTitleText("视频推荐");
		dialog.setMessage(video.getTitle(""));
		dialog.setPositiveButton("播放", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				playListener.onClick(null);
			}
		});
		dialog.setNegativeButton("分享", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				listener.onClick(d, 1);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				listener.onClick(d, DialogInterface.BUTTON_NEGATIVE);
			}
		});
		dialog.show();
		return dialog;
	}

	/** Shows the waiting dialog (a turning wheel and the message); back closes it. */
	public static CircleProgressDialog showLoading(Context context, String message) {
		dismissLoading();
		CircleProgressDialog dialog = new CircleProgressDialog(context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		loadingDialog = dialog;
		dialog.show();
		return dialog;
	}

	/** Closes the waiting dialog, if one is open. */
	public static void dismissLoading() {
		if (loadingDialog != null) {
			dismissQuietly(loadingDialog);
			loadingDialog = null;
		}
	}

	/**
	 * A shown progress dialog of a long task: a bar that runs by itself until a percentage is
	 * set.
	 * 
	 * @param cancelable whether back cancels it, which runs the cancel listener
	 */
	public static CancelableTask showProgressDialog(Context context, String message, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		CancelableTask dialog = new CancelableTask(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}

	/**
	 * @param duration {@link Toast#LENGTH_SHORT}, {@link Toast#LENGTH_LONG}, or milliseconds (more
	 *                 than 2000 is a long toast); from another thread the toast shows on the main one
	 */
	public static void showToast(final Context context, final String message, final int duration) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					showToast(context, message, duration);
				}
			});
			return;
		}
		Toast.makeText(context, message, duration == Toast.LENGTH_LONG || duration > 2000 ? Toast.LENGTH_LONG
				: Toast.LENGTH_SHORT).show();
	}

	private static String text(Context context, int id) {
		return id > 0 ? context.getString(id) : null;
	}

	/** A dialog needs a running activity's window; other contexts get a toast instead. */
	private static boolean canShowDialog(Context context) {
		return context instanceof Activity && !((Activity) context).isFinishing();
	}

	private static void dismissQuietly(Dialog dialog) {
		try {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			// the activity's window is already gone
		}
	}
}
