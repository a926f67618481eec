package com.rd.xpkuisdk.util;

import android.graphics.Color;
import android.util.SparseArray;

import com.rd.xpkuisdk.model.FilterInfo;
import com.rd.xpkuisdk.model.IntRange;
import com.rd.xpkuisdk.model.StyleInfo;
import com.rd.xpkuisdk.model.TimedPicture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a downloaded caption or sticker style for the preview it is shown on. A style's folder
 * holds its pictures and a config.json:
 * <pre>
 * {"type": 0, "width": 200, "height": 80, "duration": 1000, "rotate": 0, "center": [0.5, 0.8],
 *  "frames": [{"time": 0, "pic": "0.png"}, ...],
 *  "timeArrays": [[0, 500], [500, 800], [800, 1000]],
 *  "text": {"hint": "...", "color": "#ffffff", "start": [0.1, 0.2], "end": [0.9, 0.8], "filter": 0},
 *  "font": "a.ttf", "strokeColor": "#000000", "strokeWidth": 2}
 * </pre>
 * Sizes are pixels of a frame 640 pixels wide (the editor's output); type 0 is a caption with a
 * text area, other types are pictures only; timeArrays are the head, loop and tail of the
 * animation.
 */
public final class PreviewSizer {

    public enum StyleType {
        sub, special
    }

    /** The width of the frame that style sizes refer to. */
    private static final float DESIGN_WIDTH = 640f;

    private static int previewWidth;
    private static final Map<String, JSONObject> configs = new HashMap<String, JSONObject>();

    private PreviewSizer() {
    }

    /** The size of the preview that styles are shown on. */
    public static synchronized void setSize(int width, int height) {
        previewWidth = width;
    }

    /** Forgets the configs read so far, so that the next load reads the files again. */
    public static synchronized void reset() {
        configs.clear();
    }

    /**
     * Fills the style from the config.json in its folder; a missing or broken config leaves it as
     * it is.
     */
    public static void loadConfig(File dir, StyleInfo info) {
        JSONObject config = readConfig(dir);
        if (config == null) {
            return;
        }
        info.type = config.optInt("type", info.type);
        info.width = config.optInt("width", info.width);
        info.height = config.optInt("height", info.height);
        info.duration = config.optInt("duration", info.duration);
        info.rotateAngle = (float) config.optDouble("rotate", info.rotateAngle);
        JSONArray center = config.optJSONArray("center");
        if (center != null && center.length() == 2) {
            info.center = new float[]{(float) center.optDouble(0), (float) center.optDouble(1)};
        }
        SparseArray<TimedPicture> frames = new SparseArray<TimedPicture>();
        JSONArray list = config.optJSONArray("frames");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                TimedPicture picture = new TimedPicture();
                picture.time = item.optInt("time");
                picture.picture = new File(dir, item.optString("pic")).getAbsolutePath();
                frames.put(picture.time, picture);
            }
        }
        info.frames = frames;
        info.timeList.clear();
        list = config.optJSONArray("timeArrays");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONArray range = list.optJSONArray(i);
            if (range != null && range.length() == 2) {
                info.timeList.add(new IntRange(range.optInt(0), range.optInt(1)));
            }
        }
        JSONObject text = config.optJSONObject("text");
        if (text != null) {
            info.setFilterInfo(new FilterInfo(text.optString("hint"), color(text.optString("color"), Color.WHITE),
                    floats(text.optJSONArray("start"), 0.3f), floats(text.optJSONArray("end"), 0.6f),
                    text.optInt("filter")));
        }
        info.textFont = config.optString("font", info.textFont);
        info.strokeColor = color(config.optString("strokeColor"), info.strokeColor);
        info.strokeWidth = config.optInt("strokeWidth", info.strokeWidth);
        synchronized (PreviewSizer.class) {
            info.displayFactor = previewWidth > 0 ? previewWidth / DESIGN_WIDTH : 1.0f;
        }
    }

    private static synchronized JSONObject readConfig(File dir) {
        String key = dir.getAbsolutePath();
        JSONObject config = configs.get(key);
        if (config == null) {
            String text = DownloadChecker.readFile(new File(dir, "config.json").getAbsolutePath());
            if (text == null) {
                return null;
            }
            try {
                config = new JSONObject(text);
            } catch (JSONException e) {
                return null;
            }
            configs.put(key, config);
        }
        return config;
    }

    private static int color(String text, int fallback) {
        try {
            return text == null || text.length() == 0 ? fallback : Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static float[] floats(JSONArray array, float fallback) {
        if (array == null || array.length() != 2) {
            return new float[]{fallback, fallback};
        }
        return new float[]{(float) array.optDouble(0, fallback), (float) array.optDouble(1, fallback)};
    }

    /** Whether both lists hold equal words in the same order. */
    public static boolean isSameList(List<?> a, List<?> b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The frame showing at that time: the last one starting at or before it (the first frame for
     * an earlier time), or null when there are no frames.
     */
    public static TimedPicture getFrameAt(int time, SparseArray<TimedPicture> frames) {
        if (frames == null || frames.size() == 0) {
            return null;
        }
        TimedPicture found = frames.valueAt(0);
        for (int i = 1; i < frames.size(); i++) {
            TimedPicture frame = frames.valueAt(i);
            if (frame.time > time) {
                break;
            }
            found = frame;
        }
        return found;
    }
}
