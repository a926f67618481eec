/*
 * Checks the account and password fields, then starts a log-in through AvatarUploader with the
 * hashed password. The outcome does not come back from that call. It arrives as a
 * UserSession.LOGIN_ACTION broadcast, which makes the receiver reload the session and call
 * onLoggedIn only if an account is now signed in. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it listens for exactly as long as the activity exists.
 */
package com.rd.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.rd.account.AvatarUploader;
import com.rd.account.UserSession;
import com.rd.common.DialogUtils;
import com.rd.common.Numbers;
import com.rd.kx.MainActivity;
import com.rd.kx.R;
import com.rd.util.StringHasher;

/**
 * Log-in with a phone number or an e-mail address and a password. Once the account is in, the
 * screen closes: with the extra "只登陆，然后退出到返回时的界面登录成功后finish()UserLogin" it returns
 * to its caller with result 20, otherwise it opens the main screen.
 */
public class UserLogin extends Activity {

    /** The extra that asks to return to the caller after a log-in. */
    public static final String EXTRA_RETURN = "只登陆，然后退出到返回时的界面登录成功后finish()UserLogin";
    /** The result a caller that waits for the log-in gets. */
    public static final int RESULT_LOGGED_IN = 20;

    private EditText accountEdit;
    private EditText passwordEdit;

    /**
     * Reacts to any LOGIN_ACTION broadcast, including one this screen did not cause, and goes on
     * only when the reloaded session reports a signed-in account.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UserSession.init();
            if (UserSession.isLoggedIn()) {
                onLoggedIn();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);
        UserSession.init(this);
        accountEdit = (EditText) findViewById(R.id.login_account);
        passwordEdit = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // Registered here and unregistered in onDestroy; the two calls must stay paired, or the
        // receiver stays registered after the activity is gone.
        registerReceiver(loginReceiver, new IntentFilter(UserSession.LOGIN_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    final void login() {
        // The account is trimmed but the password is not, so leading or trailing spaces count as
        // part of the password.
        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            DialogUtils.showMessage(this, null, getString(R.string.login_empty), 1000);
            return;
        }
        // An account that is neither a phone number nor an e-mail address is rejected before any
        // request is made.
        boolean isPhone = Numbers.isPhoneNumber(account);
        boolean isEmail = Numbers.isEmail(account);
        if (!isPhone && !isEmail) {
            DialogUtils.showMessage(this, null, getString(R.string.login_bad_account), 1000);
            return;
        }
        AvatarUploader.login(true, this, account, StringHasher.hash(password), isEmail ? 0 : 1);
    }

    final void onLoggedIn() {
        // A missing extra reads as false, so a plain launch ends on the main screen.
        if (getIntent().getBooleanExtra(EXTRA_RETURN, false)) {
            setResult(RESULT_LOGGED_IN);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back a MainActivity already in the task and removes
            // the screens above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // The log-in screen closes in both branches.
        finish();
    }
}
