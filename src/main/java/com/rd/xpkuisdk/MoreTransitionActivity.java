/*
 * Shows the online transition store and returns the chosen transition's description under
 * "checkTransDes". A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * hears two actions. "checkTransEd" returns its description at once and closes the screen.
 * "webtransitioninfo" only remembers the description, which is returned on back if the page lets
 * the screen close.
 */
package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.rd.xpkuisdk.fragment.WebTransitionFragment;

/**
 * 更多转场: the transition store (WebTransitionFragment). The transition to use is handed back
 * under "checkTransDes" (its description): the one the page picks, else on leaving the last one
 * downloaded.
 */
public class MoreTransitionActivity extends BaseActivity {

    private WebTransitionFragment webFragment;
    /**
     * Each "webtransitioninfo" broadcast overwrites this, so only the latest description is kept;
     * it stays null until one arrives.
     */
    private String downloadedDes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "更多转场";
        setContentView(R.layout.activity_more_transition);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        webFragment = new WebTransitionFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.transition_container, webFragment).commit();
        IntentFilter filter = new IntentFilter("checkTransEd");
        filter.addAction("webtransitioninfo");
        registerReceiver(receiver, filter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions carry the description under the same extra.
            String des = intent.getStringExtra("checkTransDes");
            if ("checkTransEd".equals(intent.getAction())) {
                MoreTransitionActivity.this.setResult(RESULT_OK, new Intent().putExtra("checkTransDes", des));
                finish();
            } else {
                downloadedDes = des;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // A false answer from the fragment keeps this screen open, and no result is set.
        if (!webFragment.handleBackPressed()) {
            return;
        }
        // With no download heard, no result is set here.
        if (downloadedDes != null) {
            setResult(RESULT_OK, new Intent().putExtra("checkTransDes", downloadedDes));
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
