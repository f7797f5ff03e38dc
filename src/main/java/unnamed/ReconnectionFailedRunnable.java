/*
 * Forwards an InterruptedException from the reconnection thread to the connection listener of that
 * thread's XmppManager through reconnectionFailed.
 */
package unnamed;

import com.zalnolia.tools.androidpn.client.ReconnectionThread;

/**
 * 重连失败内部类
 *
 */
public class ReconnectionFailedRunnable implements Runnable {
	
	final ReconnectionThread thread;
	private final InterruptedException e;
	
	public ReconnectionFailedRunnable(ReconnectionThread thread, InterruptedException e){
		this.thread = thread;
		this.e = e;
	}

	@Override
	public void run() {
		ReconnectionThread.getXmppManager(thread).getConnectionListener().reconnectionFailed(e);		
	}

}
