package com.rd.xpkuisdk;

import com.rd.kx.R;

/**
 * The editing SDK's resources, under the names that its classes use.
 */
public final class ResourceIds {

    public static final class AnimIds {
        public static final int bottom_open = R.anim.bottom_open;
        public static final int fade_in = R.anim.fade_in;
        public static final int fade_out = R.anim.fade_out;
        public static final int top_open = R.anim.top_open;
    }

    public static final class ColorIds {
        public static final int add_btn = R.color.add_btn;
        public static final int auto_view_text = R.color.auto_view_text;
        public static final int camera_holder_mask = R.color.camera_holder_mask;
        public static final int chart_axis = R.color.chart_axis;
        public static final int chart_curve = R.color.chart_curve;
        public static final int colorBorder = R.color.color_border;
        public static final int colorHighlight = R.color.color_highlight;
        public static final int colorLabel = R.color.color_label;
        public static final int colorNeutral = R.color.color_neutral;
        public static final int colorOverlay = R.color.color_overlay;
        public static final int colorSchemeAccent = R.color.color_scheme_accent;
        public static final int crop_dash = R.color.crop_dash;
        public static final int crop_grid = R.color.crop_grid;
        public static final int crop_overlay = R.color.crop_overlay;
        public static final int dragGradientEnd = R.color.drag_gradient_end;
        public static final int dragGradientStart = R.color.drag_gradient_start;
        public static final int dragHighlight = R.color.drag_highlight;
        public static final int dragItem = R.color.drag_item;
        public static final int dragItemText = R.color.drag_item_text;
        public static final int dragSelectedText = R.color.drag_selected_text;
        public static final int itemMarked = R.color.item_marked;
        public static final int progressIndicator = R.color.progress_indicator;
        public static final int rangeGradientEnd = R.color.range_gradient_end;
        public static final int rangeGradientStart = R.color.range_gradient_start;
        public static final int sectionBackground = R.color.section_background;
        public static final int segmentBorder = R.color.segment_border;
        public static final int segmentFill = R.color.segment_fill;
        public static final int theme_normal = R.color.theme_normal;
        public static final int theme_selected = R.color.theme_selected;
        public static final int thumbOverlay = R.color.thumb_overlay;
        public static final int video_title_bg_locked = R.color.video_title_bg_locked;
        public static final int video_title_bg_normal = R.color.video_title_bg_normal;
        public static final int video_title_normal = R.color.video_title_normal;
        public static final int video_title_selected = R.color.video_title_selected;
    }

    public static final class DimenIds {
        public static final int add_btn_stroke = R.dimen.add_btn_stroke;
        public static final int auto_view_spacing = R.dimen.auto_view_spacing;
        public static final int borderWidth = R.dimen.border_width;
        public static final int crop_dash_off = R.dimen.crop_dash_off;
        public static final int crop_dash_on = R.dimen.crop_dash_on;
        public static final int crop_edge_radius = R.dimen.crop_edge_radius;
        public static final int crop_handle_radius = R.dimen.crop_handle_radius;
        public static final int crop_handle_size = R.dimen.crop_handle_size;
        public static final int crop_padding = R.dimen.crop_padding;
        public static final int crop_text_size = R.dimen.crop_text_size;
        public static final int dragItemTextSize = R.dimen.drag_item_text_size;
        public static final int dragSelectedTextSize = R.dimen.drag_selected_text_size;
        public static final int labelTextSize = R.dimen.label_text_size;
        public static final int labelTextSizeSmall = R.dimen.label_text_size_small;
        public static final int rangeProgressWidth = R.dimen.range_progress_width;
        public static final int rangeThumbHeight = R.dimen.range_thumb_height;
        public static final int rangeThumbWidth = R.dimen.range_thumb_width;
        public static final int squareTextSize = R.dimen.square_text_size;
        public static final int style_icon_size = R.dimen.style_icon_size;
        public static final int textSizeSmall = R.dimen.text_size_small;
        public static final int thumbHeight = R.dimen.thumb_height;
        public static final int thumbWidth = R.dimen.thumb_width;
        public static final int timeLineLabelSize = R.dimen.time_line_label_size;
        public static final int video_thumbnail_height = R.dimen.video_thumbnail_height;
        public static final int video_thumbnail_width = R.dimen.video_thumbnail_width;
    }

