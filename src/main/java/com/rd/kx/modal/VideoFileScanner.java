/*
 * Walks the given folders recursively to find supported video files and records new ones in the
 * local video table through the ContentResolver. scanPaths resets the added count, skips excluded
 * roots and calls scanFile on each canonical folder. scanFile recurses into the visible children
 * of folders without a .nomedia file, skips files already known to the media store or the local
 * table, reads each file's duration and size through EnhanceVideoEditor, and inserts a row. A
 * volatile cancel flag, settable from another thread, stops the walk at the next check. A listener
 * receives each file path and, at the end, how many rows are new compared with the count
 * remembered in AppSettings.
 */
package com.rd.kx.modal;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.rd.common.AppCacheDir;
import com.rd.database.MyVideoContentProvider;
import com.rd.gallery.ImageManager;
import com.rd.lib.storage.AppInfo;
import com.rd.model.OnShowScanFileInterface;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.EncodeConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 扫描文件夹类,并更新数据库视频数据
 */
public final class VideoFileScanner extends ArrayList<VideoItem> {

	/**
	 * Rows inserted by the current scanPaths run. It is reset at the start of each run and
	 * incremented once per insert.
	 */
	private int addedCount;

	/**
	 * 取消退出扫描
	 */
	private volatile boolean cancelled;
	private Context context;

	/**
	 * 过滤隐藏文件
	 */
	private FileFilter visibleFilter = new FileFilter(){
		@Override
		public final boolean accept(File file) {//isHidden 表示是否隐藏
			return !file.isHidden();
		}
	};
	/**
	 * Full file paths to skip, compared case-insensitively in scanFile. The list from an earlier
	 * call is kept when a later call passes null or an empty list.
	 */
	private ArrayList<String> excludedPaths;

	public VideoFileScanner(Context paramContext) {
		this.addedCount = 0;
		this.context = paramContext;
		// The resolver is static, so every instance shares the one set by the most recently
		// constructed scanner.
		resolver = context.getContentResolver();
	}

	/**
	 * 扫描根目录下（包括子目录）的所有视频文件夹
	 *
	 * @param folders 要扫描的目录
	 * @param excludedPaths 需要跳过的文件路径
	 */
	public final void scanPaths(ArrayList<String> folders, ArrayList<String> excludedPaths) {
		this.addedCount = 0;
		if(excludedPaths != null && excludedPaths.size() > 0) {
			this.excludedPaths = excludedPaths;
		}
		// folders must not be null. Each entry is lowercased only for the exclusion test; scanning
		// uses its canonical form.
		for (int i = 0; i < folders.size(); i++) {
			if(cancelled) {
				return;
			}
			if(!isExcludedPath(folders.get(i).toLowerCase())) {
				try {
					scanFile(new File(folders.get(i)).getCanonicalFile());
				}
				catch(IOException e) {
					Log.w("ScanVideoFile", "扫描路径异常：" + e.getMessage());
				}
			}
		}
		// A cancelled scan returns without notifying the listener, so no new-file count is
		// reported and the baseline in AppSettings is not updated.
		if(cancelled) {
			return;
		}
		if(scanListener != null) {
			scanListener.scanNewFileNum(getNewFileNum());
		}
	}

