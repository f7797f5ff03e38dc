package com.zalnolia.specialwidget.ioffice.pdf;

import com.zalnolia.tools.utils.Utils;

public class VuDroidLibraryLoader {

    /**
     * Not synchronized, so two threads calling load at the same time may both load the library.
     */
    private static boolean alreadyLoaded = false;

    public static void load() {
        if (!alreadyLoaded) {
            try {
                System.loadLibrary("vudroid");
            } catch (Throwable e) {
                Utils.printOutToConsole("Load libvudroid failed");
                Utils.printThrowable(e);
            }
            alreadyLoaded = true;
        }
    }
}
