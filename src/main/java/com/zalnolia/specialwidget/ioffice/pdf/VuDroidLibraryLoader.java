/*
 * Loads the native vudroid library, with a static flag that skips repeat calls after the first
 * success.
 */
package com.zalnolia.specialwidget.ioffice.pdf;

public class VuDroidLibraryLoader {

    private static boolean alreadyLoaded = false;

    public static void load() {
        if (!alreadyLoaded) {
            System.loadLibrary("vudroid");
            alreadyLoaded = true;
        }
    }
}
