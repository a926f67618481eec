/*
 * Computes the SHA-1 of a string's default-charset bytes as 40 lowercase hex characters, the same
 * encoding HttpHelper uses for request signatures.
 */
package com.rd.recorder.http;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha1Util {
    /**
     * Returns "" only when the platform lacks SHA-1. A null argument throws before any hashing.
     */
    public static String sha1(String data) {
        String ret = "";

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < digest.length; ++i) {
                String shaHex = Integer.toHexString(digest[i] & 255);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }

                hexString.append(shaHex);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return ret;
        }
    }
}
