/*
 * Full-screen, centered dialog that asks the user to log in. It offers a continue button that
 * hands control back to the caller's listener and a login button that opens UserLogin for a
 * result. Layout and click wiring happen in onCreate, when the dialog is first shown.
 */
package com.rd.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.rd.login.UserLogin;
import com.landerix.lib.R;

public final class LoginPromptDialog extends Dialog {
  private Context context;
  private View contentView;
  private OnClickListener clickListener;

  /**
   * 信息提示性Dialog
   *
   * @param c 上下文对象
   */
  public LoginPromptDialog(Context c, OnClickListener listener) {
    super(c, R.style.login_prompt_dialog);
    context = c;
    setCanceledOnTouchOutside(true);
    clickListener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    contentView = LayoutInflater.from(getContext()).inflate(R.layout.login_prompt_dialog, null);
    setContentView(contentView);
    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT);
    View continueButton = contentView.findViewById(R.id.btn_continue);
    continueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LoginPromptDialog.this.dismiss();
        // The dialog is dismissed before the listener runs, and the listener receives which = 0.
        clickListener.onClick(LoginPromptDialog.this, 0);
      }
    });
    // 设置登陆按钮
    View loginButton = contentView.findViewById(R.id.btn_login);
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LoginPromptDialog.this.dismiss();

        // context must be an Activity, or the cast throws ClassCastException; the result arrives
        // in that Activity's onActivityResult with request code 20.
        Intent intent = new Intent(context, UserLogin.class);
        intent.putExtra("只登陆，然后退出到返回时的界面登录成功后finish()UserLogin", true);
        ((Activity) context).startActivityForResult(intent, 20);
      }
    });

    // 控制窗口位置
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.gravity = Gravity.CENTER;
    onWindowAttributesChanged(params);
    // This runs after the constructor's outside-touch setting, and from here on the back key no
    // longer cancels the dialog.
    setCancelable(false);
  }
}
