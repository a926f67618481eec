/*
 * Shows an ordered list of videos and images as a draggable thumbnail grid and previews the
 * selected item in an EnhancePlaybackView. From the preview the user can delete, copy, split,
 * crop, change speed, rotate, mirror, set image duration or edit an extended picture. Two
 * collections are kept in step: the adapter's MediaObject list, which defines the order, and
 * videoObList, which holds one VideoOb per media and is matched by media id through findVideoOb.
 * Changing the selection goes through scrollToItem and then refreshSelection, which reloads the
 * player; playbackListener.onStart then sets the range bar and progress view from the item's
 * VideoOb. Screens started for a result hand back an edited object that replaces the entry at
 * selectedIndex in both collections, and while modeController.isLoading() is true, player
 * callbacks drive the split panel instead.
 */
package com.rd.xpkuisdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.ianalysis.AnalysisProxy;
import com.rd.lib.storage.AppInfo;
import com.rd.lib.ui.ExtButton;
import com.rd.kx.ui.PreviewFrameLayout;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpkuisdk.adapter.ThumbnailGridAdapter;
import com.rd.xpkuisdk.model.ExtPicInfo;
import com.rd.xpkuisdk.model.VideoOb;
import com.rd.xpkuisdk.ui.DraggableGridView;
import com.rd.xpkuisdk.ui.DraggedTrashLayout;
import com.rd.xpkuisdk.ui.DraggedView;
import com.rd.xpkuisdk.ui.ExtListItemView;
import com.rd.xpkuisdk.ui.PopupHelper;
import com.rd.xpkuisdk.ui.PriviewLayout;
import com.rd.xpkuisdk.ui.PriviewLinearLayout;
import com.rd.xpkuisdk.ui.ProgressDialog;
import com.rd.xpkuisdk.ui.ProgressView;
import com.rd.xpkuisdk.ui.extrangseekbar.ExtRangeSeekbarView;
import com.rd.xpkuisdk.ui.extrangseekbar.RangSeekBarBase;
import com.rd.xpkuisdk.util.DialogUtil;
import com.rd.xpkuisdk.util.EditorState;
import com.rd.xpkuisdk.util.TimeFormat;
import com.rd.xpkuisdk.util.TipHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * 视频编辑预览界面
 */
@SuppressLint("HandlerLeak")
public class EditPreviewActivity extends BaseActivity {

    /**
     * Hidden by updatePreviewRatio once the player reports the video size.
     */
    private View coverView;
    /**
     * True while split clips are loaded into the player (set in onSeekWithClips, cleared on
     * confirm, cancel or back); onProgress uses it to choose between the raw position and a
     * range-offset position for the range bar.
     */
    private boolean isTrimming = false;

    private TextView titleTextView;
    private PreviewFrameLayout ratioFrameLayout;
    private ExtButton modeButton;
    private DraggableGridView thumbnailGrid;

    /**
     * Counts presses of the clip button since the last reset: the first press arms and highlights,
     * the second deletes the selected item; resetOptionState sets it back to 0.
     */
    private int optionClickCount;
    /**
     * Thumbnail view highlighted by the first clip-button press; resetOptionState deselects it and
     * drops the reference.
     */
    private ExtListItemView selectedItemView;
    /**
     * Index into mediaList of the item being previewed and edited; every option button and every
     * activity result acts on this position, so it must be valid whenever the adapter list is
     * non-empty.
     */
    private int selectedIndex;
    /**
     * Adapter whose getMediaObjects() list is edited in place throughout this class; changes are
     * only shown after refresh() or scrollToItem rebinds the grid.
     */
    ThumbnailGridAdapter mediaList;

    private LinearLayout optionsLayout;
    private ExtButton splitButton;
    private ExtButton cropButton;
    private ExtButton speedButton;
    private ExtButton durationButton;
    private ExtButton extPicButton;
    private ExtButton rotateButton;
    private ExtButton mirrorButton;
    private ExtButton backButton;
    private ExtButton doneButton;
    private PriviewLinearLayout previewBottomLayout;
    private PriviewLayout previewLayout;
    private DraggedTrashLayout trashLayout;
    private DraggedView draggedView;
    /**
     * Split editor built in onCreate with splitListener; its isLoading() state decides whether
     * playback callbacks and icons go to the split panel or to the normal preview.
     */
    private TimelineEditorPanel modeController;

    private View splitPanel;

    /**
     * Play icon of the split panel; the play helpers update it only while
     * modeController.isLoading() is true.
     */
    private ImageView secondPlayImageView;

    private PreviewFrameLayout previewFrameLayout;

    private ImageView playImageView;

    private TextView timeTextView;

    private ProgressView progressView;

    private View controlsView;
    private EnhancePlaybackView playbackView;

    /**
     * Media currently loaded into playbackView in normal preview; onStart and onRangeReleased
     * re-read it from the adapter.
     */
    private MediaObject currentMedia;
    /**
     * Shows the selected item's range in VideoOb range units; its progress is rangeStart plus the
     * player position, and its thumbs are handled by rangeSeekListener.
     */
    private ExtRangeSeekbarView rangeSeekBar;
    /**
     * Read from the launching intent and deleted from disk in onDestroy when not empty.
     */
    private String recordedVideoPath = null;
    private ProgressDialog loadingDialog;

    /**
     * Request codes matched in onActivityResult; the extended-picture screen uses the literal 12
     * instead of a named code.
     */
    private final int cropRequestCode = 0x0006;
    private final int speedRequestCode = 0x0007;
    private final int editRequestCode = 0x0008;
    private final int selectMediaRequestCode = 0x000a;
    private final int durationRequestCode = 0x000b;
    /**
     * Player position saved in onPause; onResume restores it only when it is greater than 0 and
     * then sets it back to -1, so -1 means nothing saved.
     */
    private int savedPosition;

    private final int videoEditRequestCode = 0x0010;
    /**
     * One VideoOb per MediaObject in mediaList, looked up by media id; its order is not the
     * display order, so copies are simply appended.
     */
    private ArrayList<VideoOb> videoObList = null;
    /**
     * When true, back finishes the activity without the confirmation dialog; set by onNewIntent
     * and by a successful return from the video edit screen.
     */
    private boolean exitConfirmed = false;

    /**
     * Offset the split panel wants after it reloads clips; applied once in
     * playbackListener.onStart and then reset to -1.
     */
    private int pendingSeekPosition = -1;

