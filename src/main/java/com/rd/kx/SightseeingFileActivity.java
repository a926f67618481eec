/*
 * onCreate starts a worker thread that first copies every path the app's video provider already
 * holds into knownPaths, then runs VideoFileScanner over the storage roots. The scanner reports
 * back through OnShowScanFileInterface: scanFilePath shows each path as it goes, and
 * scanNewFileNum, given the scanner's count, re-reads the provider, keeps the rows missing from
 * the copy, hands them to the media scanner, broadcasts, and lists their titles. The copy must be
 * complete before the scan starts, or this scan's videos would count as known.
 */
package com.rd.kx;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rd.common.AppCacheDir;
import com.rd.database.MyVideoContentProvider;
import com.rd.kx.modal.VideoFileScanner;
import com.rd.model.OnShowScanFileInterface;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Scans the storage's folders for video files that the media store does not list, skipping the
 * paths of "currentVideoPaths" (the videos the calling list shows), and lists the videos found.
 * They are handed to the media store, and the lists that opened the scan are told to reload
 * ("update_action", "update_action扫描视频完成").
 */
public class SightseeingFileActivity extends BaseActivity implements OnShowScanFileInterface {

	private VideoFileScanner scanner;
	private TextView pathView;
	private TextView resultView;
	private ListView videoList;
	/** The videos that earlier scans found: the list shows only this scan's. */
	private final ArrayList<String> knownPaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = getString(R.string.sightseeing_file_title);
		setContentView(R.layout.sightseeing_file);
		pathView = (TextView) findViewById(R.id.tvScanPath);
		resultView = (TextView) findViewById(R.id.tvScanResult);
		videoList = (ListView) findViewById(R.id.lvScanVideos);
		findViewById(R.id.btnScanDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final ArrayList<String> excluded = getIntent().getStringArrayListExtra("currentVideoPaths");
		scanner = new VideoFileScanner(this);
		scanner.setScanListener(this);
		new Thread("ScanVideoFile") {
			@Override
			public void run() {
				// Read on the worker thread, before scanPaths, so the copy holds only rows that
				// were there before this scan.
				Cursor known = getContentResolver().query(MyVideoContentProvider.CONTENT_URI,
						new String[] { "_path" }, null, null, null);
				if (known != null) {
					while (known.moveToNext()) {
						knownPaths.add(known.getString(0));
					}
					known.close();
				}
				// The storage roots are copied into a new modifiable list for the scanner.
				scanner.scanPaths(new ArrayList<String>(Arrays.asList(AppCacheDir.getStorageRoots())),
						excluded);
			}
		}.start();
	}

	@Override
	public void scanFilePath(final String path) {
		// The scan runs on the ScanVideoFile thread, so the text change is posted to the main
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pathView.setText(path);
			}
		});
	}

	@Override
	public void scanNewFileNum(final int count) {
		final ArrayList<String> titles = new ArrayList<String>();
		final ArrayList<String> paths = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(MyVideoContentProvider.CONTENT_URI,
				new String[] { "_title", "_path" }, null, null, "_date DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Example: the provider held a.mp4 before the scan and holds a.mp4 and b.mp4 after
				// it, so only b.mp4 is listed and passed on.
				if (knownPaths.contains(cursor.getString(1))) {
					continue;
				}
				titles.add(cursor.getString(0));
				paths.add(cursor.getString(1));
			}
			cursor.close();
		}
		// The media scanner is called only when this scan added something.
		if (!paths.isEmpty()) {
			MediaScannerConnection.scanFile(getApplicationContext(),
					paths.toArray(new String[paths.size()]), null, null);
		}
		// Both broadcasts go out even when nothing was found, so the calling lists reload either
		// way.
		sendBroadcast(new Intent("update_action"));
		sendBroadcast(new Intent("update_action扫描视频完成"));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pathView.setVisibility(View.GONE);
				// The result line shows the scanner's count, while the list below shows the
				// provider rows found by the comparison above.
				resultView.setText(getString(R.string.sightseeing_file_result, count));
				videoList.setAdapter(new ArrayAdapter<String>(SightseeingFileActivity.this,
						android.R.layout.simple_list_item_1, titles));
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Marks the scanner cancelled so its walk can stop once the screen is gone; the worker
		// thread is not waited for.
		scanner.setCancelled(true);
		super.onDestroy();
	}
}
