/*
 * Wraps a native media editor: callers add media objects, prepare it so an output size is
 * computed, then play, seek, take snapshots or save. Native code calls back through
 * postEventFromNative. Requests 300, 301 and 400 (bitmap decode, image bounds, metadata) are
 * answered directly on the calling thread. Other events are queued to an EventHandler on the
 * constructing thread's looper, or else the main looper, which passes them to the registered
 * listeners. A save holds a partial wake lock, or, if that fails, a screen-off receiver that
 * cancels it; either one is dropped when the save-ended event arrives or on release.
 */
package com.rd.xpk.editor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.AudioParams;
import com.rd.xpk.editor.modal.BlendVideoObject;
import com.rd.xpk.editor.modal.EncodeConfig;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.util.EditorUtils;
import com.rd.xpk.editor.util.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class EnhanceVideoEditor
{
	/**
	 * Orders media objects by ascending getStatus(); a null on either side compares as equal.
	 */
	static Comparator<MediaObject> timelineComparator = new Comparator<MediaObject>()
	{
		@Override
		public final int compare(MediaObject o1, MediaObject o2)
		{
			if (null == o1 || null == o2)
				return 0;
			if (o1.getStatus() < o2.getStatus())
				return -1;
			else if (o1.getStatus() > o2.getStatus())
				return 1;
			return 0;
		}
	};

	/**
	 * Zero means there is no native object: finalize, release and the event handler check it
	 * before calling into native code.
	 */
	private long m_lNativeContext; // accessed by native methods
	private Context context;
	private EventHandler eventHandler;
	private PowerManager.WakeLock wakeLock;
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnInfoListener infoListener;
	private OnErrorListener errorListener;
	/**
	 * Keyed by MediaObject id; addMediaObject refuses a second object with an id already present.
	 */
	private SparseArray<MediaObject> mediaObjects;
	private OnSaveListener saveListener;
	private Bitmap decodedBitmap;
	private OnVideoSizeChangedListener videoSizeListener;
	/**
	 * Defaults that hold until setAspectRatio recomputes both dimensions.
	 */
	private int outputWidth = 640;
	private int outputHeight = 360;
	/**
	 * Becomes true after the first native_getSnapshot(0, 0, null) returns non-negative, so that
	 * setup call is repeated only until it succeeds once.
	 */
	private boolean snapshotInitialized = false;
	/**
	 * The ratio last chosen by setAspectRatio; save passes it to native_setSaveParam.
	 */
	private double aspectRatio;

	/**
	 * Registered only when save cannot acquire the wake lock.
	 */
	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			cancelSave();
		}
	};// cancels saving when the screen turns off

	/**
	 * Reused by the synchronized decode helpers; getScaledBounds returns sampleRect itself, so
	 * each call overwrites the rectangle handed out by the previous one.
	 */
	private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	private Rect sampleRect = new Rect();
	private static final native void native_init(boolean enableLog, String logTag, String[] ffLibPaths, Object AssetManger);

	public static void init(Context context, String logTag, String licenseFile, String cacheDir,
	                        String currentSN)
	{
		// Five positional slots read by native_init: log tag, cache directory, package-qualified
		// license name, APK size string and serial.
		String ffLibPaths[] = new String[5];
		ffLibPaths[0] = logTag;
		ffLibPaths[1] = cacheDir;
		// For example, package com.example.app with licenseFile "lic" gives "com.example.app-lic".
		ffLibPaths[2] = context.getPackageName() + "-" + licenseFile;
		ffLibPaths[3] = EditorUtils.getApkSize(context);
		ffLibPaths[4] = currentSN;
		native_init(EditorUtils.isLogEnabled(), EditorUtils.getTag(), ffLibPaths, context.getAssets());
		ExSurfaceTexture.native_init();
	}

	protected final Context getContext()
	{
		return context;
	}

	public EnhanceVideoEditor(Context context)
	{
		this.context = context;
		mediaObjects = new SparseArray<MediaObject>();
		Looper looper;
		// Events go to this thread's looper if it has one, else to the main looper; with neither,
		// postEventFromNative drops queued events.
		if ((looper = Looper.myLooper()) != null)
		{
			eventHandler = new EventHandler(this, looper);
		}
		else if ((looper = Looper.getMainLooper()) != null)
		{
			eventHandler = new EventHandler(this, looper);
		}
		else
		{
			eventHandler = null;
		}
		// Native code holds only a weak reference; postEventFromNative resolves it and returns
		// null once the editor has been collected.
		native_setup(new WeakReference<EnhanceVideoEditor>(this), this.context.getAssets());
	}

	final void prepareAsync(boolean useTexture, float fixedAspectRatio)
	{
		// Media objects must already be added, since setAspectRatio sizes only those present; a
		// ratio of 0 or less is derived from them.
		setAspectRatio(fixedAspectRatio);
		native_prepareAsync(outputWidth, outputHeight, useTexture);
	}

	public final boolean prepare()
	{
		setAspectRatio(0);
		// Always derives the ratio from the media objects and requests texture output; any
		// negative native result counts as failure.
		int ret = native_prepare(outputWidth, outputHeight, true);
		return ret >= 0;
	}

	public final boolean setFilter(int filter)
	{
		// A negative index changes nothing and returns false. Otherwise every ImageObject that is
		// not a subtitle gets the index, and VideoObject counts as an ImageObject (setAspectRatio
		// casts it that way). Only objects already added are affected.
		if (filter >= 0)
		{
			for (int i = 0; i < mediaObjects.size(); i++)
			{
				MediaObject mo = mediaObjects.valueAt(i);
				if (mo instanceof ImageObject && !(mo instanceof SubtitleEffectsObject))
					((ImageObject) mo).setLayerIndex(filter);
			}
			return true;
		}
		return false;
	}

	public final boolean addAudioSource(AudioObject audioObject, boolean reapeat)
	{
		// Only 0 counts as success here, while most other wrappers accept any non-negative result.
		return native_addAudioSource(audioObject, reapeat) == 0;
	}

	public final boolean setAutoRepeat()
	{
		int ret = native_setAutoRepeat(true);
		return ret >= 0;
	}

	public final void reset()
	{
		mediaObjects.clear();
		native_reset();
	}

	public final void start()
	{
		if (!native_isPlaying())
		{
			// When playback has stopped within 100 ms of the end, it restarts from 0: with
			// duration 5000 and position 4950, start seeks to 0 first.
			if (native_getCurrentPosition() >= native_getDuration() - 100)
			{
				seekTo(0);
			}
		}
		native_start();
	}

	public final void pause()
	{
		native_pause();
	}

	@Override
	protected final void finalize()
	{
		// Frees the cached bitmap, and frees the native object only if its handle is still
		// non-zero.
		releaseDecodedBitmap();
		if (m_lNativeContext != 0)
		{
			native_finalize();
		}
	}

	public final void stop()
	{
		native_stop();
	}

	public final void release()
	{
		// Listeners are cleared first, so events still queued find nothing to call.
		completionListener = null;
		errorListener = null;
		infoListener = null;
		preparedListener = null;
		saveListener = null;
		if (m_lNativeContext != 0)
		{
			native_release();
		}
		// Per save, only one of wake lock or receiver is in use. With no lock held, the receiver
		// may be registered, and the exception from unregistering one that is not registered is
		// ignored.
		if (wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}
		else
		{
			try
			{
				context.unregisterReceiver(screenOffReceiver);
			}
			catch (Exception e)
			{ }
		}
		releaseDecodedBitmap();
	}

	public final boolean cancelSave()
	{
		// Also called by screenOffReceiver when the screen turns off during a save.
		int ret = native_cancelSave();
		return ret >= 0;
	}

	public final int getCurrentPosition()
	{
		return native_getCurrentPosition();
	}

	public final int getDuration()
	{
		return native_getDuration();
	}

	public final boolean isPlaying()
	{
		return native_isPlaying();
	}

	public final void seekTo(int position)
	{
		// Clamps to [0, duration - 100]: with duration 5000, 7000 becomes 4900 and -5 becomes 0. A
		// duration under 100 always gives 0, because max is applied last.
		position = Math.max(Math.min(position, native_getDuration() - 100), 0);
		native_seekTo(position);
	}

	public final void setOnCompletionListener(OnCompletionListener listener)
	{
		completionListener = listener;
	}

	public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
	{
		videoSizeListener = listener;
	}

	public final void setOnErrorListener(OnErrorListener listener)
	{
		errorListener = listener;
	}

	public final void setOnPreparedListener(OnPreparedListener listener)
	{
		preparedListener = listener;
	}

	public final void setRenderer(SurfaceRenderer surfaceRenderer)
	{
		native_setRenderer(surfaceRenderer);
	}

	public final boolean getSnapshot(int timeStampMillis, Bitmap bitmap)
	{
		boolean ret = true;
		// Mode 0 with no bitmap is the one-time setup. Mode 1 then renders the frame at
		// timeStampMillis into the bitmap after filling it with black, so areas native code leaves
		// untouched stay black. Canvas requires a mutable bitmap.
		if (!snapshotInitialized && native_getSnapshot(0, 0, null) >= 0)
			snapshotInitialized = true;

		if (snapshotInitialized)
		{
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.BLACK);
			if (native_getSnapshot(1, timeStampMillis, bitmap) < 0)
				ret = false;
		}
		else
			ret = false;

		return ret;

	}

	/**
	 * Synchronized so it shares the editor's lock with decodeScaledBitmap and getScaledBounds,
	 * which call it or share decodeOptions.
	 */
	private synchronized void releaseDecodedBitmap()
	{
		if (decodedBitmap != null)
		{
			decodedBitmap.recycle();
			decodedBitmap = null;
		}
	}

	private synchronized Bitmap decodeScaledBitmap(int width, int height, String path)
	{
		// Answers native request 300. The previous result is recycled first, so only one decoded
		// bitmap is alive, and a bitmap returned earlier becomes unusable.
		releaseDecodedBitmap();
		if (width <= 0 || height <= 0)
		{
			width = outputWidth;
			height = outputHeight;
		}
		// First pass reads only the bounds; the second decodes using the sample size computed from
		// those bounds and the target size.
		decodeOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, decodeOptions);
		int sampleSize = EditorUtils.calculateInSampleSize(decodeOptions, width, height);
		decodeOptions.inJustDecodeBounds = false;
		decodeOptions.inSampleSize = sampleSize;
		decodedBitmap = BitmapFactory.decodeFile(path, decodeOptions);
		return decodedBitmap;
	}

	private synchronized Rect getScaledBounds(String path, int width, int height)
	{
		// Answers native request 301; returns null when the file's bounds cannot be read as an
		// image.
		decodeOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, decodeOptions);
		if (decodeOptions.outWidth <= 0 || decodeOptions.outHeight <= 0)
		{
			return null;
		}
		if (width <= 0 || height <= 0)
		{
			width = outputWidth;
			height = outputHeight;
		}
		int sampleSize = EditorUtils.calculateInSampleSize(decodeOptions, width, height);

		int sampleWidth = decodeOptions.outWidth / sampleSize;
		int sampleHeight = decodeOptions.outHeight / sampleSize;

		// Packs the sampled size into left/top and the full size into right/bottom: a 4000x3000
		// image with sample size 4 gives (1000, 750, 4000, 3000).
		sampleRect.set(sampleWidth, sampleHeight, decodeOptions.outWidth, decodeOptions.outHeight);
		return sampleRect;
	}

	// fills retConfig from the file's metadata and returns the duration, or -1 on failure
	private static int readMetadata(String path, EncodeConfig retConfig) throws IOException
	{
		// A missing key makes parseInt fail, giving -1, and retConfig may already be partly filled
		// by then. The retriever is released on every path.
		int ret = -1;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try
		{
			mmr.setDataSource(path);
			if (retConfig != null)
			{
				retConfig.setKeyFrameInterval(Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
				// For a 90 or 270 rotation, the width and height keys are swapped so the stored
				// size is as displayed: a 1920x1080 clip rotated 90 gives 1080x1920.
				boolean swap = retConfig.getKeyFrameInterval() % 180 != 0;
				int width = Integer.parseInt(mmr.extractMetadata(swap ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				int height = Integer.parseInt(mmr.extractMetadata(swap ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
				retConfig.setHardwareFlag("yes".equals(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)));
				retConfig.setSize(width, height);
			}
			String stretchFactor = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			ret = Integer.parseInt(stretchFactor);
		}
		catch (Exception e)
		{
			ret = -1;
		}
		finally
		{
			mmr.release();
		}
		return ret;
	}

	public static int getMediaInfo(String path, EncodeConfig retConfig, AudioParams retParams)
	{
		// Returns the duration in milliseconds, or 0 if anything throws.
		EditorUtils.startTiming();
		int ret = 0;
		try
		{
			ret = readMetadata(path, retConfig);
			// If the retriever fails, native code probes the file instead. Holders are created for
			// null arguments so native code always gets arrays, but the caller never sees those
			// holders.
			if (ret == -1)
			{
				if (retConfig == null)
					retConfig = new EncodeConfig();
				if (retParams == null)
					retParams = new AudioParams();
				ret = native_getMediaInfo(path, retConfig.getSettings(), retParams.getValues());
			}
			// Below API 18, the config gets the high-bitrate profile, whichever path filled it.
			if (retConfig != null && !EditorUtils.isApi18OrLater())
			{
				retConfig.setHighBitrateProfile();
			}
		}
		catch (Exception e)
		{
			ret = 0;
		}
		finally
		{
			EditorUtils.logElapsed("EnhanceVideoEditor", "getMediaInfo");
		}
		return ret;
	}

	public static MediaObject createMediaObject(String path)
	{
		File file = new File(path);
		String ext = null;
		// The extension comes after the last dot, lowercased ("clip.MP4" gives "mp4"). A missing
		// file, a directory, a name with no dot or a trailing dot leaves it null.
		if (file.exists() && !file.isDirectory())
		{
			String name = file.getName();
			if (!name.equals("") && !name.endsWith("."))
			{
				int dotIndex = name.lastIndexOf(".");
				if (dotIndex != -1)
					ext = name.substring(dotIndex + 1).toLowerCase(Locale.US);
			}
		}

		String mimeType = null;
		if (ext != null && !TextUtils.isEmpty(mimeType = MimeTypes.getMimeType(ext)))
		{ }
		else
			mimeType = "file/*";

		MediaObject mediaObject = null;
		if (mimeType.indexOf("video") >= 0)
		{
			EncodeConfig retSettings = new EncodeConfig();
			int duration = getMediaInfo(path, retSettings, null);
			VideoObject retObject = new VideoObject(path, duration, retSettings.getWidth(),
			                                        retSettings.getHeight());
			// The file's rotation, which getMediaInfo keeps in the key-frame interval slot.
			retObject.setPendingRotation(retSettings.getKeyFrameInterval());
			mediaObject = retObject;
		}
		else if (mimeType.indexOf("audio") >= 0)
		{
			// Audio needs only the duration, so no config is read.
			int duration = getMediaInfo(path, null, null);
			AudioObject retObject = new AudioObject(path, duration);
			mediaObject = retObject;
		}
		else if (mimeType.indexOf("image") >= 0)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// An image whose bounds cannot be decoded yields null. A decoded image gets duration 0
			// here.
			if (options.outWidth > 0 && options.outHeight > 0)
			{
				ImageObject retObject = new ImageObject(path, 0,
				                                        options.outWidth,
				                                        options.outHeight);
				mediaObject = retObject;
				try
				{
					ExifInterface exif = new ExifInterface(path);
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					                                       ExifInterface.ORIENTATION_UNDEFINED);
					int rotate = 0;
					// Only the three pure-rotation EXIF values map to degrees; flipped, transposed
					// and undefined orientations give 0. An IOException leaves the rotation unset.
					switch (orientation)
					{
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = 270;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate = 90;
						default:
							break;
					}
					retObject.setRotation(rotate);
				}
				catch (IOException e)
				{
				}
			}
		}
		return mediaObject;
	}

	private void setAspectRatio(float fixedAspectRatio)
	{
		float aspectRatio = fixedAspectRatio;
		// Counts visual objects (videos and images that are not blend or subtitle objects). The
		// first sets the ratio; any square one, or a mix of landscape and portrait, forces 1.0.
		if (aspectRatio <= 0)
		{
			int n = 0;
			aspectRatio = 0;
			for (int i = 0; i < mediaObjects.size(); i++)
			{
				MediaObject mediaObject = mediaObjects.valueAt(i);
				if (mediaObject instanceof VideoObject
					|| mediaObject instanceof ImageObject
					&& !(mediaObject instanceof BlendVideoObject)
					&& !(mediaObject instanceof SubtitleEffectsObject))
				{
					ImageObject imageObject = (ImageObject) mediaObject;
					n++;
					if (aspectRatio == 0)
					{
						aspectRatio = imageObject.getAspectRatio();
					}
					else if (aspectRatio == 1.0f
					         || imageObject.getAspectRatio() == 1.0f
					         || aspectRatio > 1.0f && imageObject.getAspectRatio() < 1.0f
					         || aspectRatio < 1.0f && imageObject.getAspectRatio() > 1.0f)
					{
						aspectRatio = 1.0f;
					}
				}
			}
			// Several objects of one orientation snap to 16:9 or 9:16; a single object keeps its
			// own ratio. For example, two landscape images at 4:3 give 16:9.
			if (n > 1 && aspectRatio != 1.0f)
			{
				if (aspectRatio > 1.0f)
					aspectRatio = 16f / 9f;
				else
					aspectRatio = 9f / 16f;
			}
		}
		this.aspectRatio = aspectRatio;
		// Landscape fixes width at 640: 16:9 gives height 360, and 1.5 gives 426, rounded up to
		// 432 (a multiple of 16). Exactly 16:9 is rounded only to even. Portrait fixes height at
		// 640: 9:16 gives width 360, rounded up to 368. With no visual objects and no fixed ratio,
		// the ratio stays 0, giving 0x640.
		if (aspectRatio >= 1.0f)
		{
			int div = 16;
			outputWidth = 640;
			outputHeight = (int) (outputWidth / aspectRatio);
			if (aspectRatio == 16f / 9f)
			{
				if (outputHeight % 2 != 0)
				{
					outputHeight += (2 - outputHeight % 2);
				}
			}
			else
			{
				if (outputHeight % div != 0)
				{
					outputHeight += (div - outputHeight % div);
				}
			}
		}
		else
		{
			outputHeight = 640;
			outputWidth = (int) (outputHeight * aspectRatio);
			int div = 16;
			if (outputWidth % div != 0)
			{
				outputWidth += (div - outputWidth % div);
			}
		}
		// Every stored object, including audio and subtitle objects, gets the new view size.
		for (int i = 0; i < mediaObjects.size(); i++)
		{
			mediaObjects.valueAt(i).setViewSize(outputWidth, outputHeight);
		}
	}

	public final boolean addMediaObject(MediaObject mediaObject)
	{
		// A null object or a duplicate id returns false without reaching native code.
		if (mediaObject != null && mediaObjects.get(mediaObject.getId()) == null)
		{
			mediaObjects.append(mediaObject.getId(), mediaObject);
			native_addDataSource(mediaObject);
			return true;
		}
		return false;
	}

	public static void sortMediaObjects(List<MediaObject> data)
	{
		// Sorts in place; Collections.sort is stable, so objects with equal status keep their
		// order.
		if (data.size() > 1)
			Collections.sort(data, timelineComparator);
	}

	public static boolean saveSnapshot(String dstPath, Bitmap bitmap, int timeUs, boolean keyFrame)
	{
		// Static and independent of any editor instance; arguments pass straight to native code.
		return native_getSnapshot(dstPath, bitmap, timeUs, keyFrame) >= 0;
	}

	public final int save(String file, EncodeConfig retSettings, AudioParams retParams,
	                      OnSaveListener listener)
	{
		// Recomputes the ratio from the current objects, ignoring any fixed ratio given to
		// prepareAsync.
		setAspectRatio(0);
		if (retSettings == null)
		{
			retSettings = new EncodeConfig();
			retSettings.setBitrate(1000000);
			if (EditorUtils.isApi18OrLater())
			{
				retSettings.setBitrate(4000000);
			}
		}
		// Size and frame rate are overwritten even on a config the caller supplied: 15 fps, or 24
		// fps with low latency on API 18 and later.
		retSettings.setSize(outputWidth, outputHeight);
		retSettings.setFrameRate(15);
		if (EditorUtils.isApi18OrLater())
		{
			retSettings.setFrameRate(24);
			retSettings.enableLowLatency();
		}

		int ret = native_setSaveParam(retSettings.getSettings(), retParams != null ? retParams.getValues() : null, aspectRatio);
		// A native result of 0 is also rejected; then no listener, wake lock or receiver is
		// installed.
		if (ret <= 0)
		{
			return -1;
		}
		saveListener = listener;
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// If acquire throws (for example SecurityException without the WAKE_LOCK permission), the
		// save is instead cancelled when the screen turns off.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VideoEditorSave");
		try
		{
			wakeLock.acquire();
		}
		catch (Exception e)
		{
			wakeLock = null;
			context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		}
		// The lock or receiver stays in place until the handler sees save event 102, or until
		// release.
		ret = native_save(file);
		return ret;
	}

	private final native void native_setup(Object mediaeditor_this, Object AssetManager);

	// callbacks while saving
	public interface OnSaveListener
	{
		public void onSaveStart();

		public void onSaveProgress(int progress);

		public void onSaveEnd(int ret);
	}

	private native int native_setSaveParam(int[] settings, int[] audioEncodeParams, double aspectRatio);

	private static native int native_getMediaInfo(String path, int[] retInfo, int[] AudioEncodeParams);

	private native int native_save(String _filePath);

	private native int native_cancelSave();

	private native int native_getCurrentPosition();

	private native int native_getDuration();

	private native void native_prepareAsync(int w, int h, boolean useTexture);

	private native int native_prepare(int w, int h, boolean useTexture);

	private static native int native_getSnapshot(String path, Bitmap bmap, int tms, boolean key);

	private native int native_getSnapshot(int mode, int tms, Bitmap bmap);

	private native int native_getSavingProgress();

	private native int native_addDataSource(MediaObject mediaObject);

	private native int native_setAutoRepeat(boolean loop);

	private native void native_reset();

	private native boolean native_isPlaying();

	private native void native_start();

	private native void native_pause();

	private native void native_stop();

	private native void native_seekTo(int msec);

	private native void native_setRenderer(SurfaceRenderer textureExt);

	private native void native_release();

	private final native void native_finalize();

	private native int native_addAudioSource(MediaObject mediaObject, boolean loop);

	private native int native_initilizeFilter(byte[] fontData);

	/**
	 * Dispatches native events: 1 prepared, 2 completion, 5 size change, 100 error, 200 save or
	 * info, and 0 ignored. Everything is dropped once the native handle is zero.
	 */
	@SuppressLint("HandlerLeak")
	private final class EventHandler extends Handler
	{
		private EnhanceVideoEditor owner;

		public EventHandler(EnhanceVideoEditor owner, Looper looper)
		{
			super(looper);
			this.owner = owner;
		}

		@Override
		public final void handleMessage(Message msg)
		{
			if (owner.m_lNativeContext == 0)
			{
				Log.w("EnhanceVideoEditor", "EnhanceVideoEditor went away with unhandled events");
				return;
			}
			switch (msg.what)
			{
				case 0:
					return;
				case 1:
					if (preparedListener != null)
					{
						preparedListener.onPrepared();
					}
					return;
				case 2:
					if (completionListener != null)
					{
						completionListener.onCompletion();
					}
					return;
				case 5:
					if (videoSizeListener != null)
					{
						videoSizeListener.onVideoSizeChanged(msg.arg1, msg.arg2);
					}
					return;
				case 100:
				{
					Log.e("EnhanceVideoEditor", "Error (" + msg.arg1 + "," +
					                              msg.arg2 + ")");
					// An error listener returning true suppresses the completion callback; without
					// an error listener, completion always follows an error.
					boolean error_was_handled = false;
					if (errorListener != null)
					{
						error_was_handled = errorListener.onError(msg.arg1, msg.arg2);
					}
					if (completionListener != null && !error_was_handled)
					{
						completionListener.onCompletion();
					}
					return;
				}
				case 200:
				{
					// 101: save started, 102: save ended, 103: progress poll
					if (msg.arg1 >= 101 && msg.arg1 <= 103)
					{
						// Cleanup on save end runs before the listener check, so it happens even
						// with no OnSaveListener.
						if (msg.arg1 == 102)
						{
							if (wakeLock != null)
							{
								wakeLock.release();
								wakeLock = null;
							}
							else
							{
								try
								{
									getContext().unregisterReceiver(screenOffReceiver);
								}
								catch (Exception e)
								{ }
							}
						}
						if (saveListener == null)
						{
							return;
						}
						switch (msg.arg1)
						{
							case 101:
								break;
							case 102:
								saveListener.onSaveEnd(msg.arg2);
								// Removing pending 200 messages cancels the queued progress poll,
								// so no progress reports arrive after the end.
								removeMessages(200);
								return;
							case 103:
								saveListener.onSaveProgress(native_getSavingProgress());
								break;
							default:
								return;
						}

						if (msg.arg1 == 101)
						{
							saveListener.onSaveStart();
						}
						// After the start or each progress report, another 103 poll is posted 100
						// ms later. The chain stops at 102 or once the save listener is null.
						Message message = obtainMessage(200, 103, 0);
						sendMessageDelayed(message, 100);
					}
					else
					{
						if (infoListener != null)
						{
							// OnInfoListener declares no callback
						}
					}
					return;
				}
				default:
					Log.e("EnhanceVideoEditor", "Unknown message type " + msg.what);
					return;
			}
		}
	}

	private static Object postEventFromNative(Object mediaeditor_ref, int what, int arg1,
	                                          int arg2, Object obj) throws IOException
	{
		// Runs on the native caller's thread. Requests 300, 301 and 400 are answered synchronously
		// through the return value; other events are posted to the handler and return null.
		EnhanceVideoEditor m_EnhanceVideoEditor = (EnhanceVideoEditor) ((WeakReference) mediaeditor_ref).get();
		if (m_EnhanceVideoEditor == null)
		{
			return null;
		}
		if (what >= 300 && what <= 301)
		{

			try
			{
				if (300 == what)
					return m_EnhanceVideoEditor.decodeScaledBitmap(arg1, arg2, (String) obj);
				else
					return m_EnhanceVideoEditor.getScaledBounds((String) obj, arg1, arg2);
			}
			catch (Exception e)
			{
				// Any decode failure is reported to native code as null.
				return null;
			}
		}
		else if (400 == what)
		{
			EncodeConfig retConfig = new EncodeConfig();
			int duration = readMetadata((String) obj, retConfig);
			// The duration is stored only when the retriever succeeded; the settings array is
			// returned either way.
			if (duration >= 0)
			{
				retConfig.setDuration(duration);
			}
			if (!EditorUtils.isApi18OrLater())
			{
				retConfig.setHighBitrateProfile();
			}
			return retConfig.getSettings(); // read metadata and return setting
		}
		if (m_EnhanceVideoEditor.eventHandler != null)
		{
			Message m = m_EnhanceVideoEditor.eventHandler.obtainMessage(what, arg1, arg2, obj);
			m_EnhanceVideoEditor.eventHandler.sendMessage(m);
		}
		return null;
	}

	public interface OnCompletionListener
	{
		public void onCompletion();
	}

	public interface OnPreparedListener
	{
		public void onPrepared();
	}

	public interface OnInfoListener
	{
	}

	public interface OnErrorListener
	{
		public boolean onError(int framework_err, int impl_err);
	}

	public interface OnVideoSizeChangedListener
	{
		public void onVideoSizeChanged(int width, int height);
	}
}
