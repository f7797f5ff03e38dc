/*
 * Converts between screen pixels, integer map coordinates and Mercator metres, and builds tile
 * names and server URLs. A tile index is a coordinate shifted right by 8 + level, and
 * getLatLonEachPng returns the matching span 2^(level+8), so index and span agree; the M variants
 * use the span 40075016.6855784 / 2^level instead. getMapImagesUrl and getMapImagesUrlM build each
 * path in the one static urlBuffer and return the URL together with the tile's numeric id. Pixel
 * conversions read screen size, level and centre from State, and the Mercator ones go through
 * toMercatorTransform and its inverse.
 */
package com.veltebex.lingtumap.map;

import com.veltebex.lingtumap.constants.Constant;
import com.veltebex.lingtumap.util.GridMapUtil;
import com.veltebex.mapapi.MapView;

/**
 * 栅格地图管理类
 */

public class GridMapNamingDirectory {
    //地图方向
    public static final byte DIRECTION_NOTH = 0;
    public static final byte DIRECTION_SOUTH = 1;
    public static final byte DIRECTION_WEST = 2;
    public static final byte DIRECTION_EAST = 3;

    /**
     * Shared by both URL builders, which clear it before each use; the returned String is a
     * separate copy, so reusing the buffer does not change earlier results.
     */
    private static StringBuffer urlBuffer = new StringBuffer(64);

    /**
     * 各地图层级的URL目录深度
     */
    private static int[] levelDepths = new int[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3};

    private GridMapNamingDirectory() {
    }

    /**
     * 根据坐标和层级生成图片名称
     */
    public static final String getImageName(int Bx, int By, int level) {
        // Coordinates become tile indices before they are packed.
        Bx = getBxBy(Bx, level);
        By = getBxBy(By, level);
        // Packs x into bits 0–19, y from bit 20 (× 2^20) and the level from bit 40 (× 2^40); e.g.
        // indices 3 and 5 at level 10 give 3 + 5·1048576 + 10·1099511627776 = 10995121520643.
        return String.valueOf((long) ((Bx & 0xfffff) + (By & 0xfffff) * 1048576.0 + (level & 0xff) * 1099511627776.0));
    }

    /**
     * 根据坐标和层级计算图块索引
     */
    public static int getBxBy(int origin, int level) {
        // Arithmetic shift, so the index is floor(origin / 2^(8+level)) for negatives too; origin
        // 1,000,000 at level 2 gives 1,000,000 >> 10 = 976.
        return origin >> (8 + level);
    }

    public static int getBxByM(int origin, int level) {
        return (int) (origin / (40075016.6855784 / (1 << level)));
    }

    /**
     * 获取当前比例尺下每个图片的经纬度范围
     *
     * @param level 平移后的地图比例尺
     */
    public static int getLatLonEachPng(int level) {
        // Equals 1 << (level + 8), the span one getBxBy index covers; level 2 gives 1024.
        return 2 << (level + 8 - 1);
    }

    public static double getLatLonEachPngM(int level) {
        return 40075016.6855784 / (1 << level);
    }

    /**
     * 获取当前比例尺下每个像素对应的经纬度跨度
     */
    public static double getEachPelsNTU(int level) {
        // Dividing by 1.0 forces floating-point division, so spans below one unit per pixel are
        // kept.
        return getLatLonEachPng(level) / 1.0 / MapView.GRID_DIA_LENGTH_PELS;
    }

    /**
     * 获取当前比例尺下每个像素对应的墨卡托跨度
     */
    public static double getEachPelsNTUM(int level) {
        return getLatLonEachPngM(level) / 1.0 / MapView.GRID_DIA_LENGTH_PELS;
    }

    /**
     * 根据当前比例级别，获取对应的PNG相应的方向的范围
     */
    public static int getPngPels(int range, int level) {
        // The remainder is the offset inside the tile, divided by the span per pixel and truncated
        // toward zero by intValue; a negative range gives a negative remainder and so a negative
        // offset.
        return new Double(range % getLatLonEachPng(level) / getEachPelsNTU(level)).intValue();
    }

    public static int getPngPelsM(int range, int level) {
        return new Double(range % getLatLonEachPngM(level) / getEachPelsNTUM(level)).intValue();
    }

    /**
     * 获取坐标所在地图PNG文件的URL地址
     */
    public static final synchronized String getMapURL(int Bx, int By, int level) {
        // Synchronized so overlapping calls through the two getMapURL methods do not interleave
        // writes to urlBuffer; only the URL is returned, not the tile id.
        Object urls[] = getMapImagesUrl(getBxBy(Bx, level), getBxBy(By, level), level);
        return urls[0].toString();
    }

    public static final synchronized String getMapURL(int Bx, int By) {
        // Always uses level 2, both for the tile index and for the path.
        Object urls[] = getMapImagesUrl(getBxBy(Bx, 2), getBxBy(By, 2), 2);
        return urls[0].toString();
    }

