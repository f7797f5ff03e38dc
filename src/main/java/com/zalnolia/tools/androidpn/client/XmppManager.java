/*
 * Runs the client side of an XMPP session: connect, register an account when none is stored for
 * the current user, then log in. A successful login also sets up listeners and providers and
 * starts the pubsub sync. The steps are Runnables passed through a serial queue. addTask submits a
 * task at once when nothing runs and queues it otherwise, and each task ends by calling runTask,
 * which submits the next. taskList, taskRunning and futureTask change under the taskList lock.
 * connection and token are static, so XMPPUtil reads them after login.
 */
package com.zalnolia.tools.androidpn.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.zalnolia.tools.androidpn.client.iqs.MessageExtensionProvider;
import com.zalnolia.tools.androidpn.client.iqs.NodeIQProvider;
import com.zalnolia.tools.androidpn.client.iqs.PubsubNodeIQProvider;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ConnectionResetTask;
import unnamed.PushRegisterTask;
import unnamed.RegisterPacketListener;

/**
 * This class is to manage the XMPP connection between client and server.
 * 
 */
public class XmppManager {

	private static final String logTag = LogUtil.makeLogTag(XmppManager.class);

	private Context context;

	private NotificationService.TaskSubmitter taskSubmitter;

	private NotificationService.TaskTracker taskTracker;

	private SharedPreferences preferences;

	/**
	 * Static and read by XMPPUtil; replaced whenever ConnectTask finds no open connection.
	 */
	public static XMPPConnection connection;

	private String username;

	private String password;

	private ConnectionListener connectionListener;

	private PacketListener notificationPacketListener;

	private Handler handler;

	private List taskList;

	/**
	 * True from the moment a task is submitted until runTask moves on; addTask uses it to choose
	 * between submitting and queueing.
	 */
	private boolean taskRunning = false;

	private Future futureTask;

	private Activity activity;

	private String host;

	private int port;

	private Thread reconnectionThread;

	/**
	 * Full JID username@host/clientId, set by RegisterTask when a saved account is found; every
	 * XMPPUtil request is sent from it.
	 */
	public static String token;

	private static String clientId = "AndroidpnClient";

