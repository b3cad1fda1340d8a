/*
 * Computes HMAC-SHA1 of a UTF-8 string under a UTF-8 key, and renders the 20-byte result as
 * lower-case hex through Md5Utils.
 */
package com.cn21.lib.log;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hashes (HMAC-SHA1) for request signatures.
 */
public final class HashUtil {

    private HashUtil() {
    }

    public static byte[] hashWithKey(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return mac.doFinal(data.getBytes("UTF-8"));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] hash) {
        return Md5Utils.toHexString(hash, 0, hash.length);
    }
}
