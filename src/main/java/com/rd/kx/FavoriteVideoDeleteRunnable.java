/*
 * Deletes one favorite video on the server, then mirrors that on screen. run calls the delete API
 * with the stored id and parses the reply as JSON. Only a result of 1 posts work to the UI thread.
 * That work sets the favorite count from videocounts and drops the item, but only while the
 * collect-count view is visible.
 */
package com.rd.kx;

import android.view.View;

import com.rd.account.UserSession;
import com.web.api.VideoApi;
import com.rd.model.VideoPlatform;
import com.rd.net.JsonResponse;

import org.json.JSONException;

final class FavoriteVideoDeleteRunnable implements Runnable
{
		final LocalVideosActivity activity;
		private final String videoId;
	    private final VideoPlatform videoPlatform;

		FavoriteVideoDeleteRunnable(LocalVideosActivity paramLocalVideosActivity, String paramString, VideoPlatform paramVideoPlatform)
		{
			this.activity = paramLocalVideosActivity;
			this.videoId = paramString;
			this.videoPlatform = paramVideoPlatform;
		}
		
		@Override
		public void run()
		{
			UserSession.getInstance();
			UserSession.getUserName();
			
			String result = VideoApi.deleteVideo("http://video.example/app/index.php/openapi/user/favoritevideodel", videoId);
			
			try {
				// The response is final so the UI-thread runnable can still read videocounts from
				// it later.
				final JsonResponse response = new JsonResponse(result);
				// Any other result changes nothing, and parse or missing-key errors are only
				// printed.
				if (1 == response.getInt("result")) {
					
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								if(activity.collectVideoNumView.getVisibility() == View.VISIBLE){
									activity.updateCollectCount(response.getInt("videocounts"));
									
									activity.deleteFavoriteItem(videoId);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
