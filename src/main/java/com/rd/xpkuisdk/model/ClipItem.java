package com.rd.xpkuisdk.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.util.TimeFormat;

/**
 * A clip in the transition page's row of clips and transition slots: its picture and how long it
 * plays. Its index is the clip's number; it is never the current item, only slots are.
 */
public final class ClipItem extends BaseTransitionItem {

    // Assigned by initView during the base constructor: no initializers here.
    private ImageView thumbView;
    private TextView durationView;

    /**
     * @param isVideo   a video shows its frame at clipStart, a picture itself
     * @param clipStart milliseconds into the source
     * @param duration  milliseconds
     */
    public ClipItem(Context context, boolean isVideo, String path, long clipStart, int groupIndex, int duration) {
        super(context, groupIndex);
        ImageCache.getInstance(context).loadFile(path, new ImageCache.LoadOptions(isVideo, clipStart), thumbView);
        durationView.setText(TimeFormat.format(duration));
    }

    @Override
    @SuppressLint("InflateParams")
    public final void initView() {
        view = inflater.inflate(ResourceIds.LayoutIds.clip_item, null);
        thumbView = (ImageView) view.findViewById(ResourceIds.Ids.clip_thumb);
        durationView = (TextView) view.findViewById(ResourceIds.Ids.clip_duration);
    }

    /** A clip is never shown as the current item. */
    @Override
    public final void setCurrentIndex(int currentIndex) {
    }

    @Override
    public final void release() {
    }
}
