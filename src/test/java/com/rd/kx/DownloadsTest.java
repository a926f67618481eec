/*
 * Checks the app's download and cache helpers against StubServer. FileDownloader is checked with
 * refused requests and a missing file, UriDownloader's avatar cache with a repeat fetch, and
 * FileUtils with cached fetch, unzip, text read and size. Before each test the server's data and
 * its record of downloads are reset, so the count of three downloads starts from zero. Events
 * turns each listener call into a string that the tests wait on and count.
 */
package com.rd.kx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.rd.common.AppCacheDir;
import com.rd.common.FileUtils;
import com.rd.download.FileDownloader;
import com.rd.download.core.DownloadListener;
import com.rd.util.StringHasher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubhost.Host;
import stubserver.StubServer;

/** File downloads with retries (FileDownloader), avatar fetch (UriDownloader) and the cached file helpers (FileUtils). */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	/**
	 * The server returns this APK's bytes from apk(), and the first test compares the download
	 * with them.
	 */
	private static final String APK = "http://downloads.example/video-app.apk";

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() {
		StubServer.appData.reset();
		StubServer.appServer.reset();
	}

	/**
	 * A copy-on-write list lets the test thread read seen while listener calls add to it.
	 */
	private static final class Events implements DownloadListener {
		final List<String> seen = new CopyOnWriteArrayList<String>();

		public void onProgress(long id, int progress) {
			seen.add(id + " " + progress + "%");
		}

		public void onFailed(long id) {
			seen.add(id + " failed");
		}

		public void onCompleted(long id, String path) {
			seen.add(id + " " + path);
		}
	}

	@Test
	public void aRefusedDownloadIsTriedAgainAndOneThatFailsThreeTimesFails() throws Exception {
		byte[] apk = StubServer.appServer.apk(APK);
		// The first two requests are refused and the third succeeds, which the count of 3 recorded
		// downloads confirms.
		StubServer.appServer.refuseNextDownloads(2);
		Events events = new Events();
		new FileDownloader(7, APK, "apk").start(events);
		// The file lands in TempDownLoad on external storage, named by the URL's hash, then an
		// underscore, a dot and the type passed to the constructor.
		File target = new File(Environment.getExternalStorageDirectory(), "TempDownLoad/" + StringHasher.hash(APK) + "_.apk");
		Host.waitFor(() -> events.seen.contains("7 " + target.getAbsolutePath()));
		assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
		assertFalse(new File(target.getPath() + ".io").exists());
		// No .io companion file is left beside the target, and a .nomedia file in the folder keeps
		// it out of the media scanner.
		assertTrue(new File(target.getParentFile(), ".nomedia").exists());
		assertEquals(3, StubServer.appServer.downloads().size());

		Events missing = new Events();
		// A URL the server lacks yields exactly one event, the failure, with no progress or
		// completion.
		new FileDownloader(8, "http://downloads.example/none.apk", "apk").start(missing);
		Host.waitFor(() -> missing.seen.contains("8 failed"));
		assertEquals(1, missing.seen.size());
	}

	@Test
	public void avatarsAreFetchedOnceIntoTheCache() throws Exception {
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatars");
		cache.mkdirs();
		String url = "http://app.qlogo.cn/mbloghead/9f8e7d6c5b4a39281706";
		Uri first = UriDownloader.downloadToCache(url, cache);
		// The first 30 characters are the scheme, host and first path segment with its trailing
		// slash, so the cached file is named by the last segment.
		assertEquals(new File(cache, url.substring(30)), new File(first.getPath()));
		assertTrue(new File(first.getPath()).length() > 0);
		File kept = new File(first.getPath());
		// The file's time is set to 1000 and is unchanged after the second call, so the cached
		// file was returned without being written again.
		kept.setLastModified(1000);
		assertEquals(first, UriDownloader.downloadToCache(url, cache));
		assertEquals(1000, kept.lastModified());
		// A missing file gives null rather than a Uri.
		assertNull(UriDownloader.downloadToCache("http://video.example/files/none.png", cache));
	}

	@Test
	public void cachedFileUnzipTextAndSize() throws Exception {
		String url = "http://video.example/files/f1001.mp4";
		String path = FileUtils.fetchCachedFile(url);
		// The file is cached under AppCacheDir's root and named by the URL's hash; the second call
		// returns the same path.
		assertEquals(new File(AppCacheDir.getCacheRoot(), StringHasher.hash(url)).getAbsolutePath(), path);
		assertTrue(new File(path).length() > 0);
		assertEquals(path, FileUtils.fetchCachedFile(url));
		assertNull(FileUtils.fetchCachedFile("http://video.example/files/none.mp4"));

		File zip = new File(AppCacheDir.getTempDir(), "theme.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("theme/mvid.txt"));
			out.write("海边\n日落\n".getBytes(StandardCharsets.UTF_8));
			// An entry named with ../ would land beside the target folder, and the check below
			// shows no such file was written.
			out.putNextEntry(new ZipEntry("../outside.txt"));
			out.write("x".getBytes(StandardCharsets.UTF_8));
		}
		File dir = new File(AppCacheDir.getTempDir(), "unzipped");
		FileUtils.unzip(zip.getPath(), dir.getPath() + "/");
		File text = FileUtils.getMvidFile(new File(dir, "theme"));
		// The text read back lacks the final line break that the entry was written with.
		assertEquals("海边\n日落", FileUtils.readTextFile(text.getPath()));
		assertFalse(new File(AppCacheDir.getTempDir(), "outside.txt").exists());

		File big = new File(AppCacheDir.getTempDir(), "big.bin");
		try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(big, "rw")) {
			// A file of 3 MiB plus 5 bytes reads as exactly 3.0, so the extra bytes do not show. A
			// missing file reads as 0.0.
			file.setLength(3 * 1024 * 1024 + 5);
		}
		assertEquals(3.0, FileUtils.getFileSizeMb(big.getPath()), 0);
		assertEquals(0.0, FileUtils.getFileSizeMb(new File(AppCacheDir.getTempDir(), "none").getPath()), 0);
	}
}
