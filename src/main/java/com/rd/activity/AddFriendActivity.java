/*
 * Screen for searching friends and inviting them, backed by the shared FriendSearcher singleton.
 * An intent flag picks one of two layouts: a title-bar search box with a search button, or a plain
 * input field that searches on the keyboard's search action. Each search path hides the invite
 * view, clears the adapter and calls search(), which reads the active field and passes the trimmed
 * text to FriendSearcher. Results and progress come back through loadListener, which fills the
 * adapter and drives the list's loading, error and refresh states. Pull-down repeats the search
 * and pull-up asks for the next page.
 */
package com.rd.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rd.adapter.FriendAdapter;
import com.rd.common.DialogUtils;
import com.rd.common.ShareUtils;
import com.rd.image.ImageCache;
import com.rd.image.ImageLoader;
import com.rd.search.FriendSearcher;
import com.rd.model.AddFriendInfo;
import com.rd.model.ItemLoadListener;
import com.rd.ui.ExtEditText;
import com.rd.ui.ExtPullListView;
import com.landerix.lib.R;

import java.util.ArrayList;

public class AddFriendActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Loads 108x108 avatar thumbnails for the list rows; its work is paused in onPause, resumed in
	 * onResume and its cache closed in onDestroy.
	 */
	ImageLoader imageLoader;
	EditText inputEdit;
	ExtEditText searchEdit;
	ExtPullListView listView;
	FriendAdapter adapter;
	View emptyView;
	/**
	 * Set from the launching intent's boolean extra. It selects the title-bar search layout, and
	 * it makes search() read searchEdit instead of inputEdit.
	 */
	boolean inviteFromSettings = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inviteFromSettings = getIntent().getBooleanExtra("从设置邀请好友", false);
		// This cache config is attached to the loader a few lines below; 0.1f sets the share of
		// memory given to its in-memory cache.
		ImageCache.ImageCacheConfig cache = new ImageCache.ImageCacheConfig(this, "http_idol_thumbnail");
		cache.setMemCacheSizePercent(0.1f);
		imageLoader = new ImageLoader(this, 108, 108);
		imageLoader.setImageFadeIn(false);
		imageLoader.setLoadingImage(R.drawable.my_video_user_head_def);
		imageLoader.addImageCache(this, cache);
		setContentView(R.layout.activity_add_friend);
		inputEdit = ((EditText) findViewById(R.id.add_friend_input));
		((ImageView) findViewById(R.id.title_back))
				.setImageResource(R.drawable.public_title_bar_back);
		findViewById(R.id.title_back).setOnClickListener(this);
		searchEdit=(ExtEditText) findViewById(R.id.search_input);
		// Only this branch wires search_button. The other branch searches from the keyboard's
		// search action instead.
		if (inviteFromSettings) {
			findViewById(R.id.title_normal).setVisibility(View.GONE);
			findViewById(R.id.title_search).setVisibility(View.VISIBLE);
			inputEdit.setVisibility(View.GONE);
			findViewById(R.id.title_back)
					.setOnClickListener(this);
			findViewById(R.id.search_button).setOnClickListener(this);
			searchEdit.setHint(inputEdit.getHint());
			searchEdit.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.title_normal).setVisibility(View.VISIBLE);
			findViewById(R.id.title_search).setVisibility(View.GONE);
			((TextView) findViewById(R.id.title_text)).setText(R.string.add_friend);
			findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
			searchEdit.setVisibility(View.GONE);
			inputEdit.setVisibility(View.VISIBLE);
			inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						// emptyView and listView are assigned later in onCreate, but this callback
						// only runs after onCreate returns, so both are set by then.
						emptyView.setVisibility(View.GONE);
						if (listView.getVisibility() != View.VISIBLE)
							listView.setVisibility(View.VISIBLE);
						adapter.clearItems();
						search();
					}
					// Returning false lets the editor keep its default handling of the action.
					return false;
				}
			});
		}
		findViewById(R.id.invite_sina)
				.setOnClickListener(this);
		emptyView = findViewById(R.id.invite_layout);
		findViewById(R.id.invite_contact)
				.setOnClickListener(this);
		listView = (ExtPullListView) findViewById(R.id.friend_list);
		listView.setVisibility(View.GONE);
		adapter = new FriendAdapter(this, imageLoader);
		listView.setAdapter(adapter);
		// BOTH allows pull-down to search again and pull-up to load the next page. onFinish
		// narrows this to PULL_FROM_START once every page is loaded, and onActivityResult restores
		// BOTH.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				search();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				FriendSearcher.getInstance().loadNextPageFriend();
			}

		});
		listView.setVisibility(View.VISIBLE);
		// The listener is set on the shared singleton, so the results of any search flow into this
		// activity's adapter.
		FriendSearcher.getInstance().setLoadListener(loadListener);
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// Request code 15 with result 11 starts a fresh search. 11 is also the result this screen
		// sets in onBackPressed.
		if (arg0 == 15 && arg1 == 11) {
			adapter.clearItems();
			listView.setMode(PullToRefreshBase.Mode.BOTH);
			search();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.invite_sina) {
			hideKeyboard();
			startActivity(new Intent(this, InviteSinaActivity.class));
		} else if (id == R.id.invite_contact) {
			hideKeyboard();
			startActivity(new Intent(this, InviteContactActivity.class));
		} else if (id == R.id.back) {
			onBackPressed();
		} else if (id == R.id.title_back) {
			onBackPressed();
		} else if (id == R.id.search_button) {
			hideKeyboard();
			// An empty keyword shows a notice dialog instead of searching. Dismissing it reopens
			// the keyboard on searchEdit after the delay below.
			if(TextUtils.isEmpty(searchEdit.getText())){
				DialogUtils.createDialog(this, "温馨提示", "亲,请输入关键词!", "我知道了",
	    				new DialogInterface.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.dismiss();
	    				DialogUtils.dismissLoading();
	    				// The keyboard is forced open 500 ms after the dialog is dismissed.
	    				new Handler(getMainLooper()).postDelayed(new Runnable() {
							
							@Override
							public void run() {
								searchEdit.clearFocus();
								searchEdit.setFocusable(true);
								((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED); 
								
							}
						}, 500);
	    				
	    			}
	    		}, null, null,false).show();
			return;
			}
			
			emptyView.setVisibility(View.GONE);
			if (listView.getVisibility() != View.VISIBLE)
				listView.setVisibility(View.VISIBLE);
			adapter.clearItems();
			search();
		}
	}

	/**
	 * Receives callbacks from FriendSearcher. The loading and error states appear only while the
	 * adapter is empty, so a failed next-page load leaves the rows already shown.
	 */
	ItemLoadListener<AddFriendInfo> loadListener = new ItemLoadListener<AddFriendInfo>() {
		@Override
		public void onStart() {
			if (adapter.getCount() == 0)
				listView.showLoading("加载好友中...");
		}

		@Override
		public void onPageFinish() {
			if (adapter.getCount() == 0)
				listView.finishLoading();
			listView.onRefreshComplete();
		}

		@Override
		public void onException(String exception) {
			listView.onRefreshComplete();
			if (adapter.getCount() == 0)
				listView.showError(exception);
		}

		@Override
		public void getSize(int totalSize) {

		}

		@Override
		public void onRefreshItems(ArrayList<AddFriendInfo> arg0) {
			adapter.addItems(arg0);
		}

		// Runs when no more pages remain. It turns off pull-up, shows a message and ends the
		// loading state.
		@Override
		public void onFinish() {
			listView.onRefreshComplete();
			listView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
			ShareUtils.showMessage(AddFriendActivity.this,
					"加载全部完毕");
			listView.finishLoading();
		}

		@Override
		public void onClear() {
			adapter.clearItems();
		}
	};

	/**
	 * Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS, so a keyboard the user opened explicitly stays
	 * open.
	 */
	private void hideKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
	}

	@Override
	public void onBackPressed() {
		// Result 11 is set on every back press, including the title-bar back button.
		setResult(11);
		super.onBackPressed();
		finish();
	}

	@Override
	public void onPause() {
		// Stops pending loader work and writes out the cache while paused; onResume clears the
		// flag again.
		imageLoader.setExitTasksEarly(true);
		imageLoader.flushCache();
		super.onPause();
	}

	@Override
	public void onResume() {
		imageLoader.setExitTasksEarly(false);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		imageLoader.closeCache();
		super.onDestroy();
	}

	

	/**
	 * Shows the list and starts a search; FriendSearcher reports back through loadListener.
	 * Pull-down refresh calls this without checking for empty input, so a blank field is passed on
	 * as an empty string.
	 */
	final void search() {
		listView.setVisibility(View.VISIBLE);
		String content = inviteFromSettings ? searchEdit.getText().toString()
				.trim() : inputEdit.getText().toString().trim();
		FriendSearcher.getInstance().search(content);
	}

}