	public XmppManager(NotificationService service, Activity activity) {
		this.activity = activity;
		context = service;
		taskSubmitter = service.getTaskSubmitter();
		taskTracker = service.getTaskTracker();
		preferences = service.getSharedPreferences();
		// clientId is static, so each new manager replaces the resource used by later logins and
		// tokens.
		clientId = XMPPUtil.newRandomUUID();
		// Defaults apply when preferences hold nothing: localhost, port 5222 and empty
		// credentials.
		host = preferences.getString("XMPP_HOST", "localhost");
		port = preferences.getInt("XMPP_PORT", 5222);
		username = preferences.getString("XMPP_USERNAME", "");
		password = preferences.getString("XMPP_PASSWORD", "");

		connectionListener = new PersistentConnectionListener(this);
		notificationPacketListener = new NotificationPacketListener(this);
		handler = new Handler();
		taskList = new ArrayList();

		// Created once; startReconnectionThread starts this same thread object.
		reconnectionThread = new ReconnectionThread(this);
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	public void setConnection(XMPPConnection connection) {
		XmppManager.connection = connection;
	}

	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public Context getContext() {
		return context;
	}

	public Future getFutureTask() {
		return futureTask;
	}

	public Handler getHandler() {
		return handler;
	}

	public PacketListener getNotificationPacketListener() {
		return notificationPacketListener;
	}

	public String getPassword() {
		return password;
	}

	public List getTaskList() {
		return taskList;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Connects to the XMPP server.
	 */
	public void connect() {

		Utils.LogD(logTag, "connect()...");
		submitLoginTask();

	}

	/**
	 * Disconnects from the XMPP server.
	 */
	public void disconnect() {
		Utils.LogD(logTag, "disconnect()...");
		terminatePersistentConnection();
	}

	/**
	 * 向ewp注册.
	 * 
	 * @param activity
	 */
	public void registerToEWP(Activity activity) {
		new WaitDialog().addBgTask(new PushRegisterTask(this, 0, activity));

	}

	/**
	 * 重新注册帐号
	 */
	public void reregisterAccount() {
		// Clearing credentials makes hasSavedAccount false, so the queued RegisterTask registers
		// again. Called from a running LoginTask, taskRunning is still true, so the three new
		// tasks are queued and runTask then submits the first.
		clearSavedCredentials();
		this.submitLoginTask();
		this.runTask();
	}

	/**
	 * The final decrease balances the increase made in addTask for the task that just finished.
	 * The inner decrease covers a task that submit did not accept.
	 */
	public void runTask() {
		Utils.LogD(logTag, "runTask()...");
		// Holding the taskList lock makes taking the head and submitting it atomic with respect to
		// addTask.
		synchronized (taskList) {
			taskRunning = false;
			futureTask = null;
			if (!taskList.isEmpty()) {
				// The oldest queued task runs next, which keeps connect, register and login in
				// order.
				Runnable task = (Runnable) taskList.get(0);
				taskList.remove(0);
				taskRunning = true;
				futureTask = taskSubmitter.submit(task);
				if (futureTask == null) {
					taskTracker.decrease();
				}
			}
		}
		taskTracker.decrease();
		Utils.LogD(logTag, "runTask()...done");
	}

	public void startReconnectionThread() {
		synchronized (reconnectionThread) {
			// isAlive prevents a second start while the thread is still running.
			if (!reconnectionThread.isAlive()) {
				reconnectionThread.setName("Xmpp Reconnection Thread");
				reconnectionThread.start();
			}
		}
	}

	/**
	 * Terminates the persistent connection.
	 */
	public void terminatePersistentConnection() {
		Utils.LogD(logTag, "terminatePersistentConnection()...");
		Runnable runnable = new ConnectionResetTask(this);
		// Submitted past the queue, so it runs even while a task is running or waiting.
		taskTracker.increase();
		if (taskSubmitter.submit(runnable) == null) {
			taskTracker.decrease();
		}
	}

	/**
	 * 使用任务队列去 连接到 jabber 服务器.
	 */
	private void submitConnectTask() {
		Utils.LogD(logTag, "submitConnectTask()...");
		addTask(new ConnectTask());
	}

	/**
	 * 将任务添加到任务队列.
	 * 
	 * @param runnable
	 */
	private void addTask(Runnable runnable) {
		Utils.LogD(logTag, "addTask(runnable)...");

		// Counted before the lock, so the tracker covers the task whether it is submitted now or
		// queued.
		taskTracker.increase();

		synchronized (taskList) {
			// With nothing queued and nothing running the task is submitted at once; while a
			// LoginTask runs, a new task waits in the list until that task calls runTask.
			if (taskList.isEmpty() && !taskRunning) {
				taskRunning = true;
				futureTask = taskSubmitter.submit(runnable);
				if (futureTask == null) {
					taskTracker.decrease();
				}
			} else {
				taskList.add(runnable);
			}
		}
		Utils.LogD(logTag, "addTask(runnable)... done");
	}

	/**
	 * 先提交连接任务,再提交注册任务.
	 */
	private void submitRegisterTask() {
		Utils.LogD(logTag, "submitRegisterTask()...");
		submitConnectTask();
		Runnable runnable = new RegisterTask();
		addTask(runnable);
	}

	/***
	 * 依次提交连接、注册与登录任务.
	 */
	private void submitLoginTask() {
		Utils.LogD(logTag, "submitLoginTask()...");
		// The resulting order is ConnectTask, RegisterTask, LoginTask, each starting only after
		// the previous one calls runTask.
		submitRegisterTask();
		Runnable runnable = new LoginTask();
		addTask(runnable);
	}

	private void registerProviders() {
		ProviderManager pm = ProviderManager.getInstance();
		// Each provider maps an element name and namespace to a parser, so replies to XMPPUtil
		// requests arrive as the custom IQ types; LoginTask registers them before syncNodes sends
		// those requests.
		pm.addIQProvider("notification", "androidpn:iq:notification", new NotificationIQProvider());
		//自定义的 nodeIQProvider. 用于请求root节点与订阅节点返回数据的解析.
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new NodeIQProvider());
		pm.addIQProvider("pubsub", "http://jabber.org/protocol/pubsub", new PubsubNodeIQProvider());
		pm.addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event", new MessageExtensionProvider());
	}

	/**
	 * 同步所有节点.
	 */
	private void syncNodes() {
		//清空节点表.
		XMPPDB.xmppDB.exec("DELETE FROM " + XMPPDB.TABLE_NODE + " WHERE node_id != '" + XMPPDB.Root_Node_ID + "'");
		// With every node row except the root deleted just before, and the subscription table
		// emptied here, local state starts from the root row alone.
		XMPPDB.xmppDB.exec("DELETE FROM " + XMPPDB.TABLE_Subscriptions);

		String sql = "INSERT INTO pubsub_nodes (node_id ,node_name ,type , parent_id) "
				+ " VALUES ('"
				+ XMPPUtil.escapeSql(NotificationService.UserId) + "' ,'' ,'collection' , '')";

		// Adds the current user's own node as a top-level collection with empty name and parent.
		XMPPDB.xmppDB.exec(sql);

		/** 
		 * 查询根节点与当前用户节点, 逐个请求其详细信息.
		 */
		JSONArray array = XMPPDB.xmppDB.find("select node_id from " + XMPPDB.TABLE_NODE + " where node_id = '" + XMPPDB.Root_Node_ID + "' OR node_id = '"
				+ XMPPUtil.escapeSql(NotificationService.UserId) + "'");

		// The query matches the user row just inserted plus the root row if the table had one, so
		// the count is one or two.
		Utils.LogI("XMPP", "需要同步的根节点个数:" + array.length());

		for (int i = 0; i < array.length(); i++) {
			try {
				// A bad row is logged and skipped; the other nodes are still requested.
				final String id = array.getJSONObject(i).getString("node_id");
				XMPPUtil.requestNode(id);
			} catch (JSONException e) {
				Utils.printException(e);
			}
		}

		/** -----------------------------------------------
		 * 请求用户关注的所有节点.
		 */
		XMPPUtil.requestSubscriptions();
	}

	/**
	 * 检查当前jabber连接是否开着.
	 * 
	 * @return
	 */
	private boolean isConnectionOpen() {
		return ((connection != null) && connection.isConnected());
	}

	/**
	 * 监测是否已经注册帐号.
	 * 
	 * @return
	 */
	private boolean hasSavedAccount() {
		String xmppUsername = preferences.getString("XMPP_USERNAME", "");
		String xmppPassword = preferences.getString("XMPP_PASSWORD", "");
		// The stored username must equal the current UserId, so after a user change the old
		// account counts as missing and a new one is registered.
		if (!TextUtils.isEmpty(xmppUsername) && !TextUtils.isEmpty(xmppPassword) && NotificationService.UserId.equals(xmppUsername)) {
			return true;
		}
		return false;
	}

	/**
	 * 监测是否已经登录
	 * 
	 * @return
	 */
	private boolean isLoggedIn() {
		// Unlike isConnectionOpen, this also needs an authenticated session.
		return ((connection != null) && connection.isConnected() && connection.isAuthenticated());
	}

	private void clearSavedCredentials() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("XMPP_USERNAME");
		editor.remove("XMPP_PASSWORD");
		// commit writes synchronously, so the RegisterTask that follows sees the removal.
		editor.commit();
	}

