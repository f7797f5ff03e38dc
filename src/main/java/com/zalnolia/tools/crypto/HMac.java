/*
 * Supplies the byte labels, digests, HMAC and TLS 1.0 pseudo-random function for the handshake.
 * PRF splits the secret in two halves, expands each with pHash under HmacMD5 and HmacSHA1 over
 * label plus seed, and XORs the two streams. Every method is static and keeps no state.
 */
package com.zalnolia.tools.crypto;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Digests, HMAC and the handshake PRF (TLS 1.0: P_MD5 xor P_SHA1) with its labels. */
public final class HMac {

    public static byte[] TLS_MD_MASTER_SECRET_CONST() {
        return label("master secret");
    }

    public static byte[] TLS_MD_MASTER_SECRET2_CONST() {
        return label("server master secret");
    }

    public static byte[] TLS_MD_CLIENT_SERVER_KEYIVMAC_CONST() {
        return label("key expansion");
    }

    public static byte[] TLS_MD_CLIENT_FINISH_CONST() {
        return label("client finished");
    }

    public static byte[] TLS_MD_SERVER_FINISH_CONST() {
        return label("server finished");
    }

    public static byte[] TLS_ONCE_SECRET_CONST() {
        return label("once secret");
    }

    private static byte[] label(String s) {
        try {
            // US-ASCII is a charset every Java platform must support, so the catch only turns the
            // checked exception into an unchecked one.
            return s.getBytes("US-ASCII");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encryptHMAC(byte[] data, byte[] key, String algorithm) throws Exception {
        // The same name selects the Mac and tags the key, so it must be a Mac algorithm name such
        // as HmacSHA1.
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data);
    }

    /** Base64 of the HMAC of the UTF-8 text (the X-Emp-Signature header). */
    public static String encryptHMAC(String data, byte[] key, String algorithm) throws Exception {
        return Base64.encode(encryptHMAC(data.getBytes("UTF-8"), key, algorithm));
    }

    public static byte[] MD5(byte[] data) {
        return digest("MD5", data);
    }

    public static byte[] SHA1(byte[] data) {
        return digest("SHA-1", data);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lower-case hex, two digits per byte. */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xF after the shift drops the sign extension of negative bytes: (byte)
            // 0xA5 yields a, then 5, so "a5".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * TLS 1.0 PRF (RFC 2246 5): P_MD5(S1, label + seed) xor P_SHA1(S2, label + seed), S1/S2 the
     * halves of the secret (sharing the middle byte when its length is odd).
     */
    public static byte[] PRF(byte[] secret, byte[] label, byte[] seed, int length) throws Exception {
        // For a 48-byte secret half is 24, giving bytes 0-23 and 24-47; for 5 bytes half is 3, and
        // byte 2 lands in both halves.
        int half = (secret.length + 1) / 2;
        byte[] s1 = new byte[half];
        byte[] s2 = new byte[half];
        System.arraycopy(secret, 0, s1, 0, half);
        System.arraycopy(secret, secret.length - half, s2, 0, half);
        byte[] labelSeed = new byte[label.length + seed.length];
        System.arraycopy(label, 0, labelSeed, 0, label.length);
        System.arraycopy(seed, 0, labelSeed, label.length, seed.length);
        // Both streams are exactly length bytes long, so the XOR loop stays inside each; length 0
        // yields an empty array.
        byte[] out = pHash("HmacMD5", s1, labelSeed, length);
        byte[] sha = pHash("HmacSHA1", s2, labelSeed, length);
        for (int i = 0; i < length; i++) {
            out[i] ^= sha[i];
        }
        return out;
    }

    /** P_hash: HMAC(secret, A(i) + seed) for A(0) = seed, A(i) = HMAC(secret, A(i-1)). */
    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length)
            throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secret, algorithm));
        byte[] out = new byte[length];
        byte[] a = seed;
        for (int pos = 0; pos < length;) {
            // doFinal resets the Mac but keeps its key, so one instance first chains A(i) and then
            // hashes A(i) followed by seed.
            a = mac.doFinal(a);
            mac.update(a);
            byte[] block = mac.doFinal(seed);
            // The last block is cut short: 48 bytes take three full 16-byte MD5 blocks, but two
            // 20-byte SHA-1 blocks plus 8 bytes of a third.
            int n = Math.min(block.length, length - pos);
            System.arraycopy(block, 0, out, pos, n);
            pos += n;
        }
        return out;
    }
}
