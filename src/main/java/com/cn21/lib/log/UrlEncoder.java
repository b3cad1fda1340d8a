/*
 * Encrypts text into a hex string and back again. cipher derives an AES key from the MD5 of the
 * key string; encode encrypts the text's bytes in the given charset and writes them as hex; decode
 * parses the hex pairs back into bytes before decrypting. encrypt is another name for encode.
 */
package com.cn21.lib.log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed reversible encoding whose output is URL-safe: AES with a key taken from the MD5 of the given key,
 * written as hex.
 */
public class UrlEncoder {

    public String encode(String plain, String charset, String key) throws Exception {
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(charset));
        return Md5Utils.toHexString(data, 0, data.length);
    }

    public String encrypt(String plain, String charset, String key) throws Exception {
        return encode(plain, charset, key);
    }

    public String decode(String encoded, String charset, String key) throws Exception {
        // Each two hex digits make one byte, so the length is halved; an odd final digit is
        // dropped.
        byte[] data = new byte[encoded.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(encoded.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), charset);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        // MD5 always yields 16 bytes, which fits the AES-128 key length whatever the length of the
        // key string.
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(raw, "AES"));
        return cipher;
    }
}
