/*
 * Offers the choices for a just-recorded video: save, save and share as video or GIF, edit, or
 * discard. The video arrives as a bundle in the starting intent and is read in onStart, between
 * VideoListManager's initialize there and release in onStop. Save and edit run SaveVideoTask,
 * which inserts the video into the list manager behind a progress dialog and on success returns to
 * MainEntryActivity with a matching action. Sharing opens VideoShareActivity; discarding deletes
 * the record and file, then returns to the main screen with no action.
 */
package com.rd.kx;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rd.kx.videolist.VideoListManager;
import com.rd.kx.utils.MediaUtils;
import com.rd.common.DialogUtils;
import com.rd.kx.modal.VideoItem;
import com.rd.kx.modal.VideoShareHelper;
import com.rd.ui.CancelableTask;

import java.io.File;

public class SaveRecordVideoActivity extends Activity {

	private final String logTag = MainEntryActivity.class.getSimpleName();
	/**
	 * Null when the intent carries no usable bundle; onStart then discards and leaves before any
	 * button is used.
	 */
	private VideoItem videoInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_record_video);

		((TextView) findViewById(R.id.tvTitle)).setText(MediaUtils.getAppLabel(this,""));
		
		findViewById(R.id.llSave)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						saveVideo();
					}
				});

		findViewById(R.id.llSaveAndShare)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						shareVideo();
					}
				});

		findViewById(R.id.llSaveAndShareGif)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						shareAsGif();
					}
				});

		findViewById(R.id.llEdit)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						editVideo();
					}
				});

		findViewById(R.id.llCancel)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						discardVideo();
					}
				});

		findViewById(R.id.btnNavigationNext).setVisibility(View.GONE);
		Button btnNavigationPrevious = (Button) findViewById(R.id.btnNavigationPrevious);
		btnNavigationPrevious.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				SaveRecordVideoActivity.this.onBackPressed();
			}
		});
		btnNavigationPrevious.setText(R.string.navigation_previous);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		// The manager is initialized on every start because onStop releases it.
		VideoListManager.getInstance().initialize(getApplicationContext());
		
		videoInfo = VideoShareHelper.videoItemFromBundle(intent
				.getBundleExtra("video_info_key"));
		// Missing video data shows a toast and goes straight back to the main screen.
		if (videoInfo == null) {
			this.getString(R.string.app_name);
			DialogUtils.showToast(this,
					this.getString(R.string.save_record_video_null_extra),
					2000);
			discardVideo();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		VideoListManager.getInstance().release();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(R.anim.activity_in_from_left,
				R.anim.activity_out_to_right);
	}

	/**
	 * On a successful save, the main screen is told to add the video to the gallery.
	 */
	protected final void saveVideo() {

		SaveVideoTask saveVideoTask = new SaveVideoTask(new Runnable() {
			public final void run() {
				backToMain("action_save_video_to_gallery");

			}
		});
		saveVideoTask.execute(videoInfo);
	}

	/**
	 * Editing first saves the video too, then hands it to the main screen under the edit action.
	 */
	protected final void editVideo() {

		SaveVideoTask saveVideoTask = new SaveVideoTask(new Runnable() {
			public final void run() {
				backToMain("action_edit_record_video");
			}
		});

		saveVideoTask.execute(videoInfo);
	}

	protected final void shareVideo() {
		openShare(false);

	}

	protected final void shareAsGif() {
		openShare(true);

	}

	/**
	 * With no video loaded only the return to the main screen happens.
	 */
	protected final void discardVideo() {
		if (videoInfo != null) {
			VideoListManager.getInstance().deleteVideo(videoInfo);
			File f = new File(videoInfo.getPath());
			if (f.exists()) {
				f.delete();
			}
		}
		backToMain(null);
	}

	/**
	 * A null or empty action sends a bare intent; otherwise the action is set and the video bundle
	 * is attached.
	 */
	protected final void backToMain(String action) {

		Intent mainIntent = new Intent(this, MainEntryActivity.class);

		if (!TextUtils.isEmpty(action)) {
			mainIntent.setAction(action);
			mainIntent.putExtra("video_info_key", videoInfo.toBundle());

		}
		
		// CLEAR_TOP with SINGLE_TOP brings an existing main screen to the front and drops
		// activities above it.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(mainIntent);
		this.finish();
		
	}

	final class SaveVideoTask extends AsyncTask<VideoItem, Integer, Boolean> {
		private Runnable onSavedAction;
		private Handler uiHandler;
		private CancelableTask progressDialog;

		public SaveVideoTask(Runnable onSavedAction) {
			super();
			this.onSavedAction = onSavedAction;
			// The Handler is built on the thread creating the task, the UI thread here, so toasts
			// posted from the background run on it.
			uiHandler = new Handler();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.showProgressDialog(
					SaveRecordVideoActivity.this,
					SaveRecordVideoActivity.this
							.getString(R.string.edit_video_saving_video), false, null);
		}

		@Override
		protected final Boolean doInBackground(final VideoItem... videoes) {
			int i = 0;
			for (final VideoItem vi : videoes) {

				File file = new File(vi.getPath());
				if (!file.exists()) {
					uiHandler.post(new Runnable() {
						public final void run() {
							SaveRecordVideoActivity.this
									.getString(R.string.app_name);
							DialogUtils.showToast(SaveRecordVideoActivity.this,
									SaveRecordVideoActivity.this
											.getString(R.string.video_isnot_exist),
									2000);
						}
					});
					this.publishProgress(i++);
					continue;

				}

				vi.setId(-1);
				long length = VideoListManager.getInstance().insertVideo(vi, "0");
				if (length >= 0) {
					return true;
				} else {
					uiHandler.post(new Runnable() {
						public final void run() {
							SaveRecordVideoActivity.this
									.getString(R.string.app_name);
							DialogUtils.showToast(SaveRecordVideoActivity.this,
									SaveRecordVideoActivity.this
											.getString(R.string.video_save_failed),
									2000);
						}
					});
					this.publishProgress(i++);
				}
			}

			return false;
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			// The follow-up action runs only after a successful save, and the dialog is cancelled
			// either way.
			if (result) {
				if (onSavedAction != null) {
					onSavedAction.run();
				}
			}
			progressDialog.cancel();
		}
	}

	private void openShare(boolean gifShare) {
		Intent intent = new Intent(this, VideoShareActivity.class);
		intent.putExtra("video_info_key", videoInfo.toBundle());
		intent.putExtra("FROM", VideoShareActivity.FROM_RECORD);
		// GIF sharing uses share type 2 and video sharing type 1, with FROM_RECORD telling the
		// share screen where it was opened from.
		intent.putExtra("shareType",
				gifShare ? 2
						: 1);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_in_from_right,
				R.anim.activity_out_to_left);
	}
}