	/**
	 * 扫描文件夹
	 *
	 * @param file 文件或目录
	 */
	@SuppressLint("DefaultLocale")
	private void scanFile(File file) {
		if(!file.exists()) {
			return;
		}
		if(cancelled) {
			return;
		}
		// Hidden files are checked here as well as by visibleFilter, because the root passed to
		// scanPaths is not filtered.
		if(file.isFile() && !file.isHidden()) {
			String path = null;
			String realPath = null;

			boolean ok = false;

			try {
				// Lowercased with the default locale. The same form is used for the local video
				// table's lookups and the stored path; the media store is looked up by the path
				// as it is.
				realPath = file.getCanonicalPath();
				path = realPath.toLowerCase(Locale.getDefault());
			}
			catch(IOException e) {
				e.printStackTrace();
			}

			// The listener sees every visible file, supported or not. It gets null when the
			// canonical path could not be read.
			if(scanListener != null) {
				scanListener.scanFilePath(path);
			}

			if(!TextUtils.isEmpty(path)) {
				// AppInfo.isSupported decides on the lowercase path; unsupported files stop here.
				ok = AppInfo.isSupported(path);

				if(ok) {
					boolean ok2 = false;
					// The file may disappear between checks; a missing file is skipped.
					if(!file.exists()) {
						ok2 = true;
					}
					//检查是否属于需要跳过的路径
					else if(excludedPaths != null) {
						// This is an exact full-path match, ignoring case, so a folder in the list
						// does not exclude the files inside it.
						for(int i = 0; i < excludedPaths.size(); i++) {
							if(excludedPaths.get(i).equalsIgnoreCase(path)) {
								ok2 = true;
								break;
							}
						}
					}

					//检查媒体库和本地视频库中是否已有记录
					if(!ok2) {
						// The media store is matched on the canonical path in its original case;
						// the local table is matched on the lowercase form.
						Cursor imageCursor = resolver.query(ImageManager.CONTENT_URI, null, "_data=?", new String[] { String.valueOf(realPath) }, null);
						boolean isNormalImage = imageCursor.getCount() > 0;
						imageCursor.close();

						Cursor videoCursor = resolver.query(MyVideoContentProvider.CONTENT_URI, null, "_path=?", new String[] { String.valueOf(path) }, null);
						boolean isVideoInfo = videoCursor.getCount() > 0;
						videoCursor.close();
						//两处都有记录时删除本地视频库中的重复记录
						if(isNormalImage && isVideoInfo) {
							// A file present in both places keeps its media store entry and loses
							// its local-table row. It is then skipped either way.
							resolver.delete(MyVideoContentProvider.CONTENT_URI, "_path=?", new String[] { String.valueOf(path) });
						}

						if(isNormalImage || isVideoInfo) {
							ok2 = true;
						}
					}

					if(ok2) {
						ok = false;
					}
				}
			}

			if(ok) {
				String fileName = file.getName();
				int index = fileName.lastIndexOf(".");

				// The title drops only the last extension: "a.b.mp4" gives "a.b", and a name
				// without a dot is kept whole.
				String videoName = index != -1 ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;

				// scanFile is always called with canonical files, so this matches the lowercase
				// path used in the lookups above.
				String videoPath = file.getAbsolutePath().toLowerCase(Locale.getDefault());

				Date videoDate = new Date(file.lastModified());

				String parentFile = file.getParent();

				// The folder id is the parent path's String hash as text, so files in the same
				// folder share it.
				String videoFolderId = parentFile.hashCode() + "";

				index = parentFile.lastIndexOf("/");
				// The folder name is the last path segment; for example, "/sdcard/DCIM/Camera"
				// gives "Camera".
				String videoFolderName = index != -1 ? parentFile.substring(index + 1, parentFile.length()) : parentFile;

				VideoItem videoItem = new VideoItem();
				videoItem.setTitle(videoName);
				videoItem.setVideoTypeIds(videoFolderId);
				videoItem.setVideoTypes(videoFolderName);
				videoItem.setPath(videoPath);
				videoItem.setDate(videoDate);
				EncodeConfig config = new EncodeConfig();
				// getMediaInfo returns the duration and fills config with the width and height.
				videoItem.setDuration(EnhanceVideoEditor.getMediaInfo(file.getAbsolutePath(), config, null));
				videoItem.setWidth(config.getWidth());
				videoItem.setHeight(config.getHeight());

				//只有时长大于0才会认为是有效的视频文件
				if(videoItem.getDuration() > 0) {
					ContentValues cv = new ContentValues();
					// The row id is the absolute value of the lowercase path's hash, so
					// re-scanning the same path gives the same id.
					cv.put("_id", Integer.valueOf(Math.abs(videoItem.getPath().hashCode())));
					cv.put("_title", videoItem.getTitle("无标题"));
					cv.put("bucket_id", videoItem.getVideoTypeIds());
					cv.put("bucket_display_name", videoItem.getVideoTypes());
					cv.put("_path", videoItem.getPath());
					cv.put("_duration", Long.valueOf(videoItem.getDuration()));
					cv.put("_date", Long.valueOf(videoItem.getDate().getTime()));
					cv.put("_width", Integer.valueOf(videoItem.getWidth()));
					cv.put("_height", Integer.valueOf(videoItem.getHeight()));
					resolver.insert(MyVideoContentProvider.CONTENT_URI, cv);
					addedCount++;
				}
			}
		}
		else if(file.isDirectory()) {
			Log.d("ScanVideoFile", file.getAbsolutePath());

			// Only non-hidden children are listed. listFiles returns null on an I/O error, and the
			// folder is then skipped.
			File[] sdCardFolders = file.listFiles(visibleFilter);
			// A .nomedia file in this folder causes every child to be skipped.
			File file2 = new File(file, ".nomedia");

			if(null != sdCardFolders) {
				for(int i = 0; i < sdCardFolders.length; i++) {
					if(cancelled) {
						return;
					}
					if(!isExcludedPath(sdCardFolders[i].getAbsolutePath().toLowerCase())&& !file2.exists()) {
						try {
							scanFile(sdCardFolders[i].getCanonicalFile());
						}
						catch(IOException e) {
							Log.w("ScanVideoFile", "扫描路径异常：" + e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * 检查是否属于不需要检测视频的目录
	 *
	 * @param path 小写路径
	 * @return 是否跳过
	 */
	private static boolean isExcludedPath(String path) {
		// Excludes paths under the app data area below the storage root and any path containing
		// "/sys/". Callers pass lowercase paths, so the root must be lowercase too for the first
		// test to match.
		return path.indexOf(AppCacheDir.getRootPath() + "android/data/") != -1 || path.indexOf("/sys/") != -1;
	}

	private OnShowScanFileInterface scanListener;
	private static ContentResolver resolver;

	/**
	 * 设置取消扫描状态
	 *
	 * @param cancelled 是否取消
	 */
	public final void setCancelled(boolean cancelled) {
		// Set it back to false before reusing the scanner; scanPaths does not clear it.
		this.cancelled = cancelled;
	}

	/**
	 * 设置文件路径监听器，在子界面可以获取当前扫描到的文件夹
	 *
	 * @param scanListener 监听器
	 */
	public final void setScanListener(OnShowScanFileInterface scanListener) {
		this.scanListener = scanListener;
	}

	/**
	 * 计算新增视频个数，并记录当前视频总数
	 */
	private int getNewFileNum(){
		// Counts all rows in the local table, not just this run's inserts. Example: a remembered
		// count of 10 and 13 rows now gives 3; if deletions leave 8, the result is clamped to 0.
		// The current total becomes the new baseline in both cases, while a null cursor returns 0
		// and keeps the old baseline.
		Cursor cursor = resolver.query(MyVideoContentProvider.CONTENT_URI, null, null, null, null);
		int num = 0;
		if (cursor!=null)
		{
			 num =cursor.getCount() - AppSettings.getLastVideoCount();
			num = Math.max(num,0);
			//写进配置文件
			AppSettings.setLastVideoCount(cursor.getCount());
			cursor.close();
		}
		return num;
	}
}
