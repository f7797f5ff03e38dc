package com.zalnolia.tools.androidpn.client;

import com.zalnolia.tools.utils.Utils;

import unnamed.ReconnectionFailedRunnable;

/**
 * The thread to handle automatic reconnection process.
 * <ul>
 *     <li>Keeps trying to reconnect until the thread is interrupted</li>
 *     <li>Each attempt waits for a delay before connecting</li>
 *     <li>The delay between attempts becomes longer as the attempts go on</li>
 * </ul>
 */

public class ReconnectionThread extends Thread {
	private static final String logTag = LogUtil.makeLogTag(ReconnectionThread.class);
    private final XmppManager xmppManager;
    private int retryCount;

    ReconnectionThread(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
        this.retryCount = 0;
    }

    /**
     * Delay in seconds by attempts so far: 0 to 7 give 10, 8 to 13 give 60, 14 to 20 give 300, and
     * 21 or more give 600.
     */
    private int getReconnectDelay() {
        if (retryCount > 20) {
            return 10 * 60;
        } else if (retryCount > 13) {
            return 5 * 60;
        } else if (retryCount > 7) {
            return 60;
        }
        return 10;
    }

    public static XmppManager getXmppManager(ReconnectionThread thread) {
        return thread.xmppManager;
    }

    @Override
    public void run() {
        try {
            // Loops until interrupted. retryCount is never reset, so once the delay reaches 600
            // seconds it stays there.
            while (!isInterrupted()) {
                Utils.LogD(logTag, "Trying to reconnect in " + getReconnectDelay() + " seconds");
                Thread.sleep(getReconnectDelay() * 1000L);
                xmppManager.connect();
                retryCount++;
            }
        } catch (final InterruptedException e) {
            // Only an interrupt during sleep reaches here. The failure is reported on the
            // manager's handler.
            xmppManager.getHandler().post(new ReconnectionFailedRunnable(this, e));
        }
    }
}
