package com.rd.kx;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.rd.common.AppCacheDir;
import com.rd.common.ShareUtils;
import com.rd.database.ExternalFontTable;
import com.rd.download.FileDownloader;
import com.rd.download.core.DownloadListener;
import com.rd.image.ImageLoader;
import com.rd.kx.ui.HorizontalListViewTtf;
import com.rd.kx.videolist.VideoDatabaseHelper;
import com.rd.model.MusicExternal;
import com.rd.xpkuisdk.manager.ProcessCache;
import com.rd.xpkuisdk.model.MaterialItem;
import com.rd.xpkuisdk.util.BackgroundTask;

import java.io.File;
import java.util.ArrayList;

/**
 * The font strip of the caption screen: the default font (id 100) first, then the downloaded fonts
 * of the font table whose file is here, shown as their name written in that font, then the fonts
 * of the font list that are not downloaded yet, shown by their icon with a download marker. A tap
 * picks a font; a font not downloaded yet is downloaded first, kept in the font table, and picked
 * once it is here.
 */
public class MusicPicker implements HorizontalListViewTtf.ItemClickListener {

	public interface PickListener {
		void onPicked(MusicExternal font);
	}

	/** The id that stands for the system's own font. */
	private static final int DEFAULT_FONT = 100;

	private final Activity activity;
	private final ArrayList<MusicExternal> fonts = new ArrayList<MusicExternal>();
	/** The font list's entry of each font shown, by position; null for fonts that are here. */
	private final SparseArray<MaterialItem> served = new SparseArray<MaterialItem>();
	private HorizontalListViewTtf list;
	private ImageLoader icons;
	private PickListener listener;
	private MusicExternal selected;

	public MusicPicker(Activity activity) {
		this.activity = activity;
		MusicExternal font = new MusicExternal();
		font.id = DEFAULT_FONT;
		font.name = "默认字体";
		fonts.add(font);
	}

	public void setPickListener(PickListener listener) {
		this.listener = listener;
	}

	/** The font picked last, or null before any pick. */
	public MusicExternal getSelected() {
		return selected;
	}

	/**
	 * Fills the strip (the default font at once, the others once the table and the font list are
	 * read) and follows its taps.
	 */
	public void attachTo(final HorizontalListViewTtf list) {
		this.list = list;
		list.setOnItemClickListener(this);
		list.ensureItem(0);
		final ImageLoader previews = new FontPreviewLoader(activity);
		icons = new ImageLoader(activity, 90, 70);
		BackgroundTask.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> urls = new ArrayList<String>();
				final ArrayList<MusicExternal> found = readFonts(urls);
				final ArrayList<MaterialItem> listed = ProcessCache.fetchMaterials();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (MusicExternal font : found) {
							fonts.add(font);
							list.addItem(fonts.size() - 1, font.localp, previews, false);
						}
						for (int i = 0; listed != null && i < listed.size(); i++) {
							MaterialItem item = listed.get(i);
							if (!urls.contains(item.url)) {
								MusicExternal font = new MusicExternal();
								font.name = item.name;
								fonts.add(font);
								served.put(fonts.size() - 1, item);
								list.addItem(fonts.size() - 1, item.icon, icons, true);
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void onItemClick(View view, int position) {
		if (position >= 0 && position < fonts.size()) {
			if (served.get(position) != null) {
				download(position);
			} else if (fonts.get(position).localp != null || fonts.get(position).id == DEFAULT_FONT) {
				pick(fonts.get(position));
			}
		}
	}

	private void pick(MusicExternal font) {
		selected = font;
		if (listener != null) {
			listener.onPicked(selected);
		}
	}

	/** Downloads the listed font at the position; once here it is kept in the table and picked. */
	private void download(final int position) {
		final MaterialItem item = served.get(position);
		served.remove(position);
		new FileDownloader(position, item.url, "ttf").start(new DownloadListener() {
			@Override
			public void onProgress(long id, int progress) {
			}

			@Override
			public void onFailed(long id) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						served.put(position, item);
						ShareUtils.showToast(activity, "字体下载失败");
					}
				});
			}

			@Override
			public void onCompleted(long id, final String path) {
				final long fontId = saveFont(item, path);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MusicExternal font = fonts.get(position);
						font.id = (int) fontId;
						font.localp = path;
						list.addItem(position, item.icon, icons, false);
						pick(font);
					}
				});
			}
		});
	}

	/** Keeps a downloaded font in the font table; its row's id. */
	private long saveFont(MaterialItem item, String path) {
		VideoDatabaseHelper helper = new VideoDatabaseHelper(activity, AppCacheDir.getDbDir());
		try {
			ContentValues values = new ContentValues();
			values.put("_name", item.name);
			values.put("_url", item.url);
			values.put("_local_path", path);
			values.put("_date", System.currentTimeMillis());
			return helper.getDatabase().insert(ExternalFontTable.TABLE, null, values);
		} finally {
			helper.closeDatabase();
		}
	}

	/**
	 * The fonts of the table whose file is here, in the order they were downloaded; their download
	 * addresses go into urls.
	 */
	private ArrayList<MusicExternal> readFonts(ArrayList<String> urls) {
		ArrayList<MusicExternal> found = new ArrayList<MusicExternal>();
		VideoDatabaseHelper helper = new VideoDatabaseHelper(activity, AppCacheDir.getDbDir());
		Cursor cursor = null;
		try {
			cursor = helper.openReadable().query(ExternalFontTable.TABLE,
					new String[] { "_id", "_name", "_local_path", "_url" }, null, null, null, null, "_date");
			while (cursor.moveToNext()) {
				String path = cursor.getString(2);
				if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
					MusicExternal font = new MusicExternal();
					font.id = cursor.getInt(0);
					font.name = cursor.getString(1);
					font.localp = path;
					found.add(font);
					urls.add(cursor.getString(3));
				}
			}
		} catch (RuntimeException e) {
			// no readable font table: the default font only
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			helper.closeDatabase();
		}
		return found;
	}

	/** Draws a font file's sample ("字体") in that font, white on a clear ground. */
	private static final class FontPreviewLoader extends ImageLoader {

		FontPreviewLoader(Activity activity) {
			super(activity, 90, 70);
		}

		@Override
		protected Bitmap produce(Object data, File download) {
			Typeface typeface;
			try {
				typeface = Typeface.createFromFile(data.toString());
			} catch (RuntimeException e) {
				return null;
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTypeface(typeface);
			paint.setTextSize(28);
			paint.setColor(Color.WHITE);
			new Canvas(bitmap).drawText("字体", 5, 45, paint);
			return bitmap;
		}
	}
}