	/**
	 * 连接任务
	 * 
	 *	 */
	class ConnectTask implements Runnable {

		public void run() {
			Utils.LogI(logTag, "ConnectTask.run()...");

			if (!isConnectionOpen()) {//监测当前与服务器的连接是否开启.
				// Create the configuration for this new connection
				ConnectionConfiguration connConfig = new ConnectionConfiguration(host, port);
				// TLS is required, compression is off, and SASL with the PLAIN mechanism handles
				// login.
				connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
				connConfig.setSASLAuthenticationEnabled(true);
				connConfig.setCompressionEnabled(false);
				// The reconnection thread signs in again; Smack reconnecting the broken connection too would
				// sign in twice, each session ending the other.
				connConfig.setReconnectionAllowed(false);
				SASLAuthentication.supportSASLMechanism("PLAIN");

				XMPPConnection.DEBUG_ENABLED = false;

				connection = new XMPPConnection(connConfig);
				setConnection(connection);

				try {
					// Connect to the server
					connection.connect();
					Utils.LogI(logTag, "XMPP connected successfully");
				} catch (XMPPException e) {
					// A failed connect is only logged; runTask still advances the queue to
					// RegisterTask.
					Utils.printException(e);
				}
				runTask();//继续向队列查找任务并执行.

			} else {
				Utils.LogI(logTag, "XMPP connected already");
				runTask();//继续向队列查找任务并执行.
			}
		}

	}

	/**
	 * 注册任务
	 * 
	 * 
	 */
	public class RegisterTask implements Runnable {
		/**
		 * Outer-instance reference, also reachable through getXmppManager, for code outside this
		 * class.
		 */
		public final XmppManager xmppManager = XmppManager.this;

		public static XmppManager getXmppManager(RegisterTask task) {
			return task.xmppManager;
		}

