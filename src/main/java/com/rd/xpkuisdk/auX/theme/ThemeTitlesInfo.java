/*
 * Holds the titles of one theme section and converts them into a group of subtitle objects. Each
 * TitleInfo describes a prerendered title image with its own timing, a rectangle stored by its
 * top-left corner, and an optional list of AnimationsInfo. The start and end AnimationParam of
 * each AnimationsInfo give a rectangle, an alpha and a scale. toMediaObject makes one
 * SubtitleEffectsObject per title, recognizes two animation patterns and wraps the results in a
 * MediaObjectGroup. The mode value tells ThemeInfo whether the group counts as background.
 */
package com.rd.xpkuisdk.auX.theme;

import android.graphics.Rect;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.MediaObjectGroup;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;
import java.util.List;

public final class ThemeTitlesInfo
{
    private int beginTime; // ms
    private int duration; // ms
    private ArrayList<TitleInfo> titles;
    // mode 0 marks a background title
    private int mode = 1;

    public final int getMode()
    {
        return mode;
    }

    public final void setMode(int mode)
    {
        this.mode = mode;
    }

    public final void setDuration(int duration)
    {
        this.duration = duration;
    }

    public final List<TitleInfo> getTitles()
    {
        if (titles == null)
        {
            titles = new ArrayList<>();
        }
        return titles;
    }

    public static final class TitleInfo
    {
        private int beginTime; // ms
        private int duration; // ms
        private String title;
        private String fontName;
        private String imagePath;
        private int fontSize;
        private int x;
        private int y;
        private int width;
        private int height;
        private List<AnimationsInfo> animations;

        public final void setBeginTime(int beginTime)
        {
            this.beginTime = beginTime;
        }

        public final void setDuration(int duration)
        {
            this.duration = duration;
        }

        public final String getTitle()
        {
            return title;
        }

        public final void setTitle(String title)
        {
            this.title = title;
        }

        public final String getImagePath()
        {
            return imagePath;
        }

        public final void setImagePath(String imagePath)
        {
            this.imagePath = imagePath;
        }

        public final int getFontSize()
        {
            return fontSize;
        }

        public final void setFont(String name, int size)
        {
            fontName = name;
            fontSize = size;
        }

        /**
         * Takes the centre and the size and stores the top-left corner: centre (100, 50) with size
         * 40x20 gives x 80 and y 40. Odd sizes round the half down, so a width of 41 also shifts x
         * by 20.
         */
        public final void setRect(int ix, int iy, int iw, int ih)
        {
            x = ix;
            y = iy;
            width = iw;
            height = ih;
            x -= width / 2;
            y -= height / 2;
        }

        public final int getX()
        {
            return x;
        }

        public final int getY()
        {
            return y;
        }

        public final int getWidth()
        {
            return width;
        }

        public final int getHeight()
        {
            return height;
        }

        public final List<AnimationsInfo> getAnimations()
        {
            return animations;
        }

        public final void setAnimations(List<AnimationsInfo> animations)
        {
            this.animations = animations;
        }

        @Override
        public final String toString()
        {
            return String.format("TitleInfo title:\"%s\"(%s,%d),[%d,%d,%d,%d],anim%s", title, fontName, fontSize, x, y, width, height, animations);
        }
    }

    public static final class AnimationParam
    {
        public int x; // x,y,w,h <-> rectangle
        public int y;
        public int width;
        public int height;
        public int alpha;
        public int scale;

        /**
         * Compares position and size only; alpha and scale are ignored.
         */
        public final boolean isSameRect(AnimationParam other)
        {
            boolean result = this.x == other.x && this.y == other.y && this.width == other.width && this.height == other.height;
            return result;
        }

        public final Rect toRect()
        {
            // Converts the size to right and bottom edges: x 80, y 40, width 40 and height 20 give
            // Rect(80, 40, 120, 60).
            return new Rect(x, y, (x + width), (y + height));
        }

        @Override
        public final String toString()
        {
            return String.format("AnimationParam [%d,%d,%d,%d],[a:%d,s:%d]", x, y, width, height, alpha, scale);
        }
    }