    /**
     * 获取地图图块的URL及图块编号
     */
    public static Object[] getMapImagesUrl(int Bx, int By, int level) {
        String mapDirectoryBase = Constant.GRID_MAP_SERVER_ROOT_DIR;
        int level_depth = 0 + level;
        // Levels 0–3 give depth 3, 4–7 give 2, 8–11 give 1, and 12 and above add no directories.
        int depth = (int) Math.ceil(((12.0f - level_depth) / 4 + 0.0f));
        urlBuffer.delete(0, urlBuffer.length());
        urlBuffer.append(mapDirectoryBase);
        urlBuffer.append(level_depth);
        urlBuffer.append("/");
        // The first pass divides by 16^depth; each later pass subtracts the previous quotient
        // times the previous divisor and divides by the next power of 16. Example, level 4 (depth
        // 2), Bx 300, By 40: 300/256 = 1 and 40/256 = 0 give "0100"; (300 − 256)/16 = 2 and 40/16
        // = 2 give "0202"; the path is root + "4/0100/0202/" + id + ".png".
        for (int i = 0, prow = 0, prol = 0, pp = 0; i < depth; i++) {
            int divisor = 1 << (4 * (depth - i));
            prow = (Bx - prow * pp) / divisor;
            prol = (By - pp * prol) / divisor;
            urlBuffer.append((prow > 9 ? new Integer(prow).toString() : "0" + prow)
                    + (prol > 9 ? new Integer(prol).toString() : "0" + new Integer(prol).toString()));
            urlBuffer.append("/");
            pp = divisor;
        }
        // Same packing as getImageName, applied to the tile indices; it names the file and is
        // returned as a Long in element 1, with the URL in element 0.
        long s1 = (long) ((Bx & 0xfffff) + (By & 0xfffff) * 1048576.0 + (level_depth & 0xff) * 1099511627776.0);
        urlBuffer.append(s1);
        urlBuffer.append(".png");
        Object[] urls = new Object[2];
        urls[0] = urlBuffer.toString();
        urls[1] = new Long(s1);
        return urls;
    }

    //计算当前缩放层级下,地图具体使用的png图片块
    public static Object[] getMapImagesUrlM(int Bx, int By, int level) {
        String mapDirectoryBase = Constant.GRID_MAP_SERVER_ROOT_DIR;
        int level_depth = 0 + level;
        // Depth comes from levelDepths instead of the ceil formula; the rest of the path and the
        // id are built as in getMapImagesUrl.
        int depth = levelDepths[level_depth - 1];
        urlBuffer.delete(0, urlBuffer.length());
        urlBuffer.append(mapDirectoryBase);
        urlBuffer.append(level_depth);
        urlBuffer.append("/");
        for (int i = 0, prow = 0, prol = 0, pp = 0; i < depth; i++) {
            int divisor = 1 << (4 * (depth - i));
            prow = (Bx - prow * pp) / divisor;
            prol = (By - pp * prol) / divisor;
            urlBuffer.append((prow > 9 ? new Integer(prow).toString() : "0" + prow)
                    + (prol > 9 ? new Integer(prol).toString() : "0" + new Integer(prol).toString()));
            urlBuffer.append("/");
            pp = divisor;
        }
        long s1 = (long) ((Bx & 0xfffff) + (By & 0xfffff) * 1048576.0 + (level_depth & 0xff) * 1099511627776.0);
        urlBuffer.append(s1);
        urlBuffer.append(".png");
        Object[] urls = new Object[2];
        urls[0] = urlBuffer.toString();
        urls[1] = new Long(s1);
        return urls;
    }

    public static int[] pels2LatLonM(int pelsX, int pelsY, State state) {
        // Pixel offset from the screen centre times Mercator metres per pixel; adding 0.5 before
        // the cast rounds positive offsets to the nearest unit. 'latitude' holds the horizontal
        // offset and 'longitude' the vertical one.
        int latitude = (int) (((pelsX - state.mWidth / 2) * GridMapUtil.getEachPelsNTUM(state.mScale)) + 0.5);
        int longitude = (int) (((pelsY - state.mHeight / 2) * GridMapUtil.getEachPelsNTUM(state.mScale)) + 0.5);
        // On high-density screens a nonzero pixel offset that rounded to 0 is replaced by the raw
        // pixel count, so a point off the centre still moves away from it.
        if (MapView.isHDpiDecice) {
            if (pelsX != state.mWidth / 2 && latitude == 0) {
                latitude = pelsX - state.mWidth / 2;
            }

            if (pelsY != state.mHeight / 2 && longitude == 0) {
                longitude = pelsY - state.mHeight / 2;
            }

        }

        // 将中心点的经纬度坐标转化为mercator坐标
        int[] mercatorXY = toMercatorTransform(state.mCenterLng, state.mCenterLat);
        // 将坐标点的mercator坐标为转化为大地坐标
        int[] latlonxy = {mercatorXY[0] + latitude, mercatorXY[1] - longitude};

        // Screen y grows downward while Mercator y grows northward, hence the subtraction; the
        // result is [lon, lat] in 1e-5 degree units.
        return toInverseMercatorTransform(latlonxy);
    }

