/*
 * Produces MD5 digests as 32-character lower-case hex. md5Hex encodes the text as UTF-8 first,
 * digest is another name for md5Bytes, and HashUtil and UrlEncoder also use toHexString for their
 * output.
 */
package com.cn21.lib.log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex strings.
 */
public final class Md5Utils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Md5Utils() {
    }

    public static String md5Hex(String text) {
        try {
            return md5Bytes(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5Bytes(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(data);
            return toHexString(hash, 0, hash.length);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String digest(byte[] data) {
        return md5Bytes(data);
    }

    public static String toHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            // Masking with 0x0f drops the sign bits that >> shifts in. For the byte 0xA5 (-91),
            // -91 >> 4 is -6, which masks to 10 and gives a; the low nibble is 5, so the pair is
            // a5.
            sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
        }
        return sb.toString();
    }
}
