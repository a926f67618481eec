/*
 * Describes one clip of a theme's opening or end section and turns it into a VideoObject. The
 * loader fills the source, the times, the music and the background flag. ThemeInfo reads the
 * background flag to number the clips and calls toMediaObject to build each one.
 */
package com.rd.xpkuisdk.auX.theme;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;

public final class ThemeVideoInfo
{
    private String src;
    private int beginTime; // ms
    private int duration; // ms
    private String music;
    private boolean background = false;

    public final boolean isBackground()
    {
        return background;
    }

    public final void setBackground(boolean background)
    {
        this.background = background;
    }

    public final void setSrc(String src)
    {
        this.src = src;
    }

    public final void setBeginTime(int beginTime)
    {
        this.beginTime = beginTime;
    }

    public final void setDuration(int duration)
    {
        this.duration = duration;
    }

    public final void setMusic(String music)
    {
        this.music = music;
    }

    @Override
    public final String toString()
    {
        return "ThemeVideoInfo [src=" + src + ", begintime=" + beginTime + ", duration=" + duration + ", music=" + music + "]";
    }

    public final MediaObject toMediaObject()
    {
        VideoObject result = null;

        // src must open as a video because the result is cast to VideoObject. Speed 2 is applied,
        // and the clip is cut from beginTime to beginTime plus duration, so 1000 and 4000 ms give
        // a range of 1000 to 5000.
        result = (VideoObject) EnhanceVideoEditor.createMediaObject(src);
        result.setSpeed(2);
        result.setClipRange(beginTime, beginTime + duration);
        return result;
    }

}
