/*
 * Shows the signed-in user's score screen: avatar, name with a sex icon, a "score/total" line and
 * a pull-to-refresh list of score records. The listener handed to UserInfoView receives the
 * loading callbacks: each record is added to the adapter, the end of a page redraws the list and
 * stops the spinner, and an error or the last page shows a short message. The loading flag is set
 * in onStart and cleared on page finish, error or finish. Pulls are ignored while it is set, and
 * MyScoreItems' singleton is asked for the first page on start and pull-down and for the next page
 * on pull-up.
 */
package com.rd.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rd.common.DialogUtils;
import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.lib.ui.ExtButton;
import com.rd.lib.ui.ExtTextView;
import com.rd.model.MyScoreItems;
import com.rd.model.ScoreInfo;
import com.rd.model.ScoreItemInfoLoadListener;
import com.rd.xpkuisdk.ui.CircleImageView;
import com.rd.ui.UserInfoView;
import com.rd.account.UserSession;
import com.landerix.lib.R;

public class ScoreActivity extends Activity {
    ScoreAdapter adapter;
    private ExtButton backButton;
    private CircleImageView headImage;
    private ImageLoader imageLoader;
    private ExtButton actionButton;
    private PullToRefreshListView scoreListView;
    private TextView scoreText;
    private UserInfoView userInfoView;
    ExtTextView userNameView;
    /**
     * True between onStart and the next page finish, error or finish; both refresh handlers check
     * it so a pull cannot start a second request.
     */
    boolean loading = false;
    private ScoreItemInfoLoadListener loadListener = new ScoreItemInfoLoadListener() {
        @Override
        public void getVipimg(String strVipimg) {
        }

        @Override
        public void getVipfg(String strVipfg) {
        }

        @Override
        public void getVipbg(String strVipbg) {
        }

        @Override
        public void onGotVideoItem(ScoreInfo item) {
            // Adding a record does not redraw the list; the rows appear together when
            // onGetPageFinish calls notifyDataSetChanged.
            ScoreActivity.this.adapter.addItem(item);
        }

        @Override
        public void onStart() {
            ScoreActivity.this.loading = true;
        }

        @Override
        public void onGetPageFinish() {
            ScoreActivity.this.adapter.notifyDataSetChanged();
            // The spinner is stopped 100 ms later on the list's UI thread, while loading is
            // cleared at once, so a new pull is accepted before the spinner has stopped.
            ScoreActivity.this.scoreListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScoreActivity.this.scoreListView.onRefreshComplete();
                }
            }, 100L);
            ScoreActivity.this.loading = false;
        }

        @Override
        public void onError(String errorMsg) {
            ScoreActivity.this.loading = false;
            // An error stops the spinner the same way as a finished page, but the adapter is left
            // unchanged, so records added before the error stay listed.
            ScoreActivity.this.scoreListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScoreActivity.this.scoreListView.onRefreshComplete();
                }
            }, 100L);
            DialogUtils.showMessage(ScoreActivity.this, null, errorMsg, 1000);
        }

        @Override
        public void onGetPageStart() {
            // Shows the refresh spinner 100 ms after a page request starts, even when no pull
            // gesture started it.
            ScoreActivity.this.scoreListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScoreActivity.this.scoreListView.setRefreshing();
                }
            }, 100L);
        }

        @Override
        public void onFinish() {
            ScoreActivity.this.loading = false;
            // After the last page the spinner stops and a message says every score record has been
            // loaded, both after a 500 ms delay.
            ScoreActivity.this.scoreListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScoreActivity.this.scoreListView.onRefreshComplete();
                    DialogUtils.showMessage(ScoreActivity.this, null, "积分记录全部加载完毕", 1000);
                }
            }, 500L);
        }

        @Override
        public void getScore(final int score, final int amount) {
            // The text is set 300 ms later on the score view's thread, using the final copies of
            // score and amount.
            ScoreActivity.this.scoreText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fall back to the score itself when no total is given
                    int gamount = amount;
                    // A zero total is replaced by the score: score 40 with amount 0 shows "40/40",
                    // while amount 100 shows "40/100".
                    if (amount == 0) {
                        gamount = score;
                    }
                    ScoreActivity.this.scoreText.setText(score + "/" + gamount);
                }
            }, 300L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);
        this.userInfoView = new UserInfoView(this, this.loadListener);
        ImageCache.ImageCacheConfig diskCache = new ImageCache.ImageCacheConfig(this, "http_head_thumbnail");
        diskCache.setMemCacheSizePercent(0.1f);
        this.imageLoader = new ImageLoader(this, 150, 150);
        this.headImage = (CircleImageView) findViewById(R.id.head_image);
        this.imageLoader.setImageFadeIn(false);
        this.imageLoader.setLoadingImage(R.drawable.main_video_head_def);
        this.imageLoader.addImageCache(this, diskCache);
        // The avatar URL is read from UserSession only when this runs, 1000 ms later, and the
        // loading image set above shows until then.
        this.headImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScoreActivity.this.imageLoader.loadImage(UserSession.getInstance().getAvatarUrl(), ScoreActivity.this.headImage);
            }
        }, 1000L);
        LinearLayout userHeadLayout = (LinearLayout) findViewById(R.id.user_info_layout);
        userHeadLayout.addView(this.userInfoView);
        this.userNameView = (ExtTextView) findViewById(R.id.user_name);
        this.userNameView.setText(UserSession.getInstance().getUserName());
        // Only a sex value of 0 gets the male icon; every other value gets the female icon.
        if (UserSession.getInstance().getSex() == 0) {
            this.userNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.my_video_userinfo_sex_male, 0, 0, 0);
        } else {
            this.userNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.my_video_userinfo_sex_female, 0, 0, 0);
        }
        this.adapter = new ScoreAdapter(this);
        this.scoreText = (TextView) findViewById(R.id.score_text);
        this.backButton = (ExtButton) findViewById(R.id.back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScoreActivity.this.finish();
            }
        });
        this.actionButton = (ExtButton) findViewById(R.id.action_button);
        this.actionButton.setVisibility(View.INVISIBLE);
        ExtTextView titleText = (ExtTextView) findViewById(R.id.title_text);
        titleText.setText(R.string.my_score_title);
        this.scoreListView = (PullToRefreshListView) findViewById(R.id.score_list);
        // The header is added before setAdapter, the order ListView requires on older Android
        // releases.
        ListView listView = (ListView) this.scoreListView.getRefreshableView();
        View headerView = getLayoutInflater().inflate(R.layout.score_list_header, null);
        listView.addHeaderView(headerView);
        // BOTH enables pull-down to reload and pull-up to fetch more.
        this.scoreListView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setAdapter(this.adapter);
        // The first page is requested and the spinner shown before the refresh listener is
        // attached.
        MyScoreItems.getInstance().startGetPageVideos();
        this.scoreListView.setRefreshing();
        this.scoreListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down empties the adapter and restarts paging from the first page; if a
                // load is running the gesture is ignored and the running load's callbacks stop the
                // spinner.
                if (!ScoreActivity.this.loading) {
                    ScoreActivity.this.adapter.clearItems();
                    ScoreActivity.this.scoreListView.setMode(PullToRefreshBase.Mode.BOTH);
                    MyScoreItems.getInstance().startGetPageVideos();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!ScoreActivity.this.loading) {
                    // Pull-up keeps the current records and asks for the following page, whose
                    // records are added after them.
                    MyScoreItems.getInstance().nextPage();
                }
            }
        });
    }
}
