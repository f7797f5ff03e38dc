/*
 * Timer task that stops the notification service by calling stopSelf when the timer fires.
 */
package unnamed;

import com.zalnolia.tools.androidpn.client.NotificationService;

import java.util.TimerTask;

/**
 * 停止服务线程
 *
 */
public class StopServiceTask extends TimerTask {

    final NotificationService service;

    public StopServiceTask(NotificationService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopSelf();
    }
}
