/*
 * Handles grid-loading results posted to the map view. A good or cached grid replaces the map
 * cache and redraws, while a failed or error result forces the loader to retry. Failures are timed
 * from the first in a run, and a network warning is shown once they have lasted 20 seconds.
 */
package com.veltebex.mapapi;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.veltebex.lingtumap.map.GridMap;
import com.veltebex.lingtumap.constants.Constant;

class MapMessageHandler extends Handler {
	final MapView mapView;
	
	MapMessageHandler(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void handleMessage(Message msg) {
		// MSG_GRID_OK and MSG_GRID_CACHE carry a GridMap in obj (null when its data ran out of
		// memory) and restart first-frame tracking.
		if (msg.what == 99) {
			Toast.makeText(mapView.activity, "拿到消息", Toast.LENGTH_LONG).show();
		}
		if (msg.what == Constant.MSG_GRID_OK || msg.what == Constant.MSG_GRID_CACHE) {
			mapView.isFirstFrame = true;
			mapView.updateMapCache((GridMap) msg.obj);
			mapView.invalidate();
		}
		else if (msg.what == Constant.MSG_GRID_FAILED || msg.what == Constant.MSG_GRID_ERROR) {
			MapView.load.forceReload();
			mapView.invalidate();
			// The first failure after a success or after a warning opens the timing window; e.g.
			// failures at 0 s and 21 s give 21000 ms, which reaches the 20000 ms limit.
			if (mapView.isFirstFrame) {
				mapView.isFirstFrame = false;
				mapView.mLastTapTime = System.currentTimeMillis();
			}
			mapView.mLastDrawTime = System.currentTimeMillis();
			if (mapView.mLastDrawTime - mapView.mLastTapTime >= 20000) {
				if (mapView.activity != null) {
					Toast.makeText(mapView.activity, "数据连接中断，请确认您的网络", Toast.LENGTH_SHORT).show();
				}
				// Resetting isFirstFrame makes the next failure open a new 20-second window, so
				// the warning is not repeated on every failure.
				mapView.isFirstFrame = true;
			}
		}
	}

}
