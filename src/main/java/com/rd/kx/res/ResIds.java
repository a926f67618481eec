/*
 * Maps the names the app's screens use to the generated R ids for layouts, views, strings,
 * drawables, colours, animations, dimensions and integers. Each nested class holds one kind of id,
 * and every field is a plain int assigned from the matching R class, so the compiler does not
 * check that an id of the right kind is passed on. Many names are aliases for one resource, so
 * editing that resource changes every place that uses any of its names. A resource that is renamed
 * or removed must be changed here too, and the build fails until it is. The three lowercase
 * classes at the end add a few more layout ids, view ids and one string under R's own class names.
 */
package com.rd.kx.res;

import com.rd.kx.R;

/**
 * The app's resource ids under the names its screens use, grouped by kind. Several names may point
 * at one resource.
 */
public final class ResIds {

	/**
	 * Layout resource ids, which an inflater or setContentView takes. An id of another kind passed
	 * in their place compiles, but loading it throws a resource-not-found exception at run time.
	 * Field names often differ from the file names, so search by the R name when renaming a
	 * layout.
	 */
	public static final class LayoutIds {
		public static final int activity_config = R.layout.activity_config;
		public static final int activity_play_video = R.layout.activity_play_video;
		public static final int activityVideoDetail = R.layout.activity_video_detail;
		public static final int activityVideoShare = R.layout.activity_video_share;
		public static final int commentFooter = R.layout.comment_list_footer;
		public static final int commentPanel = R.layout.comment_panel;
		/**
		 * discover and fragment_discover_hot point at menu_find_layout and menu_find_hot_layout.
		 * The near and square layouts with the same menu_find prefix are in the lowercase layout
		 * class at the end, not here.
		 */
		public static final int discover = R.layout.menu_find_layout;
		public static final int dynamicFragment = R.layout.fragment_main_dynamic_layout;
		public static final int feedbackActivity = R.layout.activity_free_back2;
		public static final int feedbackItem = R.layout.umeng_fb_list_item;
		public static final int fragment_discover_hot = R.layout.menu_find_hot_layout;
		public static final int fragment_main_message = R.layout.fragment_main_message_layout;
		public static final int fragmentComments = R.layout.video_play_option_comment;
		public static final int fragmentRelatedVideos = R.layout.video_play_option_related;
		public static final int fragmentVideoInfo = R.layout.video_play_option_detailed;
		public static final int homeFragment = R.layout.fragment_main_home_layout;
		public static final int logoActivity = R.layout.logo;
		/**
		 * main points at main_activity, logoActivity at logo and feedbackActivity at
		 * activity_free_back2, so none of these fields is named after its file.
		 */
		public static final int main = R.layout.main_activity;
		public static final int platform_list_item = R.layout.video_platform_list_item;
		public static final int update_notification = R.layout.update_notification;
		public static final int videoListItem = R.layout.video_list_item;
		public static final int videoThumbnail = R.layout.activity_video_thumbnail;
		public static final int welcomePage = R.layout.activity_welcome_page;
	}

