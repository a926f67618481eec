package com.rd.xpkuisdk;

import com.rd.kx.R;

/**
 * The editing SDK's resources, under the names that its classes use.
 */
public final class ResourceIds {

    public static final class AnimIds {
        public static final int activity_enter = R.anim.activity_enter;
        public static final int activity_exit = R.anim.activity_exit;
        public static final int activityEnter = R.anim.activity_enter;
        public static final int activityExit = R.anim.activity_exit;
        public static final int view_enter = R.anim.view_enter;
        public static final int view_exit = R.anim.view_exit;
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
        public static final int countHighlight = R.color.count_highlight;
        public static final int countNormal = R.color.count_normal;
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
        public static final int timeLineLabelSize = R.dimen.time_line_label_size;
        public static final int video_thumbnail_height = R.dimen.video_thumbnail_height;
        public static final int video_thumbnail_width = R.dimen.video_thumbnail_width;
    }

    public static final class DrawableIds {
        public static final int auto_view_arrow_down = R.drawable.auto_view_arrow_down;
        public static final int auto_view_arrow_up = R.drawable.auto_view_arrow_up;
        public static final int auto_view_label_bg = R.drawable.auto_view_label_bg;
        public static final int camera_holder_preview = R.drawable.camera_holder_preview;
        public static final int crop_handle_0 = R.drawable.crop_handle_0;
        public static final int crop_handle_1 = R.drawable.crop_handle_1;
        public static final int crop_handle_2 = R.drawable.crop_handle_2;
        public static final int crop_handle_3 = R.drawable.crop_handle_3;
        public static final int crop_handle_4 = R.drawable.crop_handle_4;
        public static final int crop_handle_5 = R.drawable.crop_handle_5;
        public static final int errorIcon = R.drawable.error_icon;
        public static final int filter_abao = R.drawable.filter_abao;
        public static final int filter_black_white = R.drawable.filter_black_white;
        public static final int filter_capriccio = R.drawable.filter_capriccio;
        public static final int filter_cloud = R.drawable.filter_cloud;
        public static final int filter_collapsed = R.drawable.filter_collapsed;
        public static final int filter_default = R.drawable.filter_default;
        public static final int filter_dream = R.drawable.filter_dream;
        public static final int filter_dusk = R.drawable.filter_dusk;
        public static final int filter_elegant = R.drawable.filter_elegant;
        public static final int filter_elf = R.drawable.filter_elf;
        public static final int filter_europe = R.drawable.filter_europe;
        public static final int filter_expanded = R.drawable.filter_expanded;
        public static final int filter_fleeting_years = R.drawable.filter_fleeting_years;
        public static final int filter_group_dusk = R.drawable.filter_group_dusk;
        public static final int filter_group_fleeting_years = R.drawable.filter_group_fleeting_years;
        public static final int filter_group_hazy = R.drawable.filter_group_hazy;
        public static final int filter_group_milk = R.drawable.filter_group_milk;
        public static final int filter_group_rampage = R.drawable.filter_group_rampage;
        public static final int filter_group_warm_breeze = R.drawable.filter_group_warm_breeze;
        public static final int filter_group_youth = R.drawable.filter_group_youth;
        public static final int filter_hazy = R.drawable.filter_hazy;
        public static final int filter_honolulu = R.drawable.filter_honolulu;
        public static final int filter_icy_cool = R.drawable.filter_icy_cool;
        public static final int filter_item_badge = R.drawable.filter_item_badge;
        public static final int filter_izu = R.drawable.filter_izu;
        public static final int filter_latte = R.drawable.filter_latte;
        public static final int filter_memory = R.drawable.filter_memory;
        public static final int filter_migrant_bird = R.drawable.filter_migrant_bird;
        public static final int filter_milk = R.drawable.filter_milk;
        public static final int filter_morning = R.drawable.filter_morning;
        public static final int filter_overcast = R.drawable.filter_overcast;
        public static final int filter_rainbow_falls = R.drawable.filter_rainbow_falls;
        public static final int filter_rampage = R.drawable.filter_rampage;
        public static final int filter_reverie = R.drawable.filter_reverie;
        public static final int filter_rio = R.drawable.filter_rio;
        public static final int filter_rouge = R.drawable.filter_rouge;
        public static final int filter_seine = R.drawable.filter_seine;
        public static final int filter_solar_term = R.drawable.filter_solar_term;
        public static final int filter_spotlight = R.drawable.filter_spotlight;
        public static final int filter_street_snap = R.drawable.filter_street_snap;
        public static final int filter_subtle = R.drawable.filter_subtle;
        public static final int filter_sunset_glow = R.drawable.filter_sunset_glow;
        public static final int filter_vitality = R.drawable.filter_vitality;
        public static final int filter_warm_breeze = R.drawable.filter_warm_breeze;
        public static final int filter_window = R.drawable.filter_window;
        public static final int filter_years = R.drawable.filter_years;
        public static final int filter_yogurt = R.drawable.filter_yogurt;
        public static final int filter_youth = R.drawable.filter_youth;
        public static final int ic_list_closed = R.drawable.ic_list_closed;
        public static final int ic_list_opened = R.drawable.ic_list_opened;
        public static final int ic_music_pause = R.drawable.ic_music_pause;
        public static final int ic_music_play = R.drawable.ic_music_play;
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
        public static final int transitionBlinkBlack = R.drawable.transition_blink_black;
        public static final int transitionBlinkWhite = R.drawable.transition_blink_white;
        public static final int transitionDefault = R.drawable.transition_default;
        public static final int transitionDown = R.drawable.transition_down;
        public static final int transitionHolder = R.drawable.transition_holder;
        public static final int transitionIcon = R.drawable.transition_icon;
        public static final int transitionLeft = R.drawable.transition_left;
        public static final int transitionMore = R.drawable.transition_more;
        public static final int transitionOverlap = R.drawable.transition_overlap;
        public static final int transitionRight = R.drawable.transition_right;
        public static final int transitionUp = R.drawable.transition_up;
        public static final int video_placeholder = R.drawable.video_placeholder;
    }

