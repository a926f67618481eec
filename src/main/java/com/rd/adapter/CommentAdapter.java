package com.rd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landerix.lib.R;
import com.rd.image.ImageLoader;
import com.rd.model.Comment;
import com.rd.net.HttpCallback;
import com.rd.net.HttpPoster;
import com.rd.net.JsonResponse;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A video's comments, newest first, loaded from the comment server a page at a time. Tapping a
 * row selects it and shows its reply button; tapping the selected row again cancels the reply.
 */
public class CommentAdapter extends BaseAdapter {

	private static final String LIST_URL = "http://api.vidora.example/vidora/openapi/comment/list";
	/** Comments asked for per page. */
	public static final int PAGE_SIZE = 10;

	/** Told what the user does with a row. */
	public abstract static class ItemListener {
		/** The reply button of a comment was tapped. */
		public abstract void onReply(Comment comment);

		/** The reply was given up (the selected row tapped again). */
		public abstract void cancel();

		/** A commenter's head was tapped. */
		public void onHeadClick(int position) {
		}

		/** A row was tapped. */
		public void onItemClick(int position) {
		}
	}

	/** Told how a load ended. */
	public interface LoadListener {
		/** The first page came. */
		void onLoaded();

		/** The video has no comments. */
		void onEmpty();

		void onLoadFailed();

		/** A later page came, or a refresh after the first load. */
		void onRefreshed();
	}

	/** Told each time a load has ended, whatever came of it. */
	public interface DataListener {
		void onDataChanged(CommentAdapter adapter);
	}

	private final Context context;
	private final ItemListener itemListener;
	private final ImageLoader headLoader;
	private final ArrayList<Comment> comments = new ArrayList<Comment>();
	private String vid;
	private String platform;
	private LoadListener loadListener;
	private DataListener dataListener;
	private ListView listView;
	private int selected = -1;
	/** The last page loaded, 0 before the first. */
	private int page;
	private boolean more = true;
	private boolean loaded;
	/** Bumped by each new video or refresh, so that replies to older requests are dropped. */
	private int generation;
	/** True while a page is being loaded. */
	public boolean loadingMore;

	/**
	 * Starts loading the first page.
	 *
	 * @param platform the video's platform, as its name
	 */
	public CommentAdapter(Context context, String vid, String platform, ItemListener listener) {
		this.context = context;
		this.itemListener = listener;
		headLoader = new ImageLoader(context, 96, 96);
		setVideo(vid, platform);
	}

	/** Shows another video's comments, from its first page. */
	public final void setVideo(String vid, String platform) {
		this.vid = vid;
		this.platform = platform;
		comments.clear();
		notifyDataSetChanged();
		refresh();
	}

	public final void setLoadListener(LoadListener listener) {
		loadListener = listener;
	}

	public final void setDataListener(DataListener listener) {
		dataListener = listener;
	}

	/**
	 * Lets taps on the list's rows select them; the list's header rows are skipped.
	 */
	public final void bindListView(ListView list) {
		listView = list;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int index = position - listView.getHeaderViewsCount();
				if (index >= 0 && index < comments.size()) {
					selectItem(index);
					itemListener.onItemClick(index);
				}
			}
		});
	}

	/** Selects a row, or, when it is already selected, clears the selection and the reply. */
	public final void selectItem(int position) {
		if (position == selected) {
			selected = -1;
			itemListener.cancel();
		} else {
			selected = position;
		}
		notifyDataSetChanged();
	}

	/** Loads the first page again, dropping the comments shown. */
	public final void refresh() {
		generation++;
		page = 0;
		more = true;
		selected = -1;
		loadPage(1);
	}

	/**
	 * @return true when a next page is being asked for; false when there is none or one is
	 *         already on its way
	 */
	public final boolean loadMore() {
		if (loadingMore || !more) {
			return false;
		}
		loadPage(page + 1);
		return true;
	}

	public final boolean hasMore() {
		return more;
	}

	/** @return the comment, or null for a position outside the list */
	public final Comment getComment(int position) {
		return position >= 0 && position < comments.size() ? comments.get(position) : null;
	}

	private void loadPage(final int number) {
		final int gen = generation;
		loadingMore = true;
		HttpPoster.post(LIST_URL, new HttpCallback() {
			@Override
			public void onSuccess(String content) {
				if (gen != generation) {
					return;
				}
				try {
					JsonResponse response = new JsonResponse(content);
					if (response.getInt("result") != 1) {
						failed();
						return;
					}
					JSONArray data = response.optJSONArray("data");
					if (number == 1) {
						comments.clear();
					}
					int count = data == null ? 0 : data.length();
					for (int i = 0; i < count; i++) {
						JSONObject item = data.getJSONObject(i);
						comments.add(new Comment(item.optString("id"), item.optString("guid"),
								item.optString("nickname"), item.optString("avatar"),
								item.optString("content"), item.optString("time")));
					}
					page = number;
					more = count >= PAGE_SIZE;
					loaded(number);
				} catch (JSONException e) {
					failed();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				if (gen == generation) {
					failed();
				}
			}
		}, new BasicNameValuePair("fid", vid), new BasicNameValuePair("platform", platform),
				new BasicNameValuePair("page", Integer.toString(number)),
				new BasicNameValuePair("pagesize", Integer.toString(PAGE_SIZE)));
	}

	private void loaded(int number) {
		loadingMore = false;
		notifyDataSetChanged();
		if (number == 1 && listView != null) {
			listView.setSelection(0);
		}
		if (loadListener != null) {
			if (comments.isEmpty()) {
				loadListener.onEmpty();
			} else if (number == 1 && !loaded) {
				loadListener.onLoaded();
			} else {
				loadListener.onRefreshed();
			}
		}
		loaded = true;
		if (dataListener != null) {
			dataListener.onDataChanged(this);
		}
	}

	private void failed() {
		loadingMore = false;
		if (loadListener != null) {
			loadListener.onLoadFailed();
		}
		if (dataListener != null) {
			dataListener.onDataChanged(this);
		}
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return getComment(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.video_comment_item, parent, false);
		}
		final Comment comment = comments.get(position);
		ImageView head = (ImageView) view.findViewById(R.id.comment_item_head);
		headLoader.loadImage(comment.getAvatar(), head);
		head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemListener.onHeadClick(position);
			}
		});
		((TextView) view.findViewById(R.id.comment_item_name)).setText(comment.getNickname());
		((TextView) view.findViewById(R.id.comment_item_time)).setText(comment.getTime());
		((TextView) view.findViewById(R.id.comment_item_content)).setText(comment.getContent());
		View reply = view.findViewById(R.id.comment_item_reply);
		reply.setVisibility(position == selected ? View.VISIBLE : View.GONE);
		reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemListener.onReply(comment);
			}
		});
		return view;
	}
}