    public static final class DrawableIds {
        public static final int auto_view_arrow_down = R.drawable.auto_view_arrow_down;
        public static final int auto_view_arrow_up = R.drawable.auto_view_arrow_up;
        public static final int auto_view_label_bg = R.drawable.auto_view_label_bg;
        public static final int btn_pause_bg = R.drawable.btn_pause_bg;
        public static final int btn_pause_idle_bg = R.drawable.btn_pause_idle_bg;
        public static final int btn_record = R.drawable.btn_record;
        public static final int btn_record_blink = R.drawable.btn_record_blink;
        public static final int btn_resume_bg = R.drawable.btn_resume_bg;
        public static final int camera_holder_preview = R.drawable.camera_holder_preview;
        public static final int camera_switch_off = R.drawable.camera_switch_off;
        public static final int camera_switch_on = R.drawable.camera_switch_on;
        public static final int crop_handle_0 = R.drawable.crop_handle_0;
        public static final int crop_handle_1 = R.drawable.crop_handle_1;
        public static final int crop_handle_2 = R.drawable.crop_handle_2;
        public static final int crop_handle_3 = R.drawable.crop_handle_3;
        public static final int crop_handle_4 = R.drawable.crop_handle_4;
        public static final int crop_handle_5 = R.drawable.crop_handle_5;
        public static final int errorIcon = R.drawable.error_icon;
        public static final int filter_collapsed = R.drawable.filter_collapsed;
        public static final int filter_expanded = R.drawable.filter_expanded;
        public static final int icon_done = R.drawable.icon_done;
        public static final int image_placeholder = R.drawable.image_placeholder;
        public static final int leading_entry_icon = R.drawable.leading_entry_icon;
        public static final int leftHandle = R.drawable.left_handle;
        public static final int playingIcon = R.drawable.playing_icon;
        public static final int rangeEndThumb = R.drawable.range_end_thumb;
        public static final int rangeStartThumb = R.drawable.range_start_thumb;
        public static final int retryBackground = R.drawable.retry_background;
        public static final int retryTextColor = R.drawable.retry_text_color;
        public static final int rightHandle = R.drawable.right_handle;
        public static final int stickerDelete = R.drawable.sticker_delete;
        public static final int stickerScale = R.drawable.sticker_scale;
        public static final int stoppedIcon = R.drawable.stopped_icon;
        public static final int thumbnail_loading = R.drawable.thumbnail_loading;
        public static final int timelineMarker = R.drawable.timeline_marker;
        public static final int transitionIcon = R.drawable.transition_icon;
        public static final int video_placeholder = R.drawable.video_placeholder;
    }

    public static final class Ids {
        public static final int artistText = R.id.artist_text;
        public static final int autoView = R.id.auto_view;
        public static final int bottom_image = R.id.bottom_image;
        public static final int camera_list = R.id.camera_list;
        public static final int clickArea = R.id.click_area;
        public static final int clip_duration = R.id.clip_duration;
        public static final int clip_thumb = R.id.clip_thumb;
        public static final int contentContainer = R.id.content_container;
        public static final int countdown_text = R.id.countdown_text;
        public static final int done_button = R.id.done_button;
        public static final int download_progress = R.id.download_progress;
        public static final int durationText = R.id.duration_text;
        public static final int emptyView = R.id.empty_view;
        public static final int filter_list = R.id.filter_list;
        public static final int filter_list_container = R.id.filter_list_container;
        public static final int filter_state_icon = R.id.filter_state_icon;
        public static final int filter_title = R.id.filter_title;
        public static final int flash_button = R.id.flash_button;
        public static final int frame_image = R.id.frame_image;
        public static final int gl_touch_view = R.id.gl_touch_view;
        public static final int hint_layout = R.id.hint_layout;
        public static final int imgPreview = R.id.imgPreview;
        public static final int label_badge = R.id.label_badge;
        public static final int label_icon = R.id.label_icon;
        public static final int label_text = R.id.label_text;
        public static final int media_duration = R.id.media_duration;
        public static final int media_item_view = R.id.media_item_view;
        public static final int media_thumbnail = R.id.media_thumbnail;
        public static final int message = R.id.message;
        public static final int moreView = R.id.more_view;
        public static final int next_button = R.id.next_button;
        public static final int pause_button = R.id.pause_button;
        public static final int placeholder_button = R.id.placeholder_button;
        public static final int playButton = R.id.play_button;
        public static final int progressBar = R.id.progress_bar;
        public static final int progressBar1 = R.id.progressBar1;
        public static final int rangeSeekBar = R.id.range_seek_bar;
        public static final int record_button = R.id.record_button;
        public static final int record_layout = R.id.record_layout;
        public static final int restart_button = R.id.restart_button;
        public static final int rotate_layout = R.id.rotate_layout;
        public static final int sectionContainer = R.id.section_container;
        public static final int sectionTitle = R.id.section_title;
        public static final int seekBarLayout = R.id.seek_bar_layout;
        public static final int start_button = R.id.start_button;
        public static final int style_icon = R.id.style_icon;
        public static final int style_progress = R.id.style_progress;
        public static final int switch_camera_button = R.id.switch_camera_button;
        public static final int theme_check = R.id.theme_check;
        public static final int theme_thumb = R.id.theme_thumb;
        public static final int theme_title = R.id.theme_title;
        public static final int thumbnailView = R.id.thumbnail_view;
        public static final int timer_text = R.id.timer_text;
        public static final int tip_view = R.id.tip_view;
        public static final int titleText = R.id.title_text;
        public static final int top_image = R.id.top_image;
        public static final int transitionView = R.id.transition_view;
        public static final int video_check_icon = R.id.video_check_icon;
        public static final int video_thumbnail = R.id.video_thumbnail;
        public static final int video_title = R.id.video_title;
        public static final int videoGrid = R.id.video_grid;
    }

