/*
 * Shows a video's comments in a full-screen dialog and lets the user post one. load resets the
 * dialog and resolves the data address into a video through WebUtils, whose loader hands it to
 * showComments. showComments builds the comment list and asks the server whether commenting is
 * allowed, enabling the send button only on a yes. send posts the typed text, as an answer when
 * replyTarget is set, and the fields video, replyTarget and sending carry state between these
 * steps.
 */
package com.rd.activity;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landerix.lib.R;
import com.rd.account.AvatarUploader;
import com.rd.adapter.CommentAdapter;
import com.rd.callback.ActionCallback;
import com.rd.model.Comment;
import com.rd.model.IVideoItemInfo;
import com.rd.net.HttpCallback;
import com.rd.net.JsonResponse;
import com.rd.service.CommentApi;
import com.rd.web.WebUtils;

import org.json.JSONException;

/**
 * 评论弹窗: a web page's video comments over the page. Given the address of the video's data, it
 * finds the video, lists its comments and lets the user comment on it or answer a comment.
 */
public class CommentPopup {

	private final Activity activity;
	private final Dialog dialog;
	private final ListView listView;
	private final TextView stateView;
	private final EditText input;
	private final Button sendButton;
	/**
	 * Null until the data address has been resolved; send does nothing while it is null.
	 */
	private IVideoItemInfo video;
	private CommentAdapter adapter;
	/**
	 * The comment being answered, or null for a comment on the video itself; its id is sent,
	 * otherwise an empty string.
	 */
	private Comment replyTarget;
	/**
	 * True while a post is in flight, so a second tap cannot post the same text twice; it is
	 * cleared in onFinish.
	 */
	private boolean sending;

	public CommentPopup(Activity activity) {
		this.activity = activity;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.comment_video);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		listView = (ListView) dialog.findViewById(R.id.comment_popup_list);
		stateView = (TextView) dialog.findViewById(R.id.comment_popup_state);
		input = (EditText) dialog.findViewById(R.id.comment_popup_input);
		sendButton = (Button) dialog.findViewById(R.id.comment_popup_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		dialog.findViewById(R.id.comment_popup_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Finds the video that dataUrl describes and loads its comments.
	 *
	 * @param text what the input box starts with
	 */
	public final void load(String dataUrl, String text) {
		video = null;
		replyTarget = null;
		input.setText(text);
		input.setHint(R.string.comment_input_hint);
		// Stays disabled until the permission check in showComments succeeds, so nothing can be
		// sent for a video not yet known or not open to comments.
		sendButton.setEnabled(false);
		listView.setAdapter(null);
		stateView.setText(R.string.comment_loading);
		stateView.setVisibility(View.VISIBLE);
		WebUtils.onPlayVideo(activity, dataUrl, new WebUtils.Loader() {
			@Override
			public void onPlayVideo(IVideoItemInfo info) {
				showComments(info);
			}
		});
	}

	public final void show() {
		dialog.show();
	}

	/**
	 * Closes the popup when it is open, as the back key does.
	 *
	 * @return true when it was open
	 */
	public final boolean isAvailable() {
		if (dialog.isShowing()) {
			dialog.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * Replaces the adapter each time, so an earlier video's comments are dropped. The state line
	 * follows the count: hidden when there are comments, a none message when the list is empty.
	 */
	final void showComments(IVideoItemInfo info) {
		video = info;
		adapter = new CommentAdapter(activity, info.getVid(), String.valueOf(info.getPlatform()),
				new CommentAdapter.ItemListener() {
					@Override
					public void onReply(Comment comment) {
						replyTarget = comment;
						input.setHint(activity.getString(R.string.comment_reply_to, comment.getNickname()));
						input.requestFocus();
					}

					@Override
					public void cancel() {
						replyTarget = null;
						input.setHint(R.string.comment_input_hint);
					}
				});
		adapter.setDataListener(new CommentAdapter.DataListener() {
			@Override
			public void onDataChanged(CommentAdapter changed) {
				if (changed.getCount() > 0) {
					stateView.setVisibility(View.GONE);
				} else {
					stateView.setText(R.string.comment_none);
					stateView.setVisibility(View.VISIBLE);
				}
			}
		});
		listView.setAdapter(adapter);
		adapter.bindListView(listView);
		// On a refusal the button stays disabled and the server's reason is shown in a toast.
		AvatarUploader.checkCommentPermission(new ActionCallback() {
			@Override
			public void onSuccess() {
				sendButton.setEnabled(true);
			}

			@Override
			public void onFailure(String message) {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		}, info.getFid());
	}

	final void send() {
		final String text = input.getText().toString().trim();
		// Input is trimmed first, so "  hi " is sent as "hi" and spaces alone count as empty.
		if (video == null || sending) {
			return;
		}
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(activity, R.string.comment_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		sending = true;
		// The video is captured because load may switch to another while the post is in flight.
		// The count is still raised on the video commented on (say 4 to 5), but the input and list
		// are reset only if that video is still shown.
		final IVideoItemInfo target = video;
		CommentApi.postComment(new HttpCallback() {
			@Override
			public void onSuccess(String content) {
				String message = activity.getString(R.string.comment_failed);
				try {
					JsonResponse response = new JsonResponse(content);
					if (response.getInt("result") == 1) {
						target.setCmtCount(target.getCmtCount() + 1);
						if (video == target) {
							input.setText("");
							replyTarget = null;
							input.setHint(R.string.comment_input_hint);
							adapter.refresh();
						}
						message = response.optString("data", activity.getString(R.string.comment_sent));
					} else {
						message = response.optString("data", message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(Throwable error) {
				Toast.makeText(activity, R.string.comment_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				sending = false;
			}
		}, video.getPlatform(), video.getFid(), text, replyTarget == null ? "" : replyTarget.getId());
	}
}
