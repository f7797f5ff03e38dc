/*
 * Works out which tiles cover the current map view and queues those not already held for download,
 * alongside live-traffic tiles when traffic is on. setState notices a change of scale or center,
 * refreshes both request managers' wait lists when the scale changes, and calls computeMapsM.
 * computeMaps and computeMapsM first clamp the center to Constant's bounds; if any clamp happened
 * they return its count and queue nothing. Otherwise they find the center tile, update MapView's
 * background center, and queue the center tile, its row, then the rows above and below.
 * openCurrTraffic must run before closeCurrTraffic, since the latter cancels the timer the former
 * creates.
 */
package com.veltebex.lingtumap.map;

import com.veltebex.lingtumap.constants.Constant;
import com.veltebex.lingtumap.net.MapCurrTrafficRequestManager;
import com.veltebex.lingtumap.net.MapRequestManager;
import com.veltebex.mapapi.MapView;

import java.util.Timer;

public class GridMapLoad {

    /**
     * forceReload clears this singleton's previous center, so it forces a reload only when
     * setState is later called with this same State object.
     */
    State mState = State.getSingleton();
    MapRequestManager mMapRequestManager = new MapRequestManager();
    MapCurrTrafficRequestManager mTrafficRequestManager = new MapCurrTrafficRequestManager();
    public MapCacheManager mCacheManager;
    public MapView map = null;
    /**
     * While true, setState returns 0 at once and neither records the new state nor queues tiles.
     */
    public boolean mDisableLoad = false;
    /**
     * Static, so the last seen scale is shared by every instance; starting at 0 makes the first
     * setState with a nonzero scale refresh the wait lists.
     */
    private static int sLastScale = 0;
    Timer mTrafficTimer = null;
    byte[] mLock = new byte[0];

    public GridMapLoad(MapView mapview) {
        map = mapview;
        // The view and its handler must exist at construction, since the cache manager and request
        // manager are both bound to map.mHandler here.
        mCacheManager = new MapCacheManager(map.mHandler);
        mMapRequestManager.start(map.mHandler, 6);
    }

    /**
     * 添加特定格网图的邻接瓦片进待下载队列中
     *
     * @param currMap 当前格网图地址
     * @param colLeft 左顺加载数目
     * @param colRig  右顺加载数目
     */
    private void addTileRow(int[] currMap, int colLeft, int colRig) {
        Object[] mapImagesInfo = null;
        // Farthest tile first on each side; with currMap {10, 3, s} and colLeft 2 this queues
        // columns 8 then 9, at x = 8 and 9 tile widths and y = (-1 - 3) = -4 tile widths. Zero or
        // negative counts queue nothing.
        for (int i = colLeft; i > 0; i--) {
            mapImagesInfo = GridMapNamingDirectory.getMapImagesUrl(currMap[0]
                    - i, currMap[1], currMap[2]);
            queueMap(new GridMap(mapImagesInfo[0].toString(), (currMap[0] - i)
                    * MapView.GRID_DIA_LENGTH_PELS, (-1 - currMap[1])
                    * MapView.GRID_DIA_LENGTH_PELS, (Long) mapImagesInfo[1],
                    currMap[2]));
        }
        for (int i = colRig; i > 0; i--) {
            mapImagesInfo = GridMapNamingDirectory.getMapImagesUrl(currMap[0]
                    + i, currMap[1], currMap[2]);
            queueMap(new GridMap(mapImagesInfo[0].toString(), (currMap[0] + i)
                    * MapView.GRID_DIA_LENGTH_PELS, (-1 - currMap[1])
                    * MapView.GRID_DIA_LENGTH_PELS, (Long) mapImagesInfo[1],
                    currMap[2]));
        }
    }

    private boolean isMapInMemory(GridMap map) {

        // Linear scan of the shared tile list, matching on URL; if none matches, the request
        // manager's own isMapExist decides.
        int size = MapView.mapVector.size();
        GridMap grid;

        for (int i = 0; i < size; i++) {
            grid = (GridMap) MapView.mapVector.elementAt(i);
            if (grid.url.equals(map.url)) {
                return true;
            }
        }
        return mMapRequestManager.isMapExist(map);
    }

