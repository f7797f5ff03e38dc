package com.zalnolia.tools.crypto;

public final class MD5 {

    /** MD5 digest (16 bytes) of data. */
    public static byte[] getMD5(byte[] data) {
        // The same digest as HMac.MD5, always 16 bytes: 5 bytes in still give 16 out.
        return HMac.MD5(data);
    }
}
