/*
 * Lists saved drafts with thumbnails and lets the user open one for sharing or delete it with a
 * long press. A fresh DraftAdapter is bound in onStart and filled from DraftManager in onResume
 * when the SD card is writable, then emptied and dropped in onStop. Thumbnails come from a
 * ThumbnailLoader backed by an image cache; flinging pauses its work, and the pause and resume
 * lifecycle callbacks switch it between early exit and normal running. Tapping an item starts
 * VideoShareActivity with the draft's path, title and share type; confirming removal drops the
 * draft from the manager, the list and the file system.
 */
package com.rd.kx;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.image.ImageCache;
import com.rd.kx.thumbnail.ThumbnailLoader;
import com.rd.kx.manager.DraftManager;
import com.rd.kx.utils.MediaUtils;
import com.rd.common.DialogUtils;
import com.rd.lib.storage.SdCardUtils;
import com.rd.kx.modal.DraftItem;
import com.rd.kx.modal.VideoItem;
import com.rd.lib.ui.ExtButton;

import java.util.List;

public class DraftsActivity extends BaseActivity {

	private ExtButton backButton;
	private ListView draftList;
	private DraftAdapter draftAdapter;
	/**
	 * Created in onCreate and set to null in onDestroy, so it is only usable between those two
	 * calls.
	 */
	protected ThumbnailLoader imageWorker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = getString(R.string.activity_page_name_drafts);

		setContentView(R.layout.activity_drafts);
		
		
		findViewById(R.id.btnNavigationNext).setVisibility(View.GONE);
		((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.activity_page_name_drafts));
		backButton = (ExtButton) findViewById(R.id.btnNavigationPrevious);
		
		backButton.setText(R.string.back);
		backButton.setOnClickListener(new View.OnClickListener() {				
			public final void onClick(View view) {
				DraftsActivity.this.finish();
			}
		});
		
		draftList = (ListView)findViewById(R.id.lvDrafts);
		draftList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public final void onScrollStateChanged( final AbsListView view, final int scrollState) {
				// Loading is paused only during a fling; idle or touch scrolling resumes it so
				// visible rows still get thumbnails.
				if (scrollState == SCROLL_STATE_FLING) {
					imageWorker.setPauseWork(true);
				} else {
					DraftsActivity.this.imageWorker.setPauseWork(false);
				}
			}
			