    public static final class Ids {
        public static final int artistText = R.id.artist_text;
        public static final int autoView = R.id.auto_view;
        public static final int clickArea = R.id.click_area;
        public static final int clip_duration = R.id.clip_duration;
        public static final int clip_thumb = R.id.clip_thumb;
        public static final int clipCount = R.id.clip_count;
        public static final int clipHeader = R.id.clip_header;
        public static final int clipList = R.id.clip_list;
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
        public static final int message = R.id.message;
        public static final int more_music = R.id.more_music;
        public static final int moreView = R.id.more_view;
        public static final int music_duration = R.id.music_duration;
        public static final int music_library = R.id.music_library;
        public static final int music_list = R.id.music_list;
        public static final int music_list_arrow = R.id.music_list_arrow;
        public static final int music_list_toggle = R.id.music_list_toggle;
        public static final int music_name = R.id.music_name;
        public static final int music_next = R.id.music_next;
        public static final int music_play = R.id.music_play;
        public static final int music_prev = R.id.music_prev;
        public static final int music_range_bar = R.id.music_range_bar;
        public static final int music_scroll = R.id.music_scroll;
        public static final int music_volume = R.id.music_volume;
        public static final int music_webview = R.id.music_webview;
        public static final int none_music = R.id.none_music;
        public static final int playButton = R.id.play_button;
        public static final int progressBar = R.id.progress_bar;
        public static final int progressBar1 = R.id.progressBar1;
        public static final int randomTransition = R.id.random_transition;
        public static final int rangeSeekBar = R.id.range_seek_bar;
        public static final int refresh_music = R.id.refresh_music;
        public static final int sectionContainer = R.id.section_container;
        public static final int sectionTitle = R.id.section_title;
        public static final int seekBarLayout = R.id.seek_bar_layout;
        public static final int singer_webview = R.id.singer_webview;
        public static final int style_icon = R.id.style_icon;
        public static final int style_progress = R.id.style_progress;
        public static final int tab_container = R.id.tab_container;
        public static final int theme_check = R.id.theme_check;
        public static final int theme_thumb = R.id.theme_thumb;
        public static final int theme_title = R.id.theme_title;
        public static final int thumbnailView = R.id.thumbnail_view;
        public static final int titleText = R.id.title_text;
        public static final int transition_webview = R.id.transition_webview;
        public static final int transitionHeader = R.id.transition_header;
        public static final int transitionList = R.id.transition_list;
        public static final int transitionView = R.id.transition_view;
        public static final int video_check_icon = R.id.video_check_icon;
        public static final int video_thumbnail = R.id.video_thumbnail;
        public static final int video_title = R.id.video_title;
    }

    public static final class LayoutIds {
        public static final int clip_item = R.layout.clip_item;
        public static final int filter_item = R.layout.filter_item;
        public static final int fragment_filter = R.layout.fragment_filter;
        public static final int fragment_music = R.layout.fragment_music;
        public static final int fragment_web_music = R.layout.fragment_web_music;
        public static final int fragment_web_transition = R.layout.fragment_web_transition;
        public static final int fragmentTransition = R.layout.fragment_transition;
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
        public static final int filter_default = R.string.filter_default;
        public static final int fragment_filter_title = R.string.fragment_filter_title;
        public static final int jsTimeoutText = R.string.js_timeout_text;
        public static final int loadErrorText = R.string.load_error_text;
        public static final int music_page_title = R.string.music_page_title;
        public static final int networkErrorText = R.string.network_error_text;
        public static final int retryLabel = R.string.retry_label;
        public static final int transitionBlinkBlack = R.string.transition_blink_black;
        public static final int transitionBlinkWhite = R.string.transition_blink_white;
        public static final int transitionDefault = R.string.transition_default;
        public static final int transitionDown = R.string.transition_down;
        public static final int transitionGuideTip = R.string.transition_guide_tip;
        public static final int transitionLeft = R.string.transition_left;
        public static final int transitionMore = R.string.transition_more;
        public static final int transitionOverlap = R.string.transition_overlap;
        public static final int transitionRight = R.string.transition_right;
        public static final int transitionTitle = R.string.transition_title;
        public static final int transitionUp = R.string.transition_up;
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
