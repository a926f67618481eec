/*
 * Lets the user edit a video's title, author and location, with its date shown read-only, then
 * save the result. On first start the intent's bundle becomes the VideoInfo, and an int extra
 * picks the mode. Type 1 is a new recording: the author comes from config, the location from
 * LocationHelper, Back deletes the file, and saving inserts it through a background task. Types 2
 * and 3 edit an existing video and hand the changed VideoInfo back as the activity result. The
 * next button, the keyboard Done action or Enter all lead to validateAndSave, which may ask before
 * saving empty fields.
 */
package com.rd.kx;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Video;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.location.LocationHelper;
import com.rd.common.DialogUtils;
import com.rd.kx.videolist.VideoListManager;
import com.rd.kx.config.ConfigManager;
import com.rd.kx.modal.VideoInfo;
import com.rd.kx.modal.VideoInfoParser;
import com.rd.lib.ui.ExtButton;
import com.rd.ui.CancelableTask;
import com.rd.kx.modal.VideoShareHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class VideoTitleActivity extends BaseActivity {
	private ExtButton previousButton;
	private ExtButton nextButton;

	EditText titleInput;
	EditText authorInput;
	EditText dateTimeInput;
	EditText locationInput;

	private ImageView previewImage;
	private ImageView thumbnailImage;
	private VideoInfo videoInfo;
	/**
	 * Makes onStart read the intent only once per instance. It is set before parsing, so a parse
	 * that throws is not retried when the screen returns.
	 */
	private boolean fieldsFilled;

	/**
	 * Written by the location callback and copied into the VideoInfo only for type 1. They stay
	 * 0.0 if no fix arrives before saving.
	 */
	protected double latitude = 0.0;
	protected double longitude = 0.0;

	private SimpleDateFormat dateFormat;
	protected LocationHelper locationHelper;

	/**
	 * Read from the intent extra with default 0. The code handles 1, 2 and 3, and any other value
	 * only shows a message.
	 */
	protected int videoType;
	private ConfigManager configManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The config must be initialised before onStart reads the default author name from it for
		// type 1.
		configManager=ConfigManager.getInstance();
		configManager.init(this);
		this.setContentView(R.layout.video_title);
		pageName=getString(R.string.activity_page_name_video_title);
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.activity_page_name_video_title));

		titleInput = (EditText) findViewById(R.id.etVideoTitle);

		previewImage = (ImageView) findViewById(R.id.ivVideoPreview);
		thumbnailImage = (ImageView) findViewById(R.id.ivThumbnail);

		// Opens the preview screen with a one-element list holding this video's path. The
		// thumbnail and the whole preview area below do the same, and all three do nothing while
		// there is no path.
		previewImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {

				if (videoInfo != null && videoInfo.getPath() != null) {
					ArrayList<String> arrayList = new ArrayList<String>();
					arrayList.add(videoInfo.getPath());
					Intent intent = new Intent(VideoTitleActivity.this, VideoPreviewActivity.class);
					intent.putStringArrayListExtra("video_info_key", arrayList);
					startActivity(intent);

				}
			}

		});

		thumbnailImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (videoInfo != null && videoInfo.getPath() != null) {
					ArrayList<String> arrayList = new ArrayList<String>();
					arrayList.add(videoInfo.getPath());
					Intent intent = new Intent(VideoTitleActivity.this, VideoPreviewActivity.class);
					intent.putStringArrayListExtra("video_info_key", arrayList);
					startActivity(intent);
				}

			}
		});
		this.findViewById(R.id.rlPreviewVideo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (videoInfo != null && videoInfo.getPath() != null) {
					ArrayList<String> arrayList = new ArrayList<String>();
					arrayList.add(videoInfo.getPath());
					Intent intent = new Intent(VideoTitleActivity.this, VideoPreviewActivity.class);
					intent.putStringArrayListExtra("video_info_key", arrayList);
					startActivity(intent);
				}
			}
		});

		previousButton = (ExtButton) findViewById(R.id.btnNavigationPrevious);
		previousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				VideoTitleActivity.this.onBackPressed();

			}
		});
		
		nextButton = (ExtButton) findViewById(R.id.btnNavigationNext);
		// The next button loses its background and gets right padding, so it shows as plain text.
		nextButton.setBackgroundDrawable(null);

		nextButton.setPadding(0, 0, this.getResources().getDimensionPixelSize(com.youku.player.ui.R.dimen.text_size_10),
				0);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				validateAndSave();
			}
		});
		// Keeps the soft keyboard open, because the screen is mostly text entry.
		this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		authorInput = (EditText) findViewById(R.id.etAuthor);
		dateTimeInput = (EditText) findViewById(R.id.etDateTime);
		// With no key listener the date field cannot be typed into. It is only filled from the
		// VideoInfo in onStart.
		dateTimeInput.setKeyListener(null);

		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		locationInput = (EditText) findViewById(R.id.etLocation);
		locationHelper = new LocationHelper(this);
		// Each fix overwrites both coordinates and the location text. That text change also fires
		// titleWatcher, like typing would.
		locationHelper.setOnLocationListener(new LocationHelper.OnLocationListener() {
			@Override
			public final void onLocation(double latitude, double longitude, String address) {
				VideoTitleActivity.this.latitude = latitude;
				VideoTitleActivity.this.longitude = longitude;
				locationInput.setText(address);
			}
		});

		// The date field is left out of the watcher because the user cannot change it.
		titleInput.addTextChangedListener(titleWatcher);
		authorInput.addTextChangedListener(titleWatcher);
		locationInput.addTextChangedListener(titleWatcher);

		// Done on the title or author keyboard runs validation. Returning false leaves the event
		// unconsumed, so the editor's default Done handling still runs.
		titleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					validateAndSave();
				}
				return false;
			}
		});

		authorInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					validateAndSave();
				}
				return false;
			}
		});

		// The location field reacts to the hardware Enter key instead. Only the key-down press
		// validates and is consumed, and the key-up passes through.
		locationInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public final boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean flag = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					validateAndSave();
					flag = true;
				}
				return flag;
			}
		});

	}

	/**
	 * Switches the keyboard action of title and author between Done, when all three fields are
	 * non-empty, and Next otherwise. The else-if condition is the exact negation, so every change
	 * sets one of the two.
	 */
	private TextWatcher titleWatcher = new TextWatcher() {

		@Override
		public final void afterTextChanged(Editable s) {
			if (titleInput.getText().length() > 0 && authorInput.getText().length() > 0
					&& locationInput.getText().length() > 0) {
				titleInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
				authorInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
			} else if (titleInput.getText().length() == 0 || authorInput.getText().length() == 0
					|| locationInput.getText().length() == 0) {
				titleInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				authorInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			}

		}

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};


	/**
	 * 进入该Activity的时候初始化数据
	 */
	@Override
	protected void onStart() {
		super.onStart();

		try {
			// onStart runs on every return to this screen, including coming back from the preview;
			// the fields are filled from the intent only the first time.
			if (fieldsFilled) {
				// The field is already filled, so this is a return, for example from the preview
				// screen. onPause stopped location updates, so a type 1 screen with a valid path
				// restarts them here.
				if (videoType == 1 && videoInfo != null && videoInfo.getPath() != null) {
					locationHelper.start();
				}
				return;
			}
			fieldsFilled = true;
			videoInfo = VideoInfoParser.fromBundle(getIntent().getBundleExtra("video_info_key"));
			videoType = getIntent().getIntExtra("video_title_activity_type_key", 0);
			// Cleared first so a failed load below does not leave an older thumbnail on screen.
			thumbnailImage.setImageBitmap(null);
			if (videoType == 2||videoType == 3) {
				previousButton.setText(getString(R.string.back));
				nextButton.setText(getString(R.string.save));
				nextButton.setCompoundDrawables(null, null, null, null);
				// When this string array is present it holds the current title, author and
				// location at indexes 0, 1 and 2. It overrides the matching VideoInfo fields.
				String[] veVideoInfoTmp = getIntent().getStringArrayExtra("video_info_key2");
				 if (veVideoInfoTmp != null) {
					String author = veVideoInfoTmp[1];
					// A null author, or the literal "<unknown>", is shown as an empty field so the
					// user is prompted to enter one.
					if (author == null || author.equals("<unknown>")) {
						author = "";
					}
					authorInput.setText(author);
					locationInput.setText(veVideoInfoTmp[2]);
					titleInput.setText(veVideoInfoTmp[0]);
					titleInput.setSelection(veVideoInfoTmp[0].length());
					// With no Date object the raw time string is shown. Otherwise the date is
					// formatted as yyyy-MM-dd HH:mm:ss, and only in that branch does the title
					// take focus.
					if (videoInfo.getDate() == null) {
						dateTimeInput.setText(videoInfo.getTime());
					} else {
						dateTimeInput.setText(dateFormat.format(videoInfo.getDate()));
						// 获得焦点
						titleInput.requestFocus();
					}
				} else {
					String authorTmp;
					if (videoInfo.getAuthor() == null || videoInfo.getAuthor().equals("<unknown>")) {
						authorTmp = "";
					} else {
						authorTmp = videoInfo.getAuthor();
					}
					authorInput.setText(authorTmp);
					locationInput.setText(videoInfo.getLocation(""));

					titleInput.setText(videoInfo.getTitle(""));
					titleInput.setSelection(videoInfo.getTitle("").length());

					if (videoInfo.getDate() == null) {
						dateTimeInput.setText(videoInfo.getTime());
					} else {
						dateTimeInput.setText(dateFormat.format(videoInfo.getDate()));
						// 获得焦点
						titleInput.requestFocus();
					}
				}
			} else if (videoType == 1) {
				// A new recording starts with a blank title and location. The author comes from
				// config, and the location is filled later by the helper once it has started
				// below.
				previousButton.setText(getString(R.string.back));
				nextButton.setText(getString(R.string.complete));
				nextButton.setCompoundDrawables(null, null, null, null);
				authorInput.setText(configManager.getAuthorName(""));
				if (videoInfo.getDate() == null) {
					dateTimeInput.setText(videoInfo.getTime());
				} else {
					dateTimeInput.setText(dateFormat.format(videoInfo.getDate()));
				}

			} else {

				// Unknown types only get a message. Execution continues to the path check, which
				// decides whether a thumbnail is loaded.
				DialogUtils.showMessage(this, getString(R.string.app_name),
						getString(R.string.video_title_unknow_modify), 2000);
			}

			// A missing VideoInfo or path skips both location lookup and the thumbnail. A null
			// VideoInfo in the type branches above throws first, and the catch below shows the
			// same message.
			if (videoInfo == null || videoInfo.getPath() == null) {
				DialogUtils.showMessage(this, getString(R.string.app_name),
						getString(R.string.video_title_getvideoinfo_failed), 2000);
				return;
			} else {
				if (videoType == 1) {// 类型1时开始定位
					locationHelper.start();
				}

				// Decodes a small frame from the video file on the main thread. If decoding fails,
				// the thumbnail just stays empty.
				Bitmap mBitmap = ThumbnailUtils.createVideoThumbnail(videoInfo.getPath(), Video.Thumbnails.MINI_KIND);
				thumbnailImage.setImageBitmap(mBitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.showMessage(this, getString(R.string.app_name),
					getString(R.string.video_title_getvideoinfo_failed), 2000);
		}
	}

	/**
	 * Location updates run only while the screen is visible. onStart restarts them for type 1.
	 */
	protected void onPause() {
		locationHelper.stop();
		super.onPause();
	}

	/**
	 * The helper is cleared after stopping so nothing uses it after destruction.
	 */
	protected void onDestroy() {
		if (locationHelper != null) {
			locationHelper.stop();
			locationHelper = null;
		}
		super.onDestroy();
	}

	/**
	 * For a new recording, leaving by Back discards the recorded file. saveVideoInfo also calls
	 * this when nothing changed, so an unedited type 1 recording is deleted the same way.
	 */
	public void onBackPressed() {
		if (videoType == 1) {
			File file = new File(videoInfo.getPath());
			if (file.exists()) {
				file.delete();
			}
		}
		super.onBackPressed();
		
		// Type 3 leaves with a slide to the right, and all other types use the default exit
		// animation.
		if (videoType == 3) {
			overridePendingTransition(R.anim.activity_in_from_left,R.anim.activity_out_to_right);
		} else{
			overridePendingTransition(R.anim.activity_enter,R.anim.activity_exit);
		}

	}

	/**
	 * Checks title, then author, then location, and stops at the first empty one with a Yes/No
	 * dialog. Yes saves anyway, and No focuses that field if it is still empty when the answer
	 * comes. If all three are filled, it saves at once.
	 */
	@SuppressLint("NewApi")
	protected final void validateAndSave() {
		Log.d("onNavNextButtonClick", "onNavNextButtonClick");
		if (titleInput.getText().length() == 0) {
			DialogUtils.showDialog(this, R.string.app_name, R.string.video_title_incomplete_info_tip_title, R.string.yes,
					new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface arg0, int arg1) {
							saveVideoInfo();
						}
					}, R.string.no, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface arg0, int arg1) {
							if (titleInput.getText().length() == 0) {
								titleInput.requestFocus();
							}
						}
					});
		} else if (authorInput.getText().length() == 0) {
			DialogUtils.showDialog(this, R.string.app_name, R.string.video_title_incomplete_info_tip_author, R.string.yes,
					new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface arg0, int arg1) {
							saveVideoInfo();
						}
					}, R.string.no, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface arg0, int arg1) {
							if (authorInput.getText().length() == 0) {
								authorInput.requestFocus();
							}
						}
					});
		} else if (locationInput.getText().length() == 0) {
			DialogUtils.showDialog(this, R.string.app_name, R.string.video_title_incomplete_info_tip_location, R.string.yes,
					new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface arg0, int arg1) {
							saveVideoInfo();
						}
					}, R.string.no, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface arg0, int arg1) {
							if (locationInput.getText().length() == 0) {
								locationInput.requestFocus();
							}
						}
					});
		} else {
			saveVideoInfo();
		}
	}

	private void saveVideoInfo() {
		if (videoInfo == null) {
			DialogUtils.showMessage(this, getString(R.string.app_name),
					getString(R.string.video_title_getvideoinfo_failed), 2000);
			return;
		}
		// Compared before setTitle, because setTitle changes what getTitle returns. For example,
		// an old title "trip" with typed "trip" gives false.
		boolean titleDirty = !titleInput.getText().toString().equals(videoInfo.getTitle(""));
		videoInfo.setTitle(titleInput.getText().toString());
		// Author and location are compared against the stored values before the setters below
		// overwrite them. Any one difference makes updateDB true. For example, author "x" changed
		// to "y" saves even if the title and location are unchanged.
		boolean updateDB = titleDirty
				|| !authorInput.getText().toString().equals(videoInfo.getAuthor())
				|| !locationInput.getText().toString().equals(videoInfo.getLocationName());
		
		videoInfo.setAuthor(authorInput.getText().toString());
		videoInfo.setLocation(locationInput.getText().toString());
		if (videoType == 1) {
			// Coordinates are stored only for new recordings, with longitude first and then
			// latitude.
			videoInfo.setCoordinates(longitude, latitude);
		}
		if (updateDB) {
			// An empty title becomes the "unnamed" string, but only on this save path. An
			// unchanged empty title is never replaced.
			if (TextUtils.isEmpty(videoInfo.getTitle(""))) {
				videoInfo.setTitle(getString(R.string.unname));
			}
			// Edit modes do not write storage here. The caller receives the updated VideoInfo as a
			// bundle under the same key used to pass it in.
			if (videoType == 2||videoType == 3) {
				Intent intent = new Intent();
				intent.putExtra("video_info_key", videoInfo.toBundle());
				setResult(RESULT_OK, intent);
				finish();

			} else if (videoType == 1) {
				// 保存视频录制完成的
				Log.d("onSaveToPhone===========", "onSaveToPhone");
				// The activity finishes only if the background insert reports success. Otherwise
				// it stays open.
				SaveVideoTask saveVideoTask = new SaveVideoTask(new Runnable() {
					@Override
					public final void run() {
						finish();
					}
				});
				saveVideoTask.execute(videoInfo);
			}
		} else {
			// Nothing changed, so this is treated as leaving without saving.
			onBackPressed();
		}
	}

	/**
	 * Saves a new recording into the video list off the main thread and shows a progress dialog
	 * while it runs. It takes one VideoInfo as its parameter and reports a Boolean result.
	 */
	final class SaveVideoTask extends AsyncTask {
		private CancelableTask progressDialog;
		private Runnable completionCallback;
		private Handler handler;

		public SaveVideoTask(Runnable completionCallback) {
			Log.d("save==SaveFileAsyncTask", "xxxxxxxxxxxxxxxx");
			this.completionCallback = completionCallback;
			// Built in the constructor on the UI thread, so runnables posted from doInBackground
			// run on the main thread.
			handler = new Handler();
		}

		@Override
		protected final void onPreExecute() {
			progressDialog = DialogUtils.showProgressDialog(VideoTitleActivity.this, getString(R.string.edit_video_saving_video),
					false, null);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// The result stays false when there are no params, when the file is missing, or when
			// the insert returns a negative id. Only a missing file fails without any message.
			Boolean isComplete = false;
			if (params.length != 0) {
				VideoInfo info = (VideoInfo) params[0];
				File file = new File(info.getPath());
				if (!file.exists()) {
					// 视频不存在
				} else {
					// The id is reset to -1 before inserting, then replaced with the id the list
					// assigns.
					info.setId(-1);
					long size = file.length();
					long duration = info.getDuration();
					VideoInfo uploadInfo = new VideoInfo();
					uploadInfo.setId(0);
					uploadInfo.setDuration(duration);
					// The VideoInfo is turned into a list item through its bundle form. A negative
					// return means the insert failed.
					long nid = VideoListManager.getInstance().insertVideo(VideoShareHelper.videoItemFromBundle(info.toBundle()), null);
					Log.d("doInBackground--------------", "==nid" + nid);
					isComplete = false;
					if (nid >= 0) {
						info.setId(nid);
						// 重新获得Id后重新存入数据库
						VideoInfo tmpInfo = new VideoInfo();
						tmpInfo.setId(info.getId());
						tmpInfo.setAuthor(info.getAuthor());
						tmpInfo.setLocation(info.getLocationName());
						tmpInfo.setTitle(info.getTitle(""));
						isComplete = true;
					} else {
						isComplete = false;

						// Dialogs cannot be shown from the background thread, so the failure
						// message is posted to the main thread.
						handler.post(new Runnable() {
							public void run() {
								DialogUtils.showMessage(VideoTitleActivity.this, getString(R.string.app_name),
										getString(R.string.video_isnot_exist), 2000);
							}
						});
						publishProgress(0);
					}
				}
			}
			return isComplete;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The callback runs only on success. The progress dialog is dismissed either way, so a
			// failed save leaves the user on this screen.
			if (((Boolean) result) && completionCallback != null) {
				completionCallback.run();
			}
			progressDialog.cancel();
		}
	}
}
