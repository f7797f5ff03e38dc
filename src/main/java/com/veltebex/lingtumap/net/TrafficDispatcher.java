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
					// In-flight maps never exceed threadCount, so a dispatched map normally finds
					// an idle worker.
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
				//交给第一个空闲的加载线程
				for (int i = 0; i < mgr.threadCount; i++) {
					
					MapCurrTrafficRequestManager.TrafficFetchThread t = (MapCurrTrafficRequestManager.TrafficFetchThread)mgr.workers.elementAt(i);
					
					// assignMap returns false for a busy worker, so the next one is tried; if all
					// are busy the map stays only in the request list.
					if (t.assignMap(map)) {
						break;
					}
				}
			}
		}
	}
}
