/*
 * Activity that lists people the user can invite, on pages switched by a ScrollLayout and two
 * radio buttons: phone contacts read from the contacts provider, and friend lists filled from a
 * ShareSDK Weibo platform call. One search field filters whichever list searchMode points at. In
 * local mode it re-queries the provider; in the other modes it runs an adapter Filter over an
 * in-memory VideoPageList. setListsEnabled dims and disables every list together; the search
 * button and the search field toggle it. Friend rows start a background avatar download, and
 * invite buttons go either to IntentUtils.invite or to openInvite, which opens
 * RecommendCompActivity.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rd.common.DialogUtils;
import com.rd.common.IntentUtils;
import com.rd.common.Logger;
import com.rd.xpkuisdk.util.BackgroundTask;
import com.rd.kx.modal.ContactItem;
import com.rd.kx.modal.VideoPageList;
import com.rd.kx.res.R;
import com.rd.kx.ui.FadeInAnimation;
import com.rd.video.upload.VideoUploader;
import com.rd.kx.utils.MediaUtils;
import com.rd.ui.BounceListView;
import com.rd.kx.ui.ScrollLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * MessageHandler is a non-static inner Handler, so it holds a reference to the activity; the
 * suppression silences the lint check for that.
 */
@SuppressLint("HandlerLeak")
public class AppRecommendActivity extends BaseActivity{

	/**
	 * loadContacts reads cursor columns by index (0 name, 1 number, 2 photo id, 3 contact id) and
	 * builds its LIKE selection from index 0, so reordering this array changes what each read
	 * returns.
	 */
	private static final String[] CONTACT_PROJECTION = new String[]{ 
		Phone.DISPLAY_NAME,
		Phone.NUMBER, 
		Phone.PHOTO_ID, 
		Phone.CONTACT_ID,
	};
	
	private boolean pendingLoad = true;
	private boolean pendingRefresh = true;

	/** 列表1：本地通讯录联系人列表 */
	private BounceListView localListView;
	/** 列表2：腾讯微博好友列表 */
	private PullToRefreshListView tencentListView;
	/** 列表3：新浪微博好友列表 */
	private PullToRefreshListView sinaListView;
	/**
	 * The three Context fields are set to this activity by onCreate and again by each adapter
	 * constructor; adapters inflate rows from them.
	 */
	LocalContactAdapter localContactAdapter = null;
	TencentAdapter tencentAdapter = null;
	SinaAdapter sinaAdapter = null;
	Context localContext = null;
	Context tencentContext = null;
	Context sinaContext=null;
	/**
	 * Parallel lists in which one index is one phone row; loadContacts clears and refills all
	 * three together, and a photo entry is null when the contact has no photo.
	 */
	private ArrayList<String> contactNames = new ArrayList<String>();
	private ArrayList<String> contactPhones = new ArrayList<String>();
	private ArrayList<Bitmap> contactPhotos = new ArrayList<Bitmap>();
	
	ViewGroup searchPanel;
	
	/** 标题右侧按钮：发起搜索 */
	private Button searchButton;
	private EditText searchEdit;
	private RadioButton sinaRadio;
	private RadioButton tencentRadio;

	/**
	 * Each overlay wraps one list; setListsEnabled puts a shadow drawable on them as a foreground
	 * while the lists are disabled.
	 */
	private FrameLayout overlayFirst, overlaySecond, overlayThird;
	/**
	 * sinaFriends.totalCount is the page value passed to listFriend and is advanced once per
	 * response; tencentFriends.pageIndex is advanced once per TencentWeibo response.
	 */
	VideoPageList tencentFriends = new VideoPageList();
	VideoPageList sinaFriends = new VideoPageList();
	/**
	 * Built in onCreate on that thread's looper, so its messages are handled on the UI thread.
	 */
	private MessageHandler messageHandler;
	
	protected VideoUploader recommendHelper;
	
	/**
	 * Maps what 0 to the success text and what 1 to the failure text; any other value leaves the
	 * tip null, but a 2000 ms dialog is still shown for every message.
	 */
	private final class MessageHandler extends Handler {

		private Context context;