			@Override
			public final void onScroll( final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				
			}
		});
		draftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public final void onItemClick( final AdapterView<?> parent, final View view, final int position, final long id) {
				openDraft(position);
			}
		});
		// Returning true from confirmRemoveDraft consumes the long press, so the same touch does
		// not also open the draft.
		draftList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public final boolean onItemLongClick( final AdapterView<?> parent, final View view, final int position, final long id) {
				return confirmRemoveDraft(position);
			}
		});
		
		// The memory cache is allowed 0.1 of the available memory, and thumbnails are decoded at
		// the width and height from the drafts dimension resources.
		final ImageCache.ImageCacheConfig cacheParams = new ImageCache.ImageCacheConfig(DraftsActivity.this, "video_thumbnails");
        cacheParams.setMemCacheSizePercent(0.1f);
        imageWorker = new ThumbnailLoader(DraftsActivity.this,getResources().getDimensionPixelSize(R.dimen.activity_drafts_thumbnail_width),getResources().getDimensionPixelSize(R.dimen.activity_drafts_thumbnail_height));			
        imageWorker.initialize();
        imageWorker.addImageCache(DraftsActivity.this, cacheParams);
	}
	
	@Override
	protected void onStart() {		
		super.onStart();

		// A new adapter on every start pairs with onStop discarding it, so onResume, which runs
		// after onStart, always finds a non-null adapter.
		draftAdapter = new DraftAdapter();
		draftList.setAdapter(draftAdapter);
	}
	
	@Override
	protected void onStop() {

		super.onStop();

		if (draftAdapter!=null) {
			draftAdapter.clearDrafts();
			draftAdapter = null;
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When the card is not writable the adapter keeps a null list and getCount returns 0,
		// giving an empty screen.
		if(SdCardUtils.canWrite(false)){
			draftAdapter.reloadDrafts();
		}
		imageWorker.setExitTasksEarly(false);
	}
	
	@Override
	protected void onPause() {
		// Before leaving the foreground, paused work is released, running tasks are asked to exit
		// early, and cached thumbnails are flushed; onResume turns early exit back off.
		imageWorker.setPauseWork(false);
		imageWorker.setExitTasksEarly(true);
		imageWorker.flushCache();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		imageWorker.closeCache();
		imageWorker = null;
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_in_from_left,R.anim.activity_out_to_right);
	}
	
	/**
	 * Holds the list returned by DraftManager; every accessor treats a null list as empty except
	 * getView and removeDraft, which are only reached once rows exist.
	 */
	private final class DraftAdapter extends BaseAdapter {			
		
		protected List<DraftItem> drafts;
		public final void reloadDrafts() {
			
			this.drafts = DraftManager.getInstance().getDrafts();
			notifyDataSetChanged();
		}
		
		/**
		 * The index must match the list position that was shown; removing shifts later drafts down
		 * one place.
		 */
		public final void removeDraft( final int index) {
			
			drafts.remove(index);
			notifyDataSetChanged();
		}
		
		/**
		 * Empties the held list in place rather than replacing it, then redraws so the view shows
		 * no rows.
		 */
		public final void clearDrafts() {
			
			if (drafts!=null) {
				drafts.clear();
			}
			
			notifyDataSetChanged();
		}
		
		@Override
	    public final int getCount() {
			
	        return drafts!=null ? drafts.size() : 0;
	    }

	    @Override
	    public final Object getItem(final int position) {
	    	
	        return drafts!=null ? drafts.get(position) : null;
	    }

	    @Override
	    public final long getItemId(final int position) {
	    	
	        return 0;
	    }

	    @Override
	    public final View getView(final int position, View convertView, final ViewGroup parent) {
	    	
	    	final DraftItem draft = drafts.get(position);
	        
	    	// Recycled row views are reused as they are; only new rows are inflated.
	    	if (convertView == null) {
	            convertView = getLayoutInflater().inflate(R.layout.draft_list_view_item, null);
	        } 
	    	
	    	final TextView tvDraftItemTitle = (TextView)convertView.findViewById(R.id.tvDraftItemTitle);
	    	final TextView tvDraftItemDate = (TextView)convertView.findViewById(R.id.tvDraftItemDate);		    	
	    	
	    	tvDraftItemTitle.setText(draft.getTitle());
	    	
	    	String created = "";
	    	// Type 0 is labelled as a video and type 1 as a GIF; any other type leaves the date
	    	// line empty.
	    	if (draft.getType()==0) {
	    		created = String.format(getString(R.string.activity_drafts_item_video), draft.getDate());
	    	}
	    	else if (draft.getType()==1) {
	    		created = String.format(getString(R.string.activity_drafts_item_gif), draft.getDate());
	    	}
	    	

	    	tvDraftItemDate.setText(created);
	    	
	    	final ImageView ivThumbnail = (ImageView) convertView.findViewById(R.id.ivThumbnail);
	    	// Thumbnail loading is handed to the loader with the draft itself as the key, so
	    	// scroll pausing and cache flushing apply to these rows.
	    	imageWorker.loadImage(draft, ivThumbnail);
	    			        
	        return convertView;
	    }
	}
	
	/**
	 * Builds a VideoItem from the draft's file path and title and passes it as a bundle;
	 * DraftReload is set to true for the share screen.
	 */
	protected final void openDraft(final int index) {
		
		final DraftItem draft = (DraftItem)draftAdapter.getItem(index);
		final VideoItem video = new VideoItem();
		video.setPath(draft.getFile().toString());
		video.setTitle(draft.getTitle());
		
		final Intent intent = new Intent(DraftsActivity.this, VideoShareActivity.class);
		intent.putExtra("video_info_key", video.toBundle());
		intent.putExtra("FROM","MainEntry");
		// GIF drafts (type 1) map to share type 2; every other type maps to 1.
		intent.putExtra("shareType",
				draft.getType()==1 ? 2 : 1);
		
		intent.putExtra("DraftReload", true);
		startActivity(intent); 
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}
	
	protected final boolean confirmRemoveDraft(final int index) {
		
		final DraftItem draft = (DraftItem)draftAdapter.getItem(index);
		
		// Only the OK button has an action; cancel passes null, so dismissing leaves the draft
		// untouched.
		DialogUtils.showDialog(
			DraftsActivity.this, 
			R.string.app_name,
			R.string.activity_drafts_item_remove, 
			android.R.string.ok, 
			new DialogInterface.OnClickListener() {
				
				public final void onClick(final DialogInterface dialog, final int which) {
					
					// The draft is removed from the manager first, then from the visible list at
					// the captured index, then its file is deleted from storage.
					DraftManager.getInstance().removeDraft(draft);
					draftAdapter.removeDraft(index);
					MediaUtils.deleteFile(draft.getFile().getAbsolutePath());
					
				}}, 
			
			android.R.string.cancel, null);
		
		return true;
	}
	
}
