/*
 * Returns the installed APK's size in bytes as a decimal string, read as the file length at the
 * package's public source path. Any exception is printed, and the result is then "0".
 */
package com.rd.recorder;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

/**
 * APK大小工具类
 * 
 */
final class ApkSizeUtil {
	/**
	 * 返回Apk大小（字节B）,失败时返回"0"
	 */
	public static String getApkSize(Context context) {
		String apkSizeStr = "0";
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			String source = applicationInfo.publicSourceDir;
			long length = new File(source).length();
			apkSizeStr = String.valueOf(length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apkSizeStr;
	}

}
