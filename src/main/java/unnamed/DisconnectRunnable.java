/*
 * Runnable that closes the XMPP connection through the service's XmppManager.
 */
package unnamed;

import com.zalnolia.tools.androidpn.client.NotificationService;

/**
 * 断开连接线程
 *
 */
public class DisconnectRunnable implements Runnable {

    final NotificationService service;

    public DisconnectRunnable(NotificationService  service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.getXmppManager().disconnect();
    }
}
