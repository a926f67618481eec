/*
 * Lets the user pick a piece of music from the device's list or from the online library tab, then
 * returns it to the caller and closes. onCreate builds both tabs, registers a broadcast receiver
 * and fills the local list from the media store. The online fragment reports picks and scan-button
 * visibility through broadcasts, and the receiver turns any received AudioMusicInfo into the
 * activity result. onDestroy undoes the receiver registration and releases the list's player.
 */
package com.rd.xpkuisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.rd.xpkuisdk.adapter.MusicListAdapter;
import com.rd.xpkuisdk.fragment.WebMusicFragment;
import com.rd.xpkuisdk.hb.views.PinnedSectionListView;
import com.rd.xpkuisdk.model.AudioMusicInfo;
import com.rd.xpkuisdk.model.AudioMusicSource;
import com.rd.xpkuisdk.model.MusicItem;

import java.util.ArrayList;

/**
 * 选择音乐: the device's music (MusicListAdapter) and the online music library (WebMusicFragment).
 * A piece added from either is handed back under "musicinfo....." (AudioMusicInfo). Extra "type" 2
 * opens on the online library.
 */
public class MoreMusicActivity extends BaseActivity {

    private MusicListAdapter listAdapter;
    private PinnedSectionListView listView;
    private View scanButton;
    private View localLayout;
    private View webContainer;
    private WebMusicFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = "选择音乐";
        setContentView(R.layout.activity_more_music);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        listView = (PinnedSectionListView) findViewById(R.id.local_music_list);
        localLayout = findViewById(R.id.local_music_layout);
        webContainer = findViewById(R.id.web_music_container);
        scanButton = findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLocalMusic();
            }
        });
        listAdapter = new MusicListAdapter(this);
        // The adapter's player is created here and released in onDestroy.
        listAdapter.createPlayer();
        listAdapter.setListView(listView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Section headers are built with type 1, so tapping a header shows no player.
                if (listAdapter.getItemAt(position).type != 1) {
                    listAdapter.showPlayerAt(view, position);
                }
            }
        });
        webFragment = new WebMusicFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.web_music_container, webFragment).commit();

        RadioGroup tabs = (RadioGroup) findViewById(R.id.music_tabs);
        // The listener is set before the check below, so the first check already shows one tab's
        // view and hides the other's.
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean web = checkedId == R.id.tab_web_music;
                webContainer.setVisibility(web ? View.VISIBLE : View.GONE);
                localLayout.setVisibility(web ? View.GONE : View.VISIBLE);
            }
        });
        // A missing "type" extra falls back to 1, which opens the local tab; only 2 opens the
        // online tab.
        tabs.check(getIntent().getIntExtra("type", 1) == 2 ? R.id.tab_web_music : R.id.tab_local_music);

        IntentFilter filter = new IntentFilter("item_add");
        filter.addAction("webmusicinfo");
        filter.addAction("是否显示scansd");
        // The receiver must be registered before any broadcast arrives, and it stays registered
        // until onDestroy.
        registerReceiver(receiver, filter);
        loadLocalMusic();
    }

    /**
     * The device's music, in one section.
     */
    private void loadLocalMusic() {
        // The list is rebuilt from scratch on each scan: a header node at index 0, then one node
        // per track.
        ArrayList<MusicListAdapter.TreeNode> items = new ArrayList<MusicListAdapter.TreeNode>();
        MusicListAdapter.TreeNode section = new MusicListAdapter.TreeNode();
        section.type = 1;
        section.text = getString(R.string.local_music);
        items.add(section);
        // The projection's order fixes the column indexes read below (0 id, 1 path, 2 title, 3
        // artist, 4 duration), and rows come sorted by title.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION}, null, null,
                MediaStore.Audio.Media.TITLE);
        // With a null cursor, the list holds only the header.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AudioMusicSource source = new AudioMusicSource();
                source.setId(cursor.getLong(0));
                source.setPath(cursor.getString(1));
                source.setName(cursor.getString(2));
                source.setSinger(cursor.getString(3));
                source.setDuration(cursor.getLong(4));
                MusicListAdapter.TreeNode node = new MusicListAdapter.TreeNode();
                node.child = new MusicItem(source);
                // listPosition is the node's own index in items, read before it is added: the
                // first track gets 1, because the header is at 0.
                node.listPosition = items.size();
                items.add(node);
            }
            cursor.close();
        }
        // The header section is given to the adapter only once, so rescanning doesn't add a second
        // section.
        if (listAdapter.getSections().length == 0) {
            listAdapter.addSection(section);
        }
        listAdapter.setItems(items, "");
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This broadcast only shows or hides the scan button, defaulting to shown, and carries
            // no music.
            if ("是否显示scansd".equals(action)) {
                scanButton.setVisibility(intent.getBooleanExtra("是否显示scansd的value", true) ? View.VISIBLE
                        : View.GONE);
                return;
            }
            AudioMusicInfo info = intent.getParcelableExtra("item_add".equals(action) ? "内容" : "");
            // A broadcast without an AudioMusicInfo is ignored; one with it ends the screen with
            // RESULT_OK.
            if (info != null) {
                MoreMusicActivity.this.setResult(RESULT_OK, new Intent().putExtra("musicinfo.....", info));
                finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // While the online tab is shown, a false answer from the fragment keeps this screen open
        // and consumes the back press.
        if (webContainer.getVisibility() == View.VISIBLE && !webFragment.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        listAdapter.release();
        super.onDestroy();
    }
}
