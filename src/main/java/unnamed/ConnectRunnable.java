/*
 * Runnable that opens the XMPP connection through the service's XmppManager.
 */
package unnamed;

import com.zalnolia.tools.androidpn.client.NotificationService;

/**
 * 连接服务线程
 *
 */
public class ConnectRunnable implements Runnable {

    final NotificationService service;

    public ConnectRunnable(NotificationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.getXmppManager().connect();
    }
}
