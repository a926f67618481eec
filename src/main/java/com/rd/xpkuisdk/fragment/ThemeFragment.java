/*
 * Lists the available themes in a horizontal strip and records the user's pick as media objects
 * that the host editor reads through getThemeMedia. A background task loads the themes into a
 * fresh adapter behind two fixed entries, custom and none, and installs it only if that adapter
 * has not been replaced meanwhile. Every pick first calls release on the host; the none entry and
 * each theme entry also disable and stop playback. The custom entry opens a web theme screen
 * instead, and its return clears the cached themes and rebuilds the strip.
 */
package com.rd.xpkuisdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpkuisdk.EditorController;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.WebThemeActivity;
import com.rd.xpkuisdk.adapter.ItemList;
import com.rd.xpkuisdk.model.BaseTransitionItem;
import com.rd.xpkuisdk.model.ImageCache;
import com.rd.xpkuisdk.model.LabelInfo;
import com.rd.xpkuisdk.model.LabelItemView;
import com.rd.xpkuisdk.auX.theme.ThemeInfo;
import com.rd.xpkuisdk.auX.theme.ThemeItemView;
import com.rd.xpkuisdk.auX.themeloader.ThemeLoader;
import com.rd.xpkuisdk.ui.HorizontalListViewEx;
import com.rd.xpkuisdk.util.SizeConfig;

import java.util.ArrayList;
import java.util.List;

public class ThemeFragment extends BaseFragment {
    private LinearLayout themeContainer;
    private HorizontalListViewEx themeList;
    private ItemList themeAdapter;
    private View rootView;
    /**
     * Index of the selected entry in the strip, not a theme's own id; 1 is the built-in no-theme
     * entry.
     */
    protected int currentThemeId = 1;
    private Context context;
    private EditorController hostCallback;
    /**
     * Media of the chosen theme; null until a theme entry is picked, and null again after the
     * no-theme entry is picked.
     */
    private ArrayList<MediaObject> themeMedia;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // The host must implement EditorController, since playback is controlled through it.
        hostCallback = (EditorController) activity;
    }

    /**
     * Loads the theme list off the main thread, then fills the adapter that was current when the
     * task was created.
     */
    private final class ThemeLoadTask extends
            AsyncTask<Integer, Integer, Integer> {
        /**
         * Captured when the task is built, so a later replacement of themeAdapter can be detected.
         */
        private final ItemList adapter = themeAdapter;
        private ArrayList<ThemeInfo> themes;

        @Override
        protected Integer doInBackground(Integer... params) {
            ThemeLoader loader = ThemeLoader.getInstance();
            themes = loader.loadThemes();
            // Passes the index to select through to onPostExecute; with no argument it falls back
            // to 1, the no-theme entry.
            return params.length > 0 ? params[0] : 1;
        }

        @Override
        protected void onPostExecute(Integer currentThemeId) {
            // A newer task owns the replacement adapter, so this stale result is dropped.
            if (adapter != themeAdapter) {
                return;
            }
            ItemList themeAdapter = adapter;
            themeAdapter.add(new LabelItemView(context, themeClickListener,
                    new LabelInfo(R.drawable.ic_custom_theme, getString(R.string.custom_theme),
                            R.drawable.ic_custom_theme), 0));
            themeAdapter.add(new LabelItemView(context, themeClickListener,
                    new LabelInfo(R.drawable.ic_no_theme, getString(R.string.no_theme),
                            R.drawable.ic_no_theme), 1));
            ArrayList<ThemeInfo> list = themes;
            int size = list.size();
            int index = 2;
            // Themes follow the two fixed entries: theme i gets index i + 2, so the first theme
            // sits at index 2.
            for (int i = 0; i < size; i++, index++) {
                ThemeInfo item = list.get(i);
                themeAdapter.add(new ThemeItemView(context,
                        themeClickListener, item, index));
            }
            themeAdapter.refresh();
            // Restores the highlighted entry after the strip is rebuilt.
            themeAdapter
                    .selectIndex(currentThemeId);
            themeList.setItemList(themeAdapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle = getString(R.string.theme_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept and reused when the view is created again.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_theme, null);
        // Sets up the shared thumbnail cache for this activity and gives it square thumbnailSize
        // defaults before any item draws.
        ImageCache.getInstance(getActivity());
        ImageCache.setDefaultSize(SizeConfig.thumbnailSize, SizeConfig.thumbnailSize);
        themeList = (HorizontalListViewEx) rootView
                .findViewById(R.id.theme_list);
        themeContainer = (LinearLayout) rootView.findViewById(R.id.theme_container);
        themeList.setParentContainer(themeContainer);
        // Each view creation starts a new adapter and task, which makes any unfinished earlier
        // task drop its result.
        themeAdapter = new ItemList();
        new ThemeFragment.ThemeLoadTask().execute(currentThemeId);
        return rootView;
    }

    private BaseTransitionItem.OnItemSelectListener themeClickListener = new BaseTransitionItem.OnItemSelectListener() {
        @Override
        public void onItemSelected(int index, BaseTransitionItem item) {
            // Release runs for every pick, including the custom entry, which then returns without
            // disabling or stopping playback.
            hostCallback.release();
            switch (index) {
                // 自定义
                case 0:
                    Intent intent = new Intent(context, WebThemeActivity.class);
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult under code 156.
                    startActivityForResult(intent, 156);
                    return;
                // 没有主题
                case 1:
                    currentThemeId = index;
                    themeMedia = null;
                    break;

                default:
                    ThemeLoader loader = ThemeLoader.getInstance();
                    // The list is fetched from the loader again and the strip index mapped back to
                    // it: index 4 reads list.get(2), the third theme.
                    ArrayList<ThemeInfo> list = loader.loadThemes();
                    ThemeInfo theme = list.get(index - 2);
                    themeMedia = theme.toMediaObjects();
                    currentThemeId = index;
                    break;
            }
            // Reached only for the none and theme entries, after currentThemeId and themeMedia
            // have been updated.
            hostCallback.setPlaybackEnabled(false);
            hostCallback.stop();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any result code under 156: the loader's themes are cleared so the new task
        // loads them afresh into a new adapter.
        if (156 == requestCode) {
            themeAdapter.clear();
            themeAdapter = new ItemList();
            ThemeLoader.getInstance().clearThemes();
            new ThemeFragment.ThemeLoadTask().execute(currentThemeId);
        }
    }

    /**
     * Returns the field itself; null when no theme entry is in effect.
     */
    public final List<MediaObject> getThemeMedia() {
        return themeMedia;
    }
}
