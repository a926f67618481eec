/*
 * FrameLayout stacking three pictures, each hidden until a URL arrives: a full-width background
 * and a foreground, both 80 dp tall, and a 32 dp badge in the top-right corner. The constructor
 * registers a wrapping listener with the MyScoreItems singleton. The three vip callbacks show
 * their picture and then forward; every other callback forwards unchanged to the caller's
 * listener.
 */
package com.rd.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rd.image.ImageLoader;
import com.rd.model.MyScoreItems;
import com.rd.model.ScoreInfo;
import com.rd.model.ScoreItemInfoLoadListener;

/**
 * 会员信息: the account's VIP card on the score screen, its background, overlay and badge
 * pictures as the score records bring them. It hands the screen's listener to the score records,
 * passing every event on to it.
 */
public class UserInfoView extends FrameLayout {

    private final ImageLoader imageLoader;
    private final ImageView backgroundView;
    private final ImageView foregroundView;
    private final ImageView badgeView;

    /**
     * The listener must not be null, since every wrapped callback calls it without a check.
     */
    public UserInfoView(Activity activity, final ScoreItemInfoLoadListener listener) {
        super(activity);
        float density = getResources().getDisplayMetrics().density;
        imageLoader = new ImageLoader(activity, 480, 160);
        // Children added later draw above earlier ones, so the badge sits over the foreground,
        // which sits over the background.
        backgroundView = addImage(ViewGroup.LayoutParams.MATCH_PARENT, (int) (80 * density), Gravity.CENTER);
        foregroundView = addImage(ViewGroup.LayoutParams.MATCH_PARENT, (int) (80 * density), Gravity.CENTER);
        badgeView = addImage((int) (32 * density), (int) (32 * density), Gravity.TOP | Gravity.RIGHT);
        MyScoreItems.getInstance().initlize(activity, new ScoreItemInfoLoadListener() {
            @Override
            public void getVipimg(String vipimg) {
                // The badge picture comes from vipimg, the foreground from vipfg and the
                // background from vipbg.
                showImage(badgeView, vipimg);
                listener.getVipimg(vipimg);
            }

            @Override
            public void getVipfg(String vipfg) {
                showImage(foregroundView, vipfg);
                listener.getVipfg(vipfg);
            }

            @Override
            public void getVipbg(String vipbg) {
                showImage(backgroundView, vipbg);
                listener.getVipbg(vipbg);
            }

            @Override
            public void onGotVideoItem(ScoreInfo item) {
                listener.onGotVideoItem(item);
            }

            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onGetPageStart() {
                listener.onGetPageStart();
            }

            @Override
            public void onGetPageFinish() {
                listener.onGetPageFinish();
            }

            @Override
            public void onError(String message) {
                listener.onError(message);
            }

            @Override
            public void onFinish() {
                listener.onFinish();
            }

            @Override
            public void getScore(int score, int amount) {
                listener.getScore(score, amount);
            }
        });
    }

    private ImageView addImage(int width, int height, int gravity) {
        ImageView view = new ImageView(getContext());
        // Center-crop fills the view's box and cuts off whatever overflows.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Hidden at first, so the frame shows nothing before any URL comes.
        view.setVisibility(View.GONE);
        addView(view, new FrameLayout.LayoutParams(width, height, gravity));
        return view;
    }

    final void showImage(ImageView view, String url) {
        // A null or empty URL hides the view again, so a later empty value clears a picture shown
        // before.
        if (TextUtils.isEmpty(url)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            imageLoader.loadImage(url, view);
        }
    }
}
