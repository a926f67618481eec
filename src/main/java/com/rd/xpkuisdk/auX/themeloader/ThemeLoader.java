/*
 * Reads each theme known to ThemeManager from the json file inside its folder and fills in the
 * theme's clips, titles and effects. loadThemes parses every theme once and keeps those that
 * parsed in a static list. It returns that same list on later calls until clearThemes empties it.
 * The opening and end sections go through parseSection, which also renders each title's text into
 * a PNG next to the json. The middle section goes through parseEffects. Begin times and durations
 * of clips, titles, animations and effects are read as seconds and stored as milliseconds.
 */
package com.rd.xpkuisdk.auX.themeloader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.rd.xpkuisdk.util.DownloadChecker;
import com.rd.xpkuisdk.manager.ThemeManager;
import com.rd.xpkuisdk.auX.theme.ThemeEffectInfo;
import com.rd.xpkuisdk.auX.theme.ThemeInfo;
import com.rd.xpkuisdk.auX.theme.ThemeTitlesInfo;
import com.rd.xpkuisdk.auX.theme.ThemeVideoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThemeLoader
{
    /*
     * Each theme folder holds a json file named after the folder, with the keys
     * "theme", "music" and the sections "piantou", "mid" and "end".
     */

    private static ThemeLoader instance;

    private ThemeLoader()
    {
    }

    public static ThemeLoader getInstance()
    {
        if (instance == null)
        {
            instance = new ThemeLoader();
        }
        return instance;
    }

    /**
     * Cache of parsed themes shared by all callers; it holds the ThemeInfo objects returned by
     * ThemeManager, filled in place.
     */
    private static ArrayList<ThemeInfo> themes = new ArrayList<>();

    public static ArrayList<ThemeInfo> loadThemes()
    {
        // Parsing runs only while the cache is empty, so if no theme is valid, every call parses
        // all themes again.
        if (themes.size() == 0)
        {
            for (ThemeInfo info : ThemeManager.getInstance().getThemes())
            {
                JSONObject jsonData = null;
                boolean validJson = false;
                try
                {

                    if (!TextUtils.isEmpty(info.getFolder()))
                    {
                        String root = info.getFolder();
                        File dir = new File(root);
                        // The json is named after the last folder segment: folder /themes/summer
                        // is read from /themes/summer/summer.json.
                        File jsonFile = new File(root, dir.getName() + ".json");
                        String jsonString = DownloadChecker.readFile(jsonFile.getAbsolutePath());
                        if (!TextUtils.isEmpty(jsonString))
                        {
                            jsonData = new JSONObject(jsonString);
                        } else
                        {
                            // An empty or unreadable file skips the theme without an error.
                            continue;
                        }
                        // parse theme name:
                        info.setName(jsonData.getString("theme"));
                        // theme and music are required keys; a missing one throws JSONException,
                        // and the theme is left out of the list.
                        info.setMusic(jsonData.getString("music"));
                        // Set before the sections are parsed, but the catch below resets it, so a
                        // failure in any section still drops the theme. Entries added to the info
                        // before the failure remain on it.
                        validJson = true;
                        // parse the sections:
                        parseSection(info, jsonData.optJSONObject("piantou"), true);
                        // Opening clips are flagged as background and their titles get mode 0. The
                        // middle section supplies only effects, and end clips and titles are not
                        // background.
                        parseEffects(info, jsonData.optJSONObject("mid"));
                        parseSection(info, jsonData.optJSONObject("end"), false);
                    }
                } catch (JSONException e)
                {
                    validJson = false;
                    e.printStackTrace();

                }
                if (validJson)
                {
                    themes.add(info);
                }
            }
        }
        return themes;
    }

    public static void clearThemes()
    {
        themes.clear();
    }

    /**
     * Adds the section's video clips to the theme and, when there are titles, one ThemeTitlesInfo
     * that holds all of them. A missing section, video array or titles array adds nothing.
     */
    private static void parseSection(final ThemeInfo info, final JSONObject sectionJSON, final boolean isBackground) throws JSONException
    {
        if (sectionJSON != null)
        {
            JSONArray videos = sectionJSON.optJSONArray("video");
            if (videos != null)
            {
                final int videoCount = videos.length();
                for (int videoIndex = 0; videoIndex < videoCount; ++videoIndex)
                {
                    final JSONObject videoObj = videos.getJSONObject(videoIndex);
                    ThemeVideoInfo vi = new ThemeVideoInfo();
                    // Seconds become whole milliseconds by truncation: 1.5 gives 1500 and 0.0005
                    // gives 0.
                    vi.setBeginTime((int) (videoObj.getDouble("begintime") * 1000));
                    vi.setDuration((int) (videoObj.getDouble("duration") * 1000));
                    // Source and music are resolved against the theme folder, and both keys are
                    // required.
                    vi.setSrc(new File(info.getFolder(), videoObj.getString("src")).getAbsolutePath());
                    vi.setMusic(new File(info.getFolder(), videoObj.getString("music")).getAbsolutePath());
                    vi.setBackground(isBackground);
                    info.getVideoClips().add(vi);
                }

            }
            JSONArray titles = sectionJSON.optJSONArray("titles");
            if (titles != null && titles.length() > 0)
            {
                ThemeTitlesInfo ti = new ThemeTitlesInfo();
                // The section duration is stored as given, defaulting to 0, and is not scaled to
                // milliseconds.
                ti.setDuration(sectionJSON.optInt("duration"));
                // mode 0 marks a background title
                ti.setMode(isBackground ? 0 : 2);
                parseTitles(info, titles, ti);
                info.getTitles().add(ti);

            }
        }

    }

    /**
     * Turns each entry of the mid section's effects array into a ThemeEffectInfo. Entries with an
     * empty filter are skipped, and a missing filter key throws.
     */
    private static void parseEffects(final ThemeInfo info, final JSONObject sectionJSON) throws JSONException
    {
        if (sectionJSON == null)
        {
            return;
        }
        JSONArray effects = sectionJSON.optJSONArray("effects");
        if (effects != null)
        {
            final int effectCount = effects.length();
            for (int index = 0; index < effectCount; ++index)
            {
                JSONObject effectObj = effects.getJSONObject(index);
                String filter = effectObj.getString("filter");
                if (!TextUtils.isEmpty(filter))
                {
                    ThemeEffectInfo ei = new ThemeEffectInfo();
                    ei.setFilter(filter);
                    ei.setBeginTime((int) (effectObj.getDouble("begintime") * 1000));
                    ei.setDuration((int) (effectObj.getDouble("duration") * 1000));
                    ei.setPath(new File(info.getFolder(), effectObj.getString("path")).getAbsolutePath());
                    // png effects need images and imageName; screen effects need filterType and
                    // repeat, where only the value 1 counts as true. Other filters get only the
                    // common fields.
                    if ("png".equalsIgnoreCase(filter))
                    {
                        ei.setImages(effectObj.getInt("images"));
                        ei.setImageName(effectObj.getString("imageName"));
                    } else if ("screen".equalsIgnoreCase(filter))
                    {
                        ei.setFilterType(effectObj.getString("filterType"));
                        ei.setRepeat(effectObj.getInt("repeat") == 1 ? true : false);
                    }
                    info.getFilterEffects().add(ei);
                }
            }
        }

    }

    /**
     * Builds a TitleInfo for each entry of titles, renders its text into a PNG in the theme folder
     * and adds it to ti.
     */
    private static void parseTitles(final ThemeInfo info, final JSONArray titles, final ThemeTitlesInfo ti) throws JSONException
    {
        final int titleCount = titles.length();
        for (int index = 0; index < titleCount; ++index)
        {
            ThemeTitlesInfo.TitleInfo t = new ThemeTitlesInfo.TitleInfo();
            JSONObject titleObj = titles.getJSONObject(index);
            t.setTitle(titleObj.getString("title"));
            t.setFont(titleObj.getString("fontname"), titleObj.getInt("fontsize"));
            t.setBeginTime((int) (titleObj.getDouble("begintime") * 1000));
            t.setDuration((int) (titleObj.getDouble("duration") * 1000));
            // x and y in the json give the centre of the title; setRect stores the top-left
            // corner.
            t.setRect(titleObj.getInt("x"), titleObj.getInt("y"), titleObj.getInt("w"), +titleObj.getInt("h"));
            JSONArray animations = titleObj.optJSONArray("animations");
            if (animations != null && animations.length() > 0)
            {
                ArrayList<ThemeTitlesInfo.AnimationsInfo> aiList = new ArrayList<>();
                for (int aniIndex = 0; aniIndex < animations.length(); ++aniIndex)
                {
                    JSONObject animObj = animations.getJSONObject(aniIndex);
                    ThemeTitlesInfo.AnimationsInfo ai = new ThemeTitlesInfo.AnimationsInfo();
                    // begintime is optional: when it is missing, optDouble returns NaN, and the
                    // cast to int yields 0.
                    ai.setBeginTime((int) (animObj.optDouble("begintime") * 1000));
                    ai.setTime((int) (animObj.getDouble("time") * 1000));
                    // start and end are required keys; getJSONObject throws when either one is
                    // missing.
                    JSONObject start = animObj.getJSONObject("start");

                    if (start != null)
                    {
                        ThemeTitlesInfo.AnimationParam ap = new ThemeTitlesInfo.AnimationParam();
                        readAnimationParam(ap, start);
                        ai.setStart(ap);
                    }
                    JSONObject end = animObj.getJSONObject("end");

                    if (end != null)
                    {
                        ThemeTitlesInfo.AnimationParam ap = new ThemeTitlesInfo.AnimationParam();
                        readAnimationParam(ap, end);
                        ai.setEnd(ap);
                    }
                    aiList.add(ai);
                }
                t.setAnimations(aiList);
            }
            // render the title text into a png image:
            String fileName = String.format("title_%d_%d_%d.png", t.getTitle().hashCode(), t.getX(), t.getY());
            // The file name comes from the hash of the title text and the top-left corner, so two
            // titles with the same text and position share one file. Any existing file is deleted
            // and written again.
            File imageFile = new File(info.getFolder(), fileName);
            t.setImagePath(imageFile.getAbsolutePath());
            if (imageFile.exists())
            {
                imageFile.delete();
            }
            // The bitmap is exactly the title rectangle, so width and height must be positive, or
            // createBitmap throws.
            Bitmap bmp = Bitmap.createBitmap(t.getWidth(), t.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffffffff);
            paint.setTextSize(t.getFontSize());
            c.drawColor(Color.TRANSPARENT);
            RectF rectBg = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
            String title = t.getTitle();
            // With these metrics, the layout draws the title as one centred line of white text at
            // fontSize, ending it with an ellipsis when the text is wider than the bitmap.
            BoringLayout.Metrics metrics = new FontMetricsInfo(paint.getFontMetrics());
            BoringLayout layout;
            Layout.Alignment layoutAlignment = Layout.Alignment.ALIGN_CENTER;
            TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
            final int width = Math.round(rectBg.width());
            layout = BoringLayout.make(title, paint, width,
                    layoutAlignment, 1.0f, 0f, metrics, true, truncateAt, width);
            final int textLineHeight = Math.abs(metrics.bottom - metrics.top);
            c.save();
            c.translate(rectBg.left, rectBg.top);

            layout.draw(c);
            c.restore();
            FileOutputStream fos = null;
            try
            {
                fos = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality value 0 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 0, fos);
                fos.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                // The bitmap is released whether or not writing succeeded; a write failure is only
                // logged, and the title is still added with its image path.
                bmp.recycle();
            }
            ti.getTitles().add(t);
        }
    }

    private static void readAnimationParam(ThemeTitlesInfo.AnimationParam ap, JSONObject start) throws JSONException
    {
        // The json gives a centre point, which is shifted to the top-left corner as in setRect, so
        // x 100 with w 40 gives 80. All six keys are required.
        ap.x = start.getInt("x");
        ap.y = start.getInt("y");
        ap.width = start.getInt("w");
        ap.height = start.getInt("h");
        ap.x -= ap.width / 2;
        ap.y -= ap.height / 2;
        ap.scale = start.getInt("scale");
        ap.alpha = start.getInt("alpha");
    }

    /**
     * Copies the paint's float font metrics into the integer fields that BoringLayout uses,
     * rounding each one, so a top of -27.6 becomes -28.
     */
    public static final class FontMetricsInfo extends BoringLayout.Metrics
    {
        public FontMetricsInfo(Paint.FontMetrics metrics)
        {
            super();
            this.top = (int) Math.round(metrics.top);
            this.bottom = (int) Math.round(metrics.bottom);
            this.ascent = (int) Math.round(metrics.ascent);
            this.leading = (int) Math.round(metrics.leading);
            this.descent = (int) Math.round(metrics.descent);
        }
    }
}
