/*
 * Starts the notification service for a user by storing the user id and password in
 * NotificationService's static fields and then sending its start intent.
 */
package unnamed;

import android.content.Intent;

import com.zalnolia.tools.androidpn.client.NotificationService;
import com.zalnolia.tools.androidpn.client.ServiceManager;

/**
 * 登陆内部类
 *
 */
public class LoginRunnable implements Runnable {

	final ServiceManager manager;
	private final String UserId;
	private final String Password;
	
	public LoginRunnable(ServiceManager manager, String userId, String password){
		this.manager = manager;
		this.UserId = userId;
		this.Password = password;
	}	
	
	@Override
	public void run() {
		// Credentials are assigned before startService is called.
		NotificationService.UserId = UserId;
		NotificationService.Password = Password;
		Intent intent = NotificationService.getIntent(ServiceManager.getContext(manager));
		ServiceManager.getContext(manager).startService(intent);		
	}

}