		public void run() {
			Utils.LogI(logTag, "RegisterTask.run()...");

			// On a connection this branch leaves runTask to the listener of the registration reply.
			if (!hasSavedAccount()) {
				// A failed connect leaves nothing to register on: the login task that follows
				// starts the reconnection thread.
				if (!isConnectionOpen()) {
					runTask();
					return;
				}
				final String newUsername = NotificationService.UserId;
				final String newPassword = NotificationService.Password;

				Registration registration = new Registration();

				// The packet ID is read from the new Registration before sending, so the filter
				// matches its reply; the listener is added before sendPacket for the same reason.
				AndFilter packetFilter = new AndFilter(new PacketIDFilter(registration.getPacketID()), new PacketTypeFilter(IQ.class));

				PacketListener packetListener = new RegisterPacketListener(this, newUsername, newPassword);

				connection.addPacketListener(packetListener, packetFilter);

				registration.setType(IQ.Type.SET);

				// The new account uses the current UserId and Password.
				HashMap<String, String> attributes = new HashMap<String, String>();
				attributes.put("username", newUsername);
				attributes.put("password", newPassword);
				registration.setAttributes(attributes);
				connection.sendPacket(registration);

			} else {
				//设置当前用户的用户名密码.
				String xmppUsername = getPreferences(XmppManager.this).getString("XMPP_USERNAME", "");
				String xmppPassword = getPreferences(XmppManager.this).getString("XMPP_PASSWORD", "");
				setUsername(xmppUsername);
				setPassword(xmppPassword);
				// Username u1, host localhost and clientId abc give u1@localhost/abc.
				token = getUsername().concat("@").concat(getHost(XmppManager.this)).concat("/").concat(clientId);
				Utils.LogI(logTag, "Account registered already");
				runTask();//继续向队列查找任务并执行.
			}
		}
	}

	/**
	 * 登录任务,监测当前是否已登录,未登录的话则尝试登录.
	 * 
	 * 
	 */
	class LoginTask implements Runnable {

		public void run() {
			Utils.LogI(logTag, "LoginTask.run()...");

			if (!isLoggedIn()) {
				// Login
				Utils.LogD(logTag, "username=" + getUsername());
				// The password is masked in the log.
				Utils.LogD(logTag, "password=" + (TextUtils.isEmpty(password) ? "" : "******"));
				try {
					if (!TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(password)) {
						// clientId is passed as the resource, so the logged-in JID matches token.
						connection.login(getUsername(), getPassword(), getClientId());
						Utils.LogD(logTag, "Loggedn in successfully");

						// connection listener
						if (getConnectionListener() != null) {
							connection.addConnectionListener(getConnectionListener());
						}

						// packet filter
						OrFilter packetFilter = new OrFilter(new PacketTypeFilter(NotificationIQ.class), new PacketTypeFilter(Message.class));
						// packet listener
						PacketListener packetListener = getNotificationPacketListener();//NotificationIQ类型的包的监听
						connection.addPacketListener(packetListener, packetFilter);

						//注册自定义的provider
						registerProviders();
						
						//同步 节点.(从xmpp服务器而非ewp服务器)
						syncNodes();
						registerToEWP(activity);

						// The failure paths advance the queue too and start the reconnection
						// thread.
						runTask();

					} else {
						Utils.LogD(logTag, "Failed to login to xmpp server. Caused by: username or password is null.");
						runTask();
						//尝试重新连接xmpp服务器.
						startReconnectionThread();
					}
				} catch (XMPPException e) {
					Utils.LogD(logTag, "LoginTask.run()... xmpp error");
					Utils.LogD(logTag, "Failed to login to xmpp server. Caused by: " + e.getMessage());
					String INVALID_CREDENTIALS_ERROR_CODE = "401";
					String errorMessage = e.getMessage();
					// A message containing 401 is taken as rejected credentials, and the account
					// is registered anew.
					if ((errorMessage != null) && (errorMessage.contains(INVALID_CREDENTIALS_ERROR_CODE))) {
						reregisterAccount();
						// return skips the runTask below because reregisterAccount already called
						// it; a second call would submit another queued task while the first still
						// runs.
						return;
					}
					runTask();
					startReconnectionThread();

				} catch (Exception e) {
					// Any other failure advances the queue and starts the reconnection thread, as
					// on the XMPPException path.
					Utils.LogD(logTag, "LoginTask.run()... other error");
					Utils.LogD(logTag, "Failed to login to xmpp server. Caused by: " + e.getMessage());
					runTask();
					startReconnectionThread();
				}
			} else {
				Utils.LogI(logTag, "Logged in already");
				runTask();
			}
		}
	}

	/**
	 * These static accessors expose private state to code outside this class.
	 */
	public static SharedPreferences getPreferences(XmppManager xmppManager) {
		return xmppManager.preferences;
	}

	public static String getClientId() {
		return clientId;
	}

	public static String getHost(XmppManager xmppManager) {
		return xmppManager.host;
	}

	public static String getTag() {
		return logTag;
	}

	public static boolean isConnectionOpen(XmppManager xmppManager) {
		return xmppManager.isConnectionOpen();

	}

	/**
	 * Returns the username field directly, the same value as getUsername.
	 */
	public static String getUsername2(XmppManager xmppManager) {
		return xmppManager.username;
	}

}
