/*
 * Holds per-level tables of scale denominators, labels and metres per pixel, each indexed by level
 * with entry 0 unused, and fits a map view to a bounding box. getScale clamps a level to 4–17
 * before reading a table; getViewState picks a level from the box's span per pixel and stores it
 * with the box centre in State.
 */
package com.veltebex.lingtumap.map;

/**
 * 根据某比例尺返回某比例尺对应的邻域中心经纬度坐标。
 */
public class MapScaleManager {

    private static String[] scaleLabels = {
            "invalid", "3000km", "1500km", "750km", "400km", "200km", "100km", "50km",
            "25km", "12km", "6km", "3km", "1.5km", "800m", "400m", "200m",
            "100m", "50m", "25m", "12m"
    };

    public static final int PIXELS_PER_METER = 3779;

    /**
     * Each level halves the previous value, so one level up doubles the detail.
     */
    public static float[] METERPIX = {
            0f,
            78271.516f,
            39135.758f,
            19567.879f,
            9783.939f,
            4891.9697f,
            2445.9849f,
            1222.9926f,
            611.4962f,
            305.7481f,
            152.8741f,
            76.437f,
            38.2185f,
            19.1093f,
            9.5546f,
            4.7773f,
            2.3887f,
            1.1943f,
            0.5972f,
            0.2986f
    };

    /**
     * 3000km、1500km、750km、400km、200km、100km、50km
     * 25km、12km、6km、3km、1.5km、800m、400m、200m
     * 100m、50m、25m、12m
     */
    public static final int[] MAP_SACLE = {
            0, 295829355, 147914677, 73957338, 36978669, 18489334, 9244667,
            4622333, 2311168, 1155583, 577791, 288896, 144448, 72223,
            36112, 18056, 9028, 4514, 2257, 1129
    };

    private MapScaleManager() {
    }

    /**
     * 根据比例尺索引值返回比例尺的值
     */
    public static int getScale(int level) {
        // Levels outside 4 to 17 fall back to 17, so getScale(2) returns 4514.
        if (level < 4 || level > 17) {
            level = 17;
        }
        return MAP_SACLE[level];
    }

    /**
     * 根据比例尺索引的值取比例尺的标签值
     */
    public static String getScale(String scale) {
        // Integer.valueOf throws NumberFormatException for a non-numeric string.
        int index = Integer.valueOf(scale);
        if (index < 4 || index > 17) {
            index = 17;
        }
        // The clamped index is used here, so an out-of-range string falls back to level 17.
        return scaleLabels[index];
    }

    /**
     * 获取某区域（屏幕可见部分）的中心点经纬度坐标、比例尺（动态比例尺、整数）
     */
    public static State getViewState(int width, int height, int minLat, int maxLat, int minLon, int maxLon) {

        State state = State.getSingleton();
        // lat takes the midpoint of the lon bounds and lon that of the lat bounds, and setState
        // receives them in that order.
        int lat = (minLon + maxLon) / 2;
        int lon = (minLat + maxLat) / 2;
        // Span per pixel × 400, then log2, cast and minus 7; the larger of the two axis levels
        // wins. A span of 256000 over 400 pixels gives log2(256000) ≈ 17.97, cast to 17, so level
        // 10.
        int mlev1 = (int) (Math.log(((double) maxLat - minLat) / width * 400) / Math.log(2)) - 7;
        int mlev2 = (int) (Math.log(((double) maxLon - minLon) / height * 400) / Math.log(2)) - 7;

        int dynamic_scale = mlev1 < mlev2 ? mlev2 : mlev1;
        // A computed level of exactly 0 is replaced by 12.
        if (dynamic_scale == 0) {
            dynamic_scale = 12;
        }

        state.setState(dynamic_scale, lat, lon);

        return state;
    }
}
