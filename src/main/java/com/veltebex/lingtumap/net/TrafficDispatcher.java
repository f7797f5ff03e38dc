package com.veltebex.lingtumap.net;

import com.veltebex.lingtumap.map.GridMap;

class TrafficDispatcher extends Thread {
	final MapCurrTrafficRequestManager mgr;
	
	TrafficDispatcher(MapCurrTrafficRequestManager mgr) {
		this.mgr = mgr;
	}
	
	@Override
	public void run() {
		while (mgr.running) {
			GridMap map = null;
			synchronized (mgr.lock) {
				if (mgr.waitList.size() > 0) {
					// In-flight maps never exceed threadCount; a worker may still hold the map it
					// just took out of the request list, so the dispatch below waits for it.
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
				//交给第一个空闲的加载线程，都还没放下上一张图时再从头找
				MapCurrTrafficRequestManager.TrafficFetchThread t;
				int i = 0;
				do {
					if (i >= mgr.threadCount)
						i = 0;
					t = (MapCurrTrafficRequestManager.TrafficFetchThread)mgr.workers.elementAt(i);
					i++;
				} while (!t.assignMap(map));
			}
		}
	}
}
