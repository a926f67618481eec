package com.rd.xpkuisdk.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.rd.xpkuisdk.ui.ProgressDialog;

/**
 * The editor's toasts and dialogs. One loading dialog is kept at a time: a new one replaces it,
 * and {@link #dismissLoading()} closes it.
 */
public final class DialogUtil {

    private static ProgressDialog loadingDialog;

    private DialogUtil() {
    }

    /**
     * @param title    put on a line before the message when not empty
     * @param duration in milliseconds; up to 2000 is a short toast, more a long one
     */
    public static void showToast(Context context, String title, String message, int duration) {
        String text = TextUtils.isEmpty(title) ? message : title + "\n" + message;
        Toast.makeText(context, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * A dialog with up to two buttons, not shown yet. A button without text is left out.
     */
    public static Dialog createDialog(Context context, String title, String message, String okText,
                                      DialogInterface.OnClickListener okListener, String cancelText,
                                      DialogInterface.OnClickListener cancelListener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setCancelable(cancelable);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(okText)) {
            builder.setPositiveButton(okText, okListener);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            builder.setNegativeButton(cancelText, cancelListener);
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    /** {@link #createDialog}, cancelable, and shown. */
    public static Dialog showDialog(Context context, String title, String message, String okText,
                                    DialogInterface.OnClickListener okListener, String cancelText,
                                    DialogInterface.OnClickListener cancelListener) {
        Dialog dialog = createDialog(context, title, message, okText, okListener, cancelText, cancelListener, true);
        dialog.show();
        return dialog;
    }

    /** A shown dialog of the given texts with one OK button. */
    public static Dialog showDialog(Context context, int titleId, int messageId,
                                    DialogInterface.OnClickListener okListener) {
        return showDialog(context, context.getString(titleId), context.getString(messageId),
                context.getString(android.R.string.ok), okListener, null, null);
    }

    /**
     * A guide: a shown dialog that the user closes with its button, which is then handed to the
     * listener.
     */
    public static Dialog showDialog(Context context, final View.OnClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("提示").setMessage("拖动时间线，选择拆分的位置")
                .setPositiveButton("知道了", null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                final View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.onClick(button);
                    }
                });
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * A loading dialog (turning wheel and message), not shown yet; it becomes the loading dialog.
     */
    public static ProgressDialog createProgressDialog(Context context, String message, boolean cancelable,
                                                      DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        dismissLoading();
        loadingDialog = dialog;
        return dialog;
    }

    /** {@link #createProgressDialog}, and shown. */
    public static ProgressDialog showLoading(Context context, String message, boolean cancelable,
                                             DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = createProgressDialog(context, message, cancelable, cancelListener);
        dialog.show();
        return dialog;
    }

    public static void dismissLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * A shown dialog of a progress from 0 to 100, cancelled with back.
     */
    public static ProgressDialog showProgress(Context context, String message,
                                              DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(false);
        dialog.setProgress(0);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