		public MessageHandler(Looper loop, Context context) {
			super(loop);
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String tipMessage = null;
			if (msg != null) {
				switch (msg.what) {
				case 0:
					tipMessage = AppRecommendActivity.this.getString(R.string.help_recommend_scuess_chichek);
					break;
				case 1:
					tipMessage = AppRecommendActivity.this.getString(R.string.help_recommend_faild_chichek);
					break;
				default:
					break;
				}
			}
			
			DialogUtils.showMessage(AppRecommendActivity.this, AppRecommendActivity.this
					.getString(R.string.kongxidai),tipMessage,2000);
		}
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Starts both paging counters at zero, so the first listFriend request passes 0 as its
		// page value.
		tencentFriends.pageIndex=0;
		sinaFriends.totalCount=0;
		pageName = getString(R.string.app_recommend_title);
		setContentView(R.layout.ui_app_recommend);
		//初始化sharesdk
		ShareSDK.initSDK(this);
		TextView titleTextView = (TextView) findViewById(R.id.top_title);
		titleTextView.setText(MediaUtils.getAppLabel( this, ""));

		// Looper.myLooper() here returns the main looper, because onCreate runs on the UI thread.
		messageHandler = new MessageHandler(Looper.myLooper(), this);
		
		findViewById(R.id.btn_more).setVisibility(View.GONE);
		
