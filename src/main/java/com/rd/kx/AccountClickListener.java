/*
 * Routes account-button clicks: a logged-in user whose button shows the account-manage string
 * opens the user details screen with their uid, and every other case opens the login screen
 * flagged to finish after login.
 */
package com.rd.kx;

import android.content.Intent;
import android.view.View;

import com.rd.account.UserSession;
import com.rd.login.UserDetailsActivity;
import com.rd.login.UserLogin;

final class AccountClickListener implements View.OnClickListener{
	final LocalVideosActivity activity;
	AccountClickListener(LocalVideosActivity paramThis){
		this.activity = paramThis;
	}
	@Override
	public void onClick(View v) {
		UserSession.getInstance();
		boolean bool = UserSession.isLoggedIn();
		// Both tests must pass, so a logged-in user whose label differs is still sent to the login
		// screen.
		if ((bool) && (activity.loginButton.getText().toString().equals(activity.getString(R.string.account_manage )))) {
			Intent localIntent = new Intent(activity, UserDetailsActivity.class);
			UserSession.getInstance();
			localIntent.putExtra("uid", UserSession.getUserId());
			localIntent.putExtra("登录类型", 5);
			activity.startActivity(localIntent);
		} else {
			Intent localIntent2 = new Intent(activity, UserLogin.class);
			localIntent2.putExtra("只登陆，然后退出到返回时的界面登录成功后finish()UserLogin",true);
			activity.startActivity(localIntent2);
		}
	}
}
