/*
 * Loads the AppVerify native library when the class is first used, and returns a Base64 form of
 * the bytes its native method produces for a buffer. A load failure is only logged. verifyHash
 * catches every Throwable, so a load failure, a null buffer or a null native result all make it
 * return null.
 */
package com.zalnolia.tools.crypto;

import android.content.Context;

import com.zalnolia.tools.utils.Utils;

public class AppVerify {

    static {
        try {
            System.loadLibrary("AppVerify");
        } catch (Throwable e) {
            Utils.printOutToConsole("Load libAppVerify failed");
            Utils.printThrowable(e);
        }
    }

    private native static byte[] a(byte[] buffer, int size, Context ctx);

    public static String verifyHash(byte[] buffer, Context ctx) {
        String hash = null;
        try {
            byte[] retBytes = a(buffer, buffer.length, ctx);
            if (retBytes != null) {
                hash = Base64.encode(retBytes);
                if (hash != null) {
                    Utils.printOutToConsole(hash);
                    return hash;
                }
            }
        } catch (Throwable e) {
            Utils.printThrowable(e);
        }
        return null;
    }
}
