/*
 * Static file helpers: a download cache keyed by a hash of the URL, zip extraction kept inside a
 * target directory, UTF-8 text reading, quiet closing, and small path and size helpers. Failures
 * are printed and turned into null results or skipped entries rather than thrown to the caller.
 */
package com.rd.common;

import android.text.TextUtils;

import com.rd.util.StringHasher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils {
	/**
	 * 缓存文件
	 */
	public static String fetchCachedFile(final String url) {
		String cacheFile = null;
		File toFile = new File(AppCacheDir.getCacheRoot() + "/" + StringHasher.hash(url));
		// 缓存文件未创建，创建之 or 创建失败， 则下载文件
		if (!toFile.exists() || toFile.length() == 0) {
			try {
				URL httpUrl = new URL(url);
				InputStream is = null;
				OutputStream toStream = null;
				try {
					is = httpUrl.openConnection().getInputStream();
					// 先创建目录，然后在创建文件
					File cachePathFile = new File(AppCacheDir.getCacheRoot());
					if (!cachePathFile.exists()) {
						cachePathFile.mkdirs();
					}
					if (!toFile.exists() || toFile.length() == 0) {
						byte[] buffer = new byte[4096];
						toStream = new FileOutputStream(toFile);
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							toStream.write(buffer, 0, len);
						}
						toStream.close();
					}
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					closeQuietly(toStream);
					// Removes a partial download so the next call finds no file and downloads
					// again.
					toFile.delete();
				} finally {
					closeQuietly(is);
					closeQuietly(toStream);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			if (toFile.exists() && toFile.length() != 0) {
				cacheFile = toFile.getAbsolutePath();
			}
		} else {
			cacheFile = toFile.getAbsolutePath();
		}
		return cacheFile;
	}

	public static void unzip(String srcFilePath, String newPath) {
		FileInputStream fi = null;
		ZipInputStream zi = null;
		try {
			fi = new FileInputStream(srcFilePath);
			zi = new ZipInputStream(new BufferedInputStream(fi));
			ZipEntry zipEntry = null;
			// The canonical base gets exactly one trailing separator. This way a sibling such as
			// "/out2" cannot pass a prefix test meant for "/out".
			String basePath = new File(newPath).getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;

			while ((zipEntry = zi.getNextEntry()) != null) {
				FileOutputStream fo = null;
				try {

					byte[] buff = new byte[4096];
					String zipName = zipEntry.getName();
					// 跳过指向目标目录之外的条目
					File file = new File(newPath, zipName);
					// Entries whose resolved path falls outside the target directory, such as
					// names containing "../", are skipped.
					if (!file.getCanonicalPath().startsWith(basePrefix)) {
						continue;
					}

					File parentFile = new File(file.getParent());
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}

					fo = new FileOutputStream(file);

					BufferedOutputStream bo = new BufferedOutputStream(fo, 4096);
					int readedBytes;
					while ((readedBytes = zi.read(buff, 0, 4096)) != -1) {
						bo.write(buff, 0, readedBytes);
					}

					bo.flush();
					bo.close();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					closeQuietly(fo);
				}
			}
			zi.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(zi);
			closeQuietly(fi);
		}

	}

	/**
	 * Joins the lines with "\n" and then trims, so trailing newlines and leading or trailing
	 * whitespace are dropped. Returns null when the file cannot be opened.
	 */
	public static String readTextFile(String fileName) {
		String result = null;
		try {
			File doc = new File(fileName);
			StringBuffer buf = new StringBuffer();
			InputStream is = new FileInputStream(doc);
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line;
			try {
				while ((line = br.readLine()) != null) {
					buf.append(line);
					buf.append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				is.close();
				isr.close();
				br.close();
			}
			result = buf.toString().trim();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	/** Closes c, if any, printing what closing throws. */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the path of "mvid.txt" inside the given directory without touching the disk.
	 */
	public static File getMvidFile(File destFile) {
		File mvidFile = new File(destFile, "mvid.txt");
		return mvidFile;
	}

	/**
	 * Returns whole megabytes rounded down. For example, 2,621,440 bytes is 2560 KB, which is 2.5
	 * MB, which gives 2. A missing file or an empty path gives 0.
	 */
	public static double getFileSizeMb(String path) {
		if(!TextUtils.isEmpty(path)){
			File f=new File(path);
			if(f.exists()){
				long length = f.length();
				double k=length/(double)1024;
				double m=k/1024;
				int mi=(int) m;
				return mi;
			}
		}
		return 0;
	}

}
