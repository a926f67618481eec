package com.rd.xpkuisdk.model;

/**
 * 媒体文件信息
 */
public interface MediaItem {
    /**
     * @return 本地文件的路径
     */
    String getPath();

    /**
     * @return 文件名
     */
    String getName();

    /**
     * @return 长度
     */
    int getDuration();

    /**
     * Identifier of the item. MusicHistory returns whatever setId stored.
     */
    long getId();
}
