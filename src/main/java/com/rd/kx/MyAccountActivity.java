package com.rd.kx;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rd.account.UserSession;
import com.rd.common.ShareUtils;

/**
 * The account's page, opened from the personal page when logged in: name, id and address of the
 * account, and log-out, which forgets the account and tells the app's screens.
 */
public class MyAccountActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = getString(R.string.account_manage);
		setContentView(R.layout.my_account);
		UserSession.init(this);

		((TextView) findViewById(R.id.tvMyAccountName)).setText(UserSession.getUserName());
		((TextView) findViewById(R.id.tvMyAccountId)).setText("ID：" + UserSession.getAccountId());
		((TextView) findViewById(R.id.tvMyAccountAddress)).setText(UserSession.getAddress());

		findViewById(R.id.btnMyAccountBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnMyAccountLogout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserSession.signOut();
				ShareUtils.sendLogoutBroadcast(MyAccountActivity.this);
				finish();
			}
		});
	}
}
