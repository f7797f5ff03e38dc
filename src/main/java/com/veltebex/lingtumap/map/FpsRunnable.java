/*
 * Paces frame callbacks on a Handler: start posts this runnable at once, and each nextFrame posts
 * it again after whatever remains of the 1000 / fps interval since the last frame, so at 20 fps
 * with 30 ms gone the wait is 20 ms.
 */
package com.veltebex.lingtumap.map;

import android.os.Handler;

public class FpsRunnable implements Runnable {

    public Handler mHandler;
    public long mLastMillis;
    public int mFps;
    public int mTimeInterval;

    public FpsRunnable(Handler handler, int fps) {
        mHandler = handler;
        mFps = fps;

        // Integer division; an fps of 0 throws ArithmeticException here.
        mTimeInterval = 1000 / mFps;
        mLastMillis = 0;
    }

    public void nextFrame() {
        long millis = System.currentTimeMillis();
        long delay = mTimeInterval - (millis - mLastMillis);

        // A frame that is already late is posted with no delay rather than a negative one.
        if (delay < 0) {
            delay = 0;
        }

        mLastMillis = millis;

        mHandler.postDelayed(this, delay);
    }

    @Override
    public void run() {

    }

    public void start() {
        mLastMillis = System.currentTimeMillis();
        mHandler.removeCallbacks(this);
        mHandler.post(this);
    }

    public void stop() {
        mHandler.removeCallbacks(this);
    }
}
