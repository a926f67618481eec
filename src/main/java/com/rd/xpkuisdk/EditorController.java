package com.rd.xpkuisdk;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.List;

/**
 * 编辑控制器 <br/>
 */
public interface EditorController {


    EnhanceVideoEditor getEditor();

    /**
     * 设置音量.
     *
     * @param volume 大小.
     */
    void setVolume(int volume);

    /**
     * 注册监听器.
     */
    void addListener(StateListener listener);


    /**
     * set media list to editor
     *
     * @param list list of media
     */
    void setMediaList(List<MediaObject> list);

    /**
     * set playback status if  playing or not
     *
     * @param playback The status of playback.true is  preview  else not
     */
    void setPlaybackEnabled(boolean playback);

    /**
     * @return The image object list in the timeline of the editor.
     */
    List<ImageObject> getImages();

    /**
     * @param filter the filter to apply.
     */
    void setFilter(int filter);


    /**
     * 移除监听器.
     */
    void removeListener(StateListener listener);

    /**
     * 播放.
     */
    void play();


    void stop();

    /**
     * 准备编辑器.
     */
    void prepare();

    /**
     * 释放编辑器.
     */
    void release();

    boolean isPlaying();

    /**
     * @return The duration of  the timeline of the editor;
     */
    int getDuration();

    /**
     * @return The current position  of  the timeline of the editor;
     */
    int getPosition();

    /**
     * 刷新.
     */
    void refresh();

    int getFilter();

    interface StateListener {

        void onReady();

        void onProgress(int progress);

        void onComplete();

    }
}
