/*
 * Shows the signed-in account's profile and lets the user sign out. onCreate fills the title,
 * avatar, name, sex and address from UserSession. A sex of 1 shows the female label and any other
 * value the male one. Signing out clears the session, tells ShareUtils and closes the screen.
 */
package com.rd.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.account.UserSession;
import com.rd.common.ShareUtils;
import com.rd.image.ImageLoader;
import com.rd.kx.R;

/**
 * The logged-in account (extra "uid", opened with "登录类型" 5 from the settings and the local
 * videos screen): its picture, name, sex and place, and log-out.
 */
public class UserDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.user_details_title);
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The session has to be initialised with this context before any of the getters below are
        // read.
        UserSession.init(this);
        // With no avatar URL the loader is never created, so the avatar view keeps whatever image
        // the layout gives it.
        if (!TextUtils.isEmpty(UserSession.getAvatarUrl())) {
            // The avatar is requested at 128 by 128, with default_avatar shown while it loads.
            ImageLoader loader = new ImageLoader(this, 128, 128);
            loader.setLoadingImage(R.drawable.default_avatar);
            loader.loadImage(UserSession.getAvatarUrl(), (ImageView) findViewById(R.id.user_avatar));
        }
        ((TextView) findViewById(R.id.user_name)).setText(UserSession.getUserName());
        ((TextView) findViewById(R.id.user_sex)).setText(UserSession.getSex() == 1 ? R.string.user_sex_female
                : R.string.user_sex_male);
        ((TextView) findViewById(R.id.user_address)).setText(UserSession.getAddress());
        findViewById(R.id.user_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is ended first, so that anything ShareUtils.notifyLogout triggers
                // already sees the account as signed out; the screen closes afterwards.
                UserSession.signOut();
                ShareUtils.notifyLogout(UserDetailsActivity.this);
                finish();
            }
        });
    }
}
