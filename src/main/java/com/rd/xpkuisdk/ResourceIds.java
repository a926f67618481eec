package com.rd.xpkuisdk;

import com.rd.kx.R;

/**
 * The editing SDK's resources, under the names that its classes use.
 */
public final class ResourceIds {

    public static final class AnimIds {
    }

    public static final class ColorIds {
        public static final int sectionBackground = R.color.section_background;
        public static final int theme_normal = R.color.theme_normal;
        public static final int theme_selected = R.color.theme_selected;
        public static final int video_title_bg_locked = R.color.video_title_bg_locked;
        public static final int video_title_bg_normal = R.color.video_title_bg_normal;
        public static final int video_title_normal = R.color.video_title_normal;
        public static final int video_title_selected = R.color.video_title_selected;
    }

    public static final class DimenIds {
        public static final int style_icon_size = R.dimen.style_icon_size;
        public static final int video_thumbnail_height = R.dimen.video_thumbnail_height;
        public static final int video_thumbnail_width = R.dimen.video_thumbnail_width;
    }

    public static final class DrawableIds {
        public static final int filter_collapsed = R.drawable.filter_collapsed;
        public static final int filter_expanded = R.drawable.filter_expanded;
        public static final int image_placeholder = R.drawable.image_placeholder;
        public static final int leading_entry_icon = R.drawable.leading_entry_icon;
        public static final int playingIcon = R.drawable.playing_icon;
        public static final int stoppedIcon = R.drawable.stopped_icon;
        public static final int thumbnail_loading = R.drawable.thumbnail_loading;
        public static final int transitionIcon = R.drawable.transition_icon;
        public static final int video_placeholder = R.drawable.video_placeholder;
    }

    public static final class Ids {
        public static final int artistText = R.id.artist_text;
        public static final int clickArea = R.id.click_area;
        public static final int clip_duration = R.id.clip_duration;
        public static final int clip_thumb = R.id.clip_thumb;
        public static final int contentContainer = R.id.content_container;
        public static final int download_progress = R.id.download_progress;
        public static final int durationText = R.id.duration_text;
        public static final int filter_list = R.id.filter_list;
        public static final int filter_list_container = R.id.filter_list_container;
        public static final int filter_state_icon = R.id.filter_state_icon;
        public static final int filter_title = R.id.filter_title;
        public static final int frame_image = R.id.frame_image;
        public static final int imgPreview = R.id.imgPreview;
        public static final int label_badge = R.id.label_badge;
        public static final int label_icon = R.id.label_icon;
        public static final int label_text = R.id.label_text;
        public static final int media_duration = R.id.media_duration;
        public static final int media_item_view = R.id.media_item_view;
        public static final int media_thumbnail = R.id.media_thumbnail;
        public static final int moreView = R.id.more_view;
        public static final int playButton = R.id.play_button;
        public static final int progressBar1 = R.id.progressBar1;
        public static final int rangeSeekBar = R.id.range_seek_bar;
        public static final int sectionContainer = R.id.section_container;
        public static final int sectionTitle = R.id.section_title;
        public static final int seekBarLayout = R.id.seek_bar_layout;
        public static final int style_icon = R.id.style_icon;
        public static final int style_progress = R.id.style_progress;
        public static final int theme_check = R.id.theme_check;
        public static final int theme_thumb = R.id.theme_thumb;
        public static final int theme_title = R.id.theme_title;
        public static final int thumbnailView = R.id.thumbnail_view;
        public static final int titleText = R.id.title_text;
        public static final int transitionView = R.id.transition_view;
        public static final int video_check_icon = R.id.video_check_icon;
        public static final int video_thumbnail = R.id.video_thumbnail;
        public static final int video_title = R.id.video_title;
    }

    public static final class LayoutIds {
        public static final int clip_item = R.layout.clip_item;
        public static final int filter_item = R.layout.filter_item;
        public static final int item_media_grid = R.layout.item_media_grid;
        public static final int item_video_list = R.layout.item_video_list;
        public static final int label_item = R.layout.label_item;
        public static final int material_item = R.layout.material_item;
        public static final int musicItem = R.layout.music_item;
        public static final int special_item = R.layout.special_item;
        public static final int style_item = R.layout.style_item;
        public static final int theme_item = R.layout.theme_item;
        public static final int thumbnailItem = R.layout.thumbnail_item;
        public static final int transitionItem = R.layout.transition_item;
    }

    public static final class StringIds {
    }

    public static final class StyleIds {
    }

    public static final class StyleableIds {
    }
}