	/**
	 * View ids for findViewById. An id resolves only inside a view tree inflated from a layout
	 * that declares it, and elsewhere the lookup returns null, so a screen must inflate its layout
	 * before using these. Many entries are snake_case and camelCase pairs for one id, and the two
	 * names are interchangeable.
	 */
	public static final class ViewIds {
		public static final int about_row = R.id.about_row;
		public static final int app_name = R.id.app_name;
		public static final int app_recommend_row = R.id.app_recommend_row;
		public static final int attention_badge = R.id.attention_badge;
		public static final int attention_icon = R.id.attention_icon;
		public static final int attention_layout = R.id.attention_layout;
		/**
		 * authorHead, authorName and followButton point at ids named video_details_icon,
		 * video_details_nick and video_details_setidol. When those ids are renamed in the layout
		 * XML, these three must follow.
		 */
		public static final int authorHead = R.id.video_details_icon;
		public static final int authorLayout = R.id.author_layout;
		public static final int authorName = R.id.video_details_nick;
		public static final int authorText = R.id.author_text;
		public static final int avatarImage = R.id.avatar_image;
		/**
		 * back_button and backButton are the same id, so a view found through either is the same
		 * view. DrawableIds.backButton has this field name but holds a drawable. Since both are
		 * int, the compiler would accept one where the other is meant.
		 */
		public static final int back_button = R.id.back_button;
		public static final int backButton = R.id.back_button;
		public static final int bar_title = R.id.bar_title;
		public static final int blacklist_row = R.id.blacklist_row;
		public static final int btnCancel = R.id.btn_cancel;
		public static final int btnMore = R.id.btn_more;
		public static final int btnSkip = R.id.btn_skip;
		public static final int btnTheme = R.id.btn_theme;
		public static final int buttonLayout = R.id.button_layout;
		public static final int cbWeibo = R.id.cb_weibo;
		public static final int chat_layout = R.id.chat_layout;
		public static final int check_version_row = R.id.check_version_row;
		public static final int collectButton = R.id.collect_button;
		public static final int comment_badge = R.id.comment_badge;
		public static final int comment_icon = R.id.comment_icon;
		public static final int comment_layout = R.id.comment_layout;
		public static final int commentButton = R.id.comment_button;
		public static final int commentClose = R.id.comment_close;
		/**
		 * commentEmpty and commentList point at rlVideoNoCmt and ptrVideoCommentList.
		 * commentEmptyText is a separate id, comment_empty_text, so the empty view and its text
		 * are two lookups.
		 */
		public static final int commentEmpty = R.id.rlVideoNoCmt;
		public static final int commentEmptyText = R.id.comment_empty_text;
		public static final int commentInput = R.id.comment_input;
		public static final int commentList = R.id.ptrVideoCommentList;
		public static final int commentLoading = R.id.comment_loading;
		public static final int commentPanel = R.id.comment_panel;
		public static final int commentSend = R.id.comment_send;
		public static final int content_layout = R.id.content_layout;
		public static final int contentLayout = R.id.content_layout;
		public static final int control_bar = R.id.control_bar;
		public static final int controlBar = R.id.control_bar;
		public static final int conversation_list = R.id.conversation_list;
		public static final int coverLayout = R.id.cover_layout;
		public static final int current_time_text = R.id.current_time_text;
		public static final int currentTime = R.id.current_time_text;
		public static final int deleteButton = R.id.delete_button;
		public static final int deleteCountText = R.id.delete_count_text;
		public static final int discoverTab = R.id.discover_tab;
		/**
		 * duration and durationText are one id, duration_text. The same holds for currentTime with
		 * current_time_text and remainingTime with remaining_time_text. Those are different ids
		 * from timePlayed and timeRemaining further down.
		 */
		public static final int duration = R.id.duration_text;
		public static final int durationText = R.id.duration_text;
		public static final int dynamicTab = R.id.dynamic_tab;
		public static final int dynamicWebView = R.id.dynamic_web_view;
		public static final int editContent = R.id.edit_content;
		public static final int emptyButton = R.id.empty_button;
		public static final int enterButton = R.id.enter_button;
		public static final int expand = R.id.expand;
		public static final int feedback_icon = R.id.feedback_icon;
		public static final int feedback_row = R.id.feedback_row;
		public static final int feedback_tip = R.id.feedback_tip;
		public static final int feedbackContent = R.id.umeng_fb_reply_content;
		public static final int feedbackInput = R.id.feedback_input;
		public static final int feedbackList = R.id.feedback_list;
		public static final int feedbackTime = R.id.umeng_fb_reply_date;
		public static final int followButton = R.id.video_details_setidol;
		public static final int fragmentContainer = R.id.fragment_container;
		public static final int fullscreenButton = R.id.fullscreen_button;
		public static final int fullscreenTitle = R.id.fullscreen_title;
		public static final int gotoMainHint = R.id.goto_main_hint;
		public static final int gotoMainView = R.id.goto_main_view;
		public static final int gridPlatforms = R.id.grid_platforms;
		public static final int headerTitle = R.id.header_title;
		public static final int headImage = R.id.head_image;
		public static final int hint_text = R.id.hint_text;
		public static final int homeIcon = R.id.home_icon;
		public static final int homeTab = R.id.home_tab;
		public static final int hot_web_view = R.id.hot_web_view;
		public static final int importButton = R.id.import_button;
		/**
		 * Each info field maps to one tvVideoPlayDetailed id: author, comment number, play time,
		 * title, type, upload time and play number. infoZanCount maps to tvVideoPlayDetailedZan.
		 */
		public static final int infoAuthor = R.id.tvVideoPlayDetailedAuthor;
		public static final int infoCommentCount = R.id.tvVideoPlayDetailedCommentNum;
		public static final int infoDuration = R.id.tvVideoPlayDetailedPlayTime;
		public static final int infoTitle = R.id.tvVideoPlayDetailedTitle;
		public static final int infoType = R.id.tvVideoPlayDetailedType;
		public static final int infoUploadTime = R.id.tvVideoPlayDetailedUploadTime;
		public static final int infoViewCount = R.id.tvVideoPlayDetailedPlayNum;
		public static final int infoZanCount = R.id.tvVideoPlayDetailedZan;
		/**
		 * inlinePlayer, playerContainer and video_player (also reachable as videoPlayer) are three
		 * different ids, so code that switches players must use the one its layout declares.
		 */
		public static final int inlinePlayer = R.id.inline_player;
		public static final int invite_friend_row = R.id.invite_friend_row;
		public static final int ivThumbnail = R.id.iv_thumbnail;
		public static final int launchButton = R.id.launch_button;
		public static final int layoutDone = R.id.layout_done;
		public static final int layoutLocal = R.id.layout_local;
		public static final int layoutPrivate = R.id.layout_private;
		public static final int layoutPublic = R.id.layout_public;
		public static final int layoutSina = R.id.layout_sina;
		public static final int leftButton = R.id.left_button;
		public static final int like_badge = R.id.like_badge;
		public static final int like_icon = R.id.like_icon;
		public static final int like_layout = R.id.like_layout;
		public static final int listPlatforms = R.id.list_platforms;
		public static final int loadingProgress = R.id.loading_progress;
		public static final int loadingText = R.id.loading_text;
		public static final int login_button = R.id.login_button;
		public static final int login_prompt = R.id.login_prompt;
		public static final int login_text = R.id.login_text;
		public static final int loginButton = R.id.login_button;
		public static final int loginHint = R.id.login_hint;
		public static final int logoImage = R.id.logo_image;
		public static final int mainLayout = R.id.main_layout;
		public static final int message_text = R.id.message_text;
		public static final int messageTab = R.id.message_tab;
		public static final int meTab = R.id.me_tab;
		public static final int option_row = R.id.option_row;
		public static final int option_text = R.id.option_text;
		public static final int platform_list = R.id.platform_list;
		public static final int platformIcon = R.id.platform_icon;
		public static final int play_button = R.id.play_button;
		/**
		 * play_button and playButton are one id. playPause is a separate view.
		 */
		public static final int playButton = R.id.play_button;
		public static final int playerContainer = R.id.player_container;
		public static final int playerControls = R.id.player_controls;
		public static final int playPause = R.id.play_pause;
		public static final int preview_layout = R.id.preview_layout;
		public static final int previewFrame = R.id.preview_frame;
		public static final int privacy_row = R.id.privacy_row;
		public static final int progress_bar = R.id.progress_bar;
		public static final int progress_text = R.id.progress_text;
		public static final int push_manage_row = R.id.push_manage_row;
		public static final int push_setting_row = R.id.push_setting_row;
		public static final int radioHot = R.id.radio_hot;
		public static final int radioNear = R.id.radio_near;
		public static final int radioSquare = R.id.radio_square;
		public static final int rbPrivate = R.id.rb_private;
		public static final int rbPublic = R.id.rb_public;
		/**
		 * relatedEmpty, relatedEmptyText and relatedList use their own ids (rlVideoNoRelated,
		 * tvVideoNoRelated, ptrRelatedVideoList). Because they are distinct from the comment ones,
		 * both panes can be looked up in one tree without one lookup finding the other's view.
		 */
		public static final int relatedEmpty = R.id.rlVideoNoRelated;
		public static final int relatedEmptyText = R.id.tvVideoNoRelated;
		public static final int relatedList = R.id.ptrRelatedVideoList;
		public static final int remaining_time_text = R.id.remaining_time_text;
		public static final int remainingTime = R.id.remaining_time_text;
		public static final int rightButton = R.id.right_button;
		public static final int rotate_layout = R.id.rotate_layout;
		public static final int scrollLayout = R.id.scroll_layout;
		public static final int seek_bar = R.id.seek_bar;
		/**
		 * seek_bar and seekBar are one id. thumbSeekBar is a different one.
		 */
		public static final int seekBar = R.id.seek_bar;
		public static final int settingsButton = R.id.settings_button;
		public static final int shareButton = R.id.share_button;
		public static final int shareCodeButton = R.id.share_code_button;
		public static final int shareIcon = R.id.share_icon;
		public static final int skipButton = R.id.skip_button;
		public static final int stateText = R.id.state_text;
		public static final int subtitle_text = R.id.subtitle_text;
		public static final int summary_text = R.id.summary_text;
		public static final int tabComments = R.id.tab_comments;
		public static final int tabIndicator = R.id.tab_indicator;
		public static final int tabInfo = R.id.tab_info;
		public static final int tabRelated = R.id.tab_related;
		public static final int thumbnail = R.id.thumbnail;
		public static final int thumbnailContainer = R.id.thumbnail_container;
		public static final int thumbSeekBar = R.id.thumb_seek_bar;
		public static final int timePlayed = R.id.time_played;
		public static final int timeRemaining = R.id.time_remaining;
		public static final int timeText = R.id.time_text;
		/**
		 * title, title_text and titleText are three names for title_text. headerTitle, bar_title,
		 * tvTitle, videoTitle and fullscreenTitle are each a separate id, so moving a screen to
		 * another title view means switching to one of those, not to another alias.
		 */
		public static final int title = R.id.title_text;
		public static final int title_text = R.id.title_text;
		public static final int titleBar = R.id.title_bar;
		public static final int titleLeft = R.id.title_left;
		public static final int titleRight = R.id.title_right;
		public static final int titleText = R.id.title_text;
		public static final int topBar = R.id.top_bar;
		public static final int turnsImage = R.id.turns_image;
		public static final int tvCover = R.id.tv_cover;
		public static final int tvLocation = R.id.tv_location;
		public static final int tvTitle = R.id.tv_title;
		public static final int tvVisibility = R.id.tv_visibility;
		public static final int tvWeiboBind = R.id.tv_weibo_bind;
		public static final int uploadProgress = R.id.upload_progress;
		public static final int uploadTime = R.id.upload_time_text;
		public static final int uploadTimeText = R.id.upload_time_text;
		public static final int user_layout = R.id.user_layout;
		public static final int version_text = R.id.version_text;
		public static final int video_player = R.id.video_player;
		public static final int videoPlayer = R.id.video_player;
		public static final int videoShotsContainer = R.id.video_shots_container;
		public static final int videoTitle = R.id.video_title;
		public static final int viewBlank = R.id.view_blank;
		public static final int viewCount = R.id.view_count_text;
		public static final int viewCountText = R.id.view_count_text;
		public static final int viewPager = R.id.view_pager;
		public static final int webView = R.id.webView;
		public static final int wordCount = R.id.word_count;
		public static final int youkuPlayerView = R.id.youku_video_player_view;
		public static final int zanButton = R.id.zan_button;
	}

