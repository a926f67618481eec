/*
 * folder is the directory on show, and showFolder refills children, the same list the adapter
 * displays, with its sub-folder names; taps go down, back goes up until the external storage root.
 * The scan button walks the shown folder with collect on a background task while a ScanDialog
 * shows each file; the files found go to MediaScannerConnection, and a countdown of its per-file
 * callbacks calls finishWithUpdate after the last one. cancelled is shared between the dialog's
 * cancel on the main thread and that walk.
 */
package com.rd.kx;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.Con.ScanDialog;
import com.rd.kx.modal.MusicList;
import com.rd.xpkuisdk.util.BackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 自定义扫描: the user walks the storage's folders and scans the one shown for music. The files
 * found are handed to the media scanner; once it has them, the broadcast "intent_update" with
 * "siahtseeingUpdate" true makes the music list load again, and the screen closes.
 */
public class SightseeingMusicActivity extends BaseActivity {

	private File folder;
	private final ArrayList<String> children = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView pathView;
	/**
	 * Volatile because the dialog's cancel writes it on the main thread while the background walk
	 * reads it.
	 */
	private volatile boolean cancelled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sightseeing_music);
		pathView = (TextView) findViewById(R.id.tvScanFolder);
		ListView list = (ListView) findViewById(R.id.lvScanFolders);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, children);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list's position matches children's index, since the adapter shows that very
				// list.
				showFolder(new File(folder, children.get(position)));
			}
		});
		findViewById(R.id.btnScanFolder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scan(folder);
			}
		});
		// The starting folder is also the lowest level back will climb to.
		showFolder(Environment.getExternalStorageDirectory());
	}

	/** Lists the folder's visible sub-folders, by name. */
	private void showFolder(File dir) {
		folder = dir;
		pathView.setText(dir.getAbsolutePath());
		children.clear();
		// listFiles gives null for an unreadable folder, which then shows no sub-folders.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && !file.isHidden()) {
					children.add(file.getName());
				}
			}
		}
		// Sorted through an array and copied back so the adapter keeps its own list object.
		// Example: "Music", "alarms", "DCIM" become alarms, DCIM, Music, ignoring case.
		String[] sorted = children.toArray(new String[children.size()]);
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		children.clear();
		children.addAll(Arrays.asList(sorted));
		adapter.notifyDataSetChanged();
	}

	private void scan(final File dir) {
		// Reset so a cancel from an earlier scan does not stop this one.
		cancelled = false;
		final ScanDialog dialog = new ScanDialog(this);
		dialog.setOnScanListener(new ScanDialog.OnScanListener() {
			@Override
			public void cancel() {
				cancelled = true;
			}

			@Override
			public void onScanFinished() {
			}
		});
		dialog.show();
		BackgroundTask.execute(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> found = new ArrayList<String>();
				collect(dir, dialog, found);
				// A cancelled scan sends nothing to the media scanner, sends no broadcast and
				// leaves the screen open.
				if (cancelled) {
					return;
				}
				dialog.scanNewFileNum(found.size());
				if (found.isEmpty()) {
					BackgroundTask.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// With nothing found, the update is still broadcast and the screen
							// closes at once.
							finishWithUpdate();
						}
					});
					return;
				}
				// A one-element array lets the callback count down, under a lock in case callbacks
				// come on different threads. Example: 3 files go 2, 1, 0, and only the third
				// callback finishes the screen.
				final int[] left = { found.size() };
				MediaScannerConnection.scanFile(getApplicationContext(),
						found.toArray(new String[found.size()]), null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								synchronized (left) {
									if (--left[0] != 0) {
										return;
									}
								}
								BackgroundTask.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										finishWithUpdate();
									}
								});
							}
						});
			}
		});
	}

	/** The music files under the folder, reporting each to the dialog; folders with .nomedia are skipped. */
	private void collect(File dir, ScanDialog dialog, ArrayList<String> found) {
		File[] files = dir.listFiles();
		// A folder holding a .nomedia file is skipped with everything below it.
		if (files == null || new File(dir, ".nomedia").exists()) {
			return;
		}
		for (File file : files) {
			if (cancelled) {
				return;
			}
			if (file.isHidden()) {
				continue;
			}
			if (file.isDirectory()) {
				collect(file, dialog, found);
			} else if (MusicList.isMusicFile(file.getName()) && file.length() > 0) {
				dialog.scanFilePath(file.getAbsolutePath());
				found.add(file.getAbsolutePath());
			}
		}
	}

	private void finishWithUpdate() {
		Intent intent = new Intent("intent_update");
		intent.putExtra("siahtseeingUpdate", true);
		sendBroadcast(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		File parent = folder.getParentFile();
		// At the external storage root, or where no parent exists, back leaves the screen instead.
		if (!folder.equals(Environment.getExternalStorageDirectory()) && parent != null) {
			showFolder(parent);
		} else {
			super.onBackPressed();
		}
	}
}