    /**
     * Adapter点击事件
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Clicks less than 1000 ms after the last accepted one are ignored; with an accepted click
        // at 5000 ms, a click at 5600 is dropped and one at 6000 is accepted.
        private long lastClickTime;

        @Override
        public final void onItemClick(final AdapterView<?> parent, final View view, final int position, long arg3) {
            if (SystemClock.uptimeMillis() - lastClickTime >= 1000) {
                lastClickTime = SystemClock.uptimeMillis();
                selectedIndex = position;
                mediaList.selectPosition(selectedIndex);
                // Reloads the player with the newly selected item before any tip is shown.
                refreshSelection();
                //第一次添加视频片段时提示
                if (thumbnailGrid.getChildCount() > 1) {
                    if (EditorState.isInsertTipPending()) {
                        if (position == 0) {
                            PopupHelper.show(view, true, true, view.getWidth() / 2, true, 0, new PopupHelper.OnPopupClickListener() {
                                @Override
                                public void onClick() {
                                    EditorState.markInsertTipShown();
                                }
                            }, R.string.editor_popup_insert_tip, 0);

                        } else {
                            PopupHelper.showAt(view, view.getWidth() / 2, view.getWidth() / 2, new PopupHelper.OnPopupClickListener() {
                                @Override
                                public void onClick() {
                                    EditorState.markInsertTipShown();
                                }
                            }, R.string.editor_popup_insert_tip);
                        }
                    }
                }
                // Any accepted item click cancels an armed clip-button delete.
                resetOptionState();
            }
        }
    };

    private ProgressView.ProgressListener progressListener = new ProgressView.ProgressListener() {
        // Remembers whether the player was running when the drag began, so onDragEnd resumes only
        // in that case.
        boolean wasPlaying = false;

        @Override
        public void onDragStart() {
            wasPlaying = playbackView.isPlaying();
            if (wasPlaying) {
                pausePlayback();
            }
        }

        @Override
        public void onProgress(int progress) {
            // The progress view works in positions relative to the trimmed start, so the range bar
            // gets rangeStart plus progress; with rangeStart 2000 and progress 500 the bar shows
            // 2500.
            playbackView.seekTo(progress);
            MediaObject object = mediaList.getMediaObject(selectedIndex);

            if (object != null && object instanceof VideoObject) {
                VideoOb videoOb = findVideoOb((VideoObject) object);
                if (videoOb != null) {
                    int trim_start = videoOb.rangeStart;
                    rangeSeekBar.setProgress(trim_start + progress);
                }
            }
        }

        @Override
        public void onDragEnd() {
            if (wasPlaying) {
                startPlayback();
            }
        }

        @Override
        public void onClick() {
            // A tap on the progress view toggles play and pause through clickView.
            clickView(null);
        }
    };

    /**
     * Replaces the first videoObList entry whose media id equals vob's media id with newVob; the
     * list is unchanged when no entry matches, and vob must not be null.
     */
    private void replaceVideoOb(VideoOb vob, VideoOb newVob) {
        final int count = videoObList.size();
        for (int i = 0; i < count; i++) {
            if (videoObList.get(i).media.getId() == vob.media.getId()) {
                videoObList.set(i, newVob);
                break;
            }
        }

    }