		final Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText(getString(R.string.back));
		btn_back.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				finish();
			}
		});
		
		searchButton = (Button) findViewById(R.id.btn_search);
		// Opens search mode; the clear is done first because setText can fire the text watcher,
		// which disables the lists for empty text, and the setListsEnabled(true) after it then
		// leaves them enabled.
		searchButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				searchEdit.setText("");
				searchPanel.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.GONE);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				setListsEnabled(true);
			}
		});
		
		searchPanel = (ViewGroup) findViewById(R.id.search_panel);
		searchEdit = (EditText)findViewById(R.id.search_input);
		searchEdit.setHint(R.string.app_recommend_search);
		// Tapping the field closes search mode again: the panel hides, the search button returns
		// and the lists are dimmed.
		searchEdit.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				searchPanel.setVisibility(View.GONE);
				searchButton.setVisibility(View.VISIBLE);
				setListsEnabled(false);
			}
		});
		
		// Dispatches each edit by searchMode; non-empty text enables the lists and empty text
		// disables them in every mode.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Logger.log("texchang", s.toString());
				//判断当前的模式
				if (searchMode ==SEARCH_MODE_LOCAL) {
					// Local mode re-runs the contacts query on the UI thread for every change,
					// including deletions.
					loadContacts(s);
					if (s.length() > 0) {
						setListsEnabled(true);
					} else {
						setListsEnabled(false);
					}
				}else if(searchMode==SEARCH_MODE_SINA){
					if (s.length() > 0) {
						// getFilter sets filtering to true first, so until publishResults runs,
						// getCount reads filteredFriends, which may still hold the previous
						// result.
						sinaAdapter.getFilter().filter(s);
						setListsEnabled(true);
					} else {
						// Clearing the flag directly, without calling getFilter, makes the adapter
						// read the full friend list again.
						sinaAdapter.filtering=false;
						sinaAdapter.notifyDataSetChanged();
						setListsEnabled(false);
					}					
				}
				else if(searchMode==SEARCH_MODE_TENCENT){
					if (s.length() > 0) {
						tencentAdapter.getFilter().filter(s);
						setListsEnabled(true);
					} else {
						tencentAdapter.filtering=false;
						tencentAdapter.notifyDataSetChanged();
						setListsEnabled(false);
					}	
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		scrollLayout = (ScrollLayout) findViewById(R.id.sl_pager);
		// Starts on page 0, which matches the checked sinaRadio and the initial local search mode.
		scrollLayout.scrollToPage(0, true);
		scrollLayout.setOnScrollListener(new ScrollLayout.OnScrollListener() {
			@Override
			public void onScrollEnd() {}
			@Override
			public void onScrolled(int scrollX) {}
			// Each page change made by swiping runs selectTab, which keeps the radio buttons and
			// searchMode in step with the visible page.
			@Override
			public void onScreenSelected(int page) {
				selectTab(page);
			}
		});

		// sinaRadio is bound to page 0 and tencentRadio to page 1; clicking only scrolls, and
		// selectTab then runs from onScreenSelected.
		sinaRadio = (RadioButton) findViewById(R.id.classify_hot);
		sinaRadio.setChecked(true);
		sinaRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scrollToPage(0);
			}
		});
		
		tencentRadio = (RadioButton) findViewById(R.id.classify_new);
		tencentRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scrollToPage(1);
			}
		});

		 overlayFirst = (FrameLayout)findViewById(R.id.v_overlay_1);
		 overlayThird = (FrameLayout)findViewById(R.id.v_overlay_3);
		 overlaySecond = (FrameLayout)findViewById(R.id.v_overlay_2);
		 
		 //本地通讯录的联系人列表
		 localContext=this;
		 localListView = (BounceListView) findViewById(R.id.classify_list_hot);
		 // localContext is already set on the line above, which loadContacts needs for its
		 // ContentResolver; localContactAdapter is still null here, so no notify happens until the
		 // adapter is built from the filled lists.
		 loadContacts("");
		 localContactAdapter = new LocalContactAdapter(this);
		 localListView.setAdapter(localContactAdapter);
		 
		 
			 //腾讯微博列表
				tencentContext=this;
				tencentListView = (PullToRefreshListView) findViewById(R.id.select_list_new);
				tencentAdapter = new TencentAdapter(this);
				tencentListView.setAdapter(tencentAdapter);
				tencentListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				tencentListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					}
				});
				//新浪微博
				sinaContext=this;
				sinaListView = (PullToRefreshListView) findViewById(R.id.select_list_hot);
				sinaAdapter = new SinaAdapter(this);
				sinaListView.setAdapter(sinaAdapter);
				sinaListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				// A pull on this list requests the next page of friends from the SinaWeibo
				// platform, which is appended to sinaFriends.
				sinaListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						loadSinaFriends();
					}
				});
		 
	}
	
	/**
	 * Values for searchMode; the text watcher uses it to choose between the provider query and the
	 * two adapter filters.
	 */
	private static final int SEARCH_MODE_LOCAL = 1;
	private static final int SEARCH_MODE_SINA = 2;
	private static final int SEARCH_MODE_TENCENT = 3;
	
	private int searchMode=SEARCH_MODE_LOCAL;
	
	/**
	 * 当打开搜索面板时，设置列表是否可用
	 */
	private void setListsEnabled(boolean b) {
		// The same drawable instance is set as the foreground on all three overlays.
		Drawable frontOverlay = getBaseContext().getResources().getDrawable(R.drawable.video_shadow_list_bg);
		if (b) {
			overlayFirst.setForeground(null);
			overlaySecond.setForeground(null);
			overlayThird.setForeground(null);
		} else {
			overlayFirst.setForeground(frontOverlay);
			overlaySecond.setForeground(frontOverlay);
			overlayThird.setForeground(frontOverlay);
		}
		localListView.setEnabled(b);
		

		sinaListView.setEnabled(b);
		sinaListView.setPullToRefreshEnabled(b);
		
		tencentListView.setEnabled(b);
		tencentListView.setPullToRefreshEnabled(b);
		
		if (localInviteButton != null) localInviteButton.setEnabled(b);
		if (sinaInviteButton != null) sinaInviteButton.setEnabled(b);
		
		if (tencentInviteButton != null) tencentInviteButton.setEnabled(b);
	}

	/**
	 * Rebuilds the three parallel lists from the Phone table: an empty s fetches every row,
	 * otherwise rows whose display name contains s. For example s = "an" gives the selection
	 * "display_name like ?" with the argument "%an%"; a % or _ typed by the user acts as a LIKE
	 * wildcard. Because the query is over phone rows, a contact with two numbers yields two
	 * entries.
	 */
	private void loadContacts(CharSequence s) {
		
		//1.创建contentResolver
		final ContentResolver contentResolver = localContext.getContentResolver();
		contactNames.clear();
		contactPhones.clear();
		contactPhotos.clear();
		Cursor cursor = null;
		//2.使用contentResolver查询phone表
		if (s.length() == 0) {
			cursor = contentResolver.query(
					Phone.CONTENT_URI, CONTACT_PROJECTION, null, null, null);
		} else {
			cursor = contentResolver.query(
					Phone.CONTENT_URI, CONTACT_PROJECTION, 
					CONTACT_PROJECTION[0] + " like ?", new String[]{"%" + s + "%"}, null);
		}
			
		// A null cursor leaves all three lists empty, and the adapter is still notified below.
		if (cursor != null) {
			while(cursor.moveToNext()) {
				//得到手机号码
				String phoneNumber = cursor.getString(1);
				//当手机号码为空或者为''的时候，不能添加到List<phoneNumberise>当中
				if (TextUtils.isEmpty(phoneNumber)) continue;
				//得到联系人名称
				String contactName = cursor.getString(0);
				//得到联系人ID
				Long contactId = cursor.getLong(3);
				//得到联系人头像ID
				Long photoId = cursor.getLong(2);
				//得到联系人头像Bitamp
				Bitmap contactPhoto = null;
				//如果有照片
				if (photoId > 0) {
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri);
					contactPhoto = BitmapFactory.decodeStream(input);
				}
				contactNames.add(contactName);
				contactPhones.add(phoneNumber);
				contactPhotos.add(contactPhoto);
			}
			//4.关闭cursor
			cursor.close();
		}
		
		// Null only during the first call from onCreate, before the adapter exists.
		if (localContactAdapter != null) 
			localContactAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
	}
	
	private ScrollLayout scrollLayout;
	protected final void scrollToPage(int whichScreen) {
		scrollLayout.scrollToPage(whichScreen);
	}
	
	/**
	 * Serves rows from contactNames, contactPhones and contactPhotos by index; getItem and
	 * getItemId both return the position itself.
	 */
	final class LocalContactAdapter extends BaseAdapter {
		boolean pending = false;
		public LocalContactAdapter(Context context) {
			localContext = context;
		}
		
		public final int getCount() {
			return contactNames.size();
		}
		public final boolean areAllItemsEnabled() {
			return false;
		}
		public final Object getItem(int position) {
			return Integer.valueOf(position);
		}
		public final long getItemId(int position) {
			return Integer.valueOf(position);
		}
		
		/**
		 * text and image are assigned only inside the branch below, which runs for every position
		 * within contactPhones, so a new row is inflated on each call.
		 */
		public final View getView(int position, View convertView, ViewGroup parent) {
			TextView text = null;
			ImageView image = null;
			final String phone = contactPhones.get(position);
			if (convertView == null || position < contactPhones.size()) {
				convertView = LayoutInflater.from(localContext).inflate(R.layout.ui_recommend_item_local, null);
				image = (ImageView)convertView.findViewById(R.id.local_contact_photo);
				text = (TextView)convertView.findViewById(R.id.local_contact_name);
				// The field is overwritten with the button of the latest row, and that field is
				// what setListsEnabled toggles.
				localInviteButton = (Button) convertView.findViewById(R.id.local_contact_invite);
			}
			
			// The listener captures this row's phone number and hands it to IntentUtils.invite.
			localInviteButton.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					IntentUtils.invite(AppRecommendActivity.this, phone);
				}
			});

			text.setText(contactNames.get(position));
			image.setImageBitmap(contactPhotos.get(position));

			return convertView;
		}
	}
	private Button localInviteButton;
	private Button sinaInviteButton;
	private Button tencentInviteButton;
	
	/**
	 * Serves either tencentFriends or filteredFriends, chosen by the filtering flag that getFilter
	 * sets and the text watcher clears; the filter object is created once and reused.
	 */
	public final class TencentAdapter extends BaseAdapter implements Filterable {
		VideoPageList filteredFriends = new VideoPageList();
		boolean filtering = false;
		public TencentAdapter(Context context) {
			tencentContext=context;
		}

		public final int getCount() {
			final int count = filtering ? filteredFriends.size() : tencentFriends.size();
			
			return count;
		}
		
		@Override
		public final boolean areAllItemsEnabled() {
			return false;
		}

		public final Object getItem(int position) {
			return position;
		}

		public final long getItemId(int position) {
			return position;
		}


		private TencentFilter tencentFilter;
		@Override
		public final Filter getFilter() {
			filtering = true;
			if (tencentFilter == null) {
				tencentFilter = new TencentFilter();
			}
			return tencentFilter;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			TextView name=null;
			ImageView image=null;
			// The item comes from whichever list is active, so position must lie within that
			// list's current size.
			final ContactItem item = filtering ? filteredFriends.get(position) : tencentFriends.get(position);
			
			if(convertView == null 
					|| position < (filtering ? filteredFriends.size() : tencentFriends.size())){
				convertView=LayoutInflater.from(tencentContext).inflate(R.layout.ui_recommend_item_tencent, null);
				
				image=(ImageView)convertView.findViewById(R.id.image);
				name=(TextView)convertView.findViewById(R.id.text);
				tencentInviteButton = (Button) convertView.findViewById(R.id.local_contact_invite);
				
				// The listener captures this row's item and passes its nick first and its name
				// second to openInvite, tagged "tencent".
				tencentInviteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openInvite(item.getNick(), item.getName(), "tencent");
					}
				});
			}
			
			name.setText(item.getName().toString());
			Logger.log("AppRecommendActivity", item.getName().toString());
			
			final String avatar= item.getAvatarUrl(); 
			// Every bind starts a new download task for the avatar, with the image cache directory
			// as the target; the result is shown when the task finishes.
			final UriDownloader downloader= new UriDownloader();
			new TencentImageTask(downloader, image).execute(new String[]{avatar});
			
			//设置显示动画
			FadeInAnimation fadeIn = new FadeInAnimation();
			fadeIn.setDuration(500);
			image.startAnimation(fadeIn);
			
			return convertView;
		}
		
		/**
		 * Raw AsyncTask: execute receives the String[] itself as its varargs array, which is why
		 * the cast in doInBackground succeeds.
		 */
		private final class TencentImageTask extends AsyncTask {
			private UriDownloader downloader;
			private ImageView imageView;
			
			public TencentImageTask(UriDownloader uriDownloader, ImageView view) {
				super();
				downloader=uriDownloader;
				imageView=view;
			}
			@Override
			protected Object doInBackground(Object... params) {
				return downloadImage((String[])params);
			}
			@Override
			protected void onPostExecute(Object result) {
				Uri uri=(Uri)result;
				super.onPostExecute(result);
				if(imageView != null && uri != null){
					imageView.setImageURI(uri);
				}
			}
			/**
			 * Only the first URL is used; any exception is printed and yields null.
			 */
			private Uri downloadImage(String... uris){
				Uri uri = null;
				try {
					uri=downloader.downloadToCache(uris[0], MediaUtils.getImageCacheDir());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return uri;
			}
		}
		
		/**
		 * Keeps friends whose name contains the typed text, case-sensitively: with names "Lily"
		 * and "Lin", "Li" matches both and "li" matches neither.
		 */
		final class TencentFilter extends Filter {
			@Override
			protected final FilterResults performFiltering(CharSequence constraint) {
				final VideoPageList matches = new VideoPageList();
				FilterResults filterResults = new FilterResults();
				
				// performFiltering runs on the Filter's worker thread and reads tencentFriends
				// there.
				for (int i = 0; i < tencentFriends.size(); i++) {
					final ContactItem menu = tencentFriends.get(i);
					if (menu.getName().contains(constraint)) {
						matches.add(menu);
					}
				}

				filterResults.values = matches;
				filterResults.count = matches.size();
				return filterResults;
			}

			@Override
			protected final void publishResults(CharSequence constraint, FilterResults results) {
				// Replaces the filtered list; an empty result calls notifyDataSetInvalidated
				// rather than notifyDataSetChanged.
				filteredFriends = (VideoPageList) results.values;
				if (results.count > 0) {
					tencentAdapter.notifyDataSetChanged();
				} else {
					tencentAdapter.notifyDataSetInvalidated();
				}
			}
		};
	}

	
	/**
	 * Same scheme as TencentAdapter over sinaFriends; filtering here is a boxed Boolean that is
	 * unboxed in each test.
	 */
	public final class SinaAdapter extends BaseAdapter implements Filterable {
		VideoPageList filteredFriends = new VideoPageList();
		Boolean filtering=false;
		
		public SinaAdapter(Context context) {
				sinaContext=context;
		}

		public final int getCount() {
			final int count = filtering ? filteredFriends.size() : sinaFriends.size();
			
			return count;
		}
		public final boolean areAllItemsEnabled() {
			return false;
		}

		public final Object getItem(int position) {
			return position;
		}

		public final long getItemId(int position) {
			return position;
		}

		private SinaFilter sinaFilter;
		
		@Override
		public final Filter getFilter() {
			filtering=true;
			if (sinaFilter == null) {
				sinaFilter = new SinaFilter();
			}
			return sinaFilter;
		}
		

		@SuppressWarnings("rawtypes")
		private final class SinaImageTask extends AsyncTask {
			private UriDownloader downloader;
			private ImageView imageView;
			
			public SinaImageTask(UriDownloader uriDownloader, ImageView view) {
				super();
				downloader=uriDownloader;
				imageView=view;
			}

			@Override
			protected Object doInBackground(Object... params) {
				// Casts params to String[], which works because execute is passed a String[]
				// array.
				return downloadImage((String[])params);
			}
			@Override
			protected void onPostExecute(Object result) {
				Uri uri=(Uri)result;
				super.onPostExecute(result);
				if(imageView != null && uri != null){
					imageView.setImageURI(uri);
				}
			}

			/**
			 * Only the first URL is used; any exception is printed and yields null, so the image
			 * stays unchanged.
			 */
			private Uri downloadImage(String... uris){
				Uri uri = null;
				try {
					uri=downloader.downloadToCache(uris[0], MediaUtils.getImageCacheDir());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return uri;
			}
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			TextView name = null;
			ImageView image = null;
			// Reads from filteredFriends while filtering is true, otherwise from sinaFriends.
			final ContactItem item = filtering ? filteredFriends.get(position) : sinaFriends.get(position);
			if( convertView == null 
					|| position < 	(filtering ? filteredFriends.size() : sinaFriends.size())){
				convertView=LayoutInflater.from(sinaContext).inflate(R.layout.ui_recommend_item_sina, null);
				image=(ImageView)convertView.findViewById(R.id.image);
				name=(TextView)convertView.findViewById(R.id.text);
				sinaInviteButton = (Button) convertView.findViewById(R.id.local_contact_invite);
				
				// The invite listener passes this item's nick first and its name second, tagged
				// "sina".
				sinaInviteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openInvite(item.getNick(), item.getName(), "sina");
					}
				});

			}
			name.setText(item.getName().toString());
			final String avatar= item.getAvatarUrl(); 
			final UriDownloader downloader= new UriDownloader();
			// Each bind downloads the avatar again in a new task and fades the image in over 500
			// ms.
			new SinaImageTask(downloader, image).execute(new String[]{avatar});
			//设置显示动画
			FadeInAnimation fadeIn = new FadeInAnimation();
			fadeIn.setDuration(500);
			image.startAnimation(fadeIn);

			return convertView;
		}
		
		/**
		 * Case-sensitive substring match of the typed text against each friend's name in
		 * sinaFriends.
		 */
		final class SinaFilter extends Filter {
			@Override
			protected final FilterResults performFiltering(CharSequence constraint) {
				final VideoPageList matches = new VideoPageList();
				FilterResults filterResults = new FilterResults();
				
				for (int i = 0; i < sinaFriends.size(); i++) {
					final ContactItem menu = sinaFriends.get(i);
					if (menu.getName().contains(constraint)) {
						matches.add(menu);
					}
				}

				filterResults.values = matches;
				filterResults.count = matches.size();
				return filterResults;
			}

			@Override
			protected final void publishResults(CharSequence constraint, FilterResults results) {
				// Swaps in the new matches; zero matches calls notifyDataSetInvalidated.
				filteredFriends = (VideoPageList) results.values;
				if (results.count > 0) {
					sinaAdapter.notifyDataSetChanged();
				} else {
					sinaAdapter.notifyDataSetInvalidated();
				}
			}
		};
	}


	/**
	 * Checks the radio that matches the page and sets searchMode and the hint. Page 0 gives local
	 * mode; page 1 gives SEARCH_MODE_SINA with the tencent hint and requests another page of
	 * friends on every visit; any other page gives SEARCH_MODE_TENCENT with the sina hint.
	 */
	protected final void selectTab(int page) {
		Logger.log("onVideoListViewChanged", ""+page);
		sinaRadio.setChecked(page == 0);
		tencentRadio.setChecked(page == 1);
		if (sinaRadio.isChecked())
		{
			searchMode=SEARCH_MODE_LOCAL;
			searchEdit.setHint(R.string.app_recommend_search);
		}
		else if(tencentRadio.isChecked()){
			searchMode=SEARCH_MODE_SINA;
			searchEdit.setHint(R.string.app_recommend_search_tencent);
			
			loadSinaFriends();
		}
		else
		{
			searchMode=SEARCH_MODE_TENCENT;
			searchEdit.setHint(R.string.app_recommend_search_sina);
		}
	}
	
	/**
	 * Sets a listener on the SinaWeibo platform from a background task, then asks for 50 friends
	 * at page sinaFriends.totalCount. Results collected in the callback are appended to
	 * sinaFriends on the UI thread, so the adapter's list changes only there.
	 */
	final void loadSinaFriends() {
			
			BackgroundTask.execute(new Runnable() {
				@Override
				public void run() 
				{
					//调用新浪微博
					Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
					weibo.setPlatformActionListener(new PlatformActionListener(){ 
						@SuppressWarnings("unused")
						@Override
						public void onComplete(Platform platform, int action, HashMap<String, Object> hashmap)
						{
							Boolean hasMore=false;
							final ArrayList<ContactItem> received = new ArrayList<ContactItem>();
							if(hashmap != null && hashmap.size()>0)
							{
								// Parsing branches on the name of the platform that answered; the
								// request in this method is made only on the SinaWeibo platform.
								if("SinaWeibo".equals(platform.getName()))
								{
									@SuppressWarnings("unchecked")
									ArrayList<HashMap> listSina=(ArrayList<HashMap>)hashmap.get("users");

									if(listSina !=null)
									{
										for(HashMap item : listSina)
										{
											// Each user map needs "avatar_hd" and "name"; a
											// missing key makes toString throw, which ends the
											// callback before the UI update runs.
											ContactItem menu= new ContactItem(item.get("avatar_hd").toString(),item.get("name").toString(),item.get("name").toString());
											received.add(menu);
											Logger.log("SinaWeiboitem", Arrays.toString(item.entrySet().toArray()));
											Logger.log("SinaWeiboitem", menu.toString());
										}	
									}
									// Advances the page value for the next listFriend call: the
									// first call passes 0, and after one response the next call
									// passes 1.
									sinaFriends.totalCount++;
									int totalCount=(Integer)hashmap.get("total_number");
									// hasMore is true when the reported total exceeds the friends
									// held plus those just received, e.g. 120 > 50 + 50.
									if(totalCount>sinaFriends.size()+received.size())
									{
										hasMore=true;
									}
								}
								
								
								else if("TencentWeibo".equals(platform.getName()))
								{
									@SuppressWarnings("unchecked")
									ArrayList<HashMap> listTencent=(ArrayList<HashMap>)hashmap.get("info");
									
									if(listTencent !=null)
									{
										for(HashMap item : listTencent)
										{
											// TencentWeibo entries are added to tencentFriends
											// directly in the callback, and tencentAdapter is not
											// notified here.
											ContactItem menu= new ContactItem(item.get("https_head").toString(),item.get("nick").toString(),item.get("name").toString());
											tencentFriends.add(menu);
										}
										int hasNext=(Integer)hashmap.get("hasnext");
										if(hasNext==0)
										{
											hasMore=true;
										}
										tencentFriends.pageIndex++;
									}								
								}
								
							}
							
							
							// Runs even when nothing was received, so the refresh indicator always
							// stops after a successful response.
							runOnUiThread(new Runnable() {
							
								@Override
								public void run() {
										if (sinaAdapter != null) 
										{	
											for (ContactItem c : received) sinaFriends.add(c);
											sinaAdapter.notifyDataSetChanged();
											sinaListView.onRefreshComplete();
											// Mode BOTH also allows pulling from the end, and both
											// pull directions run the same refresh listener,
											// loadSinaFriends.
											sinaListView.setMode(PullToRefreshBase.Mode.BOTH);
										}
								}
							});
							
						}
						
						@Override
						public void onError(Platform platform,int i,Throwable throwable)
						{
							throwable.printStackTrace();
							Logger.log("onError---", platform.getName());
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									sinaListView.onRefreshComplete();
									DialogUtils.showMessage(AppRecommendActivity.this, getString(R.string.kongxidai),
											getString(R.string.help_recommend_faild_chichek), 2000);
								}
							});
							
						}
						@Override
						public void onCancel(Platform platform,int i)
						{
							Logger.log("cancelllllll", platform.getName());
						}
					});
					// The listener is set first so that this request's callbacks reach it; each
					// request asks for 50 friends.
					weibo.listFriend(50, sinaFriends.totalCount, null);
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final VideoUploader helper = this.recommendHelper;
	}

	/**
	 * Stores the first argument under "name" and the second under "nick"; the adapters pass an
	 * item's nick first and its name second. The slide-in transition mirrors the one used by
	 * finish.
	 */
	protected final void openInvite(String customerID, String customerName, String contactType) {
		
		Intent intent=new Intent(this, RecommendCompActivity.class);
		intent.putExtra("name", customerID);
		intent.putExtra("nick", customerName);
		intent.putExtra("sinaOrTencent", contactType);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_right_in, R.anim.activity_left_out);
	}
	
}
