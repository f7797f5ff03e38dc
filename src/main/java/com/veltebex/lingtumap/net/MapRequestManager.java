/*
 * Downloads map tile images on a pool of MapFetchThread workers fed by a MapDispatcher. Callers
 * check isMapExist and queue maps with addWaitList. Under lock, the dispatcher moves maps from
 * waitList to requestList and assigns each to a free worker. A worker fetches the tile by its url,
 * caches it and stores the bytes on the GridMap. It then removes the map from requestList and
 * reports the outcome to the handler passed to start as MSG_GRID_OK, MSG_GRID_FAILED or
 * MSG_GRID_ERROR. Neither the workers nor the dispatcher ever exit.
 */
package com.veltebex.lingtumap.net;

import android.os.Handler;
import android.os.Message;

import com.veltebex.lingtumap.map.GridMap;
import com.veltebex.lingtumap.map.MapCacheManager;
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
import com.veltebex.lingtumap.constants.Constant;

//网络加载地图图片管理类
public class MapRequestManager {
	//等待队列
	Vector waitList = new Vector(0);
	//请求队列
	Vector requestList = new Vector(0);
	
	Vector workers = new Vector(0);
	//等待队列线程锁
	Object lock = new Object();
	int threadCount;
	Thread dispatcher = null;
	
	//将任务添加到等待队列
	public void addWaitList(GridMap map) {
		synchronized (lock) {
			waitList.add(map);
		}
	}
	
	//检查地图是否已经处于等待队列或请求队列中
	public boolean isMapExist(GridMap map) {
		// Matching is by url, so a duplicate tile is found even when it is a different GridMap
		// object.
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

	
	public void removeFromRequestList(GridMap map) {
		// Only the first entry with a matching url is removed.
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
		
		this.threadCount = threadCount;
		for (int i = 0; i < threadCount; i++) {
			MapFetchThread t = new MapFetchThread(handler);
			t.start();
			workers.add(t);
		}
		// Workers are listed before the dispatcher starts, since it reads workers by index right
		// away.
		dispatcher = new MapDispatcher(this);
		dispatcher.start();
	}
	
	//更新等待队列中的任务
		public void updateWaitList(int scale) {
			synchronized (lock) {
				// Only maps at the given scale stay queued; i-- rechecks the index that the
				// removal shifted into.
				for (int i = 0; i < waitList.size(); i++) {
					if (((GridMap)waitList.get(i)).scale != scale) {
						waitList.removeElementAt(i);
						i--;
					}
				}
			}
		}
	
	//地图图片加载线程类
	class MapFetchThread extends Thread {
		GridMap map;
		Handler handler;
		
		public MapFetchThread(Handler handler) {
			this.handler = handler;
		}

		//分配待加载的地图，线程忙时返回false
		synchronized boolean assignMap(GridMap map) {
			// Null is always accepted, so assignMap(null) frees a worker; a non-null map is
			// refused while one is held.
			if (this.map != null && map != null)
				return false;
			this.map = map;
			return true;
		}
	
		public void run() {
			while (true) {
				if (this.map != null) {
					try {
						String url = "http://" + MapView.GRIDMAP_HOST + map.url;
						
						//访问URL获取地图图片
						HttpGet hGet = new HttpGet(url);
						HttpParams hParams = new BasicHttpParams();
						int timeoutConnection = 15000;
						HttpConnectionParams.setConnectionTimeout(hParams, timeoutConnection);
						int timeoutSocket = 15000;
						HttpConnectionParams.setSoTimeout(hParams, timeoutSocket);

						DefaultHttpClient hClient = new DefaultHttpClient(hParams);
						HttpResponse response = hClient.execute(hGet);

						// A response without an entity or a Content-Type header throws here, and
						// the catch below reports it as MSG_GRID_FAILED.
						Header head = response.getEntity().getContentType();
						String typestr = head.getValue();

						if (typestr.equalsIgnoreCase("image/png")) {
							if (response.getStatusLine().getStatusCode() == 200) {
								try {
									// The tile is cached before map.data is allocated, so running
									// out of memory in the copy still leaves it cached.
									byte[] bytes = EntityUtils.toByteArray(response.getEntity());
										//以URL为键缓存返回的字节数组
										MapCacheManager.SaveImageDada(map.url, bytes);
									//把数据字节数组存进地图数据中
									map.data = new byte[bytes.length];
									System.arraycopy(bytes,0,map.data,0,bytes.length);
								
								} catch (OutOfMemoryError e) {
									System.gc();
									if (MapView.mapVectorMax > MapView.mapVectorMin)
										MapView.mapVectorMax = MapView.mapVector.size() - 1;
									e.printStackTrace();
									map.data = null;
									// After out of memory the map leaves the request list below and
									// is reported with a null obj, so it is asked for again.
								}
								GridMap m = map;
								removeFromRequestList(map);
								this.assignMap(null);
								//通知加载完成
								Message msg = new Message();
								msg.what = Constant.MSG_GRID_OK;
								if (m.data == null)
									msg.obj = null;
								else
									msg.obj = m;
								handler.sendMessage(msg);
							} else {
								removeFromRequestList(map);
								this.assignMap(null);
								//请求未成功
								Message msg = new Message();
								// A PNG with a non-200 status reports failure without the map in
								// obj.
								msg.what = Constant.MSG_GRID_FAILED;
								handler.sendMessage(msg);

							}
						} else {
							GridMap m = map;
							removeFromRequestList(map);
							this.assignMap(null);
							m.data = null;
							//返回的不是图片
							Message msg = new Message();
							// The reply was not a PNG, so the map is sent with its data cleared.
							msg.what = Constant.MSG_GRID_ERROR;
							msg.obj = m;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						removeFromRequestList(map);
						this.assignMap(null);
						//请求出错
						Message msg = new Message();
						msg.what = Constant.MSG_GRID_FAILED;
						handler.sendMessage(msg);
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
