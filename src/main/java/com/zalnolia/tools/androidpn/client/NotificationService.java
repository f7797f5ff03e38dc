package com.zalnolia.tools.androidpn.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.dalvanor.sme.R;
import com.zalnolia.tools.utils.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import unnamed.StartServiceRunnable;

/**
 * The background service that keeps the push connection. Its tasks run one after the other on a
 * single thread, in the order XmppManager submits them.
 */
public class NotificationService extends Service {

	private static final String logTag = LogUtil.makeLogTag(NotificationService.class);

	/** Credentials of the push account, set by LoginRunnable before the service starts. */
	public static String UserId;

	public static String Password;

	private ExecutorService executorService;

	private TaskSubmitter taskSubmitter;

	private TaskTracker taskTracker;

	private XmppManager xmppManager;

	private SharedPreferences sharedPrefs;

	private final BroadcastReceiver notificationReceiver = new NotificationReceiver();

	/** An explicit intent: implicit service intents are refused from Android 5 on. */
	public static Intent getIntent(Context context) {
		return new Intent(context, NotificationService.class);
	}

	/** Registers the notification receiver and connects; run on the task thread. */
	public static void start(NotificationService service) {
		Utils.LogD(logTag, "start()...");
		IntentFilter filter = new IntentFilter(NotificationPacketListener.ACTION_SHOW_NOTIFICATION);
		// The export flag exists from API 33. Not exported limits the receiver to broadcasts from
		// this app.
		if (Build.VERSION.SDK_INT >= 33) {
			service.registerReceiver(service.notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			service.registerReceiver(service.notificationReceiver, filter);
		}
		service.xmppManager.connect();
	}

	@Override
	public void onCreate() {
		Utils.LogD(logTag, "onCreate()...");
		// Should Smack's debugger be turned on, Smack 3.2.1 would pick its Swing one, which
		// cannot run here: its console debugger is named instead.
		System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
		sharedPrefs = getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		// A single thread, so XmppManager's tasks run in submit order and never overlap.
		executorService = Executors.newSingleThreadExecutor();
		taskSubmitter = new TaskSubmitter();
		taskTracker = new TaskTracker();
		xmppManager = new XmppManager(this, Utils.getActivity());
		// Startup goes through the same queue, so it runs before any task submitted later.
		taskSubmitter.submit(new StartServiceRunnable(this));
	}

	@Override
	public void onDestroy() {
		Utils.LogD(logTag, "onDestroy()...");
		try {
			// This throws IllegalArgumentException when the receiver was never registered, as when
			// the service is destroyed before its start task has run.
			unregisterReceiver(notificationReceiver);
		} catch (IllegalArgumentException e) {
			Utils.printException(e);
		}
		// Queued before the shutdown, so the disconnect still runs.
		xmppManager.disconnect();
		// Queued tasks still finish, but no new ones are accepted, and TaskSubmitter returns null
		// from then on.
		executorService.shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	public XmppManager getXmppManager() {
		return xmppManager;
	}

	public SharedPreferences getSharedPreferences() {
		return sharedPrefs;
	}

	public TaskSubmitter getTaskSubmitter() {
		return taskSubmitter;
	}

	public TaskTracker getTaskTracker() {
		return taskTracker;
	}

	/** Runs tasks on the service's single thread; null once the service has shut it down. */
	public class TaskSubmitter {
		public Future submit(Runnable task) {
			// Submitting after shutdown would throw RejectedExecutionException, so callers get
			// null instead and must check for it.
			if (task == null || executorService.isShutdown()) {
				return null;
			}
			return executorService.submit(task);
		}
	}

	/** Counts the tasks XmppManager has queued and not yet finished. */
	public class TaskTracker {
		/**
		 * Changed only through the synchronized methods. It goes negative if decrease is called
		 * more often than increase.
		 */
		public int count;

		public synchronized void increase() {
			count++;
		}

		public synchronized void decrease() {
			count--;
		}
	}

	/** Shows a SHOW_NOTIFICATION broadcast in the status bar; tapping it opens NotificationDetailsActivity. */
	class NotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent details = new Intent(context, NotificationDetailsActivity.class);
			details.putExtras(intent);
			// NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP reuses
			// an open details screen.
			details.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The low 32 bits of the time serve as both notification id and request code. Each
			// notice then gets its own PendingIntent, and FLAG_UPDATE_CURRENT does not overwrite
			// an earlier notice's extras, unless two arrive in the same millisecond.
			int id = (int) System.currentTimeMillis();
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, details,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= 26) {
				// Creating an existing channel again changes nothing but its name, so doing it for
				// every notice is harmless.
				manager.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, "push");
			} else {
				builder = new Notification.Builder(context);
			}
			// An icon id saved in the preferences takes the place of the app icon.
			builder.setSmallIcon(sharedPrefs.getInt("NOTIFICATION_ICON", R.drawable.icon))
					.setContentTitle(intent.getStringExtra("NOTIFICATION_TITLE"))
					.setContentText(intent.getStringExtra("NOTIFICATION_MESSAGE"))
					.setAutoCancel(true).setContentIntent(contentIntent);
			manager.notify(id, builder.build());
		}
	}
}