	/**
	 * String resource ids, read with getString or passed wherever a string resource id is taken;
	 * the int is not the text itself. The tips string alone has four names (dialog_title,
	 * dialogTitle, tipTitle, titleTip), so editing it changes every screen that uses any of them.
	 */
	public static final class StringIds {
		public static final int app_name = R.string.app_name;
		public static final int appNotReady = R.string.app_not_ready;
		public static final int back = R.string.back;
		public static final int btnContinue = R.string.tocontinue;
		public static final int btnGotIt = R.string.got_it;
		public static final int btnLater = R.string.soft_update_later;
		/**
		 * btnNo and textCancel both point at cancel, and btnLater and later both point at
		 * soft_update_later, so each pair changes together.
		 */
		public static final int btnNo = R.string.cancel;
		public static final int check_update_failed = R.string.check_update_failed;
		public static final int config_page_name = R.string.title_activity_config;
		public static final int current_version_format = R.string.current_version_format;
		public static final int default_author = R.string.default_author;
		public static final int defaultTitle = R.string.default_title;
		public static final int defaultVideoTitle = R.string.default_video_title;
		public static final int dialog_title = R.string.tips;
		public static final int dialogTitle = R.string.tips;
		public static final int download = R.string.download;
		/**
		 * download_complete and update_service_done are one string. download_complete_ticker is a
		 * separate resource, so the two texts can differ.
		 */
		public static final int download_complete = R.string.update_service_download_finish;
		public static final int download_complete_ticker = R.string.update_service_download_finish_notify;
		public static final int download_failed = R.string.update_service_download_failed;
		public static final int downloading = R.string.downloading;
		public static final int empty_user_id = R.string.empty_user_id;
		public static final int exitHint = R.string.exit_hint;
		/**
		 * fileMissing and videoFileNotFound share video_not_found. videoMissing, near the end,
		 * points at a different string, video_isnot_exist, so editing one text leaves the other
		 * unchanged.
		 */
		public static final int fileMissing = R.string.video_not_found;
		public static final int gif_fps_3 = R.string.gif_fps_3;
		public static final int gif_fps_4 = R.string.gif_fps_4;
		public static final int gif_fps_5 = R.string.gif_fps_5;
		public static final int initFailed = R.string.init_failed;
		public static final int install = R.string.install;
		public static final int install_new_version = R.string.install_new_version;
		public static final int invalidAccount = R.string.invalid_account;
		public static final int later = R.string.soft_update_later;
		public static final int latest_version_already = R.string.latest_version_already;
		public static final int like = R.string.like;
		public static final int liked = R.string.liked;
		public static final int loading = R.string.loading;
		public static final int loadingRelatedVideos = R.string.video_play_load_related_video;
		/**
		 * locateFailed here and string.location_failed at the end are the same resource, reached
		 * through two classes.
		 */
		public static final int locateFailed = R.string.unable_to_get_loaction;
		public static final int login_required = R.string.login_required;
		public static final int msgEmptyContent = R.string.msg_empty_content;
		public static final int msgFileTooLarge = R.string.uploadMaxfileSize;
		public static final int msgMobileNetwork = R.string.msg_mobile_network;
		public static final int msgNotReady = R.string.msg_not_ready;
		public static final int msgProcessing = R.string.msg_processing;
		public static final int msgWeiboGuide = R.string.msg_weibo_guide;
		public static final int msgWeiboNotBound = R.string.msg_weibo_not_bound;
		public static final int new_version_prefix = R.string.new_version_prefix;
		/**
		 * noFreeSpace and storageFull are one string.
		 */
		public static final int noFreeSpace = R.string.no_free_space;
		public static final int noNetwork = R.string.share_info_unconnected;
		public static final int noRelatedVideos = R.string.video_play_no_related_video;
		public static final int notInitialized = R.string.not_initialized;
		public static final int notShared = R.string.share_info_not_share;
		public static final int notUploaded = R.string.not_uploaded;
		public static final int noVideo = R.string.no_video;
		public static final int preparing = R.string.video_share_preparing;
		public static final int published = R.string.share_info_can_share;
		public static final int publishedSimi = R.string.share_info_can_private_share;
		/**
		 * reviewing and shareStatusAtCheck are both share_info_auditing. shareStatusPulled,
		 * published and publishedSimi are three other share state strings, each its own resource.
		 */
		public static final int reviewing = R.string.share_info_auditing;
		public static final int shareStatusAtCheck = R.string.share_info_auditing;
		public static final int shareStatusPulled = R.string.share_info_audit_failed;
		public static final int storageFull = R.string.no_free_space;
		public static final int textBindWeibo = R.string.text_bind_weibo;
		public static final int textCancel = R.string.cancel;
		public static final int textUnbindWeibo = R.string.unbind;
		public static final int tipTitle = R.string.tips;
		public static final int titleShare = R.string.title_activity_video_share;
		public static final int titleTip = R.string.tips;
		public static final int titleWeiboGuide = R.string.title_weibo_guide;
		public static final int titleWeiboShare = R.string.title_weibo_share;
		public static final int update_downloaded = R.string.update_downloaded;
		public static final int update_downloading = R.string.update_downloading;
		public static final int update_service_done = R.string.update_service_download_finish;
		public static final int uploading = R.string.share_info_state_uploading;
		public static final int uploadOptionFirst = R.string.upload_option_first;
		public static final int uploadOptionSecond = R.string.upload_option_second;
		public static final int videoFileNotFound = R.string.video_not_found;
		public static final int videoMissing = R.string.video_isnot_exist;
	}