    /**
     * 将地图中某个像素坐标转换成经纬度
     */
    public static int[] pels2LatLon(int pelsX, int pelsY, State state) {
        // The per-pixel span is truncated to int before multiplying, so a span below 1 gives a
        // zero offset and the high-density branch then falls back to the raw pixel offset.
        int latitude = (pelsX - state.mWidth / 2) * new Double(GridMapUtil.getEachPelsNTU(state.mScale)).intValue();
        int longitude = (pelsY - state.mHeight / 2) * new Double(GridMapUtil.getEachPelsNTU(state.mScale)).intValue();

        if (MapView.isHDpiDecice) {
            if (pelsX != state.mWidth / 2 && latitude == 0) {
                latitude = pelsX - state.mWidth / 2;
            }

            if (pelsY != state.mHeight / 2 && longitude == 0) {
                longitude = pelsY - state.mHeight / 2;
            }

        }

        return new int[]{state.mCenterLng + latitude, state.mCenterLat - longitude};
    }

    /**
     * 将某经纬点转成屏幕像素点
     */
    public static int[] latLon2Pels(int origin_lat, int origin_lon, int center_lat, int center_lon, State state) {
        // Multiplying by GRID_DIA_LENGTH_PELS before dividing by the tile span keeps sub-tile
        // precision in integer math; an offset of two tile spans lands 2 × GRID_DIA_LENGTH_PELS
        // pixels from the centre pixel given as center_lat and center_lon.
        return new int[]{(origin_lat - state.mCenterLng) * MapView.GRID_DIA_LENGTH_PELS / getLatLonEachPng(state.mScale) + center_lat,
                center_lon - (origin_lon - state.mCenterLat) * MapView.GRID_DIA_LENGTH_PELS / getLatLonEachPng(state.mScale)};
    }

    public static int[] latLon2Pels(int origin_lat, int origin_lon, int center_lat, int center_lon, int lon_center, int lat_center, int level) {
        return new int[]{(origin_lat - lon_center) * MapView.GRID_DIA_LENGTH_PELS / (int) getLatLonEachPngM(level) + center_lat,
                center_lon - (origin_lon - lat_center) * MapView.GRID_DIA_LENGTH_PELS / (int) getLatLonEachPngM(level)};
    }

    public static int[] latLon2PelsM(int origin_lat, int origin_lon, int center_lat, int center_lon, State state) {
        // Both points go to Mercator so their difference is in metres; dividing by metres per
        // pixel and taking the ceiling gives the pixel offsets.
        int[] xy_o = toMercatorTransform(origin_lat, origin_lon);
        int[] xy_c = toMercatorTransform(state.mCenterLng, state.mCenterLat);
        return new int[]{
                (int) Math.ceil((xy_o[0] - xy_c[0]) / GridMapUtil.getEachPelsNTUM(state.mScale)) + center_lat,
                center_lon - (int) Math.ceil((xy_o[1] - xy_c[1]) / GridMapUtil.getEachPelsNTUM(state.mScale))};
    }

    //将墨卡托坐标转化为经纬度坐标
    public static int[] toInverseMercatorTransform(int[] xy) {
        int[] lonlan = new int[2];
        // x divides by 6378137·π/180 to give degrees; y is turned into y / 6378137 and mapped back
        // through 2·atan(exp(·)) − π/2.
        double half_pixel_x = 6378137L / 180.0 * 3.14159265;
        double lon = xy[0] / half_pixel_x;
        double lat = (Math.atan(Math.exp(xy[1] / half_pixel_x * 3.14159265 / 180.0)) * 2.0 - 3.14159265 / 2.0) * (180.0 / 3.14159265);

        // Degrees are scaled by 1e5 and truncated toward zero, the unit toMercatorTransform reads.
        lonlan[0] = (int) (lon * 1E5);
        lonlan[1] = (int) (lat * 1E5);

        return lonlan;
    }

    //将经纬度坐标转化为墨卡托坐标
    public static int[] toMercatorTransform(int lon, int lan) {
        int[] xy = new int[2];
        double half_pixel_x = 6378137.0 * 3.14159265;
        // Input is in 1e-5 degrees; ln(tan((90 + lat)·π/360)) gives y in degree units, which is
        // then scaled by 6378137·π/180 like x. Latitude 0 gives ln(tan(π/4)) = ln 1 = 0.
        double y = Math.log(Math.tan((90.0 + (double) (lan / 1E5)) * 3.14159265 / 360.0)) / (3.14159265 / 180.0);
        double x = (double) (lon / 1E5);
        y = y * half_pixel_x / 180.0;
        x = x * half_pixel_x / 180.0;

        xy[0] = (int) x;
        xy[1] = (int) y;

        return xy;
    }
}