    public static final class AnimationsInfo
    {
        private int beginTime; // ms
        /**
         * Length of this step; in the three-step fade pattern, the times of the first and last
         * steps become the fade-in and fade-out offsets.
         */
        private int time; // duration in ms

        private AnimationParam start;
        private AnimationParam end;

        @Override
        public final String toString()
        {
            return String.format("AnimationsInfo [b:%d,d:%d],start:%s,end:%s", beginTime, time, start, end);
        }

        public final boolean hasSameStartAndEnd()
        {
            // Requires both start and end to be set. True means the step neither moves nor
            // resizes; only alpha or scale may change.
            return start.isSameRect(end);
        }

        public final void setBeginTime(int beginTime)
        {
            this.beginTime = beginTime;
        }

        public final void setTime(int time)
        {
            this.time = time;
        }

        public final void setStart(AnimationParam start)
        {
            this.start = start;
        }

        public final void setEnd(AnimationParam end)
        {
            this.end = end;
        }
    }

    @Override
    public final String toString()
    {
        return "ThemeTitlesInfo [begintime=" + beginTime + ", duration=" + duration + "]";
    }

    public final MediaObject toMediaObject()
    {

        SubtitleEffectsObject subObj = null;
        ArrayList<MediaObject> objs = new ArrayList<MediaObject>();
        // Reads the field directly, so the list must have been created through getTitles; an empty
        // list yields an empty group.
        for (TitleInfo t : titles)
        {
            subObj = new SubtitleEffectsObject(t.getImagePath(), t.getWidth(), t.getHeight());
            // The image is the PNG the loader rendered for this title at exactly width by height
            // pixels.
            subObj.setDuration(t.duration);
            if (t.getAnimations() != null)
            {
                // Recognizes the fade pattern: exactly three steps on one fixed rectangle, with
                // alpha going from 0 to 1 in the first step and from 1 to 0 in the third.
                final boolean isLegacyStyle = t.getAnimations() != null && t.getAnimations().size() >= 3
                        && t.getAnimations().size() == 3//
                        && t.getAnimations().get(0).hasSameStartAndEnd()//
                        && t.getAnimations().get(1).hasSameStartAndEnd()//
                        && t.getAnimations().get(2).hasSameStartAndEnd()//
                        && t.getAnimations().get(0).start.isSameRect(t.getAnimations().get(1).start) //
                        && t.getAnimations().get(0).start.isSameRect(t.getAnimations().get(2).start) //
                        && t.getAnimations().get(0).start.alpha == 0 //
                        && t.getAnimations().get(0).end.alpha == 1// 
                        && t.getAnimations().get(2).start.alpha == 1 //
                        && t.getAnimations().get(2).end.alpha == 0; //
                if (isLegacyStyle)
                {
                    // The first and third step times become the range offsets, so times of 500 and
                    // 300 ms give offsets of 500 and 300; the middle step's time is not passed.
                    subObj.setRangeOffsets(t.getAnimations().get(0).time, t.getAnimations().get(2).time);// 
                    // Start and end rectangles are equal here, so the title stays in place.
                    subObj.setRectsWithSize(t.getAnimations().get(0).start.toRect(), //
                            t.getAnimations().get(0).end.toRect(), //
                            t.getWidth(), t.getHeight());

                    // The crop covers the whole image, so no part of the title is cut away.
                    subObj.setCropRects(new Rect(0, 0, t.getWidth(), t.getHeight()), null);

                } else if (t.getAnimations() != null && t.getAnimations().size() > 0 && !t.getAnimations().get(0).hasSameStartAndEnd())
                {
                    subObj.setScaleType(1);
                    subObj.setRectsWithSize(t.getAnimations().get(0).start.toRect(), //
                            t.getAnimations().get(0).end.toRect(), //
                            t.getWidth(), t.getHeight());
                    subObj.setCropRects(new Rect(0, 0, t.getWidth(), t.getHeight()), null);
                }
            }
            // The object spans its title's beginTime to beginTime plus duration, so 2000 and 3000
            // ms give 2000 to 5000 ms.
            subObj.setTimeline(t.beginTime, t.beginTime + t.duration);
            objs.add(subObj);

        }
        return new MediaObjectGroup(objs);
    }

}
