/*
 * Runs each task queued on the location overlay in order, then empties the queue so no task runs
 * twice.
 */
package com.veltebex.mapapi;

import java.util.LinkedList;

class PendingTasksRunner implements Runnable {
	final MyLocationOverlay locationOverlay;
    
	PendingTasksRunner(MyLocationOverlay locationOverlay) {
		this.locationOverlay = locationOverlay;
	}

	@Override
	public void run() {
		for (Runnable task : (LinkedList<Runnable>) locationOverlay.pendingTasks) {
			task.run();
		}
		locationOverlay.pendingTasks.clear();
	}

}
