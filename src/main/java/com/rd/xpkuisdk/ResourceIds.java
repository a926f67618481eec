package com.rd.xpkuisdk;

import com.rd.kx.R;

/**
 * The editing SDK's resources, under the names that its classes use.
 */
public final class ResourceIds {

    public static final class AnimIds {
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
        public static final int segmentBorder = R.color.segment_border;
        public static final int segmentFill = R.color.segment_fill;
        public static final int thumbOverlay = R.color.thumb_overlay;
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
        public static final int textSizeSmall = R.dimen.text_size_small;
        public static final int timeLineLabelSize = R.dimen.time_line_label_size;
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
        public static final int leftHandle = R.drawable.left_handle;
        public static final int rangeEndThumb = R.drawable.range_end_thumb;
        public static final int rangeStartThumb = R.drawable.range_start_thumb;
        public static final int retryBackground = R.drawable.retry_background;
        public static final int retryTextColor = R.drawable.retry_text_color;
        public static final int rightHandle = R.drawable.right_handle;
        public static final int stickerDelete = R.drawable.sticker_delete;
        public static final int stickerScale = R.drawable.sticker_scale;
        public static final int timelineMarker = R.drawable.timeline_marker;
    }

    public static final class Ids {
        public static final int autoView = R.id.auto_view;
        public static final int message = R.id.message;
        public static final int progressBar = R.id.progress_bar;
    }

    public static final class LayoutIds {
        public static final int popup = R.layout.popup;
        public static final int progressDialog = R.layout.progress_dialog;
    }

    public static final class StringIds {
        public static final int alertTitle = R.string.alert_title;
        public static final int jsTimeoutText = R.string.js_timeout_text;
        public static final int loadErrorText = R.string.load_error_text;
        public static final int networkErrorText = R.string.network_error_text;
        public static final int retryLabel = R.string.retry_label;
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
