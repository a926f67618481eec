/*
 * Row of three equal-width counts (fans, followed users and likes, in that order) filled from
 * format strings. They start at zero and change only when refresh gets a good reply from
 * fetchUserInfo for the session's user id.
 */
package com.rd.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landerix.lib.R;
import com.rd.account.AvatarUploader;
import com.rd.account.UserSession;
import com.rd.net.HttpCallback;
import com.rd.net.JsonResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人主页统计条: the logged-in account's fans, the users it follows and the likes its videos
 * have, as the user server counts them.
 */
public class TabHeaderView extends LinearLayout {

    private final TextView fansView;
    private final TextView idolsView;
    private final TextView likesView;

    public TabHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        fansView = addCount();
        idolsView = addCount();
        likesView = addCount();
        show(0, 0, 0);
    }

    private TextView addCount() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.DKGRAY);
        // Width 0 with weight 1 splits the row's width evenly among the three.
        addView(view, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return view;
    }

    private void show(int fans, int idols, int likes) {
        fansView.setText(getContext().getString(R.string.header_fans, fans));
        idolsView.setText(getContext().getString(R.string.header_idols, idols));
        likesView.setText(getContext().getString(R.string.header_likes, likes));
    }

    /** Asks the user server for the account's counts and shows them. */
    public final void refresh() {
        String userId = UserSession.getUserId();
        // Does nothing without a logged-in id, or when the view's context is not an Activity,
        // since fetchUserInfo takes an Activity.
        if (TextUtils.isEmpty(userId) || !(getContext() instanceof Activity)) {
            return;
        }
        AvatarUploader.fetchUserInfo((Activity) getContext(), new HttpCallback() {
            @Override
            public void onSuccess(String content) {
                try {
                    JsonResponse response = new JsonResponse(content);
                    // Any result other than 1 leaves the shown counts as they were.
                    if (response.getInt("result") == 1) {
                        JSONObject user = response.getJSONObject("data").getJSONObject("currentuser");
                        // optInt gives 0 for a missing or non-numeric count. A missing data or
                        // currentuser object throws, lands in the catch and leaves the counts
                        // unchanged.
                        show(user.optInt("fanscount"), user.optInt("idolcount"), user.optInt("likecount"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, userId);
    }
}
