package com.rd.common;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

/**
 * Checks and measures of the text that users type or the server sends: numbers, account names,
 * the length of a comment, nicknames.
 */
public final class Numbers {

	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	private Numbers() {
	}

	/** Whether the text is a whole number of digits only. */
	public static boolean isNumeric(String text) {
		return !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text);
	}

	/** A mobile number: 11 digits starting with 1. */
	public static boolean isPhoneNumber(String text) {
		return text != null && PHONE.matcher(text.trim()).matches();
	}

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text.trim()).matches();
	}

	/**
	 * The length of a text as the share and comment limits count it: a Chinese (non-ASCII)
	 * character is one, two ASCII characters are one, rounded up; "ab中" gives 2.
	 */
	public static long countWords(String text) {
		if (text == null) {
			return 0;
		}
		long halves = 0;
		for (int i = 0; i < text.length(); i++) {
			halves += text.charAt(i) < 128 ? 1 : 2;
		}
		return (halves + 1) / 2;
	}

	/**
	 * A nickname for display: the server sends some URL-encoded ("%E5%BC%A0"), which are decoded;
	 * null gives "".
	 */
	public static String formatName(String name) {
		if (name == null) {
			return "";
		}
		if (name.indexOf('%') >= 0) {
			try {
				return URLDecoder.decode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return name;
			} catch (IllegalArgumentException e) {
				// a lone '%' that is part of the name
				return name;
			}
		}
		return name;
	}
}
