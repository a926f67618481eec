/*
 * Describes one installed theme and assembles its editor media objects. The loader sets the folder
 * and fills three lazily created lists: video clips, title groups and effects. toMediaObjects
 * converts each entry in that order and skips, with a log line, every entry whose conversion
 * returns null. Background clips and background titles get negative status values that count down
 * towards -1. The icon path and folder name are derived from the folder and cached.
 */
package com.rd.xpkuisdk.auX.theme;

import android.text.TextUtils;
import android.util.Log;

import com.rd.xpk.editor.modal.MediaObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ThemeInfo
{
    private int sortOrder;
    private String name;
    private String folder;
    private String folderName;
    private String iconPath;
    private String music;

    public final int getSortOrder()
    {
        return sortOrder;
    }

    public final void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final String getFolder()
    {
        return folder;
    }

    /**
     * Clears the cached icon path so the next getIconPath call rebuilds it from the new folder;
     * the cached folderName is kept.
     */
    public final void setFolder(String folder)
    {
        this.folder = folder;
        this.iconPath = null;
    }

    public final String getIconPath()
    {
        // Built on first use as folder/icon.png, for example /themes/summer/icon.png; the file is
        // not checked for existence.
        if (this.iconPath == null)
        {
            this.iconPath = new File(this.folder, "icon.png").getAbsolutePath();
        }
        return iconPath;
    }

    public final void setMusic(String music)
    {
        this.music = music;
    }

    /**
     * Uses the last '/' segment of the folder and caches it after the first call, so folder
     * /themes/summer with suffix .zip gives summer.zip. With no folder and no cached name, the
     * result begins with the text null.
     */
    public final String getNameWithSuffix(final String folderSuffix)
    {
        if (TextUtils.isEmpty(folderName) && !TextUtils.isEmpty(folder))
        {
            final String[] paths = folder.split("/");
            this.folderName = paths[paths.length - 1];
        }
        return folderName + folderSuffix;
    }

    public final ArrayList<MediaObject> toMediaObjects()
    {
        ArrayList<MediaObject> result = new ArrayList<MediaObject>();
        // Null means getVideoClips was never called, so the theme contributes no clips.
        if (videoClips != null)
        {
            int backgroundVideoCount = 0;
            for (ThemeVideoInfo info : videoClips)
            {
                if (info.isBackground())
                {
                    ++backgroundVideoCount;
                }
            }
            // Background clips are numbered from the count downwards: with three background clips,
            // the first gets status -3, the next -2 and the last -1. Other clips keep their
            // status.
            int bgVideoIndex = backgroundVideoCount;
            for (ThemeVideoInfo info : videoClips)
            {
                MediaObject obj = info.toMediaObject();
                if (obj != null)
                {
                    if (info.isBackground())
                    {
                        obj.setStatus(-bgVideoIndex);
                        --bgVideoIndex;
                    }
                    result.add(obj);
                } else
                {
                    Log.e("ThemeInfo", "Theme image video:" + info.toString() + ",toMediaObjects failed");
                }

            }
        }
        if (titles != null)
        {
            // Mode 0 title groups are numbered the same way as the background clips, but
            // independently of them, so both sequences end at -1.
            int bgTiitleIndex = 0;
            for (ThemeTitlesInfo title : titles)
            {
                // mode 0 marks a background title
                if (title.getMode() == 0)
                {
                    ++bgTiitleIndex;
                }
            }
            for (ThemeTitlesInfo title : titles)
            {
                MediaObject obj = title.toMediaObject();
                if (obj != null)
                {
                    if (title.getMode() == 0)
                    {
                        obj.setStatus(-bgTiitleIndex);
                        --bgTiitleIndex;
                    }
                    result.add(obj);
                } else
                {
                    Log.e("ThemeInfo", "Theme title:" + title.toString() + ",toMediaObjects failed");
                }
            }
        }
        // Effects get no status and are appended after all clips and titles.
        if (filterEffects != null)
        {
            for (ThemeEffectInfo effect : filterEffects)
            {
                MediaObject obj = effect.toMediaObject();
                if (obj != null)
                {
                    result.add(obj);
                } else
                {
                    Log.e("ThemeInfo", "Theme effect:" + effect.toString() + ",toMediaObjects failed");
                }
            }
        }
        return result;
    }

    /**
     * These lists are created on demand by the getters below; callers add entries through the
     * returned lists.
     */
    private ArrayList<ThemeVideoInfo> videoClips;
    private ArrayList<ThemeEffectInfo> filterEffects;
    private ArrayList<ThemeTitlesInfo> titles;

    public final ArrayList<ThemeVideoInfo> getVideoClips()
    {
        if (videoClips == null)
        {
            videoClips = new ArrayList<>();
        }
        return videoClips;
    }

    public final List<ThemeEffectInfo> getFilterEffects()
    {
        if (filterEffects == null)
        {
            filterEffects = new ArrayList<>();
        }
        return filterEffects;
    }

    public final List<ThemeTitlesInfo> getTitles()
    {
        if (titles == null)
        {
            titles = new ArrayList<>();
        }
        return titles;
    }

}
