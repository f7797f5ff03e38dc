package com.zalnolia.tools.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with PKCS5 padding. The session keys are set by ClientHello after the handshake
 * (client = requests, server = replies); the customer key protects local files.
 */
public final class AESCipher {
    /**
     * These are static and shared by all threads, and null until set.
     */
    public static byte[] clientKey_;
    public static byte[] clientIv_;
    public static byte[] serverKey_;
    public static byte[] serverIv_;
    public static byte[] customerKey_;
    public static byte[] customerIv_;

    private static byte[] doCipher(int mode, byte[] data, byte[] key, byte[] iv) throws Exception {
        if (data == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key must be 16, 24 or 32 bytes and the IV 16 bytes. Otherwise init throws
        // InvalidKeyException or InvalidAlgorithmParameterException.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Padding rounds the output up to the next multiple of 16: 20 bytes give 32, and 32 give
        // 48. A wrong key on decrypt usually throws BadPaddingException.
        return cipher.doFinal(data);
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return doCipher(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return doCipher(Cipher.DECRYPT_MODE, data, key, iv);
    }

    /** Base64 of the AES cipher text of the UTF-8 text; null gives null. */
    public static String encrypt(String text, byte[] key, byte[] iv) throws Exception {
        if (text == null) {
            return null;
        }
        return Base64.encode(encrypt(text.getBytes("UTF-8"), key, iv));
    }

    /** Reverses {@link #encrypt(String, byte[], byte[])}; null gives null. */
    public static String decrypt(String base64, byte[] key, byte[] iv) throws Exception {
        if (base64 == null) {
            return null;
        }
        return new String(decrypt(Base64.decodeToBytes(base64), key, iv), "UTF-8");
    }
}