	/**
	 * Drawable ids, for an image or background resource setter or a Resources lookup. Each bottom
	 * bar tab (home, discover, dynamic, message, me) has a Normal and a Selected field, taken from
	 * its drawable's _n and _p files.
	 */
	public static final class DrawableIds {
		public static final int app_icon = R.drawable.ic_launcher;
		/**
		 * backButton is public_title_bar_back, a different drawable from backIcon and ic_back,
		 * which are both ic_back.
		 */
		public static final int backButton = R.drawable.public_title_bar_back;
		public static final int backIcon = R.drawable.ic_back;
		public static final int btn_play = R.drawable.btn_play;
		/**
		 * default_thumbnail and defaultThumbnail are one drawable. defaultAvatar and defaultHead
		 * are another pair for one drawable.
		 */
		public static final int default_thumbnail = R.drawable.default_thumbnail;
		public static final int defaultAvatar = R.drawable.default_avatar;
		public static final int defaultHead = R.drawable.default_avatar;
		public static final int defaultThumbnail = R.drawable.default_thumbnail;
		public static final int discoverNormal = R.drawable.bottom_bar_discover_n;
		public static final int discoverSelected = R.drawable.bottom_bar_discover_p;
		public static final int dynamicNormal = R.drawable.bottom_bar_dynamic_n;
		public static final int dynamicSelected = R.drawable.bottom_bar_dynamic_p;
		public static final int exitFullscreenIcon = R.drawable.video_detail_player_zoom_small;
		public static final int fullscreenIcon = R.drawable.video_detail_player_zoom_big;
		public static final int homeNormal = R.drawable.bottom_bar_homt_n;
		public static final int homeSelected = R.drawable.bottom_bar_homt_p;
		public static final int ic_back = R.drawable.ic_back;
		/**
		 * iconPause and iconPlay (ic_pause, ic_play) are separate from pauseIcon and playIcon
		 * (video_detail_player_pause, video_detail_player_start) and from btn_play. Each of these
		 * is its own file.
		 */
		public static final int iconPause = R.drawable.ic_pause;
		public static final int iconPlay = R.drawable.ic_play;
		public static final int iconSexFemale = R.drawable.my_video_userinfo_sex_female;
		public static final int iconSexMale = R.drawable.my_video_userinfo_sex_male;
		public static final int leftBubble = R.drawable.chatfrom_bg;
		public static final int likeBackground = R.drawable.like_background;
		public static final int likedBackground = R.drawable.liked_background;
		public static final int loadingIndicator = R.drawable.loading;
		public static final int meNormal = R.drawable.bottom_bar_me_n;
		public static final int meSelected = R.drawable.bottom_bar_me_p;
		public static final int messageNormal = R.drawable.bottom_bar_message_n;
		public static final int messageSelected = R.drawable.bottom_bar_message_p;
		public static final int pauseIcon = R.drawable.video_detail_player_pause;
		public static final int platform_alioss = R.drawable.alioss_icon;
		public static final int platform_iqiyi = R.drawable.iqiyi_icon;
		public static final int platform_youku = R.drawable.youku_icon;
		public static final int platformDefault = R.drawable.platform_default;
		public static final int platformSimi = R.drawable.platform_simi;
		public static final int playIcon = R.drawable.video_detail_player_start;
		public static final int rightBubble = R.drawable.chatto_bg;
		public static final int tabIndicator = R.drawable.tabpager_indicator_selected;
		public static final int zanOff = R.drawable.video_play_zan_n;
		public static final int zanOn = R.drawable.video_play_zan_ed;
	}

