package com.rd.kx.modal;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.rd.model.OnShowScanFileInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * The songs on the device, sorted by name: read from the media store, and on a quick scan also
 * found by walking the storage for music files the media store does not list (those are then
 * handed to the media scanner). A scan reports each file and the number found to its scan dialog
 * and stops when cancelled.
 */
public class MusicList extends ArrayList<MusicItem> {

	private static final long serialVersionUID = 1L;

	/** Mode of loadMusic that also walks the storage. */
	private static final int MODE_SCAN = 2;

	private static final String[] MUSIC_EXTENSIONS = { ".mp3", ".aac", ".m4a", ".wav", ".ogg", ".amr", ".wma" };

	private final Context context;

	private volatile boolean cancelled;

	private OnShowScanFileInterface scanDialog;

	public MusicList(Context context) {
		this.context = context;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/** Where a scan reports the files it looks at and how many it found. */
	public void setScanDialog(OnShowScanFileInterface scanDialog) {
		this.scanDialog = scanDialog;
	}

	public void removeItem(int index) {
		remove(index);
	}

	/**
	 * Reloads the list. Mode 2 also walks the storage; the other modes (1 first load, 0 refresh)
	 * read the media store only.
	 *
	 * @param view the screen's view (unused; the scan dialog posts its own updates)
	 * @return each first letter (A to Z, '#' for others) with the position of its first song
	 */
	public synchronized HashMap<Character, Integer> loadMusic(int mode, View view) {
		cancelled = false;
		clear();
		HashSet<String> paths = new HashSet<String>();
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION },
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(2);
				if (path != null && paths.add(path)) {
					add(new MusicItem(cursor.getLong(0), cursor.getString(1), path, cursor.getLong(3)));
				}
			}
			cursor.close();
		}
		if (mode == MODE_SCAN) {
			ArrayList<String> found = new ArrayList<String>();
			scanFolder(Environment.getExternalStorageDirectory(), paths, found);
			if (!found.isEmpty()) {
				MediaScannerConnection.scanFile(context, found.toArray(new String[found.size()]), null, null);
			}
			if (scanDialog != null && !cancelled) {
				scanDialog.scanNewFileNum(found.size());
			}
		}
		Collections.sort(this, new Comparator<MusicItem>() {
			@Override
			public int compare(MusicItem a, MusicItem b) {
				int byLetter = firstLetter(a.getName()) - firstLetter(b.getName());
				return byLetter != 0 ? byLetter : String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
			}
		});
		HashMap<Character, Integer> letters = new HashMap<Character, Integer>();
		for (int i = 0; i < size(); i++) {
			Character letter = firstLetter(get(i).getName());
			if (!letters.containsKey(letter)) {
				letters.put(letter, i);
			}
		}
		return letters;
	}

	private void scanFolder(File folder, HashSet<String> known, ArrayList<String> found) {
		File[] files = folder == null ? null : folder.listFiles();
		if (files == null || new File(folder, ".nomedia").exists()) {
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
				scanFolder(file, known, found);
			} else if (isMusicFile(file.getName()) && file.length() > 0) {
				String path = file.getAbsolutePath();
				if (scanDialog != null) {
					scanDialog.scanFilePath(path);
				}
				if (known.add(path)) {
					found.add(path);
					String name = file.getName();
					add(new MusicItem(-1, name.substring(0, name.lastIndexOf('.')), path, readDuration(path)));
				}
			}
		}
	}

	/** In milliseconds, 0 when the file cannot be read. */
	private static long readDuration(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration == null ? 0 : Long.parseLong(duration);
		} catch (RuntimeException e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// already released
			}
		}
	}

	public static boolean isMusicFile(String name) {
		String lower = name.toLowerCase(Locale.ENGLISH);
		for (String extension : MUSIC_EXTENSIONS) {
			if (lower.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/** 'A' to 'Z' for a name starting with a Latin letter, '#' for any other. */
	static char firstLetter(String name) {
		char c = name == null || name.length() == 0 ? '#' : Character.toUpperCase(name.charAt(0));
		return c >= 'A' && c <= 'Z' ? c : '#';
	}
}
