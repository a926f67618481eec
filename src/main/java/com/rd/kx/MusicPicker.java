package com.rd.kx;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;

import com.rd.common.AppCacheDir;
import com.rd.database.ExternalFontTable;
import com.rd.image.ImageLoader;
import com.rd.kx.ui.HorizontalListViewTtf;
import com.rd.kx.videolist.VideoDatabaseHelper;
import com.rd.model.MusicExternal;
import com.rd.xpkuisdk.util.BackgroundTask;

import java.io.File;
import java.util.ArrayList;

/**
 * The font strip of the caption screen: the default font (id 100) first, then each downloaded font
 * of the font table whose file is here, shown as its name written in that font. A tap picks the
 * font.
 */
public class MusicPicker implements HorizontalListViewTtf.ItemClickListener {

	public interface PickListener {
		void onPicked(MusicExternal font);
	}

	/** The id that stands for the system's own font. */
	private static final int DEFAULT_FONT = 100;

	private final Activity activity;
	private final ArrayList<MusicExternal> fonts = new ArrayList<MusicExternal>();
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

	/** Fills the strip (the default font at once, the downloaded ones once read) and follows its taps. */
	public void attachTo(final HorizontalListViewTtf list) {
		list.setOnItemClickListener(this);
		list.ensureItem(0);
		final ImageLoader previews = new FontPreviewLoader(activity);
		BackgroundTask.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<MusicExternal> found = readFonts();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (MusicExternal font : found) {
							fonts.add(font);
							list.addItem(fonts.size() - 1, font.localp, previews, false);
						}
					}
				});
			}
		});
	}

	@Override
	public void onItemClick(View view, int position) {
		if (position >= 0 && position < fonts.size()) {
			selected = fonts.get(position);
			if (listener != null) {
				listener.onPicked(selected);
			}
		}
	}

	/** The fonts of the table whose file is here, in the order they were downloaded. */
	private ArrayList<MusicExternal> readFonts() {
		ArrayList<MusicExternal> found = new ArrayList<MusicExternal>();
		VideoDatabaseHelper helper = new VideoDatabaseHelper(activity, AppCacheDir.getDbDir());
		Cursor cursor = null;
		try {
			cursor = helper.openReadable().query(ExternalFontTable.TABLE,
					new String[] { "_id", "_name", "_local_path" }, null, null, null, null, "_date");
			while (cursor.moveToNext()) {
				String path = cursor.getString(2);
				if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
					MusicExternal font = new MusicExternal();
					font.id = cursor.getInt(0);
					font.name = cursor.getString(1);
					font.localp = path;
					found.add(font);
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