	/**
	 * Colour resource ids, not colour values. A colour setter needs the value read through
	 * Resources.getColor or a compatibility helper first, because an id passed to it directly is
	 * taken as an ARGB number.
	 */
	public static final class ColorIds {
		public static final int buttonShadow = R.color.button_shadow;
		public static final int colorSelected = R.color.tab_text_selected;
		public static final int colorUnselected = R.color.tab_text_unselected;
		public static final int emptyShadow = R.color.empty_shadow;
		public static final int login_name = R.color.login_name;
		public static final int playerBackground = R.color.player_background;
		public static final int titleRightText = R.color.title_right_text;
	}

	/**
	 * Animation resource ids. fade_in has four names (fade_in, fadeIn, logoEnter, showAnim) and
	 * fade_out has four (fade_out, fadeOut, hideAnim, logoExit), so changing either file changes
	 * every transition that uses any of its names.
	 */
	public static final class AnimIds {
		public static final int enterAnim = R.anim.activity_enter;
		public static final int exitAnim = R.anim.activity_exit;
		public static final int fade_in = R.anim.fade_in;
		public static final int fade_out = R.anim.fade_out;
		public static final int fadeIn = R.anim.fade_in;
		public static final int fadeOut = R.anim.fade_out;
		public static final int feedback_enter = R.anim.umeng_fb_slide_in_from_right;
		public static final int feedback_exit = R.anim.umeng_fb_slide_out_from_left;
		/**
		 * finishEnter and finishExit are activity_in_from_left and activity_out_to_right, the
		 * reverse pair to page_enter and page_exit. enterAnim and exitAnim are different files,
		 * activity_enter and activity_exit.
		 */
		public static final int finishEnter = R.anim.activity_in_from_left;
		public static final int finishExit = R.anim.activity_out_to_right;
		public static final int hideAnim = R.anim.fade_out;
		public static final int logoEnter = R.anim.fade_in;
		public static final int logoExit = R.anim.fade_out;
		public static final int page_enter = R.anim.activity_in_from_right;
		public static final int page_exit = R.anim.activity_out_to_left;
		public static final int showAnim = R.anim.fade_in;
		public static final int spin = R.anim.rotate_center;
	}