    private void queueMap(GridMap map) {

        // Traffic tiles are queued whether or not the base tile is already held, so overlays are
        // still requested for tiles in memory.
        if (Constant.CURR_TRAFFIC_FLAG) {
            if (!mTrafficRequestManager.isMapExist(map)) {
                mTrafficRequestManager.addWaitList(map);
            }
        }

        if (!isMapInMemory(map)) {
            // Without an SD card the disk cache is not consulted and a tile not in memory goes
            // straight to the download list.
            if (!MapView.bIsHaveSDCard || !mCacheManager.isMapInCache(map)) {
                mMapRequestManager.addWaitList(map);
            }
        }
    }

    /**
     * Requires a prior openCurrTraffic; mTrafficTimer is null otherwise and cancel() throws
     * NullPointerException.
     */
    public void closeCurrTraffic(){
        Constant.CURR_TRAFFIC_FLAG = false;
        mTrafficRequestManager.release();
        mTrafficTimer.cancel();
        mTrafficTimer = null;
    }

    /**
     * 重新加载覆盖当前地图显示范围的格网图
     *
     * @param mapservice 地图状态
     * @return 中心点越界被修正的次数,0表示已加载
     */
    public int computeMaps(State mapservice) {
        // Any exception is printed and reported as 0, the same value as a successful load, so
        // callers see both the same way.
        try {
            int errorstate = 0;
            Object[] mapImagesInfo = null;
            // Each axis can be clamped at most once, because a value below the minimum cannot also
            // be above the maximum, so errorstate ends at 0, 1 or 2.
            if (mapservice.mCenterLng < Constant.MIN_LONGITUDE) {
                mapservice.mCenterLng = Constant.MIN_LONGITUDE;
                errorstate++;
            }
            if (mapservice.mCenterLng > Constant.MAX_LONGITUDE) {
                mapservice.mCenterLng = Constant.MAX_LONGITUDE;
                errorstate++;
            }
            if (mapservice.mCenterLat < Constant.MIN_LATITUDE) {
                mapservice.mCenterLat = Constant.MIN_LATITUDE;
                errorstate++;
            }
            if (mapservice.mCenterLat > Constant.MAX_LATITUDE) {
                mapservice.mCenterLat = Constant.MAX_LATITUDE;
                errorstate++;
            }
            // The state's center is already corrected here, but no tiles are queued on this call.
            if (errorstate > 0) {
                return errorstate;
            }

            // Packed as {column, row, scale}, the layout addTileRow expects.
            int[] bxInPs = new int[3];
            bxInPs[0] = GridMapNamingDirectory.getBxBy(mapservice.mCenterLng,
                    mapservice.mScale);
            bxInPs[1] = GridMapNamingDirectory.getBxBy(
                    mapservice.mCenterLat, mapservice.mScale);
            bxInPs[2] = mapservice.mScale;
            int pngpels_x = GridMapNamingDirectory.getPngPels(
                    mapservice.mCenterLng, mapservice.mScale);
            int pngpels_y = GridMapNamingDirectory.getPngPels(
                    mapservice.mCenterLat, mapservice.mScale);
            // Tiles needed on each side beyond the center tile, using the pixel offsets as the
            // center's position inside its tile: with height 800, tile size 256 and pngpels_y 100,
            // above is ceil((400 - 100) / 256) = 2 and below is ceil((400 - 156) / 256) = 1.
            // Negative results mean no extra rows.
            int rowTop = (int) Math.ceil((mapservice.mHeight / 2d - pngpels_y)
                    / MapView.GRID_DIA_LENGTH_PELS);
            int rowBottom = (int) Math
                    .ceil((mapservice.mHeight / 2d - (MapView.GRID_DIA_LENGTH_PELS - pngpels_y))
                            / MapView.GRID_DIA_LENGTH_PELS);
            int colLeft = (int) Math.ceil((mapservice.mWidth / 2d - pngpels_x)
                    / MapView.GRID_DIA_LENGTH_PELS);
            int colRig = (int) Math
                    .ceil((mapservice.mWidth / 2d - (MapView.GRID_DIA_LENGTH_PELS - pngpels_x))
                            / MapView.GRID_DIA_LENGTH_PELS);

            // 得到当前格网图地址
            mapImagesInfo = GridMapNamingDirectory.getMapImagesUrl(
                    bxInPs[0], bxInPs[1], mapservice.mScale);
            final GridMap currMap = new GridMap(mapImagesInfo[0].toString(),
                    bxInPs[0] * MapView.GRID_DIA_LENGTH_PELS,
                    (-1 - bxInPs[1]) * MapView.GRID_DIA_LENGTH_PELS,
                    (Long) mapImagesInfo[1], mapservice.mScale);
            // The old background center is saved before being overwritten, so MapView keeps both
            // the previous and current values.
            MapView.bgPreCenter[0] = MapView.bgCenter[0];
            MapView.bgPreCenter[1] = MapView.bgCenter[1];

            MapView.bgCenter[0] = currMap.xIndex;
            MapView.bgCenter[1] = currMap.yIndex;

            // 添加当前地址进入待下载队列中
            queueMap(currMap);

            // 添加当前格网图的邻接格网图地址进待下载队列中
            addTileRow(bxInPs, colLeft, colRig);

            // 添加当前格网图上方格网图地址进待下载队列中
            for (int i = rowTop; i > 0; i--) {
                // Counts down, so the farthest row above is queued first; for each row the side
                // tiles go in before the middle tile, and a smaller row index is treated as higher
                // up.
                mapImagesInfo = GridMapNamingDirectory.getMapImagesUrl(
                        bxInPs[0], bxInPs[1] - i, mapservice.mScale);
                addTileRow(new int[]{bxInPs[0], bxInPs[1] - i,
                        mapservice.mScale}, colLeft, colRig);
                queueMap(new GridMap(mapImagesInfo[0].toString(),
                        bxInPs[0] * MapView.GRID_DIA_LENGTH_PELS,
                        (-1 - (bxInPs[1] - i)) * MapView.GRID_DIA_LENGTH_PELS,
                        (Long) mapImagesInfo[1], mapservice.mScale));
            }
            // 添加当前格网图下方格网图地址进待下载队列中
            for (int i = rowBottom; i > 0; i--) {
                mapImagesInfo = GridMapNamingDirectory.getMapImagesUrl(
                        bxInPs[0], bxInPs[1] + i, mapservice.mScale);
                addTileRow(new int[]{bxInPs[0], bxInPs[1] + i,
                        mapservice.mScale}, colLeft, colRig);
                queueMap(new GridMap(mapImagesInfo[0].toString(),
                        bxInPs[0] * MapView.GRID_DIA_LENGTH_PELS,
                        (-1 - (bxInPs[1] + i)) * MapView.GRID_DIA_LENGTH_PELS,
                        (Long) mapImagesInfo[1], mapservice.mScale));
            }
            return errorstate;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 添加特定格网图的邻接瓦片进待下载队列中(墨卡托)
     *
     * @param currMap 当前格网图地址
     * @param colLeft 左顺加载数目
     * @param colRig  右顺加载数目
     */
    private void addTileRowMercator(int[] currMap, int colLeft, int colRig) {
        Object[] mapImagesInfo = null;
        for (int i = colLeft; i > 0; i--) {
            mapImagesInfo = GridMapNamingDirectory.getMapImagesUrlM(
                    currMap[0] - i, currMap[1], currMap[2]);
            queueMap(new GridMap(mapImagesInfo[0].toString(),
                    (currMap[0] - i) * MapView.GRID_DIA_LENGTH_PELS, (-1
                    - currMap[1]) * MapView.GRID_DIA_LENGTH_PELS,
                    (Long) mapImagesInfo[1], currMap[2]));
        }
        for (int i = colRig; i > 0; i--) {
            mapImagesInfo = GridMapNamingDirectory.getMapImagesUrlM(
                    currMap[0] + i, currMap[1], currMap[2]);
            queueMap(new GridMap(mapImagesInfo[0].toString(),
                    (currMap[0] + i) * MapView.GRID_DIA_LENGTH_PELS, (-1
                    - currMap[1]) * MapView.GRID_DIA_LENGTH_PELS,
                    (Long) mapImagesInfo[1], currMap[2]));
        }
    }

    /**
     * 重新加载覆盖当前地图显示范围的格网图(墨卡托)
     *
     * @param mapservice 地图状态
     * @return 中心点越界被修正的次数,0表示已加载
     */
    public int computeMapsM(State mapservice) {
        // Same steps as computeMaps, except the clamped center is converted to Mercator
        // coordinates and every tile lookup uses the M variants.
        try {
            int errorstate = 0;
            Object[] mapImagesInfo = null;
            if (mapservice.mCenterLng < Constant.MIN_LONGITUDE) {
                mapservice.mCenterLng = Constant.MIN_LONGITUDE;
                errorstate++;
            }
            if (mapservice.mCenterLng > Constant.MAX_LONGITUDE) {
                mapservice.mCenterLng = Constant.MAX_LONGITUDE;
                errorstate++;
            }
            if (mapservice.mCenterLat < Constant.MIN_LATITUDE) {
                mapservice.mCenterLat = Constant.MIN_LATITUDE;
                errorstate++;
            }
            if (mapservice.mCenterLat > Constant.MAX_LATITUDE) {
                mapservice.mCenterLat = Constant.MAX_LATITUDE;
                errorstate++;
            }
            if (errorstate > 0) {
                return errorstate;
            }

            int[] bxInPs = new int[3];

            // The bounds are checked on raw longitude and latitude above, before this transform.
            int[] mercatorCenterXY = GridMapNamingDirectory
                    .toMercatorTransform(mapservice.mCenterLng,
                            mapservice.mCenterLat);
            bxInPs[0] = GridMapNamingDirectory.getBxByM(mercatorCenterXY[0],
                    mapservice.mScale);
            bxInPs[1] = GridMapNamingDirectory.getBxByM(mercatorCenterXY[1],
                    mapservice.mScale);
            bxInPs[2] = mapservice.mScale;
            int pngpels_x = GridMapNamingDirectory.getPngPelsM(
                    mercatorCenterXY[0], mapservice.mScale);
            int pngpels_y = GridMapNamingDirectory.getPngPelsM(
                    mercatorCenterXY[1], mapservice.mScale);
            int rowTop = (int) Math.ceil((mapservice.mHeight / 2d - pngpels_y)
                    / MapView.GRID_DIA_LENGTH_PELS);
            int rowBottom = (int) Math
                    .ceil((mapservice.mHeight / 2d - (MapView.GRID_DIA_LENGTH_PELS - pngpels_y))
                            / MapView.GRID_DIA_LENGTH_PELS);
            int colLeft = (int) Math.ceil((mapservice.mWidth / 2d - pngpels_x)
                    / MapView.GRID_DIA_LENGTH_PELS);
            int colRig = (int) Math
                    .ceil((mapservice.mWidth / 2d - (MapView.GRID_DIA_LENGTH_PELS - pngpels_x))
                            / MapView.GRID_DIA_LENGTH_PELS);

            // 得到当前格网图地址
            mapImagesInfo = GridMapNamingDirectory.getMapImagesUrlM(
                    bxInPs[0], bxInPs[1], mapservice.mScale);
            final GridMap currMap = new GridMap(mapImagesInfo[0].toString(),
                    bxInPs[0] * MapView.GRID_DIA_LENGTH_PELS,
                    (-1 - bxInPs[1]) * MapView.GRID_DIA_LENGTH_PELS,
                    (Long) mapImagesInfo[1], mapservice.mScale);
            // Updated only after the clamps pass, so a clamped call leaves the background center
            // unchanged.
            MapView.bgPreCenter[0] = MapView.bgCenter[0];
            MapView.bgPreCenter[1] = MapView.bgCenter[1];

            MapView.bgCenter[0] = currMap.xIndex;
            MapView.bgCenter[1] = currMap.yIndex;

            // 添加当前地址进入待下载队列中
            queueMap(currMap);

            // 添加当前格网图的邻接格网图地址进待下载队列中
            addTileRowMercator(bxInPs, colLeft, colRig);

            // 添加当前格网图上方格网图地址进待下载队列中
            for (int i = rowTop; i > 0; i--) {
                mapImagesInfo = GridMapNamingDirectory.getMapImagesUrlM(
                        bxInPs[0], bxInPs[1] - i, mapservice.mScale);
                addTileRowMercator(new int[]{bxInPs[0], bxInPs[1] - i,
                        mapservice.mScale}, colLeft, colRig);
                queueMap(new GridMap(mapImagesInfo[0].toString(),
                        bxInPs[0] * MapView.GRID_DIA_LENGTH_PELS,
                        (-1 - (bxInPs[1] - i)) * MapView.GRID_DIA_LENGTH_PELS,
                        (Long) mapImagesInfo[1], mapservice.mScale));
            }
            // 添加当前格网图下方格网图地址进待下载队列中
            for (int i = rowBottom; i > 0; i--) {
                mapImagesInfo = GridMapNamingDirectory.getMapImagesUrlM(
                        bxInPs[0], bxInPs[1] + i, mapservice.mScale);
                addTileRowMercator(new int[]{bxInPs[0], bxInPs[1] + i,
                        mapservice.mScale}, colLeft, colRig);
                queueMap(new GridMap(mapImagesInfo[0].toString(),
                        bxInPs[0] * MapView.GRID_DIA_LENGTH_PELS,
                        (-1 - (bxInPs[1] + i)) * MapView.GRID_DIA_LENGTH_PELS,
                        (Long) mapImagesInfo[1], mapservice.mScale));
            }
            return errorstate;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Sets the singleton's previous longitude to 0 so that its next setState sees a changed center
     * and recomputes.
     */
    public void forceReload() {
        this.mState.mPreCenterLng = 0;
    }

    /**
     * The traffic timer runs a GridMapRefreshTask immediately (delay 0) and then every
     * CURR_TRAFFIC_REFRESH ms, which is every 5 minutes.
     */
    public void openCurrTraffic() {
        Constant.CURR_TRAFFIC_FLAG = true;
        mTrafficRequestManager.start(map.mHandler, 4);
        mTrafficTimer = new Timer();
        GridMapRefreshTask gmrt = new GridMapRefreshTask(this);
        mTrafficTimer.schedule(gmrt, 0, Constant.CURR_TRAFFIC_REFRESH);
    }

    /**
     * Returns 0 when loading is disabled or nothing changed, otherwise computeMapsM's result. The
     * previous values are recorded before computeMapsM, so if it clamps the center, the next
     * setState sees a changed center and loads tiles from the clamped position.
     */
    public int setState(State state) {
        int rel = 0;
        if (!mDisableLoad
                && (state.mPreScale != state.mScale
                || state.mPreCenterLng != state.mCenterLng || state.mPremCenterLat != state.mCenterLat)) {
            state.mPreScale = state.mScale;
            state.mPreCenterLng = state.mCenterLng;
            state.mPremCenterLat = state.mCenterLat;

            // 地图等级发生了变化，更新待下载列表
            if (sLastScale != state.mScale) {
                sLastScale = state.mScale;
                mMapRequestManager.updateWaitList(sLastScale);
                mTrafficRequestManager.updateWaitList(sLastScale);
            }

            // Only the Mercator path is called from here; computeMaps is not used by setState.
            rel = computeMapsM(state);
        }
        return rel;
    }

}
