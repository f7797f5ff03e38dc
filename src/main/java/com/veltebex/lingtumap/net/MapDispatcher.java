/*
 * Feeds MapRequestManager's workers. Each pass moves the oldest waiting map into requestList if
 * fewer than threadCount are in flight and hands it to a worker; otherwise it sleeps 200 ms. The
 * loop never ends.
 */
package com.veltebex.lingtumap.net;

import com.veltebex.lingtumap.map.GridMap;

class MapDispatcher extends Thread {
	final MapRequestManager mgr;
	
	MapDispatcher(MapRequestManager mgr) {
		this.mgr = mgr;
	}
	
	@Override
	public void run() {
		int id = 0;
		while (true) {
			GridMap map = null;
			synchronized (mgr.lock) {
				if (mgr.waitList.size() > 0) {
					if (mgr.requestList.size() < mgr.threadCount) {
						map = (GridMap)mgr.waitList.firstElement();
						mgr.waitList.remove(0);
						mgr.requestList.add(map);
					}
				}
			}
			
			if (map == null) {
				try {
					sleep(200);
				} catch (Exception ex) {
				}
			}
			else {
				//按顺序轮流分配给加载线程，跳过还没放下上一张图的线程
				MapRequestManager.MapFetchThread t;
				do {
					// id keeps its value across maps, so the search resumes after the last worker
					// tried.
					if (id >= mgr.threadCount)
						id = 0;
					t = (MapRequestManager.MapFetchThread)mgr.workers.elementAt(id);
					id++;
				} while (!t.assignMap(map));
			}
		}
	}
}