	/**
	 * Dimension resource ids. getDimension or getDimensionPixelSize turns one into a size for the
	 * current screen density; the id alone is not a size.
	 */
	public static final class DimenIds {
		public static final int paddingBottom = R.dimen.padding_bottom;
		public static final int paddingSide = R.dimen.padding_side;
		public static final int paddingTop = R.dimen.padding_top;
	}

	/**
	 * An integer resource id. The number it names is read with Resources.getInteger, not taken
	 * from this field.
	 */
	public static final class IntegerIds {
		public static final int badgeTextSize = R.integer.badge_text_size;
	}

	/**
	 * Two more layout ids in a class named like R.layout, so references such as
	 * ResIds.layout.kx_fragment_circle_hz read like R ones. They sit apart from LayoutIds, so a
	 * search for a layout should cover both classes. The field names differ from their files,
	 * menu_find_near_layout and menu_find_squaree_layout.
	 */
	public static final class layout {
		public static final int kx_fragment_circle_hz = R.layout.menu_find_near_layout;
		public static final int kx_fragment_square = R.layout.menu_find_squaree_layout;
	}

	/**
	 * View ids kept under their exact R names in a class named like R.id. Like ViewIds, they
	 * resolve only in a tree inflated from a layout that declares them.
	 */
	public static final class id {
		public static final int circle_hz_swipe_webview = R.id.circle_hz_swipe_webview;
		public static final int diunan_progress_a = R.id.diunan_progress_a;
		public static final int square_container = R.id.square_container;
		public static final int square_sweb = R.id.square_sweb;
	}

	/**
	 * The one string here is the same resource as StringIds.locateFailed, so either name gives the
	 * same text.
	 */
	public static final class string {
		public static final int location_failed = R.string.unable_to_get_loaction;
	}
}