    public static final class LayoutIds {
        public static final int activity_live_camera = R.layout.activity_live_camera;
        public static final int clip_item = R.layout.clip_item;
        public static final int filter_item = R.layout.filter_item;
        public static final int fragmentVideoSelect = R.layout.fragment_video_select;
        public static final int item_media_grid = R.layout.item_media_grid;
        public static final int item_video_list = R.layout.item_video_list;
        public static final int label_item = R.layout.label_item;
        public static final int material_item = R.layout.material_item;
        public static final int musicItem = R.layout.music_item;
        public static final int popup = R.layout.popup;
        public static final int progressDialog = R.layout.progress_dialog;
        public static final int special_item = R.layout.special_item;
        public static final int style_item = R.layout.style_item;
        public static final int theme_item = R.layout.theme_item;
        public static final int thumbnailItem = R.layout.thumbnail_item;
        public static final int transitionItem = R.layout.transition_item;
    }

    public static final class StringIds {
        public static final int alertTitle = R.string.alert_title;
        public static final int done = R.string.done;
        public static final int hint_toast = R.string.hint_toast;
        public static final int jsTimeoutText = R.string.js_timeout_text;
        public static final int live_camera_page = R.string.live_camera_page;
        public static final int loadErrorText = R.string.load_error_text;
        public static final int networkErrorText = R.string.network_error_text;
        public static final int pause = R.string.pause;
        public static final int record_start_failed = R.string.record_start_failed;
        public static final int resume = R.string.resume;
        public static final int retryLabel = R.string.retry_label;
        public static final int storage_dialog_message = R.string.storage_dialog_message;
        public static final int storage_dialog_title = R.string.storage_dialog_title;
        public static final int videoTitle = R.string.video_title;
        public static final int watermark_select_blocked = R.string.watermark_select_blocked;
    }

    public static final class StyleIds {
        public static final int dialog = R.style.dialog;
    }

    public static final class StyleableIds {
        public static final int[] ATTRS = R.styleable.ATTRS;
        public static final int[] CircleProgressBar = R.styleable.CircleProgressBar;
        public static final int CircleProgressBar_animatedDrawable = R.styleable.CircleProgressBar_animatedDrawable;
        public static final int CircleProgressBar_indeterminate = R.styleable.CircleProgressBar_indeterminate;
        public static final int CircleProgressBar_staticDrawable = R.styleable.CircleProgressBar_staticDrawable;
        public static final int COLOR_ATTR = R.styleable.ATTRS_squareColor;
        public static final int[] ColorPicker = R.styleable.ColorPicker;
        public static final int ColorPicker_circleShape = R.styleable.ColorPicker_circleShape;
        public static final int[] DragItemScrollView = R.styleable.DragItemScrollView;
        public static final int DragItemScrollView_items = R.styleable.DragItemScrollView_items;
        public static final int TEXT_ATTR = R.styleable.ATTRS_squareText;
    }
}
