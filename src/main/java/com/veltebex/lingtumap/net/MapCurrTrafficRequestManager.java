/*
 * Fetches live traffic images for grid maps in the background. Callers queue maps with
 * addWaitList. A TrafficDispatcher thread moves them one at a time from waitList to requestList
 * while fewer than threadCount are in flight, then hands each one to a free TrafficFetchThread
 * through assignMap. A worker downloads the image for the map's key and stores the bytes and the
 * current traffic timestamp on the GridMap itself. Both lists are guarded by lock. release ends
 * the dispatcher's loop, while the workers run until Constant.CURR_TRAFFIC_FLAG turns false.
 */
package com.veltebex.lingtumap.net;

import android.os.Handler;

import com.veltebex.lingtumap.constants.Constant;
import com.veltebex.lingtumap.map.GridMap;
import com.veltebex.mapapi.MapView;

import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

//交通信息管理类
public class MapCurrTrafficRequestManager {
	//等待队列
	Vector waitList = new Vector(0);
	//请求队列
	Vector requestList = new Vector(0);
	/**
	 * Fetch threads in start order; the dispatcher reads them by index from 0 to threadCount - 1.
	 */
	Vector workers = new Vector(0);
	boolean running = true;
	//等待队列线程锁
	Object lock = new Object();
	int threadCount;
	Thread dispatcher = null;
	
	//将任务添加到交通信息等待队列
	public void addWaitList(GridMap map) {
		synchronized (lock) {
			waitList.add(map);
		}
	}
	
	//检查地图是否已经处于等待队列或请求队列中
	public boolean isMapExist(GridMap map) {
		// Maps are matched by url, not by identity, so another GridMap object for the same tile
		// counts as already queued.
		synchronized (lock) {
			int count = waitList.size();
			for (int i = 0; i < count; i++) {
				GridMap m = (GridMap)waitList.elementAt(i);
				if (m.url.equals(map.url))
					return true;
			}
			count = requestList.size();
			for (int i = 0; i < count; i++) {
				GridMap m = (GridMap)requestList.elementAt(i);
				if (m != null && m.url.equals(map.url))
					return true;
			}
			return false;
		}
	}
	
	public void release() {
		
		for (int i = 0; i < threadCount; i++) {
			TrafficFetchThread t = (TrafficFetchThread)workers.get(i);
		}
		
		//释放时，清空等待队列和线程列表
		waitList.removeAllElements();
		workers.removeAllElements();
		this.running = false;
		dispatcher = null;
	}
	
	public void removeFromRequestList(GridMap map) {
		synchronized (lock) {
			int count = requestList.size();
			for (int i = 0; i < count; i++) {
				GridMap m = (GridMap)requestList.elementAt(i);
				if (m.url.equals(map.url)) {
					requestList.remove(i);
					break;
				}
			}
		}
	}
	
	//开始加载地图方法
	public void start(Handler handler, int threadCount) {
		this.running = true;
		this.threadCount = threadCount;
		//实时路况获取
		for (int i = 0; i < threadCount; i++) {
			// Workers are created and listed before the dispatcher starts, because the dispatcher
			// indexes workers as soon as it runs.
			TrafficFetchThread t = new TrafficFetchThread(handler);
			t.start();
			workers.add(t);
		}
		dispatcher = new TrafficDispatcher(this);
		dispatcher.start();
	}
	
	//更新等待队列中的任务
	public void updateWaitList(int scale) {
		synchronized (lock) {
			for (int i = 0; i < waitList.size(); i++) {
				if (((GridMap)waitList.get(i)).scale != scale) {
					// Removing shifts later items left, so i steps back to recheck this index; for
					// scales [3,5,3] and scale 3, only the 5 is dropped and both 3s stay.
					waitList.removeElementAt(i);
					i--;
				}
			}
		}
	}
	
	//实时交通信息加载线程类
	class TrafficFetchThread extends Thread {
		GridMap map;
		Handler handler;
		
		public TrafficFetchThread(Handler handler) {
			this.handler = handler;
		}
		
		//分配待加载的地图，线程忙时返回false
		synchronized boolean assignMap(GridMap map) {
			// A busy worker refuses a new map, but null is always accepted, which is how a worker
			// frees itself after each request.
			if (this.map != null && map != null)
				return false;
			
			this.map = map;
			return true;
		}
		
		public void run() {
			while (Constant.CURR_TRAFFIC_FLAG){
				
				//当前地图的路况数据已存在且时间戳与当前路况时间戳相同时，不再请求
				if (this.map != null && this.map.timestamp != null && this.map.trafficdata != null && this.map.timestamp == Constant.CURR_TRAFFIC_TIMESTAMP){
					// The map already holds traffic for the current timestamp, so it is dropped
					// without a request; with map now null, the worker sleeps below.
					removeFromRequestList(this.map);
					this.assignMap(null);
				}
			
				
				if (this.map != null) {
					try {
						//访问URL获取实时交通信息
						String url = Constant.MAP_SERVER_URI + "/traffic?pid=";
						url += map.key;
						HttpGet hGet = new HttpGet(url);
						HttpParams hParams = new BasicHttpParams();
						int timeoutConnection = 8000;
						HttpConnectionParams.setConnectionTimeout(hParams, timeoutConnection);
						int timeoutSocket = 8000;
						HttpConnectionParams.setSoTimeout(hParams, timeoutSocket);

						DefaultHttpClient hClient = new DefaultHttpClient(hParams);
						HttpResponse response = hClient.execute(hGet);
		
						// Any exception here, including a response with no entity or no
						// Content-Type header, ends in the catch below, which also frees the
						// worker.
						Header head = response.getEntity().getContentType();
						//HTTP响应头的内容
						String typestr = head.getValue();

						if (typestr.equalsIgnoreCase("image/png")) {
							if (response.getStatusLine().getStatusCode() == 200) {
								try {
									byte[] bytes = EntityUtils.toByteArray(response.getEntity());
									//把数据字节数组存进地图数据中
									map.trafficdata = new byte[bytes.length];
									System.arraycopy(bytes,0,map.trafficdata,0,bytes.length);
								
									map.timestamp = Constant.CURR_TRAFFIC_TIMESTAMP;
								} catch (OutOfMemoryError e) {
									// On out of memory the map leaves the request list below without
									// traffic data, and this worker goes on taking maps.
									System.gc();
									// mapVectorMax is lowered to the last index of
									// MapView.mapVector only while it is above mapVectorMin.
									if (MapView.mapVectorMax > MapView.mapVectorMin)
										MapView.mapVectorMax = MapView.mapVector.size() - 1;
									e.printStackTrace();
									map.trafficdata = null;
								}
								GridMap m = map;
								// The map leaves the request list before the worker frees itself,
								// so the dispatcher may pick the next map while this worker still
								// holds the old one; the dispatcher keeps trying workers until one
								// accepts.
								removeFromRequestList(map);
								this.assignMap(null);
							} else {
								// A PNG with a non-200 status leaves trafficdata and timestamp as
								// they were.
								removeFromRequestList(map);
								this.assignMap(null);
							}
						} else {
							GridMap m = map;
							removeFromRequestList(map);
							this.assignMap(null);
							// A reply that is not a PNG clears any earlier traffic data for the
							// map.
							m.trafficdata = null;
						}
			
					} catch (Exception e) {
						e.printStackTrace();
						removeFromRequestList(map);
						this.assignMap(null);
					}
				} else {
					try {
						sleep(200);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
}
