/*
 * Stand-in for the Android host's own part, not app code: Robolectric plays the device, and this starts
 * an activity as the launcher would, on a system that has its sticky network-state broadcast, and runs
 * the main thread while the app's own threads work.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public final class Host {

	static {
		// Robolectric's native graphics loads its NIO buffer classes on their first use: that first use must be
		// on this thread, not on one of the app's worker threads (an image loader's), where it fails.
		android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
				.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
	}

	private Host() {
	}

	/**
	 * A device runs the app in a new process each time, while Robolectric keeps statics from test to test: this
	 * clears the process-wide state that the app sets up once (its folders on this test's storage, its open
	 * databases, its location fix).
	 */
	public static void newProcess() {
		com.rd.common.AppCacheDir.init(RuntimeEnvironment.getApplication());
		com.rd.kx.videolist.VideoListManager.getInstance().release();
		ReflectionHelpers.setStaticField(com.rd.kx.manager.DraftManager.class, "instance", null);
		ReflectionHelpers.setStaticField(com.rd.kx.videolist.ZanDatabaseManager.class, "instance", null);
		ReflectionHelpers.setStaticField(com.rd.location.LocationHelper.class, "located", false);
	}

	public static <T extends Activity> T launch(Class<T> activity) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return start(activity, intent);
	}

	/** Starts an activity by an intent that the program itself sends. */
	public static <T extends Activity> T start(Class<T> activity, Intent intent) {
		Context context = RuntimeEnvironment.getApplication();
		context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		intent.setClass(context, activity);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Runs the main thread until the condition holds; fails after 15 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
