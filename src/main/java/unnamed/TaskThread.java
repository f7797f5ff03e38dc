/*
 * Thread that, when started, passes the launcher's owner and its task to WaitDialog.finishTaskOf,
 * so that call runs off the starting thread.
 */
package unnamed;

import com.zalnolia.tools.httpconnect.WaitDialog;

public class TaskThread extends Thread
{
	private final WaitDialog.Task task;
	final WaitDialog.TaskLauncher owner;
	
	public TaskThread(WaitDialog.TaskLauncher owner, WaitDialog.Task task)
	{
		this.owner = owner;
		this.task = task;
	}
	
    @Override
    public void run()
    {	    	
    	WaitDialog.finishTaskOf(WaitDialog.TaskLauncher.getOwner(owner), task); 
    }
}
