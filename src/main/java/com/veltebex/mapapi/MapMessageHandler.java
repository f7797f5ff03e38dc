package com.veltebex.mapapi;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.veltebex.lingtumap.map.GridMap;

class MapMessageHandler extends Handler {
	final MapView mapView;
	
	MapMessageHandler(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages 9 and 11 carry a GridMap in obj and restart first-frame tracking.
		if (msg.what == 99) {
			Toast.makeText(mapView.activity, "拿到消息", Toast.LENGTH_LONG).show();
		}
		if (msg.what == 9 || msg.what == 11) {
			mapView.isFirstFrame = true;
			mapView.updateMapCache((GridMap) msg.obj);
			mapView.invalidate();
		}
		else if (msg.what == 10 || msg.what == 12) {
			MapView.load.forceReload();
			mapView.invalidate();
			if (mapView.isFirstFrame) {
				mapView.isFirstFrame = false;
				mapView.mLastTapTime = System.currentTimeMillis();
			}
			mapView.mLastDrawTime = System.currentTimeMillis();
			if (mapView.mLastDrawTime - mapView.mLastTapTime >= 20000) {
				if (mapView.activity != null) {
					Toast.makeText(mapView.activity, "数据连接中断，请确认您的网络", Toast.LENGTH_SHORT).show();
				}
				mapView.isFirstFrame = true;
			}
		}
	}

}
