package com.rd.kx.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.rd.kx.R;
import com.rd.kx.modal.VideoItem;

/**
 * The dialog that edits what a video's opening title shows: the title, the author and the place.
 * Confirming hands an item with the new texts to the callback; the video item itself is left as
 * it is.
 */
public class StyleEditor extends Dialog {

	public interface Callback {
		/** The edited texts, in an item of their own. */
		void onItemUpdated(VideoItem item);
	}

	private final VideoItem videoItem;
	private final Callback callback;
	private EditText titleEdit, authorEdit, locationEdit;

	public StyleEditor(Activity activity, VideoItem videoItem, Callback callback) {
		super(activity);
		this.videoItem = videoItem;
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.style_editor_dialog);
		titleEdit = (EditText) findViewById(R.id.etStyleTitle);
		authorEdit = (EditText) findViewById(R.id.etStyleAuthor);
		locationEdit = (EditText) findViewById(R.id.etStyleLocation);
		titleEdit.setText(videoItem.getTitle());
		authorEdit.setText(videoItem.getAuthor());
		locationEdit.setText(videoItem.getLocation(""));
		findViewById(R.id.btnStyleConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoItem edited = new VideoItem();
				edited.setTitle(titleEdit.getText().toString().trim());
				edited.setAuthor(authorEdit.getText().toString().trim());
				edited.setLocation(locationEdit.getText().toString().trim());
				dismiss();
				if (callback != null) {
					callback.onItemUpdated(edited);
				}
			}
		});
		findViewById(R.id.btnStyleCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}
}
