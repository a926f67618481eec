/*
 * Applies a server status reply to a list of videos in place. Entries of the reply's "data" array
 * are matched to items by index, so items must hold at least as many entries as the array. Each
 * status sets the item's check state and extra text. VideoListManager is told when an item enters
 * review, becomes checked or must be reset.
 */
package com.rd.kx.modal;

import android.content.Context;

import com.rd.kx.videolist.VideoListManager;
import com.rd.kx.res.ResIds;
import com.rd.model.IVideoItemInfo;
import com.rd.net.JsonResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享视频状态解析
 */
public final class VideoStatusParser {

    /**
     * 解析视频分享状态响应，更新VideoItem列表
     *
     * @param context 上下文
     * @param json 服务器返回的JSON对象
     * @param items 待更新的视频项列表
     * @return 更新后的VideoItem列表，解析失败时返回空列表
     */
    public static ArrayList<VideoItem> applyStatusResponse(Context context, JSONObject json, ArrayList<VideoItem> items) {
        // A JSONException ends the loop partway. Items handled before it keep their changes even
        // though an empty list is returned.
        try {
            JsonResponse rsp = new JsonResponse(json.toString());
            // Any non-zero code leaves items untouched and returns them as given.
            if (rsp.getInt("code") == 0) {
                JSONArray data = rsp.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    VideoItem vitem = items.get(i);
                    final int state = obj.getInt("status");
                    if (state != -1) {
                        // Captured before any change so that a move into check 2 can be detected
                        // below.
                        final boolean preUnchecked = vitem.getCheck() != 2;
                        vitem.selected = true;
                        // Items without a valid vid keep their text and check state but are still
                        // marked selected.
                        if (vitem.isValidVid()) {
                            vitem.extra = state + "";
                            if ("0".equals(vitem.extra)) { //上传成功  拿到地址了
                                vitem.setVideoShareUrl(obj.getString("shareurl"));
                                // Status 0 stores the share url, sets check 2 and clears extra to
                                // an empty string.
                                vitem.setCheck(2);
                                vitem.extra = "";
                            } else if (!("7".equals(vitem.extra))) {
                                if ("8".equals(vitem.extra)) {
                                    vitem.extra = context.getString(ResIds.StringIds.shareStatusAtCheck);// 审核
                                    //之前不是审核状态时，标记为上传中
                                    if(vitem.getCheck() != 1){
                                        // Runs only when the item enters review from another
                                        // state, so a repeated status 8 does not mark it uploading
                                        // again.
                                        VideoListManager.getInstance().markUploading(vitem.getId() +"", vitem.getUploadStatus());
                                    }
                                    vitem.setCheck(1);
                                } else if ("5".equals(vitem.extra)) {
                                    vitem.extra = context.getString(ResIds.StringIds.shareStatusPulled);// 未通过
                                } else {
                                    vitem.extra = obj.getString("message");
                                }
                            } else {
                                // 状态7直接显示服务器返回的消息
                                vitem.extra = obj.getString("message");
                            }
                        }
                        // Example: an item at check 1 that gets status 0 becomes 2 and is marked
                        // checked by vid. An item already at 2 is not marked again.
                        if(preUnchecked && vitem.getCheck() == 2){
                            VideoListManager.getInstance().markCheckedByVid(vitem.getPlatform(),vitem.getVid());
                        }
                    } else {
                        // Status -1 skips all the handling above and resets the item's stored
                        // info.
                        VideoListManager.getInstance().resetVideoInfo((IVideoItemInfo) vitem);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<VideoItem>();
        }
        return items;
    }

}