    /**
     * Loads the selected media into the player and shows the option buttons for its kind: videos
     * get split, crop, speed, mirror and rotate; track-1 images get only the extended-picture
     * button in a centred bar; other images get crop, duration, mirror and rotate.
     */
    private void refreshSelection() {

        currentMedia = mediaList.getMediaObject(selectedIndex);
        playbackView.stop();
        playbackView.clear();
        playbackView.addMedia(currentMedia);
        if (currentMedia instanceof VideoObject) {
            splitButton.setVisibility(View.VISIBLE);
            cropButton.setVisibility(View.VISIBLE);
            speedButton.setVisibility(View.VISIBLE);
            durationButton.setVisibility(View.GONE);
            extPicButton.setVisibility(View.GONE);
            mirrorButton.setVisibility(View.VISIBLE);
            rotateButton.setVisibility(View.VISIBLE);
            startPlayback();
            // Full-width, left-aligned option bar for videos; the image branches set their own
            // layout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT;
            optionsLayout.setLayoutParams(params);
        } else {
            startPlayback();
            splitButton.setVisibility(View.GONE);
            speedButton.setVisibility(View.GONE);

            // The result is read without a null check, so every image in mediaList needs a
            // matching VideoOb before it is selected.
            VideoOb videoOb = findVideoOb(currentMedia);
            if (videoOb.trackIndex == 1) {
                extPicButton.setVisibility(View.VISIBLE);
                cropButton.setVisibility(View.GONE);
                durationButton.setVisibility(View.GONE);
                mirrorButton.setVisibility(View.GONE);
                rotateButton.setVisibility(View.GONE);

                // Centred bar width is 45 dp plus three clip-button widths, and the rest of the
                // screen is split evenly as margins; at density 2, a button width of 150 and a
                // 1080-px screen this gives 540 px wide with 270 px on each side.
                int graywidth = (int) (45 * AppInfo.getDensity() + modeButton.getWidth() * 3);
                int screenWidth = AppInfo.getDisplayMetrics().widthPixels;
                int margins = (screenWidth - graywidth) / 2;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(graywidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(margins, 0, margins, 0);
                optionsLayout.setLayoutParams(params);
            } else {
                extPicButton.setVisibility(View.GONE);
                cropButton.setVisibility(View.VISIBLE);
                durationButton.setVisibility(View.VISIBLE);
                mirrorButton.setVisibility(View.VISIBLE);
                rotateButton.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.LEFT;
                optionsLayout.setLayoutParams(params);
            }
        }
    }

    //编辑操作事件
    public void onPreviewOptionClick(View v) {

        // Dispatches option-button clicks by view id. A negative selectedIndex ignores the click,
        // and playback is stopped before any action runs.
        int id = v.getId();
        if (selectedIndex < 0) {
            return;
        }
        stopPlayback();
        // The clip button is two-step: the first press arms it, the second press deletes the
        // selected item.
        if (id == R.id.dialog_edit_priview_clip) {
            //点选微剪辑按钮
            optionClickCount++;
            // First press: tints the clip button and highlights the selected thumbnail. Clicking
            // the tip popup marks it shown and calls this method again, which counts as the second
            // press and deletes.
            if (optionClickCount == 1) {
                int itemCount = thumbnailGrid.getChildCount();
                if (itemCount > 0 && selectedIndex < itemCount) {
                    modeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_redrock_editor_small_red, 0, 0);
                    modeButton.setTextColor(getResources().getColor(R.color.editor_small_edit2));
                    View view = thumbnailGrid.getChildAt(selectedIndex);
                    selectedItemView = (ExtListItemView) view.findViewById(R.id.thumbnail_view);
                    if (null != selectedItemView) {
                        selectedItemView.select();
                    }
                    //第一次添加视频片段时提示
                    if (EditorState.isClipTipPending()) {
                        PopupHelper.show(modeButton, false, false, modeButton.getWidth() / 2, false, 0, new PopupHelper.OnPopupClickListener() {
                            @Override
                            public void onClick() {
                                EditorState.markClipTipShown();
                                onPreviewOptionClick(modeButton);
                            }
                        }, R.string.editor_popup_small_tip, 0);
                    }
                }
            } else {
                //禁止剪辑最终片段
                if (mediaList.getCount() == 1) {
                    int strid = R.string.cannotclip;
                    MediaObject _obj = mediaList.getMediaObject(selectedIndex);
                    if (_obj instanceof VideoObject) {
                        strid = R.string.cannotclipvideo;
                    }
                    DialogUtil.showToast(this, null, getString(strid), 0);
                } else {
                    deleteSelected();
                }

                // After the second press the armed state is cleared whether or not anything was
                // deleted.
                resetOptionState();
            }
            return;
        }
        // Every other option button cancels an armed delete before it acts.
        resetOptionState();
        MediaObject _obj = mediaList.getMediaObject(selectedIndex);
        if (id == R.id.dialog_edit_priview_split) {
            //点选拆分（分割）按钮
            if (EditorState.isSplitTipPending()) {
                final View popupView = findViewById(R.id.dialog_edit_priview_split);
                    popupView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PopupHelper.show(popupView, false, true, popupView.getWidth() / 2, true, 0, new PopupHelper.OnPopupClickListener() {
                                @Override
                                public void onClick() {
                                    EditorState.markSplitTipShown();
                                }
                            }, R.string.editor_popup_split_tip, 0);
                        }
                    }, 300);
            } else {
                AnalysisProxy.onEvent(EditPreviewActivity.this, "enterComminute","分割");
                // Progress dragging stays off while the split panel is active; onConfirm and
                // onBackPressed turn it back on.
                progressView.setDragEnabled(false);
                if (_obj instanceof VideoObject) {
                    VideoObject video = (VideoObject) mediaList.getMediaObject(selectedIndex);
                    VideoOb item = findVideoOb(video);
                    // The panel gets a new VideoOb built from the selected one, and the two
                    // collections change only when onConfirm receives the resulting clips.
                    final VideoOb track = new VideoOb(item);
                    modeController.showVideo(track);
                    // Hides the normal preview controls and the title-bar buttons so that only the
                    // split panel takes input.
                    playImageView.setVisibility(View.INVISIBLE);
                    secondPlayImageView.setImageResource(R.drawable.ic_redrock_editor_edit_video_start);
                    progressView.setVisibility(View.INVISIBLE);
                    controlsView.setVisibility(View.INVISIBLE);
                    splitPanel.setVisibility(View.VISIBLE);
                    titleTextView.setText(R.string.dialog_title_mulit_split);
                    backButton.setVisibility(View.INVISIBLE);
                    doneButton.setVisibility(View.INVISIBLE);
                }
            }
            return;
        } else if (id == R.id.dialog_edit_priview_crop) {
            //点选剪裁（裁剪）按钮
            AnalysisProxy.onEvent(EditPreviewActivity.this, "enterCrop","裁切");
            Intent intent = new Intent();
            // Both branches open CropVideoActivity with the media under the same key; the edited
            // media comes back under cropRequestCode.
            if (_obj instanceof VideoObject) {
                VideoObject video = (VideoObject) _obj;
                intent.setClass(this, CropVideoActivity.class);
                intent.putExtra("video_info_key", video);
            } else {
                intent.setClass(this, CropVideoActivity.class);
                intent.putExtra("video_info_key", _obj);
            }
            startActivityForResult(intent, cropRequestCode);
            overridePendingTransition(0, 0);
            return;
        } else if (id == R.id.dialog_edit_priview_speed) {
            //变速
            VideoOb videoOb = findVideoOb(_obj);
            // Speed change is offered only for a video that has a VideoOb; anything else gets a
            // toast.
            if (null != videoOb && videoOb.media instanceof VideoObject) {
                AnalysisProxy.onEvent(EditPreviewActivity.this, "enterChangeSpeed", "变速");
                Intent intent1 = new Intent(this, SpeedPreviewActivity.class);
                intent1.putExtra("video_info_key", videoOb);
                startActivityForResult(intent1, speedRequestCode);
            } else {
                DialogUtil.showToast(this, "", getString(R.string.speed_dialog_sp_notify), 0);
            }

        } else if (id == R.id.dialog_edit_priview_copy) {
            //点选复制按钮
            AnalysisProxy.onEvent(EditPreviewActivity.this, "enterReproduce", "复制");
            // Builds a new order: the items before the selection, then the copy, then the selected
            // item and the rest. From [A,B,C] with selectedIndex 1 this gives [A,B',B,C], and the
            // copy stays selected.
            MediaObject _copy = mediaList.getMediaObject(selectedIndex).copy();

            ArrayList<MediaObject> medias = mediaList.getMediaObjects();
            ArrayList<MediaObject> copyedList = new ArrayList<MediaObject>();
            for (int i = 0; i < selectedIndex; i++) {
                copyedList.add(medias.get(i));
            }
            VideoOb curvob = findVideoOb(medias.get(selectedIndex));
            // The copy's VideoOb takes the original's range values and is appended, since lookup
            // is by media id rather than by position.
            VideoOb vob = new VideoOb(curvob);
            vob.media = _copy;
            videoObList.add(vob);
            copyedList.add(_copy);
            for (int i = selectedIndex; i < medias.size(); i++) {
                copyedList.add(medias.get(i));
            }
            // medias is the adapter's own list, so it is rewritten in place and then refreshed.
            medias.clear();
            medias.addAll(copyedList);
            copyedList.clear();
            mediaList.refresh();
            scrollToItem(selectedIndex);
        } else if (id == R.id.dialog_edit_priview_rotation) {
            //旋转按钮

            AnalysisProxy.onEvent(EditPreviewActivity.this, "enterRotation","旋转");

            // Rotation adds 90 to the current value without wrapping, clears any pending rotation
            // on a video and clears both crop rectangle sets, then reloads the player so the new
            // rotation is shown.
            ImageObject _pic = (ImageObject) mediaList.getMediaObject(selectedIndex);
            if (_pic != null) {
                if (_pic instanceof VideoObject && ((VideoObject) _pic).getPendingRotation() != 0) {
                    ((VideoObject) _pic).clearPendingRotation();
                }
                int rotate = _pic.getRotation();
                _pic.setRectsWithSize(null, null, 0, 0);
                _pic.setCropRects(null, null);
                stopPlayback();
                _pic.setRotation(rotate + 90);
                playbackView.clear();
                playbackView.addMedia(_pic);
                startPlayback();
            }
        } else if (id == R.id.dialog_edit_priview_mirror) {
            AnalysisProxy.onEvent(EditPreviewActivity.this, "enterMirror","镜像");

            if (mediaList.getCount() > 0) {
                ImageObject _pic = (ImageObject) mediaList.getMediaObject(selectedIndex);
                // Mirror toggles the flip type between 0 and 1; any other value is left as it is,
                // but the player is still reloaded.
                if (0 == _pic.getFlipType()) {
                    _pic.setFlipType(1);

                } else if (1 == _pic.getFlipType()) {
                    _pic.setFlipType(0);
                }
                stopPlayback();
                playbackView.clear();
                playbackView.addMedia(_pic);
                startPlayback();
            }
        } else if (id == R.id.dialog_edit_priview_duration) {
            //设置图片时长

            AnalysisProxy.onEvent(EditPreviewActivity.this, "enterDuration","图片时长");

            MediaObject media = mediaList.getMediaObject(selectedIndex);

            // Duration is only set for images; ImageDurationActivity returns an edited VideoOb
            // under durationRequestCode.
            if (media instanceof ImageObject) {
                Intent intent = new Intent(this, ImageDurationActivity.class);
                VideoOb videoOb = findVideoOb(media);
                intent.putExtra("video_info_key", videoOb);
                startActivityForResult(intent, durationRequestCode);
            }
        } else if (id == R.id.dialog_edit_priview_extpic) {
            //额外图片

            VideoOb vob = findVideoOb(currentMedia);

            Intent intent = new Intent(this, ExtPhotoActivity.class);
            intent.putExtra("extra_ext_pic_info", vob.getExtPicInfo());
            intent.putExtra("extra_media_objects_ext_isedit", true);
            startActivityForResult(intent, 12);

        }
    }

    /**
     * 重置按钮显示
     */
    final void resetOptionState() {

        // Returns at once when nothing is armed; otherwise clears the press count, restores the
        // clip button's icon and text colour, and removes the thumbnail highlight.
        if (0 == optionClickCount)
            return;
        optionClickCount = 0;
        modeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_redrock_editor_small_white, 0, 0);
        modeButton.setTextColor(getResources().getColor(R.drawable.font_color_dd));
        if (null != selectedItemView) {
            selectedItemView.deselect();
            selectedItemView = null;
        }
    }

    /**
     * Removes the selected item from both collections, clamps selectedIndex to the new last index
     * and rebinds. Deleting index 2 of 3 leaves 2 items and selects index 1. Callers refuse to
     * delete the last item.
     */
    private void deleteSelected() {
        AnalysisProxy.onEvent(EditPreviewActivity.this, "enterDeleted","删除");

        stopPlayback();
        MediaObject mediaObject = mediaList.getMediaObject(selectedIndex);
        VideoOb videoOb = findVideoOb(mediaObject);
        videoObList.remove(videoOb);

        mediaList.removeItem(mediaObject);
        int count = mediaList.getCount();
        if (selectedIndex >= count) {
            selectedIndex = count - 1;
        }
        scrollToItem(selectedIndex);
    }

    private DraggedView.DragStateListener dragListener = new DraggedView.DragStateListener() {
        @Override
        public void onDrop() {
            // Acts only when a grid drag started with a snapshot; it hides the trash area,
            // restores scrolling and ends the grid drag.
            if (dragSourceIndex != -1) {
                if (trashLayout.getVisibility() == View.VISIBLE) {
                    trashLayout.setVisibility(View.GONE);
                }
                previewLayout.setDragMode(false);
                previewBottomLayout.setScrollEnabled(true);
                selectedIndex = dragSourceIndex;
                thumbnailGrid.endDrag();
                // Clearing the index and deleting are posted so they run after endDrag; the
                // dragged item is deleted only when more than one item remains.
                previewLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        dragSourceIndex = -1;
                        if (mediaList.getCount() > 1) {
                            deleteSelected();
                        }
                    }
                });
            }

        }

        @Override
        public void onDragCancel() {
            // Restores the layout at once but cancels the grid drag 300 ms later.
            dragSourceIndex = -1;
            if (trashLayout.getVisibility() == View.VISIBLE) {
                trashLayout.setVisibility(View.GONE);
            }
            previewLayout.setDragMode(false);
            previewBottomLayout.setScrollEnabled(true);
            previewLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    thumbnailGrid.cancelDrag();
                }
            }, 300);
        }
    };

    /**
     * Grid index of the item being dragged, or -1 when no drag is active; onDrop does nothing
     * while it is -1.
     */
    private int dragSourceIndex = -1;
    private DraggableGridView.DragListener gridDragListener = new DraggableGridView.DragListener() {
        @Override
        public final void onItemDragStart(int index, final View view) {
            // Listeners from any previous drag are detached first and are attached again only when
            // a snapshot bitmap is made.
            draggedView.setDragStateListener(null);
            draggedView.setDragMoveListener(null);

            if (null != playbackView && playbackView.isPlaying()) {
                playbackView.pause();
            }
            final ExtListItemView imageView = (ExtListItemView) view.findViewById(R.id.thumbnail_view);

            if (null != imageView) {
                dragSourceIndex = index;
                Bitmap source = imageView.getSnapshot();

                // The snapshot is scaled into a bitmap 16 px wider and 9 px taller than the
                // thumbnail; when the snapshot is missing or recycled no floating view appears,
                // but scrolling is still disabled and drag mode is still switched on.
                Bitmap fakeBitmap = null;
                int width = imageView.getWidth() + 16;
                int height = imageView.getHeight() + 9;
                if (null != source && !source.isRecycled()) {
                    fakeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(fakeBitmap);
                    canvas.drawBitmap(source, null, new Rect(0, 0, width, height), new Paint());
                    canvas.save();
                }
                previewBottomLayout.setScrollEnabled(false);
                previewLayout.setDragMode(true);

                final Bitmap bitmap = fakeBitmap;
                if (null != bitmap) {
                    draggedView.setDragStateListener(dragListener);
                    trashLayout.setVisibility(View.VISIBLE);

                    int[] parent_location = new int[2];
                    final int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    View playview = previewLayout.findViewById(R.id.video_container);
                    playview.getLocationOnScreen(parent_location);
                    // top is the dragged item's screen y relative to the video container, and the
                    // floating bitmap is placed there 50 ms later with an offset of half the
                    // container height.
                    final int top = location[1] - parent_location[1];
                    final int halfHeight = playview.getHeight() / 2;
                    final Bitmap bmp = bitmap;
                    draggedView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            draggedView.setOffsetY(halfHeight);
                            draggedView.showBitmap(bmp, location[0], top, location[0] + bmp.getWidth(), top + bmp.getHeight());
                        }
                    }, 50);

                    draggedView.setDragMoveListener(new DraggedView.DragMoveListener() {
                        @Override
                        public void onDragMove(int x, int y) {
                            // Moves are ignored when y minus half the container height is 0 or
                            // less, or when y is at or below the item's bottom; with halfHeight
                            // 300, top 800 and item height 200, y 900 is forwarded as y 100.
                            final int dragcenter = y - halfHeight;
                            if (dragcenter <= 0) {
                                return;
                            }
                            if (y >= top + view.getHeight()) {
                                return;
                            }
                            thumbnailGrid.updateDrag(x, y - top);
                        }
                    });
                }
            }
        }

        @Override
        public final void onItemDragEnd() {
            // Clears the floating bitmap when the grid drag ends.
            draggedView.reset();
        }
    };

    /**
     * 分割面板回调
     */
    private TimelineEditorPanel.TimelineCallback splitListener = new TimelineEditorPanel.TimelineCallback() {
        // Bridges split-panel events to the player; every seek ignores negative offsets.
        @Override
        public final void onPreviewSeek(int offset) {
            if (offset >= 0) {
                playbackView.seekTo(offset);
            }
        }

        @Override
        public final void onSeek(int offset) {
            // Unlike onPreviewSeek, this first pauses through pausePlayback so the icons show the
            // paused state.
            pausePlayback();
            if (offset >= 0) {
                playbackView.seekTo(offset);
            }
        }

        @Override
        public final void onScrollPosition(int offset) {

            // Pauses the player directly, without the icon changes that pausePlayback makes.
            if (playbackView.isPlaying()) {
                playbackView.pause();
            }
            if (offset >= 0) {
                playbackView.seekTo(offset);
            }
        }

        @Override
        public final void onPause() {
            pausePlayback();
        }

        @Override
        public final void onSeekWithClips(ArrayList<VideoObject> clips, int offsetMs) {
            // Reloads the player with all clips in order and stores the requested offset for
            // playbackListener.onStart to apply; panel scrolling stays off until that start.
            pendingSeekPosition = offsetMs;
            stopPlayback();
            isTrimming = true;
            playbackView.clear();
            modeController.setScrollEnabled(false);
            for (int i = 0; i < clips.size(); i++) {
                playbackView.addMedia(clips.get(i));
            }
            startPlayback();
        }

        @Override
        public final void onConfirm(ArrayList<VideoObject> clips) {
            // Restores the normal preview UI, then removes the selected media from the adapter
            // list. A non-video or a video without a VideoOb only triggers a rebind; otherwise its
            // VideoOb is dropped as well.
            progressView.setDragEnabled(true);
            stopPlayback();
            playImageView.setVisibility(View.VISIBLE);
            controlsView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.VISIBLE);
            splitPanel.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            titleTextView.setText(R.string.dialog_title_preview);
            doneButton.setVisibility(View.VISIBLE);

            MediaObject mediaObject = mediaList.getMediaObjects().remove(selectedIndex);

            if (mediaObject == null || (!(mediaObject instanceof VideoObject))) {
                isTrimming = false;
                scrollToItem(selectedIndex);
                return;
            }

            VideoOb videoOb = findVideoOb(((VideoObject) mediaObject));
            int trackIndex = 0;
            if (videoOb == null) {
                isTrimming = false;
                scrollToItem(selectedIndex);
                return;
            }
            trackIndex = videoOb.trackIndex;
            videoObList.remove(videoOb);

            // The clips take the removed item's place, in order. Each gets a new VideoOb built from
            // its own start, end and duration, and keeps the track index and extended picture info
            // of the item it replaces.
            for (int i = 0; i < clips.size(); i++) {
                // From [A,B,C] with B at index 1 split into B1 and B2, the list becomes
                // [A,B1,B2,C] and the selection stays on B1.
                VideoObject videoObject = clips.get(i);
                mediaList.getMediaObjects().add(selectedIndex + i, videoObject);
                videoObList.add(new VideoOb(videoObject.getClipStart(), videoObject.getClipEnd(), 0, videoObject.getDuration(), 0, videoObject.getDuration(),
                        videoObject, videoObject.getVolume(), trackIndex, videoOb.getExtPicInfo()));

            }
            isTrimming = false;
            scrollToItem(selectedIndex);
        }

        @Override
        public final void onCancel() {
            // Lets onBackPressed run the panel's back handling and restore the preview UI.
            onBackPressed();
            isTrimming = false;
        }
    };
    private EnhanceVideoEditor.OnInfoListener editorListener = new EnhanceVideoEditor.OnInfoListener() {

    };
    /**
     * 设置时间
     */
    private RangSeekBarBase.RangeSeekBarListener rangeSeekListener = new RangSeekBarBase.RangeSeekBarListener() {
        // Thumb being dragged: 1 and 2 are handled as range edges that change the trim range, 3 as
        // a position that only seeks, and 0 means none.
        private int activeThumb;
        // Set when a thumb press paused playback, so that release resumes it.
        private boolean pendingRedraw;

        @Override
        public boolean onThumbSelected(int index) {
            // Returns whether the bar should redraw: never for thumb 0, and not for thumb 3 when
            // the press paused playback.
            activeThumb = index;
            boolean shouldRedraw = false;
            if (activeThumb != 0) {
                if (playbackView.isPlaying()) {
                    pendingRedraw = true;
                    pausePlayback();
                    if (activeThumb != 3) {
                        shouldRedraw = true;
                    }
                } else {
                    shouldRedraw = true;
                }
            }
            return shouldRedraw;
        }

        @Override
        public void onValueChanged(long index) {
            switch (activeThumb) {

                case 1:
                case 2:
                    updateTimeLabel();
                    seekToRelative((int) index);
                    break;
                case 3:
                    seekToRelative((int) index);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRangeReleased(long mindValue, long maxValue, long value) {
            resetOptionState();
            switch (activeThumb) {
                case 1:
                case 2:
                    seekToRelative(value);
                    updateTimeLabel();
                    MediaObject _obj = mediaList.getMediaObject(selectedIndex);
                    if (_obj != null) {
                        VideoOb vob = findVideoOb(_obj);
                        if (vob != null) {
                            vob.rangeStart = (int) mindValue;
                            vob.rangeEnd = (int) maxValue;
                            vob.trimEnd = (int) (vob.rangeEnd * vob.getTimeScale());
                            vob.trimStart = (int) (vob.rangeStart * vob.getTimeScale());

                            int _start = vob.trimStart + vob.timelineStart;
                            int _end = vob.trimEnd + vob.timelineStart;
                            vob.media.setClipRange(_start, _end);
                            // The changed media is written back at selectedIndex and reloaded so
                            // playback uses the new clip range.
                            mediaList.getMediaObjects().set(selectedIndex, vob.media);
                            currentMedia = vob.media;
                            playbackView.clear();
                            playbackView.addMedia(currentMedia);
                            playbackView.play();
                        }
                    }
                    break;
                case 3:
                    seekToRelative(value);
                    break;
                default:
                    break;
            }
            // Resumes only if the press paused playback, then clears the drag state for the next
            // touch.
            if (pendingRedraw) {
                startPlayback();
            }
            pendingRedraw = false;
            activeThumb = 0;

        }

        private void updateTimeLabel() {
            // Shows the length of the selected range, end value minus start value.
            int value = (int) (rangeSeekBar.getEndValue() - rangeSeekBar.getStartValue());
            timeTextView.setText(TimeFormat.format(value, true));
        }

        private void seekToRelative(long value) {
            // Turns a bar value into a player position by subtracting rangeStart: a value of 3500
            // with rangeStart 1000 seeks to 2500 and moves the progress view there too.
            VideoOb b = findVideoOb(currentMedia);
            int trim_start = b.rangeStart;
            trim_start = (int) value - trim_start;
            playbackView.seekTo(trim_start);
            progressView.setProgress(trim_start);
        }
    };
    /**
     * 播放回调
     */
    private EnhancePlaybackView.PlaybackListener playbackListener = new EnhancePlaybackView.PlaybackListener() {

        @Override
        public void onStart(EnhancePlaybackView v) {
            DialogUtil.dismissLoading();
            updatePreviewRatio(v.getVideoWidth(), v.getVideoHeight());
            timeTextView.setText(TimeFormat.format(playbackView.getDuration(), true));
            if (modeController.isLoading()) {
                if (pendingSeekPosition >= 0) {
                    playbackView.seekTo(pendingSeekPosition);
                    pausePlayback();
                    pendingSeekPosition = -1;
                }
                progressView.setDragEnabled(false);
                modeController.setScrollEnabled(true);
            } else {
                currentMedia = mediaList.getMediaObject(selectedIndex);
                VideoOb videoOb = findVideoOb(currentMedia);
                if (null != videoOb) {
                    // Bar length is the timeline span divided by the time scale; a span of 0 to
                    // 10000 with time scale 2 gives 5000, and the progress view covers rangeEnd
                    // minus rangeStart.
                    int _duration = (int) ((videoOb.timelineEnd - videoOb.timelineStart) / videoOb.getTimeScale());
                    rangeSeekBar.setDuration(_duration);
                    rangeSeekBar.setRange(videoOb.rangeStart, videoOb.rangeEnd);
                    rangeSeekBar.setProgress(videoOb.rangeStart);
                    progressView.setDuration(videoOb.rangeEnd - videoOb.rangeStart);
                    progressView.setProgress(0);
                }
            }
            if (loadingDialog != null) {
                loadingDialog = DialogUtil.createProgressDialog(getApplicationContext(), "加载中...", false, null);
                loadingDialog.show();
            }

        }

        @Override
        public void onProgress(EnhancePlaybackView p, int value) {
            if (isTrimming) {
                if (modeController.isLoading()) {
                    modeController.seekTo(value);
                    return;
                }
                rangeSeekBar.setProgress(value);
            } else {
                if (modeController.isLoading()) {
                    modeController.seekTo(value);
                    return;
                }
                VideoOb videoOb = findVideoOb(currentMedia);
                if (null != videoOb) {
                    rangeSeekBar.setProgress(videoOb.rangeStart + value);
                }
            }
            progressView.setProgress(value);
        }

        @Override
        public void onComplete(EnhancePlaybackView v) {
            playImageView.setImageResource(R.drawable.ic_redrock_editor_edit_video_start);
            if (modeController.isLoading()) {
                secondPlayImageView.setImageResource(R.drawable.ic_redrock_editor_edit_video_start);
            } else {
                playImageView.setVisibility(View.VISIBLE);
            }
            if (modeController.isLoading()) {
                modeController.scrollToEnd();
            }
            rangeSeekBar.setProgress(rangeSeekBar.getStartValue());
        }

        @Override
        public boolean onError(int what, int extra) {
            Log.e("EditPreviewActivity", "Player error:" + what + "," + extra);
            return false;
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent videoIntent = new Intent();
        videoIntent.setAction(intent.getStringExtra("action"));
        videoIntent.putExtra("导出的视频的地址",
                intent.getStringExtra("导出的视频的地址"));
        this.sendBroadcast(videoIntent);
        exitConfirmed = true;
        SelectMediaActivity.isAppendMode = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = getString(R.string.pagename_edit_preview);
        setContentView(R.layout.dialog_edit_priview);

        Intent intent = getIntent();
        recordedVideoPath = intent.getStringExtra("录制的地址视频");

        videoObList = new ArrayList<VideoOb>();
        ArrayList<MediaObject> medias = intent.getParcelableArrayListExtra("extra_media_objects");

        modeButton = (ExtButton) findViewById(R.id.dialog_edit_priview_clip);
        modeButton.setCornerRadius(200);
        previewLayout = (PriviewLayout) findViewById(R.id.video_surfaceview_bg);

        secondPlayImageView = (ImageView) findViewById(R.id.video_play);

        progressView = (ProgressView) findViewById(R.id.dialog_edit_preview_managevideo_progress);
        progressView.setDragEnabled(true);
        progressView.setListener(progressListener);

        splitButton = (ExtButton) findViewById(R.id.dialog_edit_priview_split);
        cropButton = (ExtButton) findViewById(R.id.dialog_edit_priview_crop);
        speedButton = (ExtButton) findViewById(R.id.dialog_edit_priview_speed);
        durationButton = (ExtButton) findViewById(R.id.dialog_edit_priview_duration);
        extPicButton = (ExtButton) findViewById(R.id.dialog_edit_priview_extpic);
        rotateButton = (ExtButton) findViewById(R.id.dialog_edit_priview_rotation);
        mirrorButton = (ExtButton) findViewById(R.id.dialog_edit_priview_mirror);

        controlsView = findViewById(R.id.dialog_edit_priview_main);
        splitPanel = findViewById(R.id.dialog_edit_priview_video_modeview);

        backButton = (ExtButton) findViewById(R.id.titlebar_exit);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleTextView = (TextView) findViewById(R.id.dialog_title_text);
        titleTextView.setText(R.string.dialog_title_preview);

        doneButton = (ExtButton) findViewById(R.id.titlebar_done_text);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setTextColor(getResources().getColor(R.color.title_bar_done_color2));
        doneButton.setText(R.string.next_tip);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Resets the status of every media and passes the ordered list to
                // VideoEditActivity; a RESULT_OK return exits this screen.
                Intent intent = new Intent(EditPreviewActivity.this, VideoEditActivity.class);
                ArrayList<MediaObject> temp = mediaList.getMediaObjects();

                for (MediaObject oj : temp) {
                    oj.resetStatus();
                }

                intent.putExtra("extra_media_objects", temp);

                // Forwards the caller's boolean flag to the next screen, defaulting to false.
                intent.putExtra("来自录像界面->editpriview->videoedit", getIntent().getBooleanExtra("来自录像界面", false));

                startActivityForResult(intent, videoEditRequestCode);
                resetOptionState();
            }
        });

        rangeSeekBar = (ExtRangeSeekbarView) findViewById(R.id.dialog_edit_priview_video_time);
        rangeSeekBar.setHorizontalFadingEdgeEnabled(false);
        rangeSeekBar.enableTouch();
        rangeSeekBar.setListener(rangeSeekListener);
        //添加视频片段
        View addButton = findViewById(R.id.dialog_edit_priview_addbtn);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens media selection in append mode; the chosen items come back under
                // selectMediaRequestCode and are added at the end.
                Intent intent = new Intent(EditPreviewActivity.this, SelectMediaActivity.class);
                intent.putExtra("追加资源", true);
                startActivityForResult(intent, selectMediaRequestCode);
                resetOptionState();
            }
        });
        //分割布局
        modeController = new TimelineEditorPanel(this, previewLayout, splitListener);
        // The container starts at a fixed 1.15 ratio, while the inner frame takes the video's own
        // ratio in updatePreviewRatio.
        this.ratioFrameLayout = (PreviewFrameLayout) findViewById(R.id.video_container);
        this.ratioFrameLayout.setClickable(true);
        this.ratioFrameLayout.setAspectRatio(1.15f);

        previewFrameLayout = (PreviewFrameLayout) findViewById(R.id.video_frameLayout_frame);
        playImageView = (ImageView) findViewById(R.id.dialog_edit_priview_video_play);
        timeTextView = (TextView) findViewById(R.id.dialog_edit_priview_video_time1);
        savedPosition = -1;
        playbackView = (EnhancePlaybackView) findViewById(R.id.thrumbnailView);
        playbackView.setPlaybackListener(playbackListener);
        //视频缩略图
        thumbnailGrid = (DraggableGridView) findViewById(R.id.dialog_edit_priview_gridview);
        thumbnailGrid.setDragListener(gridDragListener);
        thumbnailGrid.setOnItemClickListener(itemClickListener);
        thumbnailGrid.setItemSize(R.dimen.manage_item_heigh, R.dimen.manage_item_width);

        coverView = findViewById(R.id.titlebar_cover);
        optionsLayout = (LinearLayout) findViewById(R.id.dialog_edit_priview_optionmenuview);

        previewBottomLayout = (PriviewLinearLayout) previewLayout.findViewById(R.id.dialog_edit_priview_album_listview);
        trashLayout = (DraggedTrashLayout) previewLayout.findViewById(R.id.dialog_edit_priview_dragg_delete);
        draggedView = (DraggedView) previewLayout.findViewById(R.id.dialog_edit_priview_dragg_view);
        //将MediaObject和VideoOb添加到集合中
        mediaList = new ThumbnailGridAdapter(this, getLayoutInflater());
        // Both collections are filled in the same loop so that every adapter item has a VideoOb.
        for (int i = 0; i < medias.size(); i++) {
            MediaObject mediaObject = medias.get(i);
            addMediaObject(mediaObject, 0, null);
            mediaList.addItem(mediaObject);
        }

        // Selects the first item once the grid has laid out.
        scrollToItem(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DialogUtil.createProgressDialog(this, "加载中...", false, null).show();
    }

    /**
     * Linear search that returns the first VideoOb whose media id equals media's, or null when
     * none matches; media must not be null because getId() is called on it.
     */
    private VideoOb findVideoOb(MediaObject media) {
        VideoOb videoOb = null;
        final int count = videoObList.size();
        for (int i = 0; i < count; i++) {
            videoOb = videoObList.get(i);
            if (videoOb.media.getId() == media.getId()) {
                break;
            }
            videoOb = null;
        }
        return videoOb;
    }

    //返回键
    @Override
    public void onBackPressed() {
        // Leaves append mode on every back press and stops playback before deciding anything.
        SelectMediaActivity.isAppendMode = false;

        stopPlayback();
        // In split mode the panel handles back; when it reports that it is finishing, the normal
        // preview UI is restored and the selected item is reloaded.
        if (modeController.isLoading()) {
            boolean finishing = modeController.handleBackPressed();
            if (finishing) {
                playImageView.setVisibility(View.VISIBLE);
                controlsView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);
                titleTextView.setText(R.string.dialog_title_preview);
                backButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.VISIBLE);
                isTrimming = false;
                refreshSelection();
                progressView.setDragEnabled(true);
            }
        } else {
            // Outside split mode a confirmation dialog is shown unless exitConfirmed is set, in
            // which case the activity finishes and the adapter is released.
            if (!exitConfirmed) {
                onCreateDialog(1).show();
            } else {
                finish();
                if (null != mediaList) {
                    mediaList.release();
                    mediaList = null;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == speedRequestCode) {
                VideoOb veb = data.getParcelableExtra("video_info_key");
                VideoOb curvob = findVideoOb(veb.media);
                VideoOb vob = new VideoOb(curvob);
                vob.media = veb.media;
                vob.setSpeed(veb.getSpeed());
                // Range values are rescaled by old speed over new speed; going from speed 1 to 2,
                // a range of 4000 to 10000 becomes 2000 to 5000.
                vob.rangeStart = (int) (curvob.rangeStart * curvob.getSpeed() / vob.getSpeed());
                vob.rangeEnd = (int) (curvob.rangeEnd * curvob.getSpeed() / vob.getSpeed());

                mediaList.getMediaObjects().set(selectedIndex, vob.media);
                replaceVideoOb(curvob, vob);
                refreshSelection();
            } else {
                // The returned media is matched by id, so the returned object must keep the
                // original's id for its VideoOb to be found. For images only the adapter entry is
                // replaced.
                if (cropRequestCode == requestCode || editRequestCode == requestCode) {
                    MediaObject mediao = data.getParcelableExtra("video_info_key");

                    if (mediao instanceof VideoObject) {
                        VideoObject videoObject = data.getParcelableExtra("video_info_key");
                        VideoOb curvob = findVideoOb(videoObject);

                        VideoOb vob = new VideoOb(curvob);
                        vob.media = videoObject;

                        mediaList.getMediaObjects().set(selectedIndex, videoObject);
                        replaceVideoOb(curvob, vob);
                    } else {
                        mediaList.getMediaObjects().set(selectedIndex, mediao);
                    }
                    refreshSelection();
                } else {
                    if (requestCode == selectMediaRequestCode) {
                        // Returned items are appended in order with the returned track index;
                        // extended-picture info is attached only for track 1, and the selection is
                        // kept.
                        ArrayList<MediaObject> mediaObjects = data.getParcelableArrayListExtra("extra_media_objects");
                        int trackIndex = data.getIntExtra("extra_media_objects_ext_isextpic", 0);
                        int size = mediaObjects.size();
                        for (int i = 0; i < size; i++) {
                            MediaObject mediaObject = mediaObjects.get(i);
                            mediaList.addItem(mediaObject);
                            if (trackIndex == 1) {
                                addMediaObject(mediaObject, trackIndex, (ExtPicInfo) data.getParcelableExtra("extra_ext_pic_info"));
                            } else {
                                addMediaObject(mediaObject, trackIndex, null);
                            }
                        }
                        thumbnailGrid.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollToItem(selectedIndex);
                            }
                        });
                    } else if (requestCode == durationRequestCode) {

                        // The returned VideoOb replaces the old one whole, and its media replaces
                        // the adapter entry.
                        VideoOb ob = data.getParcelableExtra("extra_media_objects");
                        VideoOb curob = findVideoOb(mediaList.getMediaObject(selectedIndex));
                        replaceVideoOb(curob, ob);
                        mediaList.getMediaObjects().set(selectedIndex, ob.media);

                        refreshSelection();
                    } else if (requestCode == 12) {
                        //设置额外片段
                        ImageObject ob = data.getParcelableExtra("extra_media_objects");

                        // The new VideoOb uses the image's clip start and end for all three
                        // ranges, with volume 1 and track 1.
                        VideoOb vob = new VideoOb(ob.getClipStart(), ob.getClipEnd(), ob.getClipStart(), ob.getClipEnd(), ob.getClipStart(), ob.getClipEnd(),
                                ob, 1f, 1, (ExtPicInfo) data.getParcelableExtra("extra_ext_pic_info"));

                        mediaList.getMediaObjects().set(selectedIndex, ob);
                        VideoOb curob = findVideoOb(currentMedia);
                        replaceVideoOb(curob, vob);
                        currentMedia = mediaList.getMediaObject(selectedIndex);
                        thumbnailGrid.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollToItem(selectedIndex);
                            }
                        });

                    } else if (requestCode == videoEditRequestCode) {
                        // Returning from VideoEditActivity sets exitConfirmed so that back
                        // finishes without the dialog.
                        exitConfirmed = true;
                        onBackPressed();
                    }
                }
            }
        }
    }

    /**
     * Builds a VideoOb whose three ranges all equal the media's clip start and end; the volume
     * comes from a video, or is 1 for any other media.
     */
    private void addMediaObject(MediaObject mediaObject, int trackIndex, ExtPicInfo extPicInfo) {
        float volume = 1f;
        if (mediaObject instanceof VideoObject) {
            volume = ((VideoObject) mediaObject).getVolume();
        }
        videoObList.add(new VideoOb(mediaObject.getClipStart(), mediaObject.getClipEnd(),
                mediaObject.getClipStart(), mediaObject.getClipEnd(),
                mediaObject.getClipStart(), mediaObject.getClipEnd(),
                mediaObject, volume, trackIndex, extPicInfo));
    }

    /**
     * 重新绑定缩略图并选中指定项
     */
    private void scrollToItem(final int position) {
        // Rebinds the adapter so the thumbnails are rebuilt, then posts the selection so it runs
        // after the grid handles the new adapter, and reloads the player.
        thumbnailGrid.setAdapter(mediaList);

        thumbnailGrid.post(new Runnable() {
            public void run() {
                selectedIndex = position;
                mediaList.selectPosition(selectedIndex);
                refreshSelection();
            }
        });
    }

    /**
     * 预览区域 根据比例改变
     *
     * @param width  宽度
     * @param height 高度
     */
    protected final void updatePreviewRatio(int width, int height) {
        // The ratio is width over height in floating point, so 1920 by 1080 gives about 1.78; it
        // is applied to the inner frame and the cover is hidden.
        if (null != ratioFrameLayout) {
            float ratio = (float) (width / (height + 0.0));
            previewFrameLayout.setAspectRatio(ratio);
            coverView.setVisibility(View.GONE);
        }
    }

    @Override
    public void clickView(View v) {
        if (playbackView.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        playbackView.onPause();
        if (playbackView != null) {
            savedPosition = playbackView.getCurrentPosition();
            pausePlayback();
        }
    }

    @Override
    protected void onDestroy() {
        if (playbackView != null) {
            playbackView.release();
            playbackView = null;
        }
        videoObList.clear();

        super.onDestroy();
        if (null != mediaList) {
            mediaList.releaseCache();
            mediaList = null;
        }
        if (TimelineStore.getInstance() != null) {
            TimelineStore.getInstance().reset();
        }

        if (!TextUtils.isEmpty(recordedVideoPath)) {
            try {
                new File(recordedVideoPath).delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recordedVideoPath = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        playbackView.onResume();
        if (!modeController.isLoading()) {
            if (savedPosition > 0 && playbackView != null) {
                playbackView.seekTo(savedPosition);
                savedPosition = -1;
                startPlayback();
            }
        }
    }

    /**
     * 开始播放
     */
    private void startPlayback() {
        // Starts playback, shows the pause icon on both play buttons when the split panel is
        // loading, and fades the main icon out.
        playbackView.play();
        playImageView.setImageResource(R.drawable.ic_redrock_editor_edit_video_pause);
        if (modeController.isLoading()) {
            secondPlayImageView.setImageResource(R.drawable.ic_redrock_editor_edit_video_pause);
        }
        TipHelper.fadeOut(this, playImageView);
    }

    /**
     * 暂停播放
     */
    private void pausePlayback() {
        // Pauses only if playing, but always resets the icons; the main icon is made visible only
        // outside split mode.
        if (playbackView.isPlaying()) {
            playbackView.pause();
        }
        playImageView.setImageResource(R.drawable.ic_redrock_editor_edit_video_start);
        if (modeController.isLoading()) {
            secondPlayImageView.setImageResource(R.drawable.ic_redrock_editor_edit_video_start);
        } else {
            playImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 停止播放
     */
    private void stopPlayback() {
        // Same as pausePlayback but stops the player, so a later play starts again rather than
        // resuming.
        if (playbackView.isPlaying()) {
            playbackView.stop();
        }
        playImageView.setImageResource(R.drawable.ic_redrock_editor_edit_video_start);
        if (modeController.isLoading()) {
            secondPlayImageView.setImageResource(R.drawable.ic_redrock_editor_edit_video_start);
        } else {
            playImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialog id 1 is the exit confirmation: the positive button finishes the activity and the
     * negative one does nothing; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 1:
                dialog = DialogUtil.createDialog(this, "提示",
                        "确定要放弃编辑吗？",
                        "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        },
                        "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, true);
                break;
            default:
                break;
        }
        return dialog;
    }

}
