/*
 * Holds one effect entry of a theme's middle section and turns it into an editor media object. The
 * loader fills the fields through the setters, and toMediaObject then reads them. A png effect
 * becomes a SubtitleEffectsObject that steps through numbered frame images. A screen effect of
 * video type becomes a BlendVideoObject over a clip. Any other combination, or a missing or
 * unreadable file, yields null.
 */
package com.rd.xpkuisdk.auX.theme;

import android.graphics.BitmapFactory;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.BlendVideoObject;
import com.rd.xpk.editor.modal.EncodeConfig;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.io.File;

public final class ThemeEffectInfo
{
    /**
     * The effect kind, compared case-insensitively against png and screen in toMediaObject; any
     * other value produces no object.
     */
    private String filter; // type
    private String path; // source path
    /**
     * Start on the output timeline; the built object spans beginTime to beginTime plus duration.
     */
    private int beginTime; // ms
    private int duration; // ms
    private boolean repeat; // for video screen filtertype
    /**
     * Number of png frames, named imageName0.png up to imageName followed by images-1 and .png,
     * all under path.
     */
    private int images; // image effect
    private String imageName;
    private String filterType;// "video"

    public final void setFilter(String filter)
    {
        this.filter = filter;
    }

    public final void setPath(String path)
    {
        this.path = path;
    }

    public final void setBeginTime(int beginTime)
    {
        this.beginTime = beginTime;
    }

    public final void setDuration(int duration)
    {
        this.duration = duration;
    }

    public final void setRepeat(boolean repeat)
    {
        this.repeat = repeat;
    }

    public final void setImages(int images)
    {
        this.images = images;
    }

    public final void setImageName(String imageName)
    {
        this.imageName = imageName;
    }

    public final void setFilterType(String filterType)
    {
        this.filterType = filterType;
    }

    @Override
    public final String toString()
    {
        return "ThemeEffectInfo [filter=" + filter + ", path=" + path + ", begintime=" + beginTime + ", duration=" + duration + ", repeat=" + repeat
                + ", images=" + images + ", imageName=" + imageName + ", filterType=" + filterType + "]";
    }

    public final MediaObject toMediaObject()
    {
        ImageObject result = null;
        if ("png".equalsIgnoreCase(filter))
        {
            // Only the first frame is checked for existence and measured, and its size is used for
            // the whole object.
            File file = new File(path, String.format("%s%d.png", imageName, 0));
            if (file.exists())
            {
                if (images > 0)
                {
                    BitmapFactory.Options info = new BitmapFactory.Options();
                    // Reads only the image bounds, so no pixels are decoded; a file that cannot be
                    // decoded leaves the sizes non-positive and the result stays null.
                    info.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), info);
                    if (info.outWidth > 0 && info.outHeight > 0)
                    {
                        // Integer split of the duration: 1000 ms over 3 images gives 333 ms, so
                        // the frames are placed at 0, 333 and 666 ms, and the remainder falls into
                        // the last frame.
                        long duraPerChild = duration / images;
                        SubtitleEffectsObject obj = new SubtitleEffectsObject(info.outWidth, info.outHeight);
                        obj.setTimeline(beginTime, beginTime + duration);
                        for (int index = 0; index < images; ++index)
                        {
                            file = new File(path, String.format("%s%d.png", imageName, index));
                            obj.setTimedText(index * duraPerChild, file.getAbsolutePath());
                        }
                        result = obj;
                    }
                }
            }

        } else if ("screen".equalsIgnoreCase(filter))
        {
            if ("video".equalsIgnoreCase(filterType))
            {
                // BlendVideoObject
                EncodeConfig config = new EncodeConfig();
                // Fills config with the clip's width and height; a result of zero or less means
                // the clip could not be read, and the effect yields null.
                int mediaInfo = EnhanceVideoEditor.getMediaInfo(path, config, null);
                if (mediaInfo > 0)
                {
                    BlendVideoObject obj = new BlendVideoObject(path, mediaInfo, config.getWidth(), config.getHeight());
                    result = obj;
                    obj.setTimeline(beginTime, beginTime + duration);
                }
            }
        }
        return result;
    }

}
