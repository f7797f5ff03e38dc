/*
 * Runs on a timer and queues each grid tile that overlaps the screen for a traffic refresh. It
 * turns the map centre into a pixel offset at the current scale, shifts each tile in
 * MapView.mapVector by that offset plus half the screen size, and passes the tiles that land
 * inside the bounds to the loader's traffic request manager.
 */
package com.veltebex.lingtumap.map;

import com.veltebex.lingtumap.constants.Constant;
import com.veltebex.mapapi.MapView;

import java.util.TimerTask;

class GridMapRefreshTask extends TimerTask {

	final GridMapLoad loader;

	GridMapRefreshTask(GridMapLoad loader) {
		this.loader = loader;
	}

	// Queues every grid tile currently on screen for a traffic refresh.
	@Override
	public void run() {
		Constant.CURR_TRAFFIC_TIMESTAMP = System.currentTimeMillis();
		try {

			double d2;
			// Scales above SCALE_MAX use the pixel size of SCALE_MAX.
			if (loader.map.state.mScale >= Constant.SCALE_MAX) {
				d2 = GridMapNamingDirectory
						.getEachPelsNTUM(Constant.SCALE_MAX);
			} else {
				d2 = GridMapNamingDirectory
						.getEachPelsNTUM(loader.map.state.mScale);
			}

			double[] offset = loader.map.state.getOffsetM(d2);
			for (int i = 0; i < MapView.mapVector.size(); i++) {
				GridMap gridMap = (GridMap) MapView.mapVector.get(i);

				int xIndex = new Double(gridMap.xIndex + offset[0])
						.intValue();
				int yIndex = new Double(gridMap.yIndex + offset[1])
						.intValue();

				int x = xIndex + loader.map.state.mWidth / 2;
				int y = yIndex + loader.map.state.mHeight / 2;
				// A tile is skipped only when it lies wholly outside the screen. The left and top
				// limits allow for the tile's own size, so a partly visible tile is still queued.
				if ((x <= -MapView.GRID_DIA_LENGTH_PELS)
						|| (x >= loader.map.state.mWidth))
					continue;
				if (y <= -MapView.GRID_DIA_LENGTH_PELS)
					continue;
				if (y >= loader.map.state.mHeight)
					continue;
				this.loader.mTrafficRequestManager.addWaitList(gridMap);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
