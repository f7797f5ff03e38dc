/*
 * Runnable that starts the given notification service through NotificationService.start.
 */
package unnamed;

import com.zalnolia.tools.androidpn.client.NotificationService;

/**
 * 启动服务线程
 *
 */
public class StartServiceRunnable implements Runnable {

    final NotificationService service;

    public StartServiceRunnable(NotificationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        NotificationService.start(service);
    }
}
