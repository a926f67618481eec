/*
 * Merges a server status reply into locally held video items, then redraws the list. Items in the
 * reply are matched by their vid's hashCode. Deleted ones are reset, and live ones take fresh
 * counts and URLs. Each match leaves the map, so a second pass resets whatever the reply skipped
 * and caches its vid and platform.
 */
package com.rd.kx;

import android.util.SparseArray;

import com.rd.common.Logger;
import com.rd.kx.videolist.VideoListManager;
import com.rd.kx.modal.VideoInfoParser;
import com.rd.model.IVideoItemInfo;
import com.rd.model.VideoPlatform;
import com.rd.net.JsonResponseHandler;

import org.json.JSONArray;

final class VideoStatusCallback extends JsonResponseHandler { 
 final LocalVideosActivity activity;
 /**
  * Pending items keyed by vid hashCode. This callback removes matches and finally clears it.
  */
 private final SparseArray itemsById;

 VideoStatusCallback(LocalVideosActivity paramLocalVideosActivity, SparseArray paramSparseArray) {
        this.activity = paramLocalVideosActivity;
        this.itemsById = paramSparseArray;
    }

 @Override
    public final void onSuccess(int paramInt, JSONArray paramJsonArray) { 
    	// A null or empty reply returns before any change, so the map keeps its items and the
    	// adapter is not notified.
    	if ((paramJsonArray == null) || (paramJsonArray.length() == 0)) {
 			return;
 		}
 		Logger.log(this.activity.tag, "response---" + paramJsonArray);
     for (IVideoItemInfo vi : VideoInfoParser.parse(VideoStatusCallback.this.activity, paramJsonArray)) {
     	int ii = vi.getVid().hashCode();
         IVideoItemInfo vi1 = (IVideoItemInfo)this.itemsById.get(ii);
         if (vi1 != null) {
         	// A deleted flag of 1 resets the local item to check 0, vid "0", no video URL and
         	// WOLE. Otherwise zan, check, counts and URLs are copied.
         	if(vi.getdeleted() == 1){
 				vi1.setCheck(0);
 				vi1.setVid("0");
 				vi1.setVideoUrl(null);
 				vi1.setPlatform(VideoPlatform.WOLE);
 			}else{
 				vi1.setZan(vi.getZan());
                 vi1.setCheck(vi.getCheck());
                 vi1.setCmtCount(vi.getCmtCount());
                 vi1.setViewCount(vi.getViewCount());
                 vi1.setVideoUrl(vi.getVideoUrl());
                 vi1.setVideoShareUrl(vi.getVideoShareUrl());
 			}
         	// Removing the match leaves only the items the reply did not mention for the pass
         	// below.
         	this.itemsById.remove(ii);
         } 
     }
     
 		if(this.itemsById.size() > 0){
 			for(int ii = 0; ii < this.itemsById.size(); ii++){
				IVideoItemInfo vi = (IVideoItemInfo)this.itemsById.valueAt(ii);
				// Each unanswered item is reset, and the new vid and platform are written to
				// the video list.
				if (vi != null) {
					vi.setCheck(0);
					vi.setVid("0");
					vi.setPlatform(VideoPlatform.WOLE);
					
					// 缓存视频
					VideoListManager.getInstance().updateVidPlatform(vi.getId(), vi.getVid(), vi.getPlatform());
				}
 			}
 		}
 		
 		// Emptying the map means the next reply has nothing to match until the caller fills it
 		// again.
 		this.itemsById.clear();
        activity.videoAdapter.notifyDataSetChanged();
    }   
}
