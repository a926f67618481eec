/*
 * Turns text into a fixed 32-character key, the MD5 of its UTF-8 bytes written as upper-case
 * hexadecimal.
 */
package com.rd.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes text to a fixed-length key: the MD5 of its UTF-8 bytes as upper-case hex.
 */
public final class StringHasher {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private StringHasher() {
	}

	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// MD5 yields 16 bytes, so each byte becomes two characters.
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// Shifting a byte sign-extends it, so the mask is needed: byte 0xA3 (-93) shifts
				// to -6, and masking gives 10, which is 'A'; the low nibble 3 gives '3'.
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
